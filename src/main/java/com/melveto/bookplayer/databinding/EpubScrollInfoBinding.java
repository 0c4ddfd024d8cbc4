/*
 * Gives typed access to the epub_scroll_info layout, a LinearLayout root holding four
 * RelativeLayout containers and one ImageView. Both inflate overloads hand the new root to bind,
 * which resolves the five children in a fixed order and throws at the first one absent. When all
 * are found, bind keeps the root itself as booknaviScroll.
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

public final class EpubScrollInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Unlike the other epub info bindings, bookNaviBookmark here is a RelativeLayout, so code shared
   * across those bindings cannot treat this field as an ImageView.
   */
  @NonNull
  public final RelativeLayout bookNaviBookmark;

  @NonNull
  public final RelativeLayout bookNaviBottom3;

  @NonNull
  public final ImageView bookNaviCenter;

  @NonNull
  public final RelativeLayout bookNaviCetner3;

  @NonNull
  public final RelativeLayout bookNaviTop3;

  /**
   * Holds the same object as rootView.
   */
  @NonNull
  public final LinearLayout booknaviScroll;

  private EpubScrollInfoBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout bookNaviBookmark, @NonNull RelativeLayout bookNaviBottom3,
      @NonNull ImageView bookNaviCenter, @NonNull RelativeLayout bookNaviCetner3,
      @NonNull RelativeLayout bookNaviTop3, @NonNull LinearLayout booknaviScroll) {
    this.rootView = rootView;
    this.bookNaviBookmark = bookNaviBookmark;
    this.bookNaviBottom3 = bookNaviBottom3;
    this.bookNaviCenter = bookNaviCenter;
    this.bookNaviCetner3 = bookNaviCetner3;
    this.bookNaviTop3 = bookNaviTop3;
    this.booknaviScroll = booknaviScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EpubScrollInfoBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root is not attached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EpubScrollInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens through addView below, not in the inflater, so attachToParent true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.epub_scroll_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpubScrollInfoBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, and a null result breaks out with it naming that child.
    // For example, a missing bookNaviTop3 gives a message ending in id/bookNaviTop3.
    missingId: {
      id = R.id.bookNaviBookmark;
      RelativeLayout bookNaviBookmark = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviBookmark == null) {
        break missingId;
      }

      id = R.id.bookNaviBottom3;
      RelativeLayout bookNaviBottom3 = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviBottom3 == null) {
        break missingId;
      }

      id = R.id.book_navi_center;
      ImageView bookNaviCenter = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviCenter == null) {
        break missingId;
      }

      id = R.id.bookNaviCetner3;
      RelativeLayout bookNaviCetner3 = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviCetner3 == null) {
        break missingId;
      }

      id = R.id.bookNaviTop3;
      RelativeLayout bookNaviTop3 = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviTop3 == null) {
        break missingId;
      }

      // The root view itself is the booknavi_scroll layout
      LinearLayout booknaviScroll = (LinearLayout) rootView;

      // Only reached when all five children were found; the LinearLayout cast assumes the layout's
      // root type.
      return new EpubScrollInfoBinding((LinearLayout) rootView, bookNaviBookmark, bookNaviBottom3,
          bookNaviCenter, bookNaviCetner3, bookNaviTop3, booknaviScroll);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
