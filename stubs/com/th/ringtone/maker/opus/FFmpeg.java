// Stand-in for the Android FFmpeg wrapper library (packaged under the app's name): runs this
// machine's ffmpeg binary with the app's arguments on a background thread and delivers the
// callbacks on the main thread. One job at a time; a job counts as finished before its onFinish
// runs, so onFinish may start the next one. A killed job delivers no further callbacks.
package com.th.ringtone.maker.opus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.th.ringtone.maker.opus.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;

    private final Context context;
    private String binary;
    private Job current;

    private FFmpeg(Context context) {
        this.context = context;
    }

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new FFmpeg(app != null ? app : context);
        }
        return instance;
    }

    /**
     * Finds a host ffmpeg on the PATH or in /usr/bin or /usr/local/bin and reports the result
     * before returning, all on the calling thread; the real library unpacks its own binary for the
     * device on a background task.
     */
    public void loadBinary(FFmpegLoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        handler.onStart();
        binary = findBinary();
        if (binary != null) {
            handler.onSuccess();
        } else {
            handler.onFailure();
        }
        handler.onFinish();
    }

    public void execute(String[] args, ExecuteBinaryResponseHandler handler) {
        final Job job = new Job();
        synchronized (this) {
            if (current != null) {
                // This stub throws an unchecked IllegalStateException when a job is already
                // running, where the real library throws its own checked
                // FFmpegCommandAlreadyRunningException.
                throw new IllegalStateException("an ffmpeg job is already running");
            }
            current = job;
        }
        if (binary == null) {
            binary = findBinary();
        }
        List<String> command = new ArrayList<>();
        command.add(binary != null ? binary : "ffmpeg");
        // The stub adds -nostdin ahead of the app's arguments so the host ffmpeg never waits on
        // console input; the real library passes only its binary path and the given arguments.
        command.add("-nostdin");
        command.addAll(Arrays.asList(args));
        post(job, handler::onStart);
        new Thread(() -> run(job, command, handler), "ffmpeg").start();
    }

    public boolean killRunningProcesses() {
        Job job;
        synchronized (this) {
            job = current;
            current = null;
            if (job == null) {
                return false;
            }
            job.killed = true;
        }
        if (job.process != null) {
            job.process.destroy();
        }
        return true;
    }

    private void run(Job job, List<String> command, ExecuteBinaryResponseHandler handler) {
        StringBuilder output = new StringBuilder();
        int exitCode;
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            synchronized (this) {
                job.process = process;
            }
            if (job.killed) {
                process.destroy();
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    final String progress = line;
                    post(job, () -> handler.onProgress(progress));
                }
            }
            exitCode = process.waitFor();
        } catch (IOException | InterruptedException e) {
            output.append(e.getMessage());
            exitCode = -1;
        }
        synchronized (this) {
            if (current == job) {
                current = null;
            }
        }
        final boolean success = exitCode == 0;
        final String result = output.toString();
        post(job, () -> {
            if (success) {
                handler.onSuccess(result);
            } else {
                handler.onFailure(result);
            }
            handler.onFinish();
        });
    }

    private void post(Job job, Runnable callback) {
        job.mainHandler.post(() -> {
            if (!job.killed) {
                callback.run();
            }
        });
    }

    private static String findBinary() {
        List<String> dirs = new ArrayList<>();
        String path = System.getenv("PATH");
        if (path != null) {
            dirs.addAll(Arrays.asList(path.split(File.pathSeparator)));
        }
        dirs.add("/usr/bin");
        dirs.add("/usr/local/bin");
        for (String dir : dirs) {
            File file = new File(dir, "ffmpeg");
            if (file.isFile() && file.canExecute()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    private static class Job {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        volatile Process process;
        volatile boolean killed;
    }
}
