// Stand-in for nl.bravobit.ffmpeg (not served by a registry): runs the machine's ffmpeg
// (/usr/bin/ffmpeg) with the given arguments in a process of its own. Each output line goes to
// onProgress, then onSuccess(output) on exit 0 or onFailure(output) otherwise, then onFinish, all
// posted to the main looper.
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored in this stub, while the library uses it to locate the ffmpeg binary
     * it ships among the app's files.
     */
    public static FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public FFtask execute(String[] cmd, ExecuteBinaryResponseHandler responseHandler) {
        Task task = new Task(cmd, responseHandler);
        task.start();
        return task;
    }

    private class Task extends Thread implements FFtask {
        private final String[] cmd;
        private final ExecuteBinaryResponseHandler responseHandler;
        private volatile Process process;
        private volatile boolean completed;
        private volatile boolean killed;

        Task(String[] cmd, ExecuteBinaryResponseHandler responseHandler) {
            this.cmd = cmd;
            this.responseHandler = responseHandler;
        }

        @Override
        public void run() {
            post(new Runnable() {
                @Override
                public void run() {
                    responseHandler.onStart();
                }
            });
            final StringBuilder output = new StringBuilder();
            int exit = 1;
            try {
                List<String> command = new ArrayList<>();
                command.add("/usr/bin/ffmpeg");
                // The library passes the caller's arguments straight after the binary's path; this
                // stub also puts -nostdin first, so ffmpeg never stops to read console input.
                command.add("-nostdin");
                command.addAll(Arrays.asList(cmd));
                ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
                synchronized (this) {
                    if (killed) {
                        throw new InterruptedException("killed");
                    }
                    process = builder.start();
                }
                // ffmpeg ends its progress lines with '\r', so both line ends split lines.
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = reader.read()) != -1) {
                    if (c == '\n' || c == '\r') {
                        if (line.length() > 0) {
                            final String text = line.toString();
                            output.append(text).append('\n');
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    responseHandler.onProgress(text);
                                }
                            });
                            line.setLength(0);
                        }
                    } else {
                        line.append((char) c);
                    }
                }
                if (line.length() > 0) {
                    output.append(line);
                }
                exit = process.waitFor();
            } catch (Exception e) {
                output.append(e.getMessage());
            }
            final boolean success = exit == 0 && !killed;
            final String result = output.toString();
            completed = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (success) {
                        responseHandler.onSuccess(result);
                    } else {
                        responseHandler.onFailure(result);
                    }
                    responseHandler.onFinish();
                }
            });
        }

        private void post(Runnable runnable) {
            if (responseHandler != null) {
                handler.post(runnable);
            }
        }

        @Override
        public boolean isProcessCompleted() {
            return completed;
        }

        @Override
        public synchronized boolean killRunningProcess() {
            killed = true;
            if (process != null) {
                process.destroy();
            }
            return true;
        }
    }
}
