/*
 * Gives typed access to the system_bar_backgrounds layout, whose root is a RelativeLayout, and
 * holds four background views. The inflate overloads build the tree and call bind. Bind looks up
 * the four ids in a fixed order and returns a binding only when every one is found. Otherwise it
 * throws naming the first id it failed to find.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class SystemBarBackgroundsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * The four child fields are typed as plain View, so any view class in the layout satisfies them
   * with no type check on lookup.
   */
  @NonNull
  public final View navigationBarBottom;

  @NonNull
  public final View navigationBarLeft;

  @NonNull
  public final View navigationBarRight;

  @NonNull
  public final View statusBarBackground;

  private SystemBarBackgroundsBinding(@NonNull RelativeLayout rootView,
      @NonNull View navigationBarBottom, @NonNull View navigationBarLeft,
      @NonNull View navigationBarRight, @NonNull View statusBarBackground) {
    this.rootView = rootView;
    this.navigationBarBottom = navigationBarBottom;
    this.navigationBarLeft = navigationBarLeft;
    this.navigationBarRight = navigationBarRight;
    this.statusBarBackground = statusBarBackground;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SystemBarBackgroundsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent gives the root layout params during inflation; the root is added to it only when
   * attachToParent is true, which needs a non-null parent.
   */
  @NonNull
  public static SystemBarBackgroundsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.system_bar_backgrounds, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SystemBarBackgroundsBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.navigationBarBottom;
      View navigationBarBottom = ViewBindings.findChildViewById(rootView, id);
      if (navigationBarBottom == null) {
        break missingId;
      }

      id = R.id.navigationBarLeft;
      View navigationBarLeft = ViewBindings.findChildViewById(rootView, id);
      if (navigationBarLeft == null) {
        break missingId;
      }

      id = R.id.navigationBarRight;
      View navigationBarRight = ViewBindings.findChildViewById(rootView, id);
      if (navigationBarRight == null) {
        break missingId;
      }

      id = R.id.statusBarBackground;
      View statusBarBackground = ViewBindings.findChildViewById(rootView, id);
      if (statusBarBackground == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, unlike the LinearLayout roots of the sibling bindings,
      // or this cast throws.
      return new SystemBarBackgroundsBinding((RelativeLayout) rootView, navigationBarBottom,
          navigationBarLeft, navigationBarRight, statusBarBackground);
    }
    // Names only the earliest missing id: if navigationBarLeft and statusBarBackground are both
    // absent, navigationBarLeft is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
