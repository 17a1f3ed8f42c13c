// Stand-in for the Android FFmpeg wrapper library's binary-load callbacks (packaged under the
// app's name): onStart, then onSuccess or onFailure, then onFinish.
package com.th.ringtone.maker.opus;

public interface FFmpegLoadBinaryResponseHandler {

    void onStart();

    void onFinish();

    void onSuccess();

    void onFailure();
}
