/*
 * Static helpers that build output paths under the app's storage folders, delete files, and turn
 * content URIs into file-system paths. getSavedFilePath maps a ProcessorType to one of the
 * MetaData directories and creates that directory on demand. getVideoPath tries a media-store
 * lookup by document id, then a direct query of the URI, then the URI's own path.
 * handleAudioFileInput resolves a URI on a fresh thread and reports the outcome to a Handler using
 * MetaData's message codes. No instance state is kept; the only shared values are MetaData's.
 */
package com.draranor.audio_video_manager.utilities;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.draranor.audio_video_manager.FileOperationHandler;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

import java.io.File;
import java.util.Locale;

public class FileHandler {
    private static String TAG = "_FileHandler";

    /**
     * Any exception, such as a bad path, is printed and swallowed, and delete()'s boolean result
     * is ignored, so callers can't tell whether the file was removed.
     */
    public static void deleteFile(String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists())
                file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    public static void deleteTemporaryFile() {
        File dir = new File(MetaData.TEMP_DIR);
        // listFiles() returns null when the temp directory is absent or isn't a directory, so the
        // null check turns that case into a no-op.
        File[] files = dir.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getAbsolutePath();
                // Only entries whose absolute path contains a dot are removed, and subdirectories
                // are not descended into.
                if (name.contains(".")) {
                    files[i].delete();
                }
            }
        }

    }

    /**
     * Each call starts a new thread with no pooling; the runnable runs off the caller's thread, so
     * results must be posted back, as handleAudioFileInput does.
     */
    private static void executeTask(Runnable runnable) {
        new Thread(runnable).start();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static String generateVideoFromKitkat(Uri uri, Context context) {
        String filePath = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String wholeID = DocumentsContract.getDocumentId(uri);

            // Split at colon, use second item in the array. An id with no colon, such as a
            // downloads id, is left to the other lookups.
            if (!wholeID.contains(":")) return null;
            // Document ids look like type:id, so video:42 gives 42, which is then matched against
            // the video table's _ID column.
            String id = wholeID.split(":")[1];

            String[] column = {MediaStore.Video.Media.DATA};

            // where id is equal to
            String sel = MediaStore.Video.Media._ID + "=?";

            Cursor cursor = context.getContentResolver().
                    query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            // Only the first row is read; with no match filePath stays null and getVideoPath falls
            // through to its next lookup.
            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            }
            cursor.close();
            return filePath;
        }
        return null;
    }

    /**
     * Locale.US keeps lowercasing independent of the device locale's case rules, so AUDIO_CUTTER
     * always becomes audio_cutter.
     */
    public static String getFileName(ProcessorsFactory.ProcessorType type) {
        return type.name().toLowerCase(Locale.US);
    }

    public static String getSavedFilePath(ProcessorsFactory.ProcessorType type,
                                          String fileName,
                                          String ext) {
        // Types without a case below leave path empty, so the result is just fileName plus ext
        // with no directory.
        String path = "";
        switch (type) {
            case AUDIO_CONVERTER:
                path = MetaData.AUDIO_CONVERTER_DIR;
                break;
            case VIDEO_CONVERTER:
                path = MetaData.VIDEO_CONVERTER_DIR;
                break;
            case AUDIO_CUTTER:
                path = MetaData.AUDIO_CUTTER_DIR;
                break;
            case AUDIO_TRIMMER:
                path = MetaData.AUDIO_TRIMMER_DIR;
                break;
            case VIDEO_CUTTER:
                path = MetaData.VIDEO_CUTTER_DIR;
                break;
            case VIDEO_TO_AUDIO:
                path = MetaData.VIDEO_TO_AUDIO_DIR;
                break;
            case AUDIO_MERGER:
                path = MetaData.AUDIO_MERGER_DIR;
                break;
            case TEMP:
                path = MetaData.TEMP_DIR;
                break;
            default:
                break;
        }

        File dir = new File(path);

        // mkdirs also creates APP_DIRECTORY if needed; its result isn't checked, so a failure only
        // shows up when the file is later written.
        if (!dir.exists()) {
            /* file save directory generator*/
            dir.mkdirs();
        }
        // Plain concatenation works because every MetaData directory ends in a slash: AUDIO_CUTTER
        // with song and .mp3 gives APP_DIRECTORY/AudioCutter/song.mp3, so ext must carry its own
        // dot.
        String newFileName = path + fileName + ext;
        return newFileName;
    }

    public static String getVideoPath(Context context, Uri contentUri) {
        String filePath = null;
        // On KitKat and above, resolve document URIs through the media store first
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            filePath = generateVideoFromKitkat(contentUri, context);

        if (null != filePath)
            return filePath;

        Cursor cursor = null;
        // Images.Media.DATA is the shared MediaColumns data column, so this query works on any
        // media URI the resolver can answer.
        String[] proj = {MediaStore.Images.Media.DATA};
        cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider doesn't
                // expose the data column.
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                filePath = cursor.getString(column_index);
            }
            cursor.close();
        }
        // As a last resort the URI's own path is returned, even though it may not name a real
        // file.
        if (null == filePath)
            filePath = contentUri.getPath();
        return filePath;
    }

    public static void handleAudioFileInput(final Context context, final Handler handler, final Uri uri) {
        executeTask(new Runnable() {
            @Override
            public void run() {
                // A file URI's path is used as is; other URIs, or paths with no file behind them,
                // go through FileOperationHandler.getPath.
                String path = uri.getPath();
                File f;
                if (path == null || !new File(path).exists()) {
                    path = FileOperationHandler.getPath(context, uri);
                }
                // Exactly one message is sent per call; only SELECTED_FILE_EXIST carries the File
                // as its obj, and it is delivered on the handler's looper thread.
                if (path == null) {
                    handler.obtainMessage(MetaData.FILE_PATH_NULL).sendToTarget();
                } else {
                    f = new File(path);
                    if (f.exists())
                        handler.obtainMessage(MetaData.SELECTED_FILE_EXIST, f).sendToTarget();
                    else
                        handler.obtainMessage(MetaData.SELECTED_FILE_DONT_EXIST).sendToTarget();
                }

            }
        });
    }

}
