/*
 * Wraps the vsetting_page_move_pdf layout, a LinearLayout holding an image button, a spinner and a
 * text view, in typed fields. Its child ids match those bound by VsettingPageMoveBinding, but it
 * inflates its own layout resource. Both inflate overloads end in bind, which throws on the first
 * child id not found, so a built instance always holds every view.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class VsettingPageMovePdfBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton pageDirectionBtn;

  @NonNull
  public final AppCompatSpinner pageDirectionSpinner;

  @NonNull
  public final TextView pageDirectionText;

  /**
   * Same object as rootView, exposed under the layout's id.
   */
  @NonNull
  public final LinearLayout vsettingPageMovePdf;

  private VsettingPageMovePdfBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton pageDirectionBtn, @NonNull AppCompatSpinner pageDirectionSpinner,
      @NonNull TextView pageDirectionText, @NonNull LinearLayout vsettingPageMovePdf) {
    this.rootView = rootView;
    this.pageDirectionBtn = pageDirectionBtn;
    this.pageDirectionSpinner = pageDirectionSpinner;
    this.pageDirectionText = pageDirectionText;
    this.vsettingPageMovePdf = vsettingPageMovePdf;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VsettingPageMovePdfBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VsettingPageMovePdfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only supplies layout params here; bind receives the layout's own
    // root.
    View root = inflater.inflate(R.layout.vsetting_page_move_pdf, parent, false);
    // parent must be non-null when attachToParent is true, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VsettingPageMovePdfBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.pageDirectionBtn;
      ImageButton pageDirectionBtn = ViewBindings.findChildViewById(rootView, id);
      if (pageDirectionBtn == null) {
        break missingId;
      }

      id = R.id.pageDirectionSpinner;
      AppCompatSpinner pageDirectionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (pageDirectionSpinner == null) {
        break missingId;
      }

      id = R.id.pageDirectionText;
      TextView pageDirectionText = ViewBindings.findChildViewById(rootView, id);
      if (pageDirectionText == null) {
        break missingId;
      }

      // rootView must be a LinearLayout, or this cast throws ClassCastException.
      LinearLayout vsettingPageMovePdf = (LinearLayout) rootView;

      return new VsettingPageMovePdfBinding((LinearLayout) rootView, pageDirectionBtn,
          pageDirectionSpinner, pageDirectionText, vsettingPageMovePdf);
    }
    // Example: if the button is found but pageDirectionSpinner is not, id holds
    // R.id.pageDirectionSpinner, the text view is never looked up, and the message names the
    // spinner's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
