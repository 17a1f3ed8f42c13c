package unnamed;

/**
 * Switches for the ads. The app is the free build: ads are on and it is not pro (unpaid).
 */
public class AdsConfig {

    /**
     * These are static and mutable, so a change holds for the whole process.
     */
    public static boolean adsEnabled = true;
    public static boolean testMode = false;
    // MainActivity shows the rate dialog when this is true.
    public static boolean rateDialogEnabled = true;
    public static boolean isPro = false;
}
