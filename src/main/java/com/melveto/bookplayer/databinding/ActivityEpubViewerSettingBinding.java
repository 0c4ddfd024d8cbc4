/*
 * Wraps the root RelativeLayout of the activity_epub_viewer_setting layout and keeps typed
 * references to its child views, so callers reach them through fields instead of repeated lookups.
 * Both inflate overloads build the view tree and pass it to bind. bind looks up each child by ID
 * and wraps each section view in its own binding through that type's bind. It calls the private
 * constructor only once every required view has been found. Views read without a null check are
 * held as nullable fields and never stop binding, while a missing required view ends bind with a
 * NullPointerException naming its resource.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

/**
 * Instances can only come from bind, because the constructor is private, and every field is final,
 * so the references never change after binding.
 */
public final class ActivityEpubViewerSettingBinding implements ViewBinding {
  /**
   * Private because getRoot exposes it, narrowing the interface's View return type to
   * RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout background;

  /**
   * bottom, center, left, naviTop, right and top are all read in bind without a null check, so any
   * of them can be null here and code using them must test for that first.
   */
  @Nullable
  public final View bottom;

  @Nullable
  public final RelativeLayout center;

  @NonNull
  public final RelativeLayout epubViewerSettingFrame;

  @Nullable
  public final View left;

  @Nullable
  public final LinearLayout naviTop;

  @NonNull
  public final View navigationBarBottom;

  @NonNull
  public final View navigationBarLeft;

  @NonNull
  public final View navigationBarRight;

  @Nullable
  public final View right;

  @NonNull
  public final View statusBarBackground;

  @Nullable
  public final View top;

  /**
   * This and the fields below hold binding objects over the section views, not the views
   * themselves; a section's root is reached through its binding's getRoot.
   */
  @NonNull
  public final ViewerAlignBinding viewerAlign;

  @NonNull
  public final ViewerBackgroundColorBinding viewerBackgroundColor;

  @NonNull
  public final ViewerBrightnessBinding viewerBrightness;

  @NonNull
  public final ViewerFontFamilyBinding viewerFontFamily;

  @NonNull
  public final ViewerFontSizeBinding viewerFontSize;

  @NonNull
  public final ViewerLeftRightMarginBinding viewerLeftRightMargin;

  @NonNull
  public final ViewerLineHeightBinding viewerLineHeight;

  @NonNull
  public final ViewerTopBottomMarginBinding viewerTopBottomMargin;

  @NonNull
  public final ViewerUseForceBinding viewerUseForce;

  private ActivityEpubViewerSettingBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout background, @Nullable View bottom, @Nullable RelativeLayout center,
      @NonNull RelativeLayout epubViewerSettingFrame, @Nullable View left,
      @Nullable LinearLayout naviTop, @NonNull View navigationBarBottom,
      @NonNull View navigationBarLeft, @NonNull View navigationBarRight, @Nullable View right,
      @NonNull View statusBarBackground, @Nullable View top, @NonNull ViewerAlignBinding viewerAlign,
      @NonNull ViewerBackgroundColorBinding viewerBackgroundColor,
      @NonNull ViewerBrightnessBinding viewerBrightness,
      @NonNull ViewerFontFamilyBinding viewerFontFamily,
      @NonNull ViewerFontSizeBinding viewerFontSize,
      @NonNull ViewerLeftRightMarginBinding viewerLeftRightMargin,
      @NonNull ViewerLineHeightBinding viewerLineHeight,
      @NonNull ViewerTopBottomMarginBinding viewerTopBottomMargin,
      @NonNull ViewerUseForceBinding viewerUseForce) {
    // Only stores references; every presence check has already been done in bind.
    this.rootView = rootView;
    this.background = background;
    this.bottom = bottom;
    this.center = center;
    this.epubViewerSettingFrame = epubViewerSettingFrame;
    this.left = left;
    this.naviTop = naviTop;
    this.navigationBarBottom = navigationBarBottom;
    this.navigationBarLeft = navigationBarLeft;
    this.navigationBarRight = navigationBarRight;
    this.right = right;
    this.statusBarBackground = statusBarBackground;
    this.top = top;
    this.viewerAlign = viewerAlign;
    this.viewerBackgroundColor = viewerBackgroundColor;
    this.viewerBrightness = viewerBrightness;
    this.viewerFontFamily = viewerFontFamily;
    this.viewerFontSize = viewerFontSize;
    this.viewerLeftRightMargin = viewerLeftRightMargin;
    this.viewerLineHeight = viewerLineHeight;
    this.viewerTopBottomMargin = viewerTopBottomMargin;
    this.viewerUseForce = viewerUseForce;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEpubViewerSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the returned root has no parent, and its layout
    // attributes are inflated without a parent to build LayoutParams from.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEpubViewerSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the parent only supplies layout params; with true,
    // inflate would return the parent rather than the layout's own root, which bind needs.
    View root = inflater.inflate(R.layout.activity_epub_viewer_setting, parent, false);
    // If attachToParent is true while parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEpubViewerSettingBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing required view.
    int id;
    missingId: {
      // id is reassigned just before each required lookup, so when a break occurs it holds exactly
      // the ID that lookup failed on.
      id = R.id.background;
      RelativeLayout background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      // Lookups for nullable views pass R.id directly and leave id untouched, so they can never
      // become the ID named in the exception; a null result is stored as is.
      View bottom = ViewBindings.findChildViewById(rootView, R.id.bottom);

      RelativeLayout center = ViewBindings.findChildViewById(rootView, R.id.center);

      id = R.id.epub_viewer_setting_frame;
      RelativeLayout epubViewerSettingFrame = ViewBindings.findChildViewById(rootView, id);
      if (epubViewerSettingFrame == null) {
        break missingId;
      }

      View left = ViewBindings.findChildViewById(rootView, R.id.left);

      LinearLayout naviTop = ViewBindings.findChildViewById(rootView, R.id.naviTop);

      id = R.id.navigationBarBottom;
      View navigationBarBottom = ViewBindings.findChildViewById(rootView, id);
      if (navigationBarBottom == null) {
        break missingId;
      }

      id = R.id.navigationBarLeft;
      View navigationBarLeft = ViewBindings.findChildViewById(rootView, id);
      if (navigationBarLeft == null) {
        break missingId;
      }

      id = R.id.navigationBarRight;
      View navigationBarRight = ViewBindings.findChildViewById(rootView, id);
      if (navigationBarRight == null) {
        break missingId;
      }

      View right = ViewBindings.findChildViewById(rootView, R.id.right);

      id = R.id.statusBarBackground;
      View statusBarBackground = ViewBindings.findChildViewById(rootView, id);
      if (statusBarBackground == null) {
        break missingId;
      }

      View top = ViewBindings.findChildViewById(rootView, R.id.top);

      id = R.id.viewer_align;
      View viewerAlign = ViewBindings.findChildViewById(rootView, id);
      if (viewerAlign == null) {
        break missingId;
      }
      // Only after the section's root is found is it handed to ViewerAlignBinding.bind; the
      // resulting binding, not the raw view, goes to the constructor, and each section below
      // repeats this pattern.
      ViewerAlignBinding binding_viewerAlign = ViewerAlignBinding.bind(viewerAlign);

      id = R.id.viewer_background_color;
      View viewerBackgroundColor = ViewBindings.findChildViewById(rootView, id);
      if (viewerBackgroundColor == null) {
        break missingId;
      }
      ViewerBackgroundColorBinding binding_viewerBackgroundColor = ViewerBackgroundColorBinding.bind(viewerBackgroundColor);

      id = R.id.viewer_brightness;
      View viewerBrightness = ViewBindings.findChildViewById(rootView, id);
      if (viewerBrightness == null) {
        break missingId;
      }
      ViewerBrightnessBinding binding_viewerBrightness = ViewerBrightnessBinding.bind(viewerBrightness);

      id = R.id.viewer_font_family;
      View viewerFontFamily = ViewBindings.findChildViewById(rootView, id);
      if (viewerFontFamily == null) {
        break missingId;
      }
      ViewerFontFamilyBinding binding_viewerFontFamily = ViewerFontFamilyBinding.bind(viewerFontFamily);

      id = R.id.viewer_font_size;
      View viewerFontSize = ViewBindings.findChildViewById(rootView, id);
      if (viewerFontSize == null) {
        break missingId;
      }
      ViewerFontSizeBinding binding_viewerFontSize = ViewerFontSizeBinding.bind(viewerFontSize);

      id = R.id.viewer_left_right_margin;
      View viewerLeftRightMargin = ViewBindings.findChildViewById(rootView, id);
      if (viewerLeftRightMargin == null) {
        break missingId;
      }
      ViewerLeftRightMarginBinding binding_viewerLeftRightMargin = ViewerLeftRightMarginBinding.bind(viewerLeftRightMargin);

      id = R.id.viewer_line_height;
      View viewerLineHeight = ViewBindings.findChildViewById(rootView, id);
      if (viewerLineHeight == null) {
        break missingId;
      }
      ViewerLineHeightBinding binding_viewerLineHeight = ViewerLineHeightBinding.bind(viewerLineHeight);

      id = R.id.viewer_top_bottom_margin;
      View viewerTopBottomMargin = ViewBindings.findChildViewById(rootView, id);
      if (viewerTopBottomMargin == null) {
        break missingId;
      }
      ViewerTopBottomMarginBinding binding_viewerTopBottomMargin = ViewerTopBottomMarginBinding.bind(viewerTopBottomMargin);

      id = R.id.viewer_use_force;
      View viewerUseForce = ViewBindings.findChildViewById(rootView, id);
      if (viewerUseForce == null) {
        break missingId;
      }
      ViewerUseForceBinding binding_viewerUseForce = ViewerUseForceBinding.bind(viewerUseForce);

      // The cast requires the root to be a RelativeLayout; any other root type throws
      // ClassCastException here, even though every lookup succeeded.
      return new ActivityEpubViewerSettingBinding((RelativeLayout) rootView, background, bottom,
          center, epubViewerSettingFrame, left, naviTop, navigationBarBottom, navigationBarLeft,
          navigationBarRight, right, statusBarBackground, top, binding_viewerAlign,
          binding_viewerBackgroundColor, binding_viewerBrightness, binding_viewerFontFamily,
          binding_viewerFontSize, binding_viewerLeftRightMargin, binding_viewerLineHeight,
          binding_viewerTopBottomMargin, binding_viewerUseForce);
    }
    // Reached only through a break. Because checks run in source order, if both navigationBarLeft
    // and statusBarBackground are absent, the message names navigationBarLeft. getResourceName
    // gives the full package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
