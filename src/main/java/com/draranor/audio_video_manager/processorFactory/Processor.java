/*
 * Contract for a media job: start it with process, stop it with cancelConversion, and build its
 * command.
 */
package com.draranor.audio_video_manager.processorFactory;

import com.draranor.audio_video_manager.model.ProcessingInfo;

public interface Processor {
    void cancelConversion();

    String[] generateProcessingCommand(ProcessingInfo processingInfo);

    void process(ProcessingInfo processingInfo);
}
