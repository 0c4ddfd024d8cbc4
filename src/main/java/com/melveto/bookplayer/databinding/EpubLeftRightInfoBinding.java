/*
 * Gives typed access to the epub_left_right_info layout, a LinearLayout root containing
 * RelativeLayout containers and ImageViews. Both inflate overloads hand the new root to bind,
 * which resolves seven children in a fixed order and throws at the first one absent. When all are
 * found, bind reuses the root itself as booknaviLtr. EpubRightLeftInfoBinding uses the same ids
 * and field types with the epub_right_left_info layout.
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

public final class EpubLeftRightInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView bookNaviBookmark;

  @NonNull
  public final ImageView bookNaviCenter;

  @NonNull
  public final RelativeLayout bookNaviCetner;

  @NonNull
  public final RelativeLayout bookNaviLeft;

  /**
   * Holds the ImageView with id book_navi_left, which is a different id from the RelativeLayout in
   * bookNaviLeft; the trailing 1 keeps the two field names apart.
   */
  @NonNull
  public final ImageView bookNaviLeft1;

  @NonNull
  public final RelativeLayout bookNaviRight;

  @NonNull
  public final ImageView bookNaviRight1;

  /**
   * Refers to the same object as rootView, so this field and getRoot() always return one view.
   */
  @NonNull
  public final LinearLayout booknaviLtr;

  private EpubLeftRightInfoBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView bookNaviBookmark, @NonNull ImageView bookNaviCenter,
      @NonNull RelativeLayout bookNaviCetner, @NonNull RelativeLayout bookNaviLeft,
      @NonNull ImageView bookNaviLeft1, @NonNull RelativeLayout bookNaviRight,
      @NonNull ImageView bookNaviRight1, @NonNull LinearLayout booknaviLtr) {
    this.rootView = rootView;
    this.bookNaviBookmark = bookNaviBookmark;
    this.bookNaviCenter = bookNaviCenter;
    this.bookNaviCetner = bookNaviCetner;
    this.bookNaviLeft = bookNaviLeft;
    this.bookNaviLeft1 = bookNaviLeft1;
    this.bookNaviRight = bookNaviRight;
    this.bookNaviRight1 = bookNaviRight1;
    this.booknaviLtr = booknaviLtr;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static EpubLeftRightInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static EpubLeftRightInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached and added afterwards only when asked, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.epub_left_right_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static EpubLeftRightInfoBinding bind(@NonNull View rootView) {
    int id;
    // id tracks the current lookup, so the break leaves it naming the first missing child;
    // children after that one are not searched.
    missingId: {
      id = R.id.bookNaviBookmark;
      ImageView bookNaviBookmark = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviBookmark == null) {
        break missingId;
      }

      id = R.id.book_navi_center;
      ImageView bookNaviCenter = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviCenter == null) {
        break missingId;
      }

      id = R.id.bookNaviCetner;
      RelativeLayout bookNaviCetner = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviCetner == null) {
        break missingId;
      }

      id = R.id.bookNaviLeft;
      RelativeLayout bookNaviLeft = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviLeft == null) {
        break missingId;
      }

      id = R.id.book_navi_left;
      ImageView bookNaviLeft1 = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviLeft1 == null) {
        break missingId;
      }

      id = R.id.bookNaviRight;
      RelativeLayout bookNaviRight = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviRight == null) {
        break missingId;
      }

      id = R.id.book_navi_right;
      ImageView bookNaviRight1 = ViewBindings.findChildViewById(rootView, id);
      if (bookNaviRight1 == null) {
        break missingId;
      }

      // The root view itself is the booknavi_ltr layout
      LinearLayout booknaviLtr = (LinearLayout) rootView;

      // The root reaches the constructor twice, as rootView and as booknaviLtr. A root that is not
      // a LinearLayout has already failed with ClassCastException on the cast above.
      return new EpubLeftRightInfoBinding((LinearLayout) rootView, bookNaviBookmark, bookNaviCenter,
          bookNaviCetner, bookNaviLeft, bookNaviLeft1, bookNaviRight, bookNaviRight1, booknaviLtr);
    }
    // The message gives the resource name in package:type/entry form. For example, it ends in
    // id/book_navi_right if that is the only child absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
