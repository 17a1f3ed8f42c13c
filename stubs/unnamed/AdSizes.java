// Stand-in for the ads SDK's AdSize (under the name the app uses): the banner sizes the app asks for.
package unnamed;

public class AdSizes {
    public static final AdSizes responsiveBanner = new AdSizes();
    public static final AdSizes bannerStandard = new AdSizes();
    public static final AdSizes bannerAppContext = new AdSizes();
}
