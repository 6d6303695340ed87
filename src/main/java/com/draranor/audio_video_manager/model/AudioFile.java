/*
 * Holds one audio track, either read from a MediaStore cursor row or built from given values, and
 * can cross Android component boundaries through Parcel. The cursor constructor reads the title,
 * size, path, id and duration columns and turns the id into a content URI. Size is kept as the raw
 * column string and is parsed only when formatted for display. The display getters return
 * "<unknown>" when formatting throws.
 */
package com.draranor.audio_video_manager.model;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.draranor.audio_video_manager.utilities.Utilities;

public class AudioFile implements Parcelable {
    private String title;
    private String size;
    private String filePath;
    private Uri fileUri;
    private long durationInMillis;

    /**
     * A null cursor leaves every field null or 0; the size and data columns use
     * getColumnIndexOrThrow, so a projection without them fails here.
     */
    public AudioFile(Cursor cursor){

        if (cursor != null){
            this.title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            this.size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE));
            this.filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
            // The row id is read as an int and appended to the external audio content URI, so id
            // 42 gives that URI with /42 at the end.
            this.fileUri = ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID))
            );
            // Read as an int and widened to the long field.
            this.durationInMillis = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
        }
    }

    public AudioFile(String filePath, String title, String size, Uri fileUri, int durationInMillis) {
        this.filePath = filePath;
        this.title = title;
        this.size = size;
        this.fileUri = fileUri;
        this.durationInMillis = durationInMillis;
    }

    /**
     * Must read in the same order writeToParcel writes (title, size, filePath, Uri, duration);
     * changing one side alone misaligns every later field.
     */
    protected AudioFile(Parcel in) {
        title = in.readString();
        size = in.readString();
        filePath = in.readString();
        fileUri = in.readParcelable(Uri.class.getClassLoader());
        durationInMillis = in.readLong();
    }

    public static final Creator<AudioFile> CREATOR = new Creator<AudioFile>() {
        @Override
        public AudioFile createFromParcel(Parcel in) {
            return new AudioFile(in);
        }

        @Override
        public AudioFile[] newArray(int size) {
            return new AudioFile[size];
        }
    };

    /**
     * Any exception from Utilities.getDurationBreakdown is turned into "<unknown>".
     */
    public String getDuration() {
        try{
            return Utilities.getDurationBreakdown(durationInMillis);
        }catch (Exception e){
            return "<unknown>";
        }
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }

    public String getFilePath() {
        return filePath;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    /**
     * Size is parsed as a byte count; a null or non-numeric string such as "abc" throws
     * NumberFormatException, which yields "<unknown>".
     */
    public String getSize() {
        try{
            return Utilities.getFileSize(Long.parseLong(this.size));
        }catch (Exception e){
            return "<unknown>";
        }

    }

    public String getTitle() {
        return title;
    }

    public void setDurationInMillis(long durationInMillis) {
        this.durationInMillis = durationInMillis;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileUri(Uri fileUri) {
        this.fileUri = fileUri;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(size);
        dest.writeString(filePath);
        dest.writeParcelable(fileUri, flags);
        dest.writeLong(durationInMillis);
    }
}
