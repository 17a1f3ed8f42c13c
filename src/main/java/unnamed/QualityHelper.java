/*
 * Maps a quality index from 0 to 6 to a display label from string resources, and to a sample rate
 * and bit rate. Indices outside 0 to 6 fall back to the values of index 2: 44100 Hz and 32.
 */
package unnamed;

import android.content.Context;

import com.th.ringtone.maker.R;

public class QualityHelper {
    public static class QualityPreset {
        public int sampleRate;
        public int bitRate;
    }

    public static String getQualityLabel(Context context, int quality) {
        // This default covers index 2 and any unknown index, matching getQualityPreset's fallback.
        int resourceId = R.string.quality_44k_32;

        switch(quality) {
            case 0:
                resourceId = R.string.quality_44k_128;
                break;
            case 1:
                resourceId = R.string.quality_44k_64;
                break;
            case 3:
                resourceId = R.string.quality_22k_24;
                break;
            case 4:
                resourceId = R.string.quality_16k_16;
                break;
            case 5:
                resourceId = R.string.quality_11k_16;
                break;
            case 6:
                resourceId = R.string.quality_8k_8;
                break;
            default:
                break;
        }
        return context.getString(resourceId);
    }

    /**
     * Returns a new object on every call. For example, quality 4 gives 16000 and 16, and quality 9
     * gives 44100 and 32.
     */
    public static QualityPreset getQualityPreset(int quality) {
        QualityPreset preset = new QualityPreset();
        switch(quality) {
            case 0:
                preset.sampleRate = 44100;
                preset.bitRate = 128;
                break;
            case 1:
                preset.sampleRate = 44100;
                preset.bitRate = 64;
                break;
            case 2:
                preset.sampleRate = 44100;
                preset.bitRate = 32;
                break;
            case 3:
                preset.sampleRate = 22050;
                preset.bitRate = 24;
                break;
            case 4:
                preset.sampleRate = 16000;
                preset.bitRate = 16;
                break;
            case 5:
                preset.sampleRate = 11025;
                preset.bitRate = 16;
                break;
            case 6:
                preset.sampleRate = 8000;
                preset.bitRate = 8;
                break;
            default: // Normal
                preset.sampleRate = 44100;
                preset.bitRate = 32;
                break;
        }
        return preset;
    }
}
