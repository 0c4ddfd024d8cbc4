/*
 * Wraps the inflated bookshelf footer layout and gives typed, non-null access to each of its
 * buttons, labels, download-progress widgets, edit-bar actions and the included booklive footer. A
 * caller gets an instance either from inflate, which inflates R.layout.bookshelf_footer_layout and
 * hands the root to bind, or by calling bind on a view that was already inflated. bind looks up
 * every required child id in a fixed order and stops at the first one it cannot find. All fields
 * are final and set once in the private constructor, so a binding always reflects the single view
 * tree it was built from.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class BookshelfFooterLayoutBinding implements ViewBinding {
  /**
   * The inflated root. getRoot returns it, and footerBarLayout refers to this same object.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView allDownload;

  @NonNull
  public final ImageView appSetting;

  /**
   * A nested binding for the included footer view, built by passing that child view to
   * BookliveFooterLayoutBinding.bind, rather than a plain view reference.
   */
  @NonNull
  public final BookliveFooterLayoutBinding bookliveFooterLayout;

  @NonNull
  public final ImageView buyList;

  @NonNull
  public final TextView editAllSelect;

  @NonNull
  public final TextView editAllSelectCancel;

  @NonNull
  public final TextView editDelete;

  @NonNull
  public final TextView editMove;

  @NonNull
  public final RelativeLayout footerAllDownload;

  @NonNull
  public final RelativeLayout footerAppSetting;

  @NonNull
  public final LinearLayout footerBar;

  /**
   * Not looked up by id: bind casts the root to RelativeLayout and stores it here, so this field
   * and getRoot() return the same instance.
   */
  @NonNull
  public final RelativeLayout footerBarLayout;

  @NonNull
  public final RelativeLayout footerBuyList;

  @NonNull
  public final TextView footerDownCancel;

  @NonNull
  public final TextView footerDownPercentText;

  @NonNull
  public final ProgressBar footerDownProgressBar;

  @NonNull
  public final TextView footerDownTitleText;

  @NonNull
  public final RelativeLayout footerDownloadLayout;

  @NonNull
  public final TextView footerDownloadText;

  @NonNull
  public final RelativeLayout footerEditBar;

  @NonNull
  public final RelativeLayout footerFreeGift;

  @NonNull
  public final ImageView freeGift;

  /**
   * Private, so instances come only from bind. Each argument has already been checked for null by
   * bind before this runs.
   */
  private BookshelfFooterLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView allDownload,
      @NonNull ImageView appSetting, @NonNull BookliveFooterLayoutBinding bookliveFooterLayout,
      @NonNull ImageView buyList, @NonNull TextView editAllSelect,
      @NonNull TextView editAllSelectCancel, @NonNull TextView editDelete,
      @NonNull TextView editMove, @NonNull RelativeLayout footerAllDownload,
      @NonNull RelativeLayout footerAppSetting, @NonNull LinearLayout footerBar,
      @NonNull RelativeLayout footerBarLayout, @NonNull RelativeLayout footerBuyList,
      @NonNull TextView footerDownCancel, @NonNull TextView footerDownPercentText,
      @NonNull ProgressBar footerDownProgressBar, @NonNull TextView footerDownTitleText,
      @NonNull RelativeLayout footerDownloadLayout, @NonNull TextView footerDownloadText,
      @NonNull RelativeLayout footerEditBar, @NonNull RelativeLayout footerFreeGift,
      @NonNull ImageView freeGift) {
    this.rootView = rootView;
    this.allDownload = allDownload;
    this.appSetting = appSetting;
    this.bookliveFooterLayout = bookliveFooterLayout;
    this.buyList = buyList;
    this.editAllSelect = editAllSelect;
    this.editAllSelectCancel = editAllSelectCancel;
    this.editDelete = editDelete;
    this.editMove = editMove;
    this.footerAllDownload = footerAllDownload;
    this.footerAppSetting = footerAppSetting;
    this.footerBar = footerBar;
    this.footerBarLayout = footerBarLayout;
    this.footerBuyList = footerBuyList;
    this.footerDownCancel = footerDownCancel;
    this.footerDownPercentText = footerDownPercentText;
    this.footerDownProgressBar = footerDownProgressBar;
    this.footerDownTitleText = footerDownTitleText;
    this.footerDownloadLayout = footerDownloadLayout;
    this.footerDownloadText = footerDownloadText;
    this.footerEditBar = footerEditBar;
    this.footerFreeGift = footerFreeGift;
    this.freeGift = freeGift;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookshelfFooterLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root gets no layout params derived from a
    // parent; the caller must add it to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookshelfFooterLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false so that the returned view is the layout's own root,
    // not the parent. The parent is still passed so the root's layout params are built for it.
    // Attaching is then done by hand below.
    View root = inflater.inflate(R.layout.bookshelf_footer_layout, parent, false);
    if (attachToParent) {
      // parent is @Nullable, but when attachToParent is true it must be non-null, or this call
      // throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookshelfFooterLayoutBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up. After a break it names the child that was missing,
    // which the code after the block reports.
    int id;
    // Labeled block: every failed lookup breaks out of it and falls through to the exception
    // below, and the only normal exit is the return at its end.
    missingId: {
      id = R.id.all_download;
      // findChildViewById searches the descendants of rootView for the id. A null result means the
      // layout lacks that view, and the lookup order decides which missing id gets reported first.
      ImageView allDownload = ViewBindings.findChildViewById(rootView, id);
      if (allDownload == null) {
        break missingId;
      }

      id = R.id.app_setting;
      ImageView appSetting = ViewBindings.findChildViewById(rootView, id);
      if (appSetting == null) {
        break missingId;
      }

      id = R.id.booklive_footer_layout;
      View bookliveFooterLayout = ViewBindings.findChildViewById(rootView, id);
      if (bookliveFooterLayout == null) {
        break missingId;
      }
      // The included view is wrapped here, before buy_list is checked, so whatever
      // BookliveFooterLayoutBinding.bind does with that view happens before the rest of this
      // lookup continues.
      BookliveFooterLayoutBinding bookliveFooterLayoutBinding = BookliveFooterLayoutBinding.bind(bookliveFooterLayout);

      id = R.id.buy_list;
      ImageView buyList = ViewBindings.findChildViewById(rootView, id);
      if (buyList == null) {
        break missingId;
      }

      id = R.id.edit_all_select;
      TextView editAllSelect = ViewBindings.findChildViewById(rootView, id);
      if (editAllSelect == null) {
        break missingId;
      }

      id = R.id.edit_all_select_cancel;
      TextView editAllSelectCancel = ViewBindings.findChildViewById(rootView, id);
      if (editAllSelectCancel == null) {
        break missingId;
      }

      id = R.id.edit_delete;
      TextView editDelete = ViewBindings.findChildViewById(rootView, id);
      if (editDelete == null) {
        break missingId;
      }

      id = R.id.edit_move;
      TextView editMove = ViewBindings.findChildViewById(rootView, id);
      if (editMove == null) {
        break missingId;
      }

      id = R.id.footer_all_download;
      RelativeLayout footerAllDownload = ViewBindings.findChildViewById(rootView, id);
      if (footerAllDownload == null) {
        break missingId;
      }

      id = R.id.footer_app_setting;
      RelativeLayout footerAppSetting = ViewBindings.findChildViewById(rootView, id);
      if (footerAppSetting == null) {
        break missingId;
      }

      id = R.id.footer_bar;
      LinearLayout footerBar = ViewBindings.findChildViewById(rootView, id);
      if (footerBar == null) {
        break missingId;
      }

      // The cast happens partway through the lookups. If the root is not a RelativeLayout, a
      // ClassCastException is thrown here even when a later id such as footer_buy_list is also
      // missing.
      RelativeLayout footerBarLayout = (RelativeLayout) rootView;

      id = R.id.footer_buy_list;
      RelativeLayout footerBuyList = ViewBindings.findChildViewById(rootView, id);
      if (footerBuyList == null) {
        break missingId;
      }

      id = R.id.footer_down_cancel;
      TextView footerDownCancel = ViewBindings.findChildViewById(rootView, id);
      if (footerDownCancel == null) {
        break missingId;
      }

      id = R.id.footer_down_percent_text;
      TextView footerDownPercentText = ViewBindings.findChildViewById(rootView, id);
      if (footerDownPercentText == null) {
        break missingId;
      }

      id = R.id.footer_down_progressBar;
      ProgressBar footerDownProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (footerDownProgressBar == null) {
        break missingId;
      }

      id = R.id.footer_down_title_text;
      TextView footerDownTitleText = ViewBindings.findChildViewById(rootView, id);
      if (footerDownTitleText == null) {
        break missingId;
      }

      id = R.id.footer_downloadLayout;
      RelativeLayout footerDownloadLayout = ViewBindings.findChildViewById(rootView, id);
      if (footerDownloadLayout == null) {
        break missingId;
      }

      id = R.id.footer_download_text;
      TextView footerDownloadText = ViewBindings.findChildViewById(rootView, id);
      if (footerDownloadText == null) {
        break missingId;
      }

      id = R.id.footer_edit_bar;
      RelativeLayout footerEditBar = ViewBindings.findChildViewById(rootView, id);
      if (footerEditBar == null) {
        break missingId;
      }

      id = R.id.footer_free_gift;
      RelativeLayout footerFreeGift = ViewBindings.findChildViewById(rootView, id);
      if (footerFreeGift == null) {
        break missingId;
      }

      id = R.id.free_gift;
      ImageView freeGift = ViewBindings.findChildViewById(rootView, id);
      if (freeGift == null) {
        break missingId;
      }

      // Reached only when every lookup above returned non-null, so each constructor argument meets
      // its @NonNull contract.
      return new BookshelfFooterLayoutBinding((RelativeLayout) rootView, allDownload, appSetting,
          bookliveFooterLayoutBinding, buyList, editAllSelect, editAllSelectCancel, editDelete,
          editMove, footerAllDownload, footerAppSetting, footerBar, footerBarLayout,
          footerBuyList, footerDownCancel, footerDownPercentText, footerDownProgressBar,
          footerDownTitleText, footerDownloadLayout, footerDownloadText, footerEditBar,
          footerFreeGift, freeGift);
    }
    // getResourceName gives the full package:type/entry name. For example, if edit_delete is
    // absent, id still holds R.id.edit_delete and the message ends in that resource's
    // id/edit_delete name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
