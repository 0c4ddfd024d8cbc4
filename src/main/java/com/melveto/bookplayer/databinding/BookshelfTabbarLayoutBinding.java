/*
 * Binds the bookshelf tab bar layout, whose root is a FrameLayout, to typed fields for its tabs,
 * the free-gift back button and the settings button. inflate inflates
 * R.layout.bookshelf_tabbar_layout, adds it to the parent if asked, and delegates to bind. bind
 * checks each of its ten child ids in turn and throws a NullPointerException naming the first one
 * it cannot find.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class BookshelfTabbarLayoutBinding implements ViewBinding {
  /**
   * The FrameLayout root returned by getRoot. It is cast from the bound view only after all child
   * lookups succeed.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton backBtnFreeGift;

  @NonNull
  public final ImageButton bookliveSettingBtn;

  @NonNull
  public final RelativeLayout naviFreeGift;

  @NonNull
  public final RelativeLayout tabBar;

  /**
   * Typed as plain View, like tabWebstory and tabWebtoon, so bind accepts any widget type under
   * these ids.
   */
  @NonNull
  public final View tabMelveto;

  @NonNull
  public final TextView tabBookshelf;

  @NonNull
  public final TextView tabLibrary;

  @NonNull
  public final RelativeLayout tabWebHome;

  @NonNull
  public final View tabWebstory;

  @NonNull
  public final View tabWebtoon;

  private BookshelfTabbarLayoutBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton backBtnFreeGift, @NonNull ImageButton bookliveSettingBtn,
      @NonNull RelativeLayout naviFreeGift, @NonNull RelativeLayout tabBar,
      @NonNull View tabMelveto, @NonNull TextView tabBookshelf, @NonNull TextView tabLibrary,
      @NonNull RelativeLayout tabWebHome, @NonNull View tabWebstory, @NonNull View tabWebtoon) {
    this.rootView = rootView;
    this.backBtnFreeGift = backBtnFreeGift;
    this.bookliveSettingBtn = bookliveSettingBtn;
    this.naviFreeGift = naviFreeGift;
    this.tabBar = tabBar;
    this.tabMelveto = tabMelveto;
    this.tabBookshelf = tabBookshelf;
    this.tabLibrary = tabLibrary;
    this.tabWebHome = tabWebHome;
    this.tabWebstory = tabWebstory;
    this.tabWebtoon = tabWebtoon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookshelfTabbarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookshelfTabbarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes the parent only so the root gets matching layout params. attachToRoot stays false so
    // the layout root, not the parent, goes to bind.
    View root = inflater.inflate(R.layout.bookshelf_tabbar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookshelfTabbarLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id still set to the id that was not found.
    missingId: {
      id = R.id.backBtn_free_gift;
      ImageButton backBtnFreeGift = ViewBindings.findChildViewById(rootView, id);
      if (backBtnFreeGift == null) {
        break missingId;
      }

      id = R.id.booklive_settingBtn;
      ImageButton bookliveSettingBtn = ViewBindings.findChildViewById(rootView, id);
      if (bookliveSettingBtn == null) {
        break missingId;
      }

      id = R.id.navi_free_gift;
      RelativeLayout naviFreeGift = ViewBindings.findChildViewById(rootView, id);
      if (naviFreeGift == null) {
        break missingId;
      }

      id = R.id.tab_bar;
      RelativeLayout tabBar = ViewBindings.findChildViewById(rootView, id);
      if (tabBar == null) {
        break missingId;
      }

      id = R.id.tab_melveto;
      View tabMelveto = ViewBindings.findChildViewById(rootView, id);
      if (tabMelveto == null) {
        break missingId;
      }

      id = R.id.tab_bookshelf;
      TextView tabBookshelf = ViewBindings.findChildViewById(rootView, id);
      if (tabBookshelf == null) {
        break missingId;
      }

      id = R.id.tab_library;
      TextView tabLibrary = ViewBindings.findChildViewById(rootView, id);
      if (tabLibrary == null) {
        break missingId;
      }

      id = R.id.tab_web_home;
      RelativeLayout tabWebHome = ViewBindings.findChildViewById(rootView, id);
      if (tabWebHome == null) {
        break missingId;
      }

      id = R.id.tab_webstory;
      View tabWebstory = ViewBindings.findChildViewById(rootView, id);
      if (tabWebstory == null) {
        break missingId;
      }

      id = R.id.tab_webtoon;
      View tabWebtoon = ViewBindings.findChildViewById(rootView, id);
      if (tabWebtoon == null) {
        break missingId;
      }

      // The FrameLayout cast happens only here, after all ten ids were found, so a missing child
      // is reported before a wrong root type would raise a ClassCastException.
      return new BookshelfTabbarLayoutBinding((FrameLayout) rootView, backBtnFreeGift,
          bookliveSettingBtn, naviFreeGift, tabBar, tabMelveto, tabBookshelf, tabLibrary,
          tabWebHome, tabWebstory, tabWebtoon);
    }
    // Builds the message from the resource name of the last id tried. For example, a missing
    // tab_library yields a name ending in id/tab_library.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
