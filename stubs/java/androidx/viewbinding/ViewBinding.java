// Stand-in for androidx.viewbinding.ViewBinding (androidx.databinding:viewbinding): not the real
// library; no registry here serves it. Only the member the binding classes and the image cropper use.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A class holding the views of one inflated layout. */
public interface ViewBinding {
    /** The outermost view of the layout. */
    @NonNull
    View getRoot();
}
