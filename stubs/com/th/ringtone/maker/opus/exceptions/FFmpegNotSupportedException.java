// Stand-in for the Android FFmpeg wrapper library's "device cannot run ffmpeg" exception
// (packaged under the app's name). FFmpeg.loadBinary declares it; the stand-in reports a missing
// binary through onFailure instead of throwing it.
package com.th.ringtone.maker.opus.exceptions;

public class FFmpegNotSupportedException extends Exception {
}
