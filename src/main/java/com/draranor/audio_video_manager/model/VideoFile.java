/*
 * Holds one video file, either read from a MediaStore cursor row or built from given values. It
 * works like AudioFile, but without Parcel support and with an int duration. Size stays the raw
 * column string until getSize formats it, and both display getters fall back to "<unknown>" when
 * formatting throws.
 */
package com.draranor.audio_video_manager.model;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.draranor.audio_video_manager.utilities.Utilities;

public class VideoFile {
    private String title;
    private String filePath;
    private Uri fileUri;
    private int durationInMillis;
    private String size;

    /**
     * A null cursor leaves every field null or 0; only the size column uses getColumnIndexOrThrow,
     * so a projection without it fails here.
     */
    public VideoFile(Cursor cursor){
        if (cursor != null){
            this.title = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE));
            this.filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            this.size = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
            // The row id is read as an int and appended to the external video content URI, e.g. id
            // 7 gives that URI with /7 at the end.
            this.fileUri = ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))
            );
            // Stored as an int, unlike AudioFile, which keeps duration as a long.
            this.durationInMillis = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
        }
    }

    public VideoFile(String filePath, String title, String size, Uri fileUri, int durationInMillis) {
        this.filePath = filePath;
        this.title = title;
        this.size = size;
        this.fileUri = fileUri;
        this.durationInMillis = durationInMillis;
    }

    /**
     * Any exception from Utilities.getDurationBreakdown becomes "<unknown>".
     */
    public String getDuration() {
        try{

            return  Utilities.getDurationBreakdown(durationInMillis);
        }catch (Exception e){
            return "<unknown>";
        }

    }

    public int getDurationInMillis() {
        return durationInMillis;
    }

    public String getFilePath() {
        return filePath;
    }

    public Uri getFileUri() {
        return fileUri;
    }

    /**
     * A null or non-numeric size string fails Long.parseLong and yields "<unknown>".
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

    public void setDurationInMillis(int durationInMillis) {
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
}
