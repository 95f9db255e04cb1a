// STAND-IN: the native-ad network (an ad SDK, not served here): one local ad, its image file and link from the settings stubs.ad.image and stubs.ad.link.
package ads;

/**
 * The ad the network has for this device: the image file named by the system property stubs.ad.image
 * and the link of stubs.ad.link. Without an image set the network has no ad.
 */
public final class NativeAd {
    public final String image;
    public final String link;

    private NativeAd(String image, String link) {
        this.image = image;
        this.link = link;
    }

    /** The ad to show, or null when there is none. */
    public static NativeAd load() {
        String image = System.getProperty("stubs.ad.image");
        return image == null ? null : new NativeAd(image, System.getProperty("stubs.ad.link"));
    }
}
