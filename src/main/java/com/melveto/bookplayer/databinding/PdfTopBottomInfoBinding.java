/*
 * Gives typed access to the pdf_top_bottom_info layout, whose root is a LinearLayout, through
 * final fields for five children plus the root. Inflate builds the tree and delegates to bind.
 * Bind resolves the children in a fixed order and fails with the first missing id, so a returned
 * binding never holds a null view. Only bind reaches the private constructor.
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

public final class PdfTopBottomInfoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Uses the same R.id.bookNaviBookmark as the scroll-info binding, but here the view under that
   * id must be an ImageView.
   */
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
   * Aliases the root: bind passes the cast root view for this field as well as for rootView.
   */
  @NonNull
  public final LinearLayout booknaviTtb;

  private PdfTopBottomInfoBinding(@NonNull LinearLayout rootView,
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
  public static PdfTopBottomInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attachment is manual: the inflater never attaches, and addView runs only when attachToParent
   * is true, so a null parent is allowed only with false.
   */
  @NonNull
  public static PdfTopBottomInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pdf_top_bottom_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfTopBottomInfoBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.bookNaviBookmark;
      // findChildViewById is generic, so a view of the wrong class under this id throws
      // ClassCastException at this assignment rather than returning null.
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

      // Requires the inflated root to be a LinearLayout, or the cast throws.
      LinearLayout booknaviTtb = (LinearLayout) rootView;

      return new PdfTopBottomInfoBinding((LinearLayout) rootView, bookNaviBookmark, bookNaviBottom2,
          bookNaviCenter, bookNaviCetner2, bookNaviTop, booknaviTtb);
    }
    // Turns the int id into its resource name so the message points at the layout entry that must
    // exist. Of several absent views, only the earliest checked is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
