// Stand-in for the ads SDK's InterstitialAd (under the name the app uses). There is no ad network:
// every load ends in onAdFailedToLoad on the main thread, isLoaded() stays false, nothing is shown.
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdEventListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Unset unit id passes here; the SDK throws.
     */
    public void loadAd(AdRequest request) {
        final AdEventListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> l.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL));
        }
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
