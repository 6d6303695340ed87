// Stand-in for nl.bravobit.ffmpeg (not served by a registry): a running ffmpeg command.
package nl.bravobit.ffmpeg;

public interface FFtask {
    boolean isProcessCompleted();

    boolean killRunningProcess();
}
