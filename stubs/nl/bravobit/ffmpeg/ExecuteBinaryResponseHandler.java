// Stand-in for nl.bravobit.ffmpeg (not served by a registry): the callbacks of one ffmpeg run,
// all called on the main looper.
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
