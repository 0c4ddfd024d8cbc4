/*
 * Gives typed access to the pdf_scroll_info layout, whose root is a LinearLayout, so callers can
 * reach its five id-bearing children without their own findViewById calls. Either inflate overload
 * builds the view tree and passes its root to bind. Bind looks up each child id in a fixed order
 * and throws if any is absent, so any binding it returns has every field set. The fields are final
 * and are assigned once, in the private constructor that only bind calls.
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

public final class PdfScrollInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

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
   * Not looked up by id: bind sets it to the root view itself, so it is the same object that
   * getRoot returns.
   */
  @NonNull
  public final LinearLayout booknaviScroll;

  private PdfScrollInfoBinding(@NonNull LinearLayout rootView,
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
  public static PdfScrollInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so the root gets layout params that suit that
   * parent. The root is added by hand afterwards, and only when attachToParent is true, which then
   * requires a non-null parent.
   */
  @NonNull
  public static PdfScrollInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pdf_scroll_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfScrollInfoBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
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

      // The root must itself be a LinearLayout. Any other view type makes this cast throw
      // ClassCastException before a binding is built.
      LinearLayout booknaviScroll = (LinearLayout) rootView;

      return new PdfScrollInfoBinding((LinearLayout) rootView, bookNaviBookmark, bookNaviBottom3,
          bookNaviCenter, bookNaviCetner3, bookNaviTop3, booknaviScroll);
    }
    // getResourceName turns the numeric id into its full resource name for the message. Only the
    // first absent id in lookup order is reported: if bookNaviTop3 and the bookmark view are both
    // missing, the bookmark id is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
