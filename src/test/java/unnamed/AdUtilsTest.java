/*
 * Checks the AdUtils helpers. The ad-timing test starts from a fresh application with no saved
 * show time. The storage-root test sets a static field directly. The duration test makes a real
 * MP3 through ffmpeg, so it calls Host.install first to route media reads through ffprobe.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;

import host.Host;

import java.io.File;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdUtilsTest {

    @Test
    public void interstitialWaitsTwoMinutesAfterShowing() {
        Context context = RuntimeEnvironment.getApplication();
        // With no show time saved, an ad is allowed. After a show one minute ago it is refused,
        // and after one three minutes ago it is allowed again.
        assertTrue(AdUtils.shouldShowOpaAd(context));
        AdUtils.saveOpaShowTime(context, System.currentTimeMillis() - 60 * 1000);
        assertFalse(AdUtils.shouldShowOpaAd(context));
        AdUtils.saveOpaShowTime(context, System.currentTimeMillis() - 3 * 60 * 1000);
        assertTrue(AdUtils.shouldShowOpaAd(context));
    }

    @Test
    public void storageRootIsTheVolumeOfTheAppFolder() {
        AdUtils.storageDir = "/storage/1A2B-3C4D/Android/data/com.th.ringtone.maker/files/ReRingtoneEditor";
        // The root is the first two path segments, /storage and the volume name, of the app
        // folder.
        assertEquals("/storage/1A2B-3C4D", AdUtils.getStorageRoot());
    }

    @Test
    public void durationTextReadsTheFile() throws Exception {
        Host.install();
        File file = Host.tone(new File(RuntimeEnvironment.getApplication().getCacheDir(), "tone.mp3"), 75);
        // 75 seconds is 1 × 60 + 15, which gives "01:15".
        assertEquals("01:15", AdUtils.formatDuration(file));
        // No open descriptor may still point at the file, so formatDuration must have released its
        // reader.
        for (File fd : new File("/proc/self/fd").listFiles()) { // the file is closed again
            assertFalse(fd.getCanonicalPath().equals(file.getCanonicalPath()));
        }
        // A file that does not exist gives "00:00", not an exception.
        assertEquals("00:00", AdUtils.formatDuration(new File(file.getParent(), "missing.mp3")));
    }
}
