/*
 * Binds the bookshelf top menu bar layout, whose RelativeLayout root holds several bars: app
 * settings, edit, search, serial menu and the toolbar. The bind method gives typed, non-null
 * access to each of their children. inflate turns R.layout.bookshelf_top_menubar_layout into a
 * view and passes it to bind. bind resolves all twenty-four child ids in declaration order, and
 * the first missing one aborts the whole binding with a NullPointerException that names it.
 * Because every bar's views are bound at once, the layout must contain all of them even though
 * callers may show only one bar at a time.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class BookshelfTopMenubarLayoutBinding implements ViewBinding {
  /**
   * The RelativeLayout root returned by getRoot. The cast from the bound view happens only in the
   * final constructor call.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout appSettingBackBtn;

  @NonNull
  public final LinearLayout appSettingBar;

  @NonNull
  public final TextView appSettingTitle;

  @NonNull
  public final RelativeLayout editBar;

  @NonNull
  public final TextView editSelectCount;

  @NonNull
  public final TextView editSelectInfo;

  @NonNull
  public final TextView editTitle;

  @NonNull
  public final RelativeLayout searchBackBtn;

  @NonNull
  public final LinearLayout searchBar;

  @NonNull
  public final TextView searchEditBtn;

  /**
   * The search input field. Unlike the other text views, it is typed as EditText, so the view
   * under search_query_text must be an EditText or a subclass of it.
   */
  @NonNull
  public final EditText searchQueryText;

  @NonNull
  public final RelativeLayout serialBarOptionMenu;

  @NonNull
  public final TextView serialCount;

  @NonNull
  public final RelativeLayout serialMenuBackBtn;

  @NonNull
  public final LinearLayout serialMenuBar;

  @NonNull
  public final TextView serialMenuDetail;

  @NonNull
  public final TextView serialMenuEdit;

  @NonNull
  public final TextView serialMenuTitle;

  @NonNull
  public final RelativeLayout serialRightMenuLayout;

  @NonNull
  public final LinearLayout serialTitleLayout;

  /**
   * The androidx AppCompat Toolbar, not the platform android.widget.Toolbar. The view found under
   * R.id.toolBar must be of the androidx type.
   */
  @NonNull
  public final Toolbar toolBar;

  @NonNull
  public final TextView toolbarBookcount;

  @NonNull
  public final ImageButton toolbarBookliveAllDownload;

  @NonNull
  public final TextView toolbarTitle;

  /**
   * Private, so the only way to build an instance is through bind, which guarantees every argument
   * is non-null.
   */
  private BookshelfTopMenubarLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout appSettingBackBtn, @NonNull LinearLayout appSettingBar,
      @NonNull TextView appSettingTitle, @NonNull RelativeLayout editBar,
      @NonNull TextView editSelectCount, @NonNull TextView editSelectInfo,
      @NonNull TextView editTitle, @NonNull RelativeLayout searchBackBtn,
      @NonNull LinearLayout searchBar, @NonNull TextView searchEditBtn,
      @NonNull EditText searchQueryText, @NonNull RelativeLayout serialBarOptionMenu,
      @NonNull TextView serialCount, @NonNull RelativeLayout serialMenuBackBtn,
      @NonNull LinearLayout serialMenuBar, @NonNull TextView serialMenuDetail,
      @NonNull TextView serialMenuEdit, @NonNull TextView serialMenuTitle,
      @NonNull RelativeLayout serialRightMenuLayout, @NonNull LinearLayout serialTitleLayout,
      @NonNull Toolbar toolBar, @NonNull TextView toolbarBookcount,
      @NonNull ImageButton toolbarBookliveAllDownload, @NonNull TextView toolbarTitle) {
    this.rootView = rootView;
    this.appSettingBackBtn = appSettingBackBtn;
    this.appSettingBar = appSettingBar;
    this.appSettingTitle = appSettingTitle;
    this.editBar = editBar;
    this.editSelectCount = editSelectCount;
    this.editSelectInfo = editSelectInfo;
    this.editTitle = editTitle;
    this.searchBackBtn = searchBackBtn;
    this.searchBar = searchBar;
    this.searchEditBtn = searchEditBtn;
    this.searchQueryText = searchQueryText;
    this.serialBarOptionMenu = serialBarOptionMenu;
    this.serialCount = serialCount;
    this.serialMenuBackBtn = serialMenuBackBtn;
    this.serialMenuBar = serialMenuBar;
    this.serialMenuDetail = serialMenuDetail;
    this.serialMenuEdit = serialMenuEdit;
    this.serialMenuTitle = serialMenuTitle;
    this.serialRightMenuLayout = serialRightMenuLayout;
    this.serialTitleLayout = serialTitleLayout;
    this.toolBar = toolBar;
    this.toolbarBookcount = toolbarBookcount;
    this.toolbarBookliveAllDownload = toolbarBookliveAllDownload;
    this.toolbarTitle = toolbarTitle;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookshelfTopMenubarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attaching; the caller owns placing the returned root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookshelfTopMenubarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, with attachToRoot false, so the result is the layout root itself. If
    // attaching is wanted, it is done explicitly afterwards with addView.
    View root = inflater.inflate(R.layout.bookshelf_top_menubar_layout, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true; with a null parent this line
      // throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookshelfTopMenubarLayoutBinding bind(@NonNull View rootView) {
    // Tracks the id being resolved, so that after a break it still holds the id of the missing
    // view.
    int id;
    missingId: {
      // The lookups run in the same order as the constructor parameters. The first id that
      // resolves to null, starting from app_setting_back_btn, is the one the exception reports.
      id = R.id.app_setting_back_btn;
      RelativeLayout appSettingBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (appSettingBackBtn == null) {
        break missingId;
      }

      id = R.id.app_setting_bar;
      LinearLayout appSettingBar = ViewBindings.findChildViewById(rootView, id);
      if (appSettingBar == null) {
        break missingId;
      }

      id = R.id.app_setting_title;
      TextView appSettingTitle = ViewBindings.findChildViewById(rootView, id);
      if (appSettingTitle == null) {
        break missingId;
      }

      id = R.id.edit_bar;
      RelativeLayout editBar = ViewBindings.findChildViewById(rootView, id);
      if (editBar == null) {
        break missingId;
      }

      id = R.id.edit_select_count;
      TextView editSelectCount = ViewBindings.findChildViewById(rootView, id);
      if (editSelectCount == null) {
        break missingId;
      }

      id = R.id.edit_select_info;
      TextView editSelectInfo = ViewBindings.findChildViewById(rootView, id);
      if (editSelectInfo == null) {
        break missingId;
      }

      id = R.id.edit_title;
      TextView editTitle = ViewBindings.findChildViewById(rootView, id);
      if (editTitle == null) {
        break missingId;
      }

      id = R.id.search_back_btn;
      RelativeLayout searchBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchBackBtn == null) {
        break missingId;
      }

      id = R.id.search_bar;
      LinearLayout searchBar = ViewBindings.findChildViewById(rootView, id);
      if (searchBar == null) {
        break missingId;
      }

      id = R.id.search_edit_btn;
      TextView searchEditBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchEditBtn == null) {
        break missingId;
      }

      id = R.id.search_query_text;
      // findChildViewById casts its result to the declared type, so a view of an unrelated type
      // under this id would fail the cast rather than return null.
      EditText searchQueryText = ViewBindings.findChildViewById(rootView, id);
      if (searchQueryText == null) {
        break missingId;
      }

      id = R.id.serial_bar_option_menu;
      RelativeLayout serialBarOptionMenu = ViewBindings.findChildViewById(rootView, id);
      if (serialBarOptionMenu == null) {
        break missingId;
      }

      id = R.id.serial_count;
      TextView serialCount = ViewBindings.findChildViewById(rootView, id);
      if (serialCount == null) {
        break missingId;
      }

      id = R.id.serial_menu_back_btn;
      RelativeLayout serialMenuBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (serialMenuBackBtn == null) {
        break missingId;
      }

      id = R.id.serial_menu_bar;
      LinearLayout serialMenuBar = ViewBindings.findChildViewById(rootView, id);
      if (serialMenuBar == null) {
        break missingId;
      }

      id = R.id.serial_menu_detail;
      TextView serialMenuDetail = ViewBindings.findChildViewById(rootView, id);
      if (serialMenuDetail == null) {
        break missingId;
      }

      id = R.id.serial_menu_edit;
      TextView serialMenuEdit = ViewBindings.findChildViewById(rootView, id);
      if (serialMenuEdit == null) {
        break missingId;
      }

      id = R.id.serial_menu_title;
      TextView serialMenuTitle = ViewBindings.findChildViewById(rootView, id);
      if (serialMenuTitle == null) {
        break missingId;
      }

      id = R.id.serial_right_menu_layout;
      RelativeLayout serialRightMenuLayout = ViewBindings.findChildViewById(rootView, id);
      if (serialRightMenuLayout == null) {
        break missingId;
      }

      id = R.id.serial_title_layout;
      LinearLayout serialTitleLayout = ViewBindings.findChildViewById(rootView, id);
      if (serialTitleLayout == null) {
        break missingId;
      }

      id = R.id.toolBar;
      // The toolbar id uses camel case, unlike most ids here, and is matched exactly as
      // R.id.toolBar.
      Toolbar toolBar = ViewBindings.findChildViewById(rootView, id);
      if (toolBar == null) {
        break missingId;
      }

      id = R.id.toolbar_bookcount;
      TextView toolbarBookcount = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBookcount == null) {
        break missingId;
      }

      id = R.id.toolbar_booklive_all_download;
      ImageButton toolbarBookliveAllDownload = ViewBindings.findChildViewById(rootView, id);
      if (toolbarBookliveAllDownload == null) {
        break missingId;
      }

      id = R.id.toolbar_title;
      TextView toolbarTitle = ViewBindings.findChildViewById(rootView, id);
      if (toolbarTitle == null) {
        break missingId;
      }

      // Reached only if all twenty-four lookups succeed. The root is cast to RelativeLayout at
      // this point, after all the children have been found.
      return new BookshelfTopMenubarLayoutBinding((RelativeLayout) rootView, appSettingBackBtn,
          appSettingBar, appSettingTitle, editBar, editSelectCount, editSelectInfo, editTitle,
          searchBackBtn, searchBar, searchEditBtn, searchQueryText, serialBarOptionMenu,
          serialCount, serialMenuBackBtn, serialMenuBar, serialMenuDetail, serialMenuEdit,
          serialMenuTitle, serialRightMenuLayout, serialTitleLayout, toolBar, toolbarBookcount,
          toolbarBookliveAllDownload, toolbarTitle);
    }
    // Converts the last attempted id to its package:type/entry resource name. For example, a
    // layout missing serial_count stops there, and the message ends in id/serial_count.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
