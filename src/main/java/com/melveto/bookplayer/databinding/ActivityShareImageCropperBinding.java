/*
 * Binds the share-image cropper screen's layout: inflate builds
 * R.layout.activity_share_image_cropper and hands its root to bind, which looks up child views by
 * id and stores them in final fields. The crop view and the menu view are required, and a missing
 * one ends bind with a NullPointerException naming its resource. The center layout and the four
 * edge views are looked up without a check and may stay null. The menu view is wrapped in its own
 * binding via ShareImageCropperMenuBinding.bind before the constructor runs.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;
import com.canhub.cropper.CropImageView;

public final class ActivityShareImageCropperBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  /**
   * Null when the inflated layout has no view with id bottom; the same holds for center, left,
   * right and top, so callers must check them before use.
   */
  @Nullable
  public final View bottom;

  @Nullable
  public final LinearLayout center;

  @NonNull
  public final CropImageView cropImage;

  @Nullable
  public final View left;

  @Nullable
  public final View right;

  /**
   * Holds a binding built from the view with id share_image_cropper_menu, not that raw view, so
   * menu children are reached through it.
   */
  @NonNull
  public final ShareImageCropperMenuBinding shareImageCropperMenu;

  @Nullable
  public final View top;

  private ActivityShareImageCropperBinding(@NonNull View rootView, @Nullable View bottom,
      @Nullable LinearLayout center, @NonNull CropImageView cropImage, @Nullable View left,
      @Nullable View right, @NonNull ShareImageCropperMenuBinding shareImageCropperMenu,
      @Nullable View top) {
    this.rootView = rootView;
    this.bottom = bottom;
    this.center = center;
    this.cropImage = cropImage;
    this.left = left;
    this.right = right;
    this.shareImageCropperMenu = shareImageCropperMenu;
    this.top = top;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityShareImageCropperBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityShareImageCropperBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params for the root; attachToRoot stays false so the
    // inflater returns the root itself, and a true attachToParent with a null parent fails at
    // addView below.
    View root = inflater.inflate(R.layout.activity_share_image_cropper, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityShareImageCropperBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id, which is reported below.
    int id;
    missingId: {
      View bottom = ViewBindings.findChildViewById(rootView, R.id.bottom);

      LinearLayout center = ViewBindings.findChildViewById(rootView, R.id.center);

      id = R.id.crop_image;
      // findChildViewById is generic, so its result is cast to CropImageView at this assignment,
      // and a view of another class with this id throws ClassCastException.
      CropImageView cropImage = ViewBindings.findChildViewById(rootView, id);
      if (cropImage == null) {
        break missingId;
      }

      View left = ViewBindings.findChildViewById(rootView, R.id.left);

      View right = ViewBindings.findChildViewById(rootView, R.id.right);

      id = R.id.share_image_cropper_menu;
      View shareImageCropperMenu = ViewBindings.findChildViewById(rootView, id);
      if (shareImageCropperMenu == null) {
        break missingId;
      }
      ShareImageCropperMenuBinding binding_shareImageCropperMenu = ShareImageCropperMenuBinding.bind(shareImageCropperMenu);

      View top = ViewBindings.findChildViewById(rootView, R.id.top);

      // rootView is stored uncast, so any root view type is accepted, unlike the other bindings
      // that cast their root to a layout class.
      return new ActivityShareImageCropperBinding(rootView, bottom, center, cropImage, left, right,
          binding_shareImageCropperMenu, top);
    }
    // id still holds the first required id not found, in lookup order; getResourceName turns it
    // into the package:type/entry form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
