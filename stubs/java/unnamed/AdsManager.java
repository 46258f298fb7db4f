// Stand-in for the ad service, written from its callers: it shows no ad and runs the callback at
// once.
package unnamed;

import android.app.Activity;

public class AdsManager {
    private static final AdsManager INSTANCE = new AdsManager();

    public static AdsManager getInstance() {
        return INSTANCE;
    }

    public void showAd(AdCallback callback) {
        if (callback != null) {
            callback.execute();
        }
    }

    public void showPrivacyOptions(Activity activity, AdCallback callback) {
        if (callback != null) {
            callback.execute();
        }
    }
}
