// Stand-in for the ads SDK's AdRequest (under the name the app uses): carries no settings.
package unnamed;

public class AdRequest {
    /** The SDK's error code for "no ad to show"; the stand-in has no ad network. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
