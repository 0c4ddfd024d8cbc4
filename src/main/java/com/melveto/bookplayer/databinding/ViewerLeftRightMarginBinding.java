/*
 * Gives typed access to the viewer_left_right_margin layout: larger and smaller ImageButtons, a
 * RelativeLayout and a TextView under a LinearLayout root. Inflate creates the tree and hands the
 * root to bind. Bind resolves the four child ids in a fixed order and throws on the first one
 * absent, so every field of a returned binding is non-null. Only bind can construct an instance.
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

public final class ViewerLeftRightMarginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton leftRightLargerBtn;

  @NonNull
  public final RelativeLayout leftRightLayout;

  @NonNull
  public final ImageButton leftRightSmallerBtn;

  @NonNull
  public final TextView leftRightTv;

  /**
   * Set from the root itself, so it is the same object getRoot returns.
   */
  @NonNull
  public final LinearLayout viewerLeftRightMargin;

  private ViewerLeftRightMarginBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton leftRightLargerBtn, @NonNull RelativeLayout leftRightLayout,
      @NonNull ImageButton leftRightSmallerBtn, @NonNull TextView leftRightTv,
      @NonNull LinearLayout viewerLeftRightMargin) {
    this.rootView = rootView;
    this.leftRightLargerBtn = leftRightLargerBtn;
    this.leftRightLayout = leftRightLayout;
    this.leftRightSmallerBtn = leftRightSmallerBtn;
    this.leftRightTv = leftRightTv;
    this.viewerLeftRightMargin = viewerLeftRightMargin;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewerLeftRightMarginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The root is never attached by the inflater itself. It is added only when attachToParent is
   * true, and a non-null parent is then required.
   */
  @NonNull
  public static ViewerLeftRightMarginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.viewer_left_right_margin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewerLeftRightMarginBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.leftRightLargerBtn;
      ImageButton leftRightLargerBtn = ViewBindings.findChildViewById(rootView, id);
      if (leftRightLargerBtn == null) {
        break missingId;
      }

      id = R.id.leftRightLayout;
      // Found by id as a descendant of the root, so it must be a RelativeLayout somewhere under
      // the root view.
      RelativeLayout leftRightLayout = ViewBindings.findChildViewById(rootView, id);
      if (leftRightLayout == null) {
        break missingId;
      }

      id = R.id.leftRightSmallerBtn;
      ImageButton leftRightSmallerBtn = ViewBindings.findChildViewById(rootView, id);
      if (leftRightSmallerBtn == null) {
        break missingId;
      }

      id = R.id.leftRightTv;
      TextView leftRightTv = ViewBindings.findChildViewById(rootView, id);
      if (leftRightTv == null) {
        break missingId;
      }

      // Requires the inflated root to be a LinearLayout, or the cast throws ClassCastException.
      LinearLayout viewerLeftRightMargin = (LinearLayout) rootView;

      return new ViewerLeftRightMarginBinding((LinearLayout) rootView, leftRightLargerBtn,
          leftRightLayout, leftRightSmallerBtn, leftRightTv, viewerLeftRightMargin);
    }
    // Converts the stored int id to its resource name. If both leftRightSmallerBtn and leftRightTv
    // are missing, only leftRightSmallerBtn is named, since lookup stops there.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
