/*
 * Stand-in for androidx.viewbinding (published only outside the registries reached here): the
 * interface that the committed binding classes implement.
 */
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
