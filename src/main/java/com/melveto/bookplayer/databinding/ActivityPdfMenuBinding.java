/*
 * Wraps the root RelativeLayout of the activity_pdf_menu layout, with typed references to its
 * menu, navigation, thumbnail and section views. inflate builds the tree and passes it to bind,
 * which looks up each child by ID and wraps each section view in its own binding through that
 * type's bind. Every field is required, so unlike a binding with optional views, any absent child
 * stops binding with a NullPointerException naming that child's resource.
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

/**
 * The constructor is private, so an instance exists only after bind has found every one of the
 * thirteen child views.
 */
public final class ActivityPdfMenuBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final LinearLayout menuLayout;

  /**
   * Held as a plain View because bind looks it up without a narrower type; unlike naviCenter1, no
   * LinearLayout-specific methods are available through it.
   */
  @NonNull
  public final View naviCenter;

  @NonNull
  public final LinearLayout naviCenter1;

  /**
   * naviMoveMenu, naviPageProgress, naviPdfMenu, naviPdfSeekbar, naviPdfTop and
   * systemBarBackgrounds are bindings over section roots, not the roots themselves.
   */
  @NonNull
  public final NaviMoveMenuBinding naviMoveMenu;

  @NonNull
  public final NaviPageProgressBinding naviPageProgress;

  @NonNull
  public final NaviPdfMenuBinding naviPdfMenu;

  @NonNull
  public final NaviPdfSeekbarBinding naviPdfSeekbar;

  @NonNull
  public final NaviPdfTopBinding naviPdfTop;

  @NonNull
  public final LinearLayout naviTop;

  @NonNull
  public final RelativeLayout pdfMenuFrame;

  @NonNull
  public final SystemBarBackgroundsBinding systemBarBackgrounds;

  @NonNull
  public final ImageView thumbnail;

  @NonNull
  public final ImageView thumbnailToc;

  private ActivityPdfMenuBinding(@NonNull RelativeLayout rootView,
      @NonNull LinearLayout menuLayout, @NonNull View naviCenter,
      @NonNull LinearLayout naviCenter1, @NonNull NaviMoveMenuBinding naviMoveMenu,
      @NonNull NaviPageProgressBinding naviPageProgress,
      @NonNull NaviPdfMenuBinding naviPdfMenu, @NonNull NaviPdfSeekbarBinding naviPdfSeekbar,
      @NonNull NaviPdfTopBinding naviPdfTop, @NonNull LinearLayout naviTop,
      @NonNull RelativeLayout pdfMenuFrame,
      @NonNull SystemBarBackgroundsBinding systemBarBackgrounds, @NonNull ImageView thumbnail,
      @NonNull ImageView thumbnailToc) {
    this.rootView = rootView;
    this.menuLayout = menuLayout;
    this.naviCenter = naviCenter;
    this.naviCenter1 = naviCenter1;
    this.naviMoveMenu = naviMoveMenu;
    this.naviPageProgress = naviPageProgress;
    this.naviPdfMenu = naviPdfMenu;
    this.naviPdfSeekbar = naviPdfSeekbar;
    this.naviPdfTop = naviPdfTop;
    this.naviTop = naviTop;
    this.pdfMenuFrame = pdfMenuFrame;
    this.systemBarBackgrounds = systemBarBackgrounds;
    this.thumbnail = thumbnail;
    this.thumbnailToc = thumbnailToc;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdfMenuBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the root comes back with no parent for the caller to
    // place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdfMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false so the return value is the layout's own root, which bind
    // needs; the parent, if any, only shapes layout params.
    View root = inflater.inflate(R.layout.activity_pdf_menu, parent, false);
    // A true flag with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdfMenuBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing required view.
    int id;
    missingId: {
      // Each lookup first stores its ID in id, so a break leaves id naming the view that was not
      // found.
      id = R.id.menuLayout;
      LinearLayout menuLayout = ViewBindings.findChildViewById(rootView, id);
      if (menuLayout == null) {
        break missingId;
      }

      id = R.id.naviCenter;
      View naviCenter = ViewBindings.findChildViewById(rootView, id);
      if (naviCenter == null) {
        break missingId;
      }

      id = R.id.naviCenter1;
      LinearLayout naviCenter1 = ViewBindings.findChildViewById(rootView, id);
      if (naviCenter1 == null) {
        break missingId;
      }

      id = R.id.navi_move_menu;
      View naviMoveMenu = ViewBindings.findChildViewById(rootView, id);
      if (naviMoveMenu == null) {
        break missingId;
      }
      // The section binding is built only after its root is found, and is what the constructor
      // receives.
      NaviMoveMenuBinding binding_naviMoveMenu = NaviMoveMenuBinding.bind(naviMoveMenu);

      id = R.id.navi_page_progress;
      View naviPageProgress = ViewBindings.findChildViewById(rootView, id);
      if (naviPageProgress == null) {
        break missingId;
      }
      NaviPageProgressBinding binding_naviPageProgress = NaviPageProgressBinding.bind(naviPageProgress);

      id = R.id.navi_pdf_menu;
      View naviPdfMenu = ViewBindings.findChildViewById(rootView, id);
      if (naviPdfMenu == null) {
        break missingId;
      }
      NaviPdfMenuBinding binding_naviPdfMenu = NaviPdfMenuBinding.bind(naviPdfMenu);

      id = R.id.navi_pdf_seekbar;
      View naviPdfSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (naviPdfSeekbar == null) {
        break missingId;
      }
      NaviPdfSeekbarBinding binding_naviPdfSeekbar = NaviPdfSeekbarBinding.bind(naviPdfSeekbar);

      id = R.id.navi_pdf_top;
      View naviPdfTop = ViewBindings.findChildViewById(rootView, id);
      if (naviPdfTop == null) {
        break missingId;
      }
      NaviPdfTopBinding binding_naviPdfTop = NaviPdfTopBinding.bind(naviPdfTop);

      id = R.id.navi_top;
      LinearLayout naviTop = ViewBindings.findChildViewById(rootView, id);
      if (naviTop == null) {
        break missingId;
      }

      id = R.id.pdf_menu_frame;
      RelativeLayout pdfMenuFrame = ViewBindings.findChildViewById(rootView, id);
      if (pdfMenuFrame == null) {
        break missingId;
      }

      id = R.id.system_bar_backgrounds;
      View systemBarBackgrounds = ViewBindings.findChildViewById(rootView, id);
      if (systemBarBackgrounds == null) {
        break missingId;
      }
      // The system bar backgrounds section is wrapped like the other sections; if its root is
      // absent, the exception names system_bar_backgrounds even when later views such as thumbnail
      // are also absent.
      SystemBarBackgroundsBinding binding_systemBarBackgrounds = SystemBarBackgroundsBinding.bind(systemBarBackgrounds);

      id = R.id.thumbnail;
      ImageView thumbnail = ViewBindings.findChildViewById(rootView, id);
      if (thumbnail == null) {
        break missingId;
      }

      id = R.id.thumbnailToc;
      ImageView thumbnailToc = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailToc == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; another root type throws ClassCastException here.
      return new ActivityPdfMenuBinding((RelativeLayout) rootView, menuLayout, naviCenter,
          naviCenter1, binding_naviMoveMenu, binding_naviPageProgress, binding_naviPdfMenu,
          binding_naviPdfSeekbar, binding_naviPdfTop, naviTop, pdfMenuFrame,
          binding_systemBarBackgrounds, thumbnail, thumbnailToc);
    }
    // Only reachable through a break, with id still holding the failed lookup's ID, which
    // getResourceName turns into a package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
