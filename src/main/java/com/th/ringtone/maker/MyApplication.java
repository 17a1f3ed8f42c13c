/*
 * At application start, stores the application in a static field, runs PermissionModelUtil's
 * check, then asks the FFmpeg wrapper to load its binary. FfmpegLoadListener only logs each load
 * callback under the "ffmpeg" tag. An FFmpegNotSupportedException is printed, and startup
 * continues.
 */
package com.th.ringtone.maker;

import android.app.Application;
import android.util.Log;

import com.th.ringtone.maker.opus.FFmpeg;
import com.th.ringtone.maker.opus.FFmpegLoadBinaryResponseHandler;
import com.th.ringtone.maker.opus.PermissionModelUtil;
import com.th.ringtone.maker.opus.exceptions.FFmpegNotSupportedException;

public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        initializeFfmpeg();
    }

    private void initializeFfmpeg() {
        new PermissionModelUtil(this).needPermissionCheck();
        try {
            loadFfmpegBinary();
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
    }

    private void loadFfmpegBinary() throws FFmpegNotSupportedException {
        FFmpeg.getInstance(this).loadBinary(new FfmpegLoadListener());
    }

    class FfmpegLoadListener implements FFmpegLoadBinaryResponseHandler {

        @Override
        public void onStart() {
            Log.e("ffmpeg", "Alex: onStart");
        }

        @Override
        public void onFinish() {
            Log.e("ffmpeg", "Alex: onFinish");
        }

        @Override
        public void onSuccess() {
            Log.e("ffmpeg", "Alex: onSuccess");
        }

        @Override
        public void onFailure() {
            Log.e("ffmpeg", "Alex: onFailure");
        }
    }
}
