// Stand-in for the ads SDK's AdListener (under the name the app uses): default bodies do nothing.
package unnamed;

public class AdEventListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }
}
