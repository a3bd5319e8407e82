// Stand-in for the ad service's configuration: ads are off.
package unnamed;

import android.content.Context;

public class AdConfig {
    public static boolean adsEnabled = false;

    public static String getAdUnitId(Context context, String adUnitId) {
        return adUnitId;
    }
}
