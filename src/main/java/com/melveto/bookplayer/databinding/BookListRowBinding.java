/*
 * Binds one book list row: inflate builds R.layout.book_list_row and hands its root to bind, which
 * looks up twenty-five child views by id and keeps them in final fields for callers to fill in.
 * bookListEmpty is optional and stored as found, possibly null. The other twenty-four are
 * required, and bind stops at the first absent one, in lookup order, with a NullPointerException
 * naming its resource. The root must be a LinearLayout, cast only after every required view is
 * found.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;
import com.melveto.widget.MiddleEllipsisTextView;

public final class BookListRowBinding implements ViewBinding {
  /**
   * The row root; getRoot() returns it typed as LinearLayout, so callers need no cast to use
   * LinearLayout methods.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * The only nullable child: null whenever the inflated row has no view with id book_list_empty,
   * so callers must check it before use.
   */
  @Nullable
  public final RelativeLayout bookListEmpty;

  @NonNull
  public final RelativeLayout bookListLayout;

  @NonNull
  public final RelativeLayout bookListLayoutPendding;

  @NonNull
  public final TextView bookListLayoutPenddingText;

  @NonNull
  public final ImageView downBackColor;

  @NonNull
  public final TextView downProgressText;

  @NonNull
  public final ImageView listCheckIcon;

  @NonNull
  public final ImageView listFileTypeIcon;

  @NonNull
  public final ImageView listIBookIcon;

  @NonNull
  public final RelativeLayout listIcon;

  @NonNull
  public final ImageView listImg;

  @NonNull
  public final ImageView listImgBorder;

  @NonNull
  public final ImageView listImgDownIcon;

  @NonNull
  public final RelativeLayout listImgFrame;

  @NonNull
  public final ImageView listImgRibbonIcon;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final RelativeLayout progressBarLayout;

  /**
   * Typed as plain View, so any view class with id read_book_img satisfies the lookup, and only
   * View methods are available without a cast.
   */
  @NonNull
  public final View readBookImg;

  @NonNull
  public final Button returnLendBook;

  /**
   * Declared as MiddleEllipsisTextView, so the view with id row_text must be that class or a
   * subclass, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MiddleEllipsisTextView rowText;

  @NonNull
  public final TextView rowText2;

  @NonNull
  public final TextView rowText3;

  @NonNull
  public final TextView rowText4;

  @NonNull
  public final TextView serialCountText;

  @NonNull
  public final LinearLayout serialNextLayout;

  /**
   * Only bind calls this private constructor, so each required field has already been null-checked
   * there before it arrives.
   */
  private BookListRowBinding(@NonNull LinearLayout rootView, @Nullable RelativeLayout bookListEmpty,
      @NonNull RelativeLayout bookListLayout, @NonNull RelativeLayout bookListLayoutPendding,
      @NonNull TextView bookListLayoutPenddingText, @NonNull ImageView downBackColor,
      @NonNull TextView downProgressText, @NonNull ImageView listCheckIcon,
      @NonNull ImageView listFileTypeIcon, @NonNull ImageView listIBookIcon,
      @NonNull RelativeLayout listIcon, @NonNull ImageView listImg, @NonNull ImageView listImgBorder,
      @NonNull ImageView listImgDownIcon, @NonNull RelativeLayout listImgFrame,
      @NonNull ImageView listImgRibbonIcon, @NonNull ProgressBar progressBar,
      @NonNull RelativeLayout progressBarLayout, @NonNull View readBookImg,
      @NonNull Button returnLendBook, @NonNull MiddleEllipsisTextView rowText,
      @NonNull TextView rowText2, @NonNull TextView rowText3, @NonNull TextView rowText4,
      @NonNull TextView serialCountText, @NonNull LinearLayout serialNextLayout) {
    this.rootView = rootView;
    this.bookListEmpty = bookListEmpty;
    this.bookListLayout = bookListLayout;
    this.bookListLayoutPendding = bookListLayoutPendding;
    this.bookListLayoutPenddingText = bookListLayoutPenddingText;
    this.downBackColor = downBackColor;
    this.downProgressText = downProgressText;
    this.listCheckIcon = listCheckIcon;
    this.listFileTypeIcon = listFileTypeIcon;
    this.listIBookIcon = listIBookIcon;
    this.listIcon = listIcon;
    this.listImg = listImg;
    this.listImgBorder = listImgBorder;
    this.listImgDownIcon = listImgDownIcon;
    this.listImgFrame = listImgFrame;
    this.listImgRibbonIcon = listImgRibbonIcon;
    this.progressBar = progressBar;
    this.progressBarLayout = progressBarLayout;
    this.readBookImg = readBookImg;
    this.returnLendBook = returnLendBook;
    this.rowText = rowText;
    this.rowText2 = rowText2;
    this.rowText3 = rowText3;
    this.rowText4 = rowText4;
    this.serialCountText = serialCountText;
    this.serialNextLayout = serialNextLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookListRowBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the row root gets no layout params from a container until
    // something adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookListRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater returns the row root itself rather than the parent;
    // passing parent still lets the root's layout_ attributes become layout params, and attaching
    // is done by hand below.
    View root = inflater.inflate(R.layout.book_list_row, parent, false);
    if (attachToParent) {
      // Throws NullPointerException if attachToParent is true but parent is null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookListRowBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Unlike every later lookup, this one has no null check and does not set id, so its absence
      // never raises the missing-view error.
      RelativeLayout bookListEmpty = ViewBindings.findChildViewById(rootView, R.id.book_list_empty);

      // id is set before each required lookup so that, after a break, it still holds the id that
      // was not found; the break skips every later lookup.
      id = R.id.book_list_layout;
      // findChildViewById is generic, so its result is cast to the declared type at each
      // assignment; a view of the wrong class with a matching id throws ClassCastException rather
      // than the missing-view error.
      RelativeLayout bookListLayout = ViewBindings.findChildViewById(rootView, id);
      if (bookListLayout == null) {
        break missingId;
      }

      id = R.id.book_list_layout_pendding;
      RelativeLayout bookListLayoutPendding = ViewBindings.findChildViewById(rootView, id);
      if (bookListLayoutPendding == null) {
        break missingId;
      }

      id = R.id.book_list_layout_pendding_text;
      TextView bookListLayoutPenddingText = ViewBindings.findChildViewById(rootView, id);
      if (bookListLayoutPenddingText == null) {
        break missingId;
      }

      id = R.id.down_back_color;
      ImageView downBackColor = ViewBindings.findChildViewById(rootView, id);
      if (downBackColor == null) {
        break missingId;
      }

      id = R.id.down_progress_text;
      TextView downProgressText = ViewBindings.findChildViewById(rootView, id);
      if (downProgressText == null) {
        break missingId;
      }

      id = R.id.list_check_icon;
      ImageView listCheckIcon = ViewBindings.findChildViewById(rootView, id);
      if (listCheckIcon == null) {
        break missingId;
      }

      id = R.id.list_file_type_icon;
      ImageView listFileTypeIcon = ViewBindings.findChildViewById(rootView, id);
      if (listFileTypeIcon == null) {
        break missingId;
      }

      id = R.id.list_i_book_icon;
      ImageView listIBookIcon = ViewBindings.findChildViewById(rootView, id);
      if (listIBookIcon == null) {
        break missingId;
      }

      id = R.id.list_icon;
      RelativeLayout listIcon = ViewBindings.findChildViewById(rootView, id);
      if (listIcon == null) {
        break missingId;
      }

      id = R.id.list_img;
      ImageView listImg = ViewBindings.findChildViewById(rootView, id);
      if (listImg == null) {
        break missingId;
      }

      id = R.id.list_img_border;
      ImageView listImgBorder = ViewBindings.findChildViewById(rootView, id);
      if (listImgBorder == null) {
        break missingId;
      }

      id = R.id.list_img_down_icon;
      ImageView listImgDownIcon = ViewBindings.findChildViewById(rootView, id);
      if (listImgDownIcon == null) {
        break missingId;
      }

      id = R.id.list_img_frame;
      RelativeLayout listImgFrame = ViewBindings.findChildViewById(rootView, id);
      if (listImgFrame == null) {
        break missingId;
      }

      id = R.id.list_img_ribbon_icon;
      ImageView listImgRibbonIcon = ViewBindings.findChildViewById(rootView, id);
      if (listImgRibbonIcon == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.progress_bar_layout;
      RelativeLayout progressBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLayout == null) {
        break missingId;
      }

      id = R.id.read_book_img;
      // Any View passes here, matching the field's plain View type, so only absence can fail this
      // step.
      View readBookImg = ViewBindings.findChildViewById(rootView, id);
      if (readBookImg == null) {
        break missingId;
      }

      id = R.id.return_lend_book;
      Button returnLendBook = ViewBindings.findChildViewById(rootView, id);
      if (returnLendBook == null) {
        break missingId;
      }

      id = R.id.row_text;
      MiddleEllipsisTextView rowText = ViewBindings.findChildViewById(rootView, id);
      if (rowText == null) {
        break missingId;
      }

      id = R.id.row_text2;
      TextView rowText2 = ViewBindings.findChildViewById(rootView, id);
      if (rowText2 == null) {
        break missingId;
      }

      id = R.id.row_text3;
      TextView rowText3 = ViewBindings.findChildViewById(rootView, id);
      if (rowText3 == null) {
        break missingId;
      }

      id = R.id.row_text4;
      TextView rowText4 = ViewBindings.findChildViewById(rootView, id);
      if (rowText4 == null) {
        break missingId;
      }

      id = R.id.serial_count_text;
      TextView serialCountText = ViewBindings.findChildViewById(rootView, id);
      if (serialCountText == null) {
        break missingId;
      }

      id = R.id.serial_next_layout;
      LinearLayout serialNextLayout = ViewBindings.findChildViewById(rootView, id);
      if (serialNextLayout == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only here, after all required views were found, so a
      // wrong root type shows up as ClassCastException rather than the missing-view error.
      return new BookListRowBinding((LinearLayout) rootView, bookListEmpty, bookListLayout,
          bookListLayoutPendding, bookListLayoutPenddingText, downBackColor, downProgressText,
          listCheckIcon, listFileTypeIcon, listIBookIcon, listIcon, listImg, listImgBorder,
          listImgDownIcon, listImgFrame, listImgRibbonIcon, progressBar, progressBarLayout,
          readBookImg, returnLendBook, rowText, rowText2, rowText3, rowText4, serialCountText,
          serialNextLayout);
    }
    // For example, if list_img were absent while the nine required views looked up before it
    // exist, id still holds R.id.list_img and the message names that resource in
    // package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
