/*
 * Shared helpers for the ffmpeg processors: mapping extensions to FileFormat values, building
 * audio codec fragments, filling placeholders in split argument arrays, and starting commands on
 * the FFmpeg instance from CommandProcessor. Each command started by executeCommand is given the
 * current response handler, and its task is kept in taskList. cancelConversion can later kill any
 * of those tasks that is still running. Subclasses build the arguments, log them with
 * visualizeCommandInLog, and call executeCommand once isValidFile accepts the input path.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.app.Activity;
import android.content.Context;

import com.draranor.audio_video_manager.Utils;
import com.draranor.audio_video_manager._enum.FileFormat;
import com.draranor.audio_video_manager.bugHandling.IssueTracker;

import java.io.File;
import java.util.ArrayList;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;
import nl.bravobit.ffmpeg.FFtask;

public class SharedMethods {
    public Context context;

    /**
     * Holds every task started through executeCommand; finished ones stay in the list and
     * cancelConversion skips them.
     */
    private ArrayList<FFtask> taskList;
    private FFtask task;
    private ExecuteBinaryResponseHandler executeBinaryResponseHandler;
    public String TAG = "COMMON_METHODS";

    public SharedMethods(Context mContext, ExecuteBinaryResponseHandler responseHandler) {
        context = mContext;
        executeBinaryResponseHandler = responseHandler;
        taskList = new ArrayList<FFtask>();
    }

    private void addNewTask(FFtask task) {
        if(taskList==null){
            taskList = new ArrayList<>();
        }

        taskList.add(task);
    }

    /**
     * Kills each recorded task whose process has not completed; the loop sits inside one try, so
     * an exception from one task ends the pass and is only printed.
     */
    public void cancelConversion() {

        try {
            if(taskList!=null && taskList.size()>0){
                for (FFtask task :
                        taskList) {
                    if(task != null && !(task.isProcessCompleted())){
                        task.killRunningProcess();
                    }

                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Runs the arguments through the FFmpeg instance with the current handler and records the
     * returned task for cancellation; if execute throws, the trace is printed and nothing is
     * recorded.
     */
    public void executeCommand(String[] command) {
        try {
            task = CommandProcessor.getInstance(context).getFFmpeg().execute(command, executeBinaryResponseHandler);
            addNewTask(task);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * Case-insensitive match on an extension without its dot, e.g. "Mp3" gives MP3; anything
     * unlisted gives UNKNOWN.
     */
    public FileFormat getAudioFormat(String inExt) {
        if (inExt.equalsIgnoreCase("WAV")) {
            return FileFormat.WAV;
        } else if (inExt.equalsIgnoreCase("MP3")) {
            return FileFormat.MP3;
        } else if (inExt.equalsIgnoreCase("OGG")) {
            return FileFormat.OGG;
        } else if (inExt.equalsIgnoreCase("AC3")) {
            return FileFormat.AC3;
        } else if (inExt.equalsIgnoreCase("AAC")) {
            return FileFormat.AAC;
        } else if (inExt.equalsIgnoreCase("M4A")) {
            return FileFormat.M4A;
        } else if (inExt.equalsIgnoreCase("AMR")) {
            return FileFormat.AMR;
        } else if (inExt.equalsIgnoreCase("PCM")) {
            return FileFormat.PCM;
        }else if (inExt.equalsIgnoreCase("FLAC")) {
            return FileFormat.FLAC;
        } else {
            return FileFormat.UNKNOWN;
        }
    }

    /**
     * Same lookup for video containers, with "3GP" giving GP3; unlike getAudioFormat, an unlisted
     * extension gives null, which getAudioCodec tests for.
     */
    public FileFormat getVideoFormat(String ext) {
        if (ext.equalsIgnoreCase("3GP")) {
            return FileFormat.GP3;
        } else if (ext.equalsIgnoreCase("AVI")) {
            return FileFormat.AVI;
        } else if (ext.equalsIgnoreCase("FLV")) {
            return FileFormat.FLV;
        } else if (ext.equalsIgnoreCase("WEBM")) {
            return FileFormat.WEBM;
        } else if (ext.equalsIgnoreCase("MP4")) {
            return FileFormat.MP4;
        } else if (ext.equalsIgnoreCase("MPG")) {
            return FileFormat.MPG;
        } else if (ext.equalsIgnoreCase("MOV")) {
            return FileFormat.MOV;
        } else if (ext.equalsIgnoreCase("MTS")) {
            return FileFormat.MTS;
        } else if (ext.equalsIgnoreCase("MKV")) {
            return FileFormat.MKV;
        } else if (ext.equalsIgnoreCase("M4V")) {
            return FileFormat.M4V;
        } else if (ext.equalsIgnoreCase("MPEG")) {
            return FileFormat.MPEG;
        } else if (ext.equalsIgnoreCase("WMV")) {
            return FileFormat.WMV;
        } else if (ext.equalsIgnoreCase("VOB")) {
            return FileFormat.VOB;
        } else {
            return null;
        }
    }

    /**
     * The context must be an Activity, or the cast throws ClassCastException.
     */
    public void getWritePermission(Context mContext) {
        Utils.getWritePermission((Activity) mContext, mContext);
    }

    /**
     * Returns a fragment ending in a space so it can be concatenated into a command. Formats
     * without a case (PCM, AMR, UNKNOWN) keep the default; e.g. "mp3" gives "-acodec libmp3lame
     * -ar 48000 -ab 16 ", while WAV and FLAC give "".
     */
    public String getaCodec(String ext) {
        String s = "-ar 48000 -ab 16 ";
        FileFormat audioFormat = getAudioFormat(ext);
        switch (audioFormat) {
            case WAV:
                s= "";
                break;
            case MP3:
                s = "-acodec libmp3lame -ar 48000 -ab 16 ";
                break;
            case OGG:
                s = "-acodec libvorbis ";
                break;
            case AAC:
            case M4A:
                s = "-c:a aac ";
                break;
            case AC3:
                s = "-acodec ac3 ";
                break;
            case FLAC:
                s = "";
                break;
        }
        return s;
    }

    /**
     * Checks only that something exists at the path; null gives false.
     */
    public boolean isValidFile(String filePath) {
        if (filePath == null) return false;
        boolean isExists = false;
        File tempFile = new File(filePath);
        if (tempFile.exists()) {
            isExists = true;
        }
        return isExists;
    }

    /**
     * Edits arr in place and returns the same array. From index 0, the first element equal to
     * subString is replaced whole, or the first element containing it has every occurrence inside
     * replaced, and scanning stops there. E.g. {"-vf","scale=WIDTH:HEIGHT"} with WIDTH→-2 gives
     * scale=-2:HEIGHT. Callers substitute after splitting, so paths containing spaces stay one
     * argument.
     */
    public String[] replaceSubsting(String[] arr, String subString, String replaceString) {
        for (int i = 0; i < arr.length; i++) {
            if (arr[i].equals(subString)) {
                arr[i] = replaceString;
                break;
            } else if (arr[i].contains(subString)) {
                arr[i] = arr[i].replace(subString, replaceString);
                break;
            }
        }
        return arr;
    }

    /**
     * Only commands started after this call use the new handler; tasks already running keep the
     * one they were given.
     */
    public void updateResponseListener(ExecuteBinaryResponseHandler responseHandler){
        executeBinaryResponseHandler = responseHandler;
    }

    /**
     * Joins the arguments with a space after each, e.g. {"-y","-i","a.mp4"} gives "-y -i a.mp4 ",
     * and hands the line to IssueTracker on a new thread so the caller does not wait.
     */
    public void visualizeCommandInLog(final String TAG, final String[] command) {
        Thread logCommandThread = new Thread(new Runnable() {
            @Override
            public void run() {
                String actualCommandLine="";
                for (int i =0; i<command.length; i++){
                    String commandSection = command[i];
                    actualCommandLine += commandSection+" ";
                }
                IssueTracker.getInstance().executingCommand(actualCommandLine);
            }
        });
        logCommandThread.start();
    }
}
