package host;

import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * Wires the host stand-ins into Robolectric (the MediaStore provider and the media engine), mounts
 * the external storage as a device has it, and makes sound files with the machine's ffmpeg. The
 * tests and the start launcher call it before they open a screen.
 */
public class Host {

    public static void install() {
        // Content resolver queries for these authorities then reach the host providers.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        MediaEngine.install();
        // Code that checks the storage state finds it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Writes a 440 Hz tone of the given length; the extension picks the format (mp3, wav, m4a,
     * flac, opus).
     */
    public static File tone(File file, double seconds) throws Exception {
        // The folder must exist before ffmpeg writes. A file with no parent folder throws here.
        file.getParentFile().mkdirs();
        // Opus takes 48000 Hz but not 44100, so opus files get 48 kHz and all other formats 44.1
        // kHz.
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=" + seconds, "-ar", file.getName().endsWith(".opus") ? "48000" : "44100", file.getPath())
                .redirectErrorStream(true).start();
        // Draining the merged output before waitFor keeps ffmpeg from blocking on a full pipe.
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg could not write " + file);
        }
        return file;
    }
}
