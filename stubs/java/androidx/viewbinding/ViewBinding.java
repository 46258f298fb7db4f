// Stand-in for androidx.viewbinding.ViewBinding, written from its callers (the library is not
// served by the registry this build uses).
package androidx.viewbinding;

import android.view.View;

/**
 * A view binding: the root of an inflated layout.
 */
public interface ViewBinding {
    View getRoot();
}
