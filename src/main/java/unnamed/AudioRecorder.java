/*
 * Records microphone audio on a background thread and encodes it to an MP3 file through Lame. It
 * sends status codes to a registered Messenger, start and stop events to a Handler, and elapsed
 * seconds through RecorderActivity.sendServiceMessage. start() finds a working AudioRecord setup,
 * sets state 2 and launches RecordingThread. stopRecording(), pause() and resume() act through the
 * volatile state field, which the thread's loop polls. When the thread ends, its finally block
 * calls release(), which returns the state to 0. A shared one-second Timer counts elapsed seconds
 * except while paused.
 */
package unnamed;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import com.android.misoundrecorder.Lame;
import com.th.ringtone.maker.audiorecorder.RecorderActivity;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioRecorder {
    private int sampleRate;
    private int channelConfig;
    private int audioFormat;
    /**
     * Twice the device's minimum buffer size, set by initAudioRecord. The same number sizes the
     * AudioRecord buffer, the short read array and the output stream buffer, and, doubled plus
     * 1000, the MP3 buffer.
     */
    private int bufferSize;
    private int bitrate;
    private boolean aborted;
    /**
     * Gain in decibels applied to every sample; 0 leaves samples unchanged.
     */
    private int gain;
    /**
     * Static, so all instances share one task and Timer; scheduleTimer cancels the previous pair
     * before creating new ones.
     */
    private static TimerTask timerTask;
    private static Timer timer;
    /**
     * The recording thread sets this true while reading and false while paused; the timer task
     * adds a second only while it is true.
     */
    boolean recording = false;
    private Object lock = new Object();
    private String filePath = null;
    private volatile long startTime = 0;
    /**
     * Whole seconds counted by the timer task, not derived from startTime.
     */
    private volatile long elapsedTime = 0;
    private volatile byte[] pausedData = null;
    private AudioRecord audioRecord = null;
    private volatile long lastUpdate = 0;

    /** The Messenger of the registered client, or null if none is registered */
    private volatile Messenger messenger = null;

    /** Handler notified with 0 when recording starts and 1 when it stops. */
    private volatile Handler handler = null;

    /** 0 idle, 1 initialized, 2 recording, 3 paused, 4 stopping */
    private volatile int state = 0;

    /**
     * Called from the recording thread, it passes the state-4 guard and frees the AudioRecord. A
     * second call finds state 0 and a null AudioRecord, so it only resets pausedData and the
     * state.
     */
    public void release() {
        stopRecording();
        // A running recording thread (state 4 once stopped) still reads from the AudioRecord; it
        // releases it itself when it leaves its loop.
        if (state == 4 && !(Thread.currentThread() instanceof RecordingThread)) {
            return;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
        pausedData = null;
        state = 0;
    }

    /**
     * Tries the requested rate first, then the listed rates, with 16-bit before 8-bit and mono
     * before stereo. It keeps the first AudioRecord that reports STATE_INITIALIZED. The rate used
     * can differ from the one asked for: if 44100 fails and 22050 works, the encoder runs at
     * 22050. Returns false with audioRecord null when no combination works.
     */
    private boolean initAudioRecord(int sampleRate) {
        audioRecord = null;
        // From MIC
        for (int rate : new int[]{sampleRate, 22050, 44100, 11025, 16000, 8000, 32000}) { // add the rates you wish to check against
            for (short audioFormat : new short[]{AudioFormat.ENCODING_PCM_16BIT, AudioFormat.ENCODING_PCM_8BIT}) {
                for (short channelConfig : new short[]{AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO}) {
                    try {
                        int bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        // getMinBufferSize returns a negative error code for unsupported
                        // combinations, so those create no AudioRecord.
                        if (bufferSize > 0) {
                            this.bufferSize = bufferSize * 2;
                            // check if we can instantiate and have a success
                            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat, this.bufferSize);
                            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                                sampleRate = rate;
                                this.sampleRate = sampleRate;
                                this.audioFormat = audioFormat;
                                this.channelConfig = channelConfig;
                                state = 1;
                                return true;
                            } else {
                                // A failed instance is released before the next combination is
                                // tried.
                                audioRecord.release();
                                audioRecord = null;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only starts from idle or initialized. On success the state becomes 2 before the thread is
     * started, so its loop sees it.
     */
    public boolean start(String fullPath, int sampleRate, int bitRate, int gain) {
        if ((state == 1) || (state == 0)) {
            boolean ret = initAudioRecord(sampleRate);
            if (ret) {
                aborted = false;
                this.gain = gain;
                bitrate = bitRate;
                this.filePath = fullPath;
                // Resets the counters so a new recording does not inherit the previous one's
                // times.
                startTime = 0;
                elapsedTime = 0;
                lastUpdate = 0;
                try {
                    // start recording in background thread
                    this.state = 2;
                    new RecordingThread(this.gain).start();
                    sendHandlerMessage(0);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            } else {
                // could not open the audio record
                sendMessage(39);
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Only sets state 4 and notifies the Handler with 1. The thread sees the new state at its next
     * loop check, flushes the encoder and releases the AudioRecord.
     */
    public void stopRecording() {
        // Nothing records in states 0 and 1, and state 4 is already stopping.
        if ((state == 1) || (state == 0) || (state == 4)) {
            return;
        }
        try {
            this.state = 4;
            sendHandlerMessage(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        pausedData = null;
    }

    /**
     * While paused, the thread reads nothing and sleeps in 100 ms steps, so audio from that time
     * is not in the file.
     */
    public void pause() {
        if (state == 2) {
            state = 3;
        }
    }

    /**
     * The thread picks up state 2 after its current 100 ms sleep.
     */
    public void resume() {
        if (state == 3) {
            state = 2;
        }
    }

    public int getState() {
        return state;
    }

    /**
     * Clears the field before notifying, so no later message reaches that client; code 6 goes to
     * it. With no client registered, tmp is null and the exception is caught and printed.
     */
    public void unregisterClient() {
        final Messenger tmp = messenger;
        messenger = null;
        try {
            tmp.send(Message.obtain(null, 6));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setHandler(Handler _handler) {
        handler = _handler;
    }

    /**
     * Sends 5 to the new client, then stores it and replays the current state. While paused it
     * sends 3, then 2 with the elapsed seconds in arg1 and pausedData as obj. While recording it
     * sends 0. Other states send nothing more.
     */
    public void registerClient(Messenger _messenger) {
        try { // Register
            _messenger.send(Message.obtain(null, 5));
        } catch (Exception e) {
            e.printStackTrace();
        }
        messenger = _messenger;
        switch (state) {
            case 3:
                sendMessage(3);
                sendMessageWithData(2,
                        (int) elapsedTime, pausedData);
                break;
            case 2:
                sendMessage(0);
                break;
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    private void sendMessage(int message) {
        sendMessageWithData(message, 0, null);
    }

    /**
     * arg1 carries the status and obj the optional payload. Nothing is sent without a client, and
     * send failures are only printed.
     */
    private void sendMessageWithData(int message, int status, Object data) {
        if (messenger != null) {
            Message msg = Message.obtain(null, message);
            if (data != null) {
                msg.obj = data;
            }
            msg.arg1 = status;
            try {
                messenger.send(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendHandlerMessage(int what) {
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    /**
     * The task fires at once and then every 1000 ms at a fixed rate.
     */
    private void scheduleTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timer = new Timer();

        timerTask = new TimerTask() {
            @Override
            public void run() {
                if (recording) {
                    elapsedTime++;
                }
            }
        };
        timer.scheduleAtFixedRate(timerTask, 0, 1000);
    }

    private void startTimer() {
        scheduleTimer();
    }

    /**
     * Leaves the field set; the next scheduleTimer cancels it again before replacing it.
     */
    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Runs one capture for one start() call, reading the outer fields that start() and
     * initAudioRecord set.
     */
    class RecordingThread extends Thread {
        private int gain;

        RecordingThread(int gain) {
            this.gain = gain;
        }

        @Override
        public void run() {
            FileOutputStream fileOutputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            short[] shortData;
            byte[] mp3Buffer;
            int len;
            int counter = 0;
            try {
                // start recording
                audioRecord.startRecording();

                // Uses the sample rate initAudioRecord settled on, not necessarily the requested
                // one.
                Lame.initEncoder(bitrate, 10, sampleRate, 1, 1.0f, 0);

                shortData = new short[bufferSize];
                //creates the file intance
                File recordingFile = new File(filePath);

                //creates a new file
                fileOutputStream = new FileOutputStream(recordingFile, false);
                bufferedOutputStream =
                        new BufferedOutputStream(fileOutputStream, bufferSize);
                // Urgent-audio priority makes the scheduler favour this thread over normal work.
                android.os.Process
                        .setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                // For a bufferSize of 7168 this is 15336 bytes; encode and flush both get the full
                // length as their limit.
                mp3Buffer = new byte[bufferSize * 2 + 1000];
                startTime = System.currentTimeMillis();
                // Starts at -1 because the timer's first run fires immediately and raises it to 0.
                // After 2.5 s of recording it reads 2.
                elapsedTime = -1;
                recording = true;
                startTimer();
                // State 4 from stopRecording, or 0 from release, ends the loop.
                while ((state == 2) || (state == 3)) {
                    if (state == 3) {
                        recording = false;
                        sleep(100);
                        continue;
                    }
                    recording = true;
                    if (elapsedTime > 0) {
                        // Sent once per buffer read, so the same second repeats many times.
                        RecorderActivity.sendServiceMessage(2, (int) elapsedTime);
                    }
                    len = audioRecord.read(shortData, 0, bufferSize);
                    // A first read of zero or less means the microphone gave no data and raises
                    // RecordingException. A later one only ends the loop, and the file keeps what
                    // was already encoded.
                    if (len <= 0) {
                        if (counter == 0) {
                            throw new RecordingException("mic occupied by another app");
                        } else {
                            break;
                        }
                    } else {
                        counter++;
                    }

                    // Stereo input comes interleaved; each pair is averaged into one mono sample.
                    if (channelConfig == AudioFormat.CHANNEL_IN_STEREO) {
                        // For example, a read of 2048 shorts becomes 1024 mono samples, and values
                        // 100 and 300 average to 200.
                        len /= 2;
                        for (int i = 0; i < len; i++) {
                            shortData[i] = (short) ((shortData[2 * i] + shortData[2 * i + 1]) / 2);
                        }
                    }

                    // apply the gain in dB to the recorded samples
                    if (len>0){
                        // Converts decibels to a linear factor, 10^(gain/20): gain 6 gives about
                        // 1.995, gain -6 about 0.501 and gain 0 exactly 1.
                        double factor = Math.pow(10, gain*0.05);
                        for (int i = 0; i < len; i++){
                            short d = shortData[i];
                            // Clamping keeps results in 16-bit range instead of wrapping: 20000 ×
                            // 1.995 = 39900 becomes 32767.
                            shortData[i] = (short) Math.max(Math.min((int)(d * factor), Short.MAX_VALUE), Short.MIN_VALUE);
                        }
                    }

                    // If the state changed since the loop check, the samples are dropped before
                    // encoding: dropping encoded bytes would break the MP3 frames.
                    int encResult = state == 2 ? Lame.encode(shortData, shortData, len, mp3Buffer, mp3Buffer.length) : 0;
                    // -1 from the encoder ends the loop; a result of 0 writes nothing.
                    if (encResult != -1) {
                        bufferedOutputStream.write(mp3Buffer, 0, encResult);
                    } else {
                        break;
                    }
                }

                try {
                    // Writes the encoder's remaining buffered frames after the loop ends.
                    int flushResult = Lame.flushEncoder(mp3Buffer, mp3Buffer.length);
                    if (flushResult == -1) {
                        // Returning here still runs the finally blocks, so the stream is flushed
                        // and closed, and the encoder is closed and release() runs.
                        return;
                    }
                    bufferedOutputStream.write(mp3Buffer, 0, flushResult);
                } catch (IOException e) {
                    // The outer finally calls release() again, which then has nothing left to
                    // free.
                    release();
                    e.printStackTrace();
                } finally {
                    try {
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                    } catch (IOException e) {}
                }
                cancelTimer();

            } catch (RecordingException e) {
                // Tells the activity the microphone was occupied, using the code start() also
                // sends when no setup opens.
                RecorderActivity.sendServiceMessage(39, -1);
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Always runs when the thread ends, so the stream is closed with what it buffered,
                // the encoder is closed, the AudioRecord is released and the state returns to 0.
                try {
                    if (bufferedOutputStream != null) {
                        bufferedOutputStream.close();
                    }
                } catch (IOException e) {}
                Lame.closeEncoder();
                release();
                cancelTimer();
            }
        }
    }
}
