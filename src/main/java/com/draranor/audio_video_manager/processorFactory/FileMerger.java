package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;

import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.multithreading.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

/**
 * Joins audio files one after another into the output file.
 */
public class FileMerger extends SharedMethods implements Processor {

    public FileMerger(Context mContext, ExecuteBinaryResponseHandler responseHandler) {
        super(mContext, responseHandler);
    }

    /**
     * The concat demuxer's list: one "file 'path'" line per input, quotes escaped.
     */
    private void writeFileList(ArrayList<String> filePaths) throws IOException {
        File listFile = new File(Constants.tempFilePath);
        listFile.getParentFile().mkdirs();
        FileWriter writer = new FileWriter(listFile);
        try {
            for (String filePath : filePaths) {
                writer.write("file '" + filePath.replace("'", "'\\''") + "'\n");
            }
        } finally {
            writer.close();
        }
    }

    @Override
    public void cancelConversion() {
        super.cancelConversion();
    }

    /**
     * Parts of one format (split and converted, or cut) are joined by stream copy through the list
     * file at Constants.tempFilePath.
     */
    @Override
    public String[] generateProcessingCommand(ProcessingInfo info) {
        String[] command = "-y -hide_banner -f concat -safe 0 -i LIST_FILE_PATH -c copy OUTPUT_FILE_PATH".split(" ");
        replaceSubsting(command, "LIST_FILE_PATH", Constants.tempFilePath);
        replaceSubsting(command, "OUTPUT_FILE_PATH", info.getOutputFilePath());
        visualizeCommandInLog("FILE_MERGING_COMMAND__", command);
        return command;
    }

    /**
     * Files chosen by the user may differ in format, rate and channels, so their first audio
     * streams are decoded, joined by the concat filter and encoded for the output's extension.
     */
    public String[] generateProcessingCommand(ArrayList<String> filePaths, String outputFilePath,
                                              ProcessorsFactory.ProcessorType processorType) {
        ArrayList<String> command = new ArrayList<>();
        command.add("-y");
        command.add("-hide_banner");
        String streams = "";
        for (int i = 0; i < filePaths.size(); i++) {
            command.add("-i");
            command.add(filePaths.get(i));
            streams += "[" + i + ":a:0]";
        }
        command.add("-filter_complex");
        command.add(streams + "concat=n=" + filePaths.size() + ":v=0:a=1[out]");
        command.add("-map");
        command.add("[out]");
        command.add(outputFilePath);
        String[] commandBits = command.toArray(new String[0]);
        visualizeCommandInLog(processorType.name() + "_COMMAND__", commandBits);
        return commandBits;
    }

    @Override
    public void process(ProcessingInfo info) {
        getWritePermission(context);
        try {
            writeFileList(info.getInputFilePaths());
        } catch (IOException e) {
            e.printStackTrace();
        }
        executeCommand(generateProcessingCommand(info));
    }

    public void process(ArrayList<String> filePaths, String outputFilePath, ProcessorsFactory.ProcessorType processorType) {
        getWritePermission(context);
        executeCommand(generateProcessingCommand(filePaths, outputFilePath, processorType));
    }
}
