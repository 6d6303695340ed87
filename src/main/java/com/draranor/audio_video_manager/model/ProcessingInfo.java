/*
 * Carries the parameters of one media processing job: input path or paths, output path, cut times,
 * bitrate and quality, video scale, encoding and processor type, state and a message. Each
 * constructor fills only the fields its kind of job needs; the rest stay null, 0 or false. Code
 * reading a ProcessingInfo must therefore rely only on what the constructor it was built with set,
 * or on later setters. The output format is derived from the output path's extension rather than
 * read from a stored field.
 */
package com.draranor.audio_video_manager.model;

import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.processorFactory.EncodingType;
import com.draranor.audio_video_manager.processorFactory.ProcessorsFactory;

import java.util.ArrayList;

public class ProcessingInfo {
    /**
     * All times, durations and rates here are kept as strings; their format is whatever the caller
     * passes in.
     */
    private String startTime, endTime, totalDuration, bitrate, quality;
    /**
     * Set only by the twelve-argument constructor; there is no setter.
     */
    private String cutDuration;
    private String inputFormat,outputFilePath, inputFilePath, outputFormat;

    public String getVideoScale() {
        return videoScale;
    }

    public void setVideoScale(String videoScale) {
        this.videoScale = videoScale;
    }

    /**
     * Set by the six-argument scale constructor, the twelve-argument encoding constructor or
     * setVideoScale; otherwise null.
     */
    private String videoScale;
    private EncodingType encodingType;
    /**
     * Set by the split constructor or setSplitDuration; 0 otherwise.
     */
    private int splitDuration;
    /**
     * Numeric duration, set by the constructors that take a long or by setDuration; 0 otherwise.
     */
    private long duration;
    private ProcessingState.State processingState;
    private String fileInfoMsg;
    private boolean isFastMode;
    /**
     * Like originalScale, this has no setter; each can be filled only through the constructors
     * that take it.
     */
    private String originalAudioBitrate;
    private String conversionPreset;
    private String originalScale;

    public String getOriginalScale() {
        return originalScale;
    }


    public String getOriginalAudioBitrate() {
        return originalAudioBitrate;
    }

    private ProcessorsFactory.ProcessorType processorType;

    /**
     * Only the list constructor and setInputFilePaths set this; jobs built from a single path
     * leave it null.
     */
    private ArrayList<String> inputFilePaths;

    /**
     * Multi-input form: inputFilePath stays null, so single-path consumers must use
     * getInputFilePaths instead.
     */
    public ProcessingInfo(ArrayList<String> inputFilePaths, String outputFilePath) {
        this.inputFilePaths = inputFilePaths;
        this.outputFilePath = outputFilePath;
    }

    public String getBitrate() {
        return bitrate;
    }

    public void setBitrate(String bitrate) {
        this.bitrate = bitrate;
    }

    public String getConversionPreset() {
        return conversionPreset;
    }

    public void setConversionPreset(String conversionPreset) {
        this.conversionPreset = conversionPreset;
    }

    public String getCutDuration() {
        return cutDuration;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public EncodingType getEncodingType() {
        return encodingType;
    }

    public void setEncodingType(EncodingType encodingType) {
        this.encodingType = encodingType;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getFileInfoMsg() {
        return fileInfoMsg;
    }

    public void setFileInfoMsg(String fileInfoMsg) {
        this.fileInfoMsg = fileInfoMsg;
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    public ArrayList<String> getInputFilePaths() {
        return inputFilePaths;
    }

    public String getInputFormat() {
        return inputFormat;
    }

    public boolean isFastMode() {
        return isFastMode;
    }

    public void setFastMode(boolean fastMode) {
        isFastMode = fastMode;
    }

    public void setInputFilePath(String inputFilePath) {
        this.inputFilePath = inputFilePath;
    }

    public void setInputFilePaths(ArrayList<String> inputFilePaths) {
        this.inputFilePaths = inputFilePaths;
    }

    public void setInputFormat(String inputFormat) {
        this.inputFormat = inputFormat;
    }

    public String getOutputFilePath() {
        return outputFilePath;
    }
    public void setOutputFilePath(String outputFilePath) {
        this.outputFilePath = outputFilePath;
    }
    /**
     * Returns the text after the last dot, e.g. "/music/song.mp3" gives "mp3". Without a dot,
     * lastIndexOf gives -1 and the whole path comes back. A null outputFilePath, as after the
     * (String, long) constructor, throws NullPointerException.
     */
    public String getOutputFormat() {
        // .mp3
        return outputFilePath.substring(outputFilePath.lastIndexOf('.')+1,outputFilePath.length());
    }
    public ProcessingState.State getProcessingState() {
        return processingState;
    }

    public void setProcessingState(ProcessingState.State processingState) {
        this.processingState = processingState;
    }
    /**
     * Stores outputFormat, which getOutputFormat does not read.
     */
    public void setOutputFormat(String outputFormat) {
        this.outputFormat = outputFormat;
    }

    public String getQuality() {
        return quality;
    }

    public void setQuality(String quality) {
        this.quality = quality;
    }

    public int getSplitDuration() {
        return splitDuration;
    }

    public void setSplitDuration(int splitDuration) {
        this.splitDuration = splitDuration;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public ProcessorsFactory.ProcessorType getProcessorType() {
        return processorType;
    }

    public void setProcessorType(ProcessorsFactory.ProcessorType processorType) {
        this.processorType = processorType;
    }

    public String getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(String totalDuration) {
        this.totalDuration = totalDuration;
    }

    /**
     * Minimal job with only the input and output paths.
     */
    public ProcessingInfo(String inputFilePath, String outputFilePath) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
    }

    /**
     * Holds only an input path and a duration; outputFilePath stays null.
     */
    public ProcessingInfo(String inputFilePath, long duration) {
        this.inputFilePath=inputFilePath;
        this.duration=duration;
    }

    /**
     * Split job: the only constructor that sets inputFormat and splitDuration.
     */
    public ProcessingInfo(String inputFilePath, String outputFilePath, String inputFormat, int splitDuration, ProcessorsFactory.ProcessorType processorType) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.inputFormat = inputFormat;
        this.splitDuration = splitDuration;
        this.processorType = processorType;
    }

    /**
     * Cut job defined by start and end times only.
     */
    public ProcessingInfo(String inputFilePath, String outputFilePath, String startTime, String endTime) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.startTime = startTime;
        this.endTime = endTime;
    }


    /**
     * Encoding job without a processor type or duration.
     */
    public ProcessingInfo(String inputFilePath, String outputFilePath, String bitrate, String quality, EncodingType encodingType) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.bitrate = bitrate;
        this.quality = quality;
        this.encodingType = encodingType;
    }

    /**
     * Like the five-argument encoding constructor, plus a processor type and numeric duration.
     */
    public ProcessingInfo(String inputFilePath, String outputFilePath, String bitrate, String quality, EncodingType encodingType, ProcessorsFactory.ProcessorType processorType, long duration){
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.bitrate = bitrate;
        this.quality = quality;
        this.encodingType = encodingType;
        this.processorType = processorType;
        this.duration = duration;
    }

    /**
     * Cut job that also records the total duration string.
     */
    public ProcessingInfo(String inputFilePath, String outputFilePath, String startTime, String endTime, String totalDuration) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.startTime = startTime;
        this.endTime = endTime;
        this.totalDuration = totalDuration;
    }

    /**
     * Cut job with full state: the only constructor that sets cutDuration, processingState and
     * isFastMode.
     */
    public ProcessingInfo(String inputFilePath,
                          String outputFilePath,
                          String startTime,
                          String cutDuration,
                          String endTime,
                          long duration,
                          ProcessingState.State processingState,
                          String fileInfoMsg,
                          boolean isFastMode,
                          String originalAudioBitrate,
                          String bitrate,
                          String conversionPreset) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.startTime = startTime;
        this.cutDuration = cutDuration;
        this.endTime = endTime;
        this.duration = duration;
        this.processingState = processingState;
        this.fileInfoMsg = fileInfoMsg;
        this.isFastMode = isFastMode;
        this.originalAudioBitrate = originalAudioBitrate;
        this.bitrate = bitrate;
        this.conversionPreset = conversionPreset;
    }

    /**
     * Encoding job with a target video scale but no processor type.
     */
    public ProcessingInfo(String inputFilePath, String outputFilePath, String bitrate, String quality, String scale, EncodingType encodingType) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.bitrate = bitrate;
        this.quality = quality;
        this.videoScale = scale;
        this.encodingType = encodingType;
    }

    /**
     * The richest encoding form and the only way to set originalScale; the encodingPreset argument
     * is stored as conversionPreset, so getConversionPreset returns it.
     */
    public ProcessingInfo(String inputFilePath,
                          String outputFilePath,
                          String originalAudioBitrate,
                          String bitrate,
                          String quality,
                          String originalScale,
                          String videoScale,
                          EncodingType encodingType,
                          ProcessorsFactory.ProcessorType processorType,
                          long duration, String fileInfoMsg, String encodingPreset) {
        this.inputFilePath = inputFilePath;
        this.outputFilePath = outputFilePath;
        this.bitrate = bitrate;
        this.originalAudioBitrate = originalAudioBitrate;
        this.quality = quality;
        this.originalScale = originalScale;
        this.videoScale = videoScale;
        this.encodingType = encodingType;
        this.processorType = processorType;
        this.duration = duration;
        this.fileInfoMsg = fileInfoMsg;
        this.conversionPreset = encodingPreset;

    }
}
