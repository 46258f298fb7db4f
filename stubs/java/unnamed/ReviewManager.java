// Stand-in for the app store's review service, written from its callers: it shows nothing.
package unnamed;

import android.app.Activity;

public class ReviewManager {

    public static void requestReview(Activity activity) {
    }
}
