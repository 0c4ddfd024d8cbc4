/*
 * Gives typed access to the epub_top_bottom_info layout: a LinearLayout root, two ImageViews and
 * three RelativeLayout containers. Both inflate overloads hand the new root to bind, which checks
 * five ids in a fixed order and throws at the first one absent. When all are found, it builds the
 * binding with the root doubling as booknaviTtb.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class EpubTopBottomInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bookNaviBookmark;

  @NonNull
  public final RelativeLayout bookNaviBottom2;

  @NonNull
  public final ImageView bookNaviCenter;

  @NonNull
  public final RelativeLayout bookNaviCetner2;

  @NonNull
  public final RelativeLayout bookNaviTop;

  /**
   * Refers to the same object as rootView and getRoot().
   */
  @NonNull
  public final LinearLayout booknaviTtb;

  private EpubTopBottomInfoBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView bookNaviBookmark, @NonNull RelativeLayout bookNaviBottom2,
      @NonNull ImageView bookNaviCenter, @NonNull RelativeLayout bookNaviCetner2,
      @NonNull RelativeLayout bookNaviTop, @NonNull LinearLayout booknaviTtb) {
    this.rootView = rootView;
    this.bookNaviBookmark = bookNaviBookmark;
    this.bookNaviBottom2 = bookNaviBottom2;
    this.bookNaviCenter = bookNaviCenter;
    this.bookNaviCetner2 = bookNaviCetner2;
    this.bookNaviTop = bookNaviTop;
    this.booknaviTtb = booknaviTtb;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EpubTopBottomInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attachment, so the returned root is detached and takes no layout
    // params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EpubTopBottomInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; attachToParent true adds the root by hand and therefore
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.epub_top_bottom_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpubTopBottomInfoBinding bind(@NonNull View rootView) {
    int id;
    // id is reassigned before each lookup, so the break carries the first missing child's id to
    // the message and no later child is searched.
    missingId: {
      id = R.id.bookNaviBookmark;
      ImageView bookNaviBookmark = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviBookmark == null) {
        break missingId;
      }

      id = R.id.bookNaviBottom2;
      RelativeLayout bookNaviBottom2 = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviBottom2 == null) {
        break missingId;
      }

      id = R.id.book_navi_center;
      ImageView bookNaviCenter = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviCenter == null) {
        break missingId;
      }

      id = R.id.bookNaviCetner2;
      RelativeLayout bookNaviCetner2 = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviCetner2 == null) {
        break missingId;
      }

      id = R.id.bookNaviTop;
      RelativeLayout bookNaviTop = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviTop == null) {
        break missingId;
      }

      // The root view itself is the booknavi_ttb layout
      LinearLayout booknaviTtb = (LinearLayout) rootView;

      // Every argument here is non-null: each lookup was checked above, and the root came in as a
      // non-null parameter.
      return new EpubTopBottomInfoBinding((LinearLayout) rootView, bookNaviBookmark, bookNaviBottom2,
          bookNaviCenter, bookNaviCetner2, bookNaviTop, booknaviTtb);
    }
    // For example, when bookNaviTop is missing, the message ends in the resource name
    // id/bookNaviTop.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
