// Stand-in for the ad consent service, written from its callers: no consent form is ever needed.
package unnamed;

import android.content.Context;

public class AdsConsentManager {
    private static final AdsConsentManager INSTANCE = new AdsConsentManager();

    public static AdsConsentManager getInstance(Context context) {
        return INSTANCE;
    }

    public boolean isPrivacyOptionsRequired() {
        return false;
    }
}
