// Stand-in for an ad service's ad listener: every callback does nothing.
package unnamed;

public abstract class AdEventListener {
    public void onAdLoaded() {
    }

    public void onAdImpression() {
    }

    public void onAdClosed() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdOpened() {
    }

    public void onAdClicked() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
