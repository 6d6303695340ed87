/*
 * Runs one media job as a chain of steps, using the static ProcessingState.currentState and
 * nextState as a shared state machine. process() builds a single ffmpeg response handler and
 * starts a background thread that polls every 100 ms. Whenever nextState is new and not IDEAL,
 * executeNextTask starts that step's sub-processor. That sub-processor's success callback calls
 * updateNextTask, which picks the next state from the one just finished. The flow probes the
 * input, may pull the audio out of a video, then either converts in one pass or splits, converts
 * the parts and merges them, and finally deletes temp files and reports completion. Progress lines
 * and failures flow back through the same handler.
 */
package com.draranor.audio_video_manager.processorFactory;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.draranor.audio_video_manager._enum.ProcessingState;
import com.draranor.audio_video_manager.model.ProcessingInfo;
import com.draranor.audio_video_manager.multithreading.Constants;
import com.draranor.audio_video_manager.utilities.FileHandler;
import com.draranor.audio_video_manager.utilities.MetaData;
import com.draranor.audio_video_manager.utilities.SharedPref;
import com.draranor.audio_video_manager.utilities.Utilities;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler;

public class MProcessor implements Processor {
    private ProcessingInfo mProcessingInfo;
    private long fileDuration;
    /**
     * Length of one split part in milliseconds, or the whole input for short files; it is the
     * progress denominator while parts convert.
     */
    private long splittedFileDuration;
    private Context context;
    private MProcessListener listener;
    private Handler mHandler;
    /**
     * Counts finished part conversions in the current run; compared with Constants.numberOfThreads
     * to know when every part is done.
     */
    private int successCounter = 0;
    /**
     * Ensures a run reports failure to the listener at most once, even when several parts fail.
     */
    private boolean handledProcessFailure;
    /**
     * Processor type requested for the run; unlike iProcessorType it is not changed once set.
     */
    private ProcessorsFactory.ProcessorType mProcessorType;
    private ExecuteBinaryResponseHandler responseHandler;
    private Processor processor;
    private FileFormatExtractor fileFormatExtractor;
    /**
     * Drives the EXTRACTING_INFO branch; switched to AUDIO_CONVERTER after audio extraction so the
     * second probe takes the conversion path.
     */
    private ProcessorsFactory.ProcessorType iProcessorType;
    private boolean processCanceledByUser;
    /**
     * Keeps the polling loop running; cancelConversion clears it, and onProcessFailed reads false
     * as a user cancel.
     */
    private boolean trigger;
    private String extractedAudioPath;
    private int progressOffset;
    private double progressImpact; // 1 for extracting file format
    /**
     * Highest percent reported so far, so progress never moves backwards.
     */
    private int donePercent;
    private int totalDoneParcent;
    /**
     * Duration of the media the current step handles, used as the denominator for progress.
     */
    private long processingFileDuration;
    private long inputFileDuration;

    public MProcessor(Context context, ExecuteBinaryResponseHandler executeBinaryResponseHandler) {
        this.context = context;
    }

    /**
     * Takes the text from the first "time=" up to the next space and parses it with
     * Utilities.getDuration. The ratio to processingFileDuration is scaled by progressImpact and
     * shifted by progressOffset. For example, with offset 5 and impact 90, being halfway gives 5 +
     * 45 = 50. Malformed lines throw, and the exception is printed and ignored.
     */
    private void calculateAndUpdateProgress(String progress) {
        if (progress.toLowerCase().contains("time=")) {
            try {
                long completedIn = Utilities.getDuration(progress.substring(progress.indexOf("time=") + 5, progress.indexOf(' ', progress.lastIndexOf("time=") + 1)));
                int parcentageDone = progressOffset + (int) Math.round(Math.min((double) completedIn / processingFileDuration, 100.0)
                        * progressImpact);
                donePercent = Math.max(donePercent, parcentageDone);
                donePercent = Math.min(100, donePercent);
                updateProgress(donePercent);

                memoryUsage();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only MERGING_FILES and DIRECT_CONVERSION ask the listener for an ad; other states do
     * nothing.
     */
    private void checkAndShowAdOnProgress(ProcessingState.State state) {
        switch (state) {
            case MERGING_FILES:
            case DIRECT_CONVERSION:
                if (listener != null) listener.showAdOnDialog();
                break;
        }
    }

    /**
     * Uses one converter for all parts. Split part i pairs with output part i, since both lists
     * come from getFileList with the same count. Each part's success arrives separately through
     * the shared handler.
     */
    private void convertToDesiredFormat() {
        processor = getConverter();
        ArrayList<String> pathList = getSplittedFileList();
        ArrayList<String> outputFileList = getOutputFileList();
        for (int i = 0; i < pathList.size(); i++) {
            String filePath = pathList.get(i);
            String outputFilePath = outputFileList.get(i);
            ProcessingInfo processingInfo = new ProcessingInfo(filePath, outputFilePath, mProcessingInfo.getBitrate(),
                    mProcessingInfo.getQuality(), mProcessingInfo.getVideoScale(),
                    mProcessingInfo.getEncodingType());
            processor.process(processingInfo);
        }
    }

    /**
     * Writes straight to the final output path, so the next step is FINISHING_PROCESS.
     */
    private void copyAudioFromVideo() {
        processor = new AudioExtractorFromVideo(context, responseHandler);
        processor.process(new ProcessingInfo(mProcessingInfo.getInputFilePath(),
                mProcessingInfo.getOutputFilePath()));
    }

    /**
     * currentState is set before the step starts, so the polling loop does not start it again and
     * callbacks know which step ended. The offset and weight pairs split the 0–100 bar: probe 0–1,
     * split 0–5, part conversion 5–95, direct conversion 5–100, merge 95–100, audio copy 0–100.
     */
    private void executeNextTask() {
        ProcessingState.currentState = ProcessingState.nextState;
        switch (ProcessingState.nextState) {
            case EXTRACTING_AUDIO_FROM_VIDEO:
                extractAudioFromVideo();
                break;
            case COPYING_AUDIO_FROM_VIDEO:
                updateProgressOffset(0, 100, inputFileDuration);
                copyAudioFromVideo();
                break;
            case EXTRACTING_INFO:
                updateProgressOffset(0, 1, inputFileDuration);
                extractInformation();
                break;
            case SPLITTING_FILE:
                updateProgressOffset(0, 5, inputFileDuration);
                splitAudio(mProcessingInfo.getInputFilePath(), MetaData.TEMP_DIR,
                        getSplittedFileDuration((int) fileDuration));
                break;
            case CONVERTING_FILES:
                // The split parts already hold the extracted audio, so the extracted file is no
                // longer needed here.
                FileHandler.deleteFile(extractedAudioPath);
                updateProgressOffset(5, 90, splittedFileDuration);
                convertToDesiredFormat();
                break;
            case DIRECT_CONVERSION:
                updateProgressOffset(5, 95, inputFileDuration);
                makeDirectConversion();
                break;
            case MERGING_FILES:
                updateProgressOffset(95, 5, inputFileDuration);
                // Only the converted output parts feed the merger, so the split inputs can go
                // first.
                Utilities.deleteFiles(getSplittedFileList());
                margeFiles();
                break;
            case FINISHING_PROCESS:
                // Removes the converted parts and the temp file, posts completion, then
                // updateNextTask sets IDEAL, which ends the polling loop.
                Utilities.deleteFiles(getOutputFileList());
                FileHandler.deleteFile(Constants.tempFilePath);
                onProcessComplete();
                updateNextTask();
                break;
        }
    }

    /**
     * The path built here must match the one rebuilt in updateNextTask for
     * EXTRACTING_AUDIO_FROM_VIDEO, since later steps read from it.
     */
    private void extractAudioFromVideo() {
        processor = new AudioExtractorFromVideo(context, responseHandler);
        processor.process(new ProcessingInfo(mProcessingInfo.getInputFilePath(), MetaData.TEMP_DIR + "extracted" + getInputFormat()));
    }

    private void extractInformation() {
        extractFileFormat(mProcessingInfo.getInputFilePath());
    }

    /**
     * Only VIDEO_CONVERTER gets a VideoConverter; every other type gets an AudioConverter.
     */
    private Processor getConverter() {
        switch (mProcessorType) {
            case VIDEO_CONVERTER:
                return new VideoConverter(context, responseHandler);
            default:
                return new AudioConverter(context, responseHandler);
        }
    }

    /**
     * Builds names such as TEMP_DIR + "splitted000" + ".mp3", one per thread. The count is read at
     * call time, so it depends on getSplittedFileDuration having set Constants.numberOfThreads
     * first.
     */
    private ArrayList<String> getFileList(String fileName, String fileType) {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < Constants.numberOfThreads; i++) {
            String filePath = MetaData.TEMP_DIR + fileName + String.format("%03d", i) + fileType;
            list.add(filePath);
        }
        return list;
    }

    private ArrayList<String> getOutputFileList() {
        String fileName = "output";
        String fileType = getOutputFormat();
        return getFileList(fileName, fileType);
    }

    /**
     * @param fileDuration duration in second
     * @return duration of each split part in second
     */
    private int getSplittedFileDuration(int fileDuration) {
        // At or below the threshold the minimum thread count is used and each part is the whole
        // file. Otherwise the length is divided among the maximum threads. The +1 covers
        // truncation: 601 s over 4 threads gives 150, and 4 parts of 151 s cover all 601 s, with
        // splittedFileDuration at 151000 ms.
        if (fileDuration <= Constants.splitingThreshold) {
            Constants.numberOfThreads = Constants.minNumberOfThreads;
            splittedFileDuration = inputFileDuration;
        } else {
            Constants.numberOfThreads = Constants.maxNumberOfThreads;
            splittedFileDuration = TimeUnit.SECONDS.toMillis(fileDuration / Constants.numberOfThreads + 1);
            fileDuration = fileDuration / Constants.numberOfThreads;
        }
        return fileDuration + 1;
    }

    private ArrayList<String> getSplittedFileList() {
        String fileName = "splitted";
        String fileType = getInputFormat();
        return getFileList(fileName, fileType);
    }

    /**
     * Runs on the main thread, then clears the cancel flag so a later run starts unflagged.
     */
    private void handleProcessFailure(String reasonMessage) {
        listener.dismissMProgressDialog();
        listener.onMProcessFailed(processCanceledByUser, reasonMessage);
        processCanceledByUser = false;
    }

    /**
     * Converts the whole input to the final output in one pass. The processor is chosen by the
     * job's own processor type.
     */
    private void makeDirectConversion() {
        processor = new ProcessorsFactory(context, responseHandler).getProcessor(mProcessingInfo
                .getProcessorType());
        processor.process(new ProcessingInfo(mProcessingInfo.getInputFilePath(),
                mProcessingInfo.getOutputFilePath(),
                mProcessingInfo.getBitrate(), mProcessingInfo.getQuality(),
                mProcessingInfo.getVideoScale(), mProcessingInfo.getEncodingType()));
    }

    /**
     * Joins the converted output parts, in list order, into the final output file.
     */
    private void margeFiles() {
        processor = new FileMerger(context, responseHandler);
        processor.process(new ProcessingInfo(getOutputFileList(), mProcessingInfo.getOutputFilePath()));
    }

    private void memoryUsage() {
        // Get the Java runtime
        Runtime runtime = Runtime.getRuntime();
        // Calculate the used memory
        long memory = runtime.totalMemory() - runtime.freeMemory();
        long usedMemory = memory / (1024L * 1024L);

        long maxMemory = runtime.maxMemory() / (1024 * 1024);

    }

    /**
     * Conversion skips splitting for .pcm or .flac output, for input detected as ogg, and for
     * files no longer than the split threshold. getOutputFormat includes the dot, while the
     * detected format does not.
     */
    private boolean needDirectConversion() {
        return getOutputFormat().equalsIgnoreCase(".pcm")
                || getOutputFormat().equalsIgnoreCase(".flac")
                || (fileFormatExtractor.getFileFormat() != null
                && fileFormatExtractor.getFileFormat().equalsIgnoreCase("ogg"))
                || fileDuration <= Constants.splitingThreshold;
    }

    /**
     * Posted so the listener runs on the thread that created mHandler.
     */
    private void onProcessComplete() {
        sendTaskToMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onMProcessFinished();
            }
        });
    }

    /**
     * Both the synchronized lock and the flag keep concurrent part failures from reporting more
     * than once. If trigger is already false, cancelConversion ran before this failure arrived, so
     * it is reported as a user cancel.
     */
    private synchronized void onProcessFailed(String reasonMessage) {
        if (handledProcessFailure) return;
        try {
            if (!trigger) processCanceledByUser = true;
            cancelConversion();
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateCurrentProcessingState(ProcessingStatus.IDEAL);

        if (!handledProcessFailure) {
            handledProcessFailure = true;
            sendTaskToMainThread(new Runnable() {
                @Override
                public void run() {
                    handleProcessFailure(reasonMessage);
                }
            });
        }
        FileHandler.deleteTemporaryFile();
    }

    /**
     * The listener is called on the caller's thread, and the step loop runs on a new thread. The
     * loop ends when trigger is cleared, when nextState becomes IDEAL, or on any exception or
     * OutOfMemoryError, which is only printed.
     */
    private void process() {
        listener.showMProgressDialog();
        updateCurrentProcessingState(ProcessingStatus.PROCESSING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    while (trigger) {
                        // A step starts only when nextState changes. While parts convert,
                        // nextState stays CONVERTING_FILES and the loop just waits.
                        if (ProcessingState.currentState != ProcessingState.nextState && ProcessingState.nextState != ProcessingState.State.IDEAL) {
                            executeNextTask();
                        } else if (ProcessingState.nextState == ProcessingState.State.IDEAL) {
                            break;
                        }
                        sleep(100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void sendTaskToMainThread(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Every sub-processor shares this handler, so each callback acts according to currentState.
     */
    private void setupResponseHandler() {
        responseHandler = new ExecuteBinaryResponseHandler() {
            @Override
            public void onFailure(String message) {
                super.onFailure(message);
                // A failure while probing is not fatal; the duration is reread from the extractor
                // and the flow moves on as if the probe had succeeded.
                if (ProcessingState.currentState != ProcessingState.State.EXTRACTING_INFO) {
                    ProcessingState.nextState = ProcessingState.State.IDEAL;
                    onProcessFailed(message);
                } else {
                    updateFileDuration();
                    updateNextTask();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onProgress(String progress) {
                super.onProgress(progress);
                calculateAndUpdateProgress(progress);
            }

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onSuccess(String message) {
                super.onSuccess(message);
                updateNextTask();
            }
        };
    }

    private void showToast(String message) {
        Toast.makeText(context, message + "", Toast.LENGTH_SHORT).show();
    }

    /**
     * An interrupt is printed and swallowed, so the loop keeps polling.
     */
    private void sleep(int time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The listener gets the coarse status, while SharedPref stores the step state from nextState.
     */
    private void updateCurrentProcessingState(ProcessingStatus status) {
        listener.updateMProcessingState(status);
        SharedPref.updateCurrentProcessingState(context, ProcessingState.nextState);
    }

    /**
     * Seconds are truncated, so 90500 ms becomes 90 s in fileDuration but stays 90500 in the
     * millisecond fields.
     */
    private void updateFileDuration() {
        inputFileDuration = fileFormatExtractor.getFileDuration();
        fileDuration = TimeUnit.MILLISECONDS.toSeconds(inputFileDuration);
        processingFileDuration =  inputFileDuration;
    }

    /**
     * Runs on the callback's thread, and the polling thread acts on the new nextState within about
     * 100 ms.
     */
    private void updateNextTask() {
        switch (ProcessingState.currentState) {
            case EXTRACTING_INFO:
                switch (iProcessorType) {
                    case VIDEO_TO_AUDIO:
                        String fileExtension = fileFormatExtractor.getFileFormat();
                        String targetExtension = mProcessingInfo.getOutputFormat();
                        // If the audio stream already matches the target (or is aac going into
                        // m4a), a simple conversion copies it instead of re-encoding.
                        ProcessingState.nextState = mProcessingInfo.getEncodingType() == EncodingType.SIMPLE && (fileExtension != null && fileExtension.equalsIgnoreCase(targetExtension) ||
                                (fileExtension != null && fileExtension.equalsIgnoreCase("aac") && targetExtension.equalsIgnoreCase("m4a")))
                                ? ProcessingState.State.COPYING_AUDIO_FROM_VIDEO : ProcessingState.State.EXTRACTING_AUDIO_FROM_VIDEO;
                        checkAndShowAdOnProgress(ProcessingState.nextState);
                        break;
                    default:
                        ProcessingState.nextState = needDirectConversion() ? ProcessingState.State.DIRECT_CONVERSION :
                                ProcessingState.State.SPLITTING_FILE;
                        checkAndShowAdOnProgress(ProcessingState.nextState);
                        break;
                }
                break;
            case COPYING_AUDIO_FROM_VIDEO:
            case DIRECT_CONVERSION:
            case MERGING_FILES:
                ProcessingState.nextState = ProcessingState.State.FINISHING_PROCESS;
                break;
            case FINISHING_PROCESS:
                ProcessingState.nextState = ProcessingState.State.IDEAL;
                updateCurrentProcessingState(ProcessingStatus.IDEAL);
                checkAndShowAdOnProgress(ProcessingState.nextState);
                break;
            case SPLITTING_FILE:
                ProcessingState.nextState = ProcessingState.State.CONVERTING_FILES;
                break;
            case CONVERTING_FILES:
                // With 4 parts, the first three successes leave nextState unchanged. Only the
                // fourth moves the job to MERGING_FILES.
                successCounter++;
                if (successCounter == Constants.numberOfThreads) {
                    ProcessingState.nextState = ProcessingState.State.MERGING_FILES;
                }
                checkAndShowAdOnProgress(ProcessingState.nextState);
                break;
            case CUT_AND_CONVERT_VIDEO:
                successCounter++;
                if (successCounter == Constants.numberOfThreads) {
                    ProcessingState.nextState = ProcessingState.State.MERGING_FILES;
                }
                checkAndShowAdOnProgress(ProcessingState.nextState);
                break;
            case EXTRACTING_AUDIO_FROM_VIDEO:
                // The input path now points at the extracted audio, and the next probe reads that
                // file and takes the conversion branch.
                iProcessorType = ProcessorsFactory.ProcessorType.AUDIO_CONVERTER;
                extractedAudioPath = MetaData.TEMP_DIR + "extracted" + getInputFormat();
                mProcessingInfo.setInputFilePath(extractedAudioPath);
                ProcessingState.nextState = ProcessingState.State.EXTRACTING_INFO;
                break;
            default:
                checkAndShowAdOnProgress(ProcessingState.nextState);
                break;
        }
    }

    /**
     * Sets the bar range for the current step; calculateAndUpdateProgress reads all three values.
     */
    private void updateProgressOffset(int progressOffset, double progressImpact, long processingFileDuration) {
        this.progressOffset = progressOffset;
        this.progressImpact = progressImpact;
        this.processingFileDuration = processingFileDuration;
    }

    @Override
    public void cancelConversion() {
        trigger = false;
        if (processor != null) {
            processor.cancelConversion();
        }
        updateCurrentProcessingState(ProcessingStatus.IDEAL);
    }

    /**
     * The probe's results are read later through getFileFormat and getFileDuration, after its
     * callback fires.
     */
    public void extractFileFormat(String inputFilePath) {
        fileFormatExtractor = new FileFormatExtractor(context, responseHandler);
        fileFormatExtractor.process(new ProcessingInfo(inputFilePath, mProcessingInfo.getDuration()));
    }

    @Override
    public String[] generateProcessingCommand(ProcessingInfo processingInfo) {
        return new String[0];
    }

    /**
     * A detected format such as "mp3" becomes ".mp3". For VIDEO_CONVERTER, or when nothing was
     * detected, the extension is taken from the path, so "/a/b.mkv" gives ".mkv". A path with no
     * dot makes substring throw.
     */
    public String getInputFormat() {
        String inputFilePath = mProcessingInfo.getInputFilePath();
        String inputFormat = null;

        if (mProcessorType != ProcessorsFactory.ProcessorType.VIDEO_CONVERTER) {
            inputFormat = fileFormatExtractor.getFileFormat();
        }

        if (inputFormat != null && inputFormat.equals("aac")) {
            inputFormat = "aac";
        }

        inputFormat = inputFormat == null ? inputFilePath.substring(inputFilePath.lastIndexOf('.'), inputFilePath.length())
                : "." + inputFormat;

        return inputFormat;
    }

    /**
     * Keeps the dot, so "song.flac" gives ".flac".
     */
    public String getOutputFormat() {
        String outputFilePath = mProcessingInfo.getOutputFilePath();
        return outputFilePath.substring(outputFilePath.lastIndexOf('.'), outputFilePath.length());
    }

    @Override
    public void process(ProcessingInfo processingInfo) {
        mProcessingInfo = processingInfo;
        iProcessorType = processingInfo.getProcessorType();
        mProcessorType = iProcessorType;
        fileDuration = TimeUnit.MILLISECONDS.toSeconds(processingInfo.getDuration());
        inputFileDuration = mProcessingInfo.getDuration();
        listener = (MProcessListener) context;
        mHandler = new Handler();
        trigger = true;
        donePercent = 0;
        // A run on a reused instance starts its part count and failure report afresh.
        successCounter = 0;
        handledProcessFailure = false;
        ProcessingState.nextState = ProcessingState.State.EXTRACTING_INFO;
        ProcessingState.currentState = ProcessingState.State.IDEAL;
        setupResponseHandler();
        process();
    }

    /**
     * fileDuration here is the length of one part in seconds, as returned by
     * getSplittedFileDuration.
     */
    public void splitAudio(String filePath, String fileLocation, int fileDuration) {
        processor = new FileSplitter(context, responseHandler);
        processor.process(new ProcessingInfo(filePath, fileLocation, getInputFormat(), fileDuration, mProcessorType));
    }

    /**
     * Called from the callback thread without posting to the main thread.
     */
    public void updateProgress(int progress) {
        listener.updateMWorkProgress(progress);
    }

    /**
     * Implemented by the Context passed to the constructor; the calls report dialog, progress,
     * state and outcome changes.
     */
    public interface MProcessListener {
        void dismissMProgressDialog();

        void onMProcessFailed(boolean canceledByUser, String reasonMessage);

        void onMProcessFinished();

        void showAdOnDialog();

        void showMProgressDialog();

        void updateMProcessingState(ProcessingStatus status);

        void updateMWorkProgress(int progress);
    }
}
