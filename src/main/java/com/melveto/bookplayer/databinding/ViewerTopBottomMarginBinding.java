/*
 * Gives typed access to the viewer_top_bottom_margin layout: larger and smaller ImageButtons, a
 * RelativeLayout and a TextView under a LinearLayout root. The inflate overloads create the tree
 * and pass its root to bind. Bind resolves the four child ids in declaration order and either
 * returns a fully filled binding or throws naming the first missing id. The private constructor,
 * reached only from bind, sets each final field once.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class ViewerTopBottomMarginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton topBottomLargerBtn;

  @NonNull
  public final RelativeLayout topBottomLayout;

  @NonNull
  public final ImageButton topBottomSmallerBtn;

  @NonNull
  public final TextView topBottomTv;

  /**
   * The root itself again, so it is identical to what getRoot returns.
   */
  @NonNull
  public final LinearLayout viewerTopBottomMargin;

  private ViewerTopBottomMarginBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton topBottomLargerBtn, @NonNull RelativeLayout topBottomLayout,
      @NonNull ImageButton topBottomSmallerBtn, @NonNull TextView topBottomTv,
      @NonNull LinearLayout viewerTopBottomMargin) {
    this.rootView = rootView;
    this.topBottomLargerBtn = topBottomLargerBtn;
    this.topBottomLayout = topBottomLayout;
    this.topBottomSmallerBtn = topBottomSmallerBtn;
    this.topBottomTv = topBottomTv;
    this.viewerTopBottomMargin = viewerTopBottomMargin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewerTopBottomMarginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches the root; addView runs only when attachToParent is true, and a
   * non-null parent is then required.
   */
  @NonNull
  public static ViewerTopBottomMarginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.viewer_top_bottom_margin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewerTopBottomMarginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.topBottomLargerBtn;
      // The id is stored before each search so that, after a break, the exception can name exactly
      // the lookup that failed.
      ImageButton topBottomLargerBtn = ViewBindings.findChildViewById(rootView, id);
      if (topBottomLargerBtn == null) {
        break missingId;
      }

      id = R.id.topBottomLayout;
      RelativeLayout topBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (topBottomLayout == null) {
        break missingId;
      }

      id = R.id.topBottomSmallerBtn;
      ImageButton topBottomSmallerBtn = ViewBindings.findChildViewById(rootView, id);
      if (topBottomSmallerBtn == null) {
        break missingId;
      }

      id = R.id.topBottomTv;
      TextView topBottomTv = ViewBindings.findChildViewById(rootView, id);
      if (topBottomTv == null) {
        break missingId;
      }

      // Needs the root to be a LinearLayout, or this cast throws ClassCastException.
      LinearLayout viewerTopBottomMargin = (LinearLayout) rootView;

      return new ViewerTopBottomMarginBinding((LinearLayout) rootView, topBottomLargerBtn,
          topBottomLayout, topBottomSmallerBtn, topBottomTv, viewerTopBottomMargin);
    }
    // Reports the resource name of the first missing id. For example, if only topBottomTv is
    // missing, every earlier lookup succeeds and topBottomTv alone is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
