/*
 * Wraps the root RelativeLayout of the activity_pdf_viewer_setting layout and holds typed
 * references to its frame, bars, bottom layout and three settings sections: background color,
 * brightness and scale. inflate builds the tree and passes it to bind. bind looks up each child by
 * ID, wraps the section views in their own bindings, and constructs the object only if every
 * required view was found. bottom, center, left, right and top are read without a check and may be
 * null. A missing required view ends bind with a NullPointerException naming its resource.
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
 * The constructor is private and the fields final, so each instance is fixed at bind time and only
 * bind creates one.
 */
public final class ActivityPdfViewerSettingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout background;

  /**
   * Nullable because bind stores whatever the lookup returns; callers must test bottom, center,
   * left, right and top for null before use.
   */
  @Nullable
  public final View bottom;

  @NonNull
  public final LinearLayout bottomLayout;

  @Nullable
  public final RelativeLayout center;

  @Nullable
  public final View left;

  /**
   * Unlike bottom or top, naviTop is checked in bind, so it is never null here.
   */
  @NonNull
  public final LinearLayout naviTop;

  @NonNull
  public final View navigationBarBottom;

  @NonNull
  public final View navigationBarLeft;

  @NonNull
  public final View navigationBarRight;

  @NonNull
  public final RelativeLayout pdfViewerSettingFrame;

  @Nullable
  public final View right;

  @NonNull
  public final View statusBarBackground;

  @Nullable
  public final View top;

  /**
   * These three fields are bindings over section roots; each section's root is reached through its
   * binding's getRoot.
   */
  @NonNull
  public final ViewerBackgroundColorBinding viewerBackgroundColor;

  @NonNull
  public final ViewerBrightnessBinding viewerBrightness;

  @NonNull
  public final ViewerScaleBinding viewerScale;

  private ActivityPdfViewerSettingBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout background, @Nullable View bottom,
      @NonNull LinearLayout bottomLayout, @Nullable RelativeLayout center, @Nullable View left,
      @NonNull LinearLayout naviTop, @NonNull View navigationBarBottom,
      @NonNull View navigationBarLeft, @NonNull View navigationBarRight,
      @NonNull RelativeLayout pdfViewerSettingFrame, @Nullable View right,
      @NonNull View statusBarBackground, @Nullable View top,
      @NonNull ViewerBackgroundColorBinding viewerBackgroundColor,
      @NonNull ViewerBrightnessBinding viewerBrightness,
      @NonNull ViewerScaleBinding viewerScale) {
    this.rootView = rootView;
    this.background = background;
    this.bottom = bottom;
    this.bottomLayout = bottomLayout;
    this.center = center;
    this.left = left;
    this.naviTop = naviTop;
    this.navigationBarBottom = navigationBarBottom;
    this.navigationBarLeft = navigationBarLeft;
    this.navigationBarRight = navigationBarRight;
    this.pdfViewerSettingFrame = pdfViewerSettingFrame;
    this.right = right;
    this.statusBarBackground = statusBarBackground;
    this.top = top;
    this.viewerBackgroundColor = viewerBackgroundColor;
    this.viewerBrightness = viewerBrightness;
    this.viewerScale = viewerScale;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdfViewerSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attachment, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdfViewerSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the layout's own root rather than the parent;
    // attaching, when asked, happens through addView below.
    View root = inflater.inflate(R.layout.activity_pdf_viewer_setting, parent, false);
    // A true flag with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdfViewerSettingBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing required view.
    int id;
    missingId: {
      // id is set before each required lookup; if background is absent, the exception names
      // background, whatever else is missing.
      id = R.id.background;
      RelativeLayout background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      // Optional lookups pass R.id directly and leave id unchanged, so they never affect which ID
      // a failure reports.
      View bottom = ViewBindings.findChildViewById(rootView, R.id.bottom);

      id = R.id.bottomLayout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      RelativeLayout center = ViewBindings.findChildViewById(rootView, R.id.center);

      View left = ViewBindings.findChildViewById(rootView, R.id.left);

      id = R.id.naviTop;
      LinearLayout naviTop = ViewBindings.findChildViewById(rootView, id);
      if (naviTop == null) {
        break missingId;
      }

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

      id = R.id.pdf_viewer_setting_frame;
      RelativeLayout pdfViewerSettingFrame = ViewBindings.findChildViewById(rootView, id);
      if (pdfViewerSettingFrame == null) {
        break missingId;
      }

      View right = ViewBindings.findChildViewById(rootView, R.id.right);

      id = R.id.statusBarBackground;
      View statusBarBackground = ViewBindings.findChildViewById(rootView, id);
      if (statusBarBackground == null) {
        break missingId;
      }

      View top = ViewBindings.findChildViewById(rootView, R.id.top);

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

      id = R.id.viewer_scale;
      View viewerScale = ViewBindings.findChildViewById(rootView, id);
      if (viewerScale == null) {
        break missingId;
      }
      // The scale section is the last required lookup; reaching the next statement means every
      // required view was found.
      ViewerScaleBinding binding_viewerScale = ViewerScaleBinding.bind(viewerScale);

      // The cast requires the root to be a RelativeLayout; any other root type throws
      // ClassCastException.
      return new ActivityPdfViewerSettingBinding((RelativeLayout) rootView, background, bottom,
          bottomLayout, center, left, naviTop, navigationBarBottom, navigationBarLeft,
          navigationBarRight, pdfViewerSettingFrame, right, statusBarBackground, top,
          binding_viewerBackgroundColor, binding_viewerBrightness, binding_viewerScale);
    }
    // Only reached through a break; id names the first required view found absent, turned into a
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
