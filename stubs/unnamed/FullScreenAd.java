// Stand-in for an ad service's interstitial ad: ads are off, it never loads.
package unnamed;

import android.content.Context;

public class FullScreenAd {
    public FullScreenAd(Context context) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdEventListener listener) {
    }

    public void loadAd(AdQuery query) {
    }

    public void show() {
    }
}
