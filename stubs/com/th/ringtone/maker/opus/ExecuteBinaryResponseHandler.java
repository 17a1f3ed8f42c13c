// Stand-in for the Android FFmpeg wrapper library's run callbacks (packaged under the app's name).
// Every callback arrives on the main thread; the bodies here do nothing until overridden. The
// constructor binds nothing to the creating thread, so an instance may be made on a worker thread.
package com.th.ringtone.maker.opus;

public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String line) {
    }

    public void onSuccess(String output) {
    }

    public void onFailure(String output) {
    }

    public void onFinish() {
    }
}
