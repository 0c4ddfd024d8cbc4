/*
 * Gives typed access to the share_image_cropper_menu layout: a back ImageButton and two Buttons
 * under a LinearLayout root. The inflate overloads create the views and pass the root to bind.
 * Bind resolves the three ids in order, and any absence ends in an exception that names the id. A
 * returned binding therefore always has non-null fields, each assigned once in the private
 * constructor.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class ShareImageCropperMenuBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * An ImageButton, unlike the two Button fields. A view of another class under this id fails the
   * generic lookup's cast in bind.
   */
  @NonNull
  public final ImageButton shareImageCropperBack;

  @NonNull
  public final Button shareImageCropperDone;

  @NonNull
  public final Button shareImageCropperRotate;

  /**
   * Aliases the root rather than being found by id.
   */
  @NonNull
  public final LinearLayout shareImageMenu;

  private ShareImageCropperMenuBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton shareImageCropperBack, @NonNull Button shareImageCropperDone,
      @NonNull Button shareImageCropperRotate, @NonNull LinearLayout shareImageMenu) {
    this.rootView = rootView;
    this.shareImageCropperBack = shareImageCropperBack;
    this.shareImageCropperDone = shareImageCropperDone;
    this.shareImageCropperRotate = shareImageCropperRotate;
    this.shareImageMenu = shareImageMenu;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ShareImageCropperMenuBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attaching is done here rather than by the inflater, and only when attachToParent is true,
   * which then needs a non-null parent.
   */
  @NonNull
  public static ShareImageCropperMenuBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.share_image_cropper_menu, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ShareImageCropperMenuBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.share_image_cropper_back;
      ImageButton shareImageCropperBack = ViewBindings.findChildViewById(rootView, id);
      if (shareImageCropperBack == null) {
        break missingId;
      }

      id = R.id.share_image_cropper_done;
      Button shareImageCropperDone = ViewBindings.findChildViewById(rootView, id);
      if (shareImageCropperDone == null) {
        break missingId;
      }

      id = R.id.share_image_cropper_rotate;
      Button shareImageCropperRotate = ViewBindings.findChildViewById(rootView, id);
      if (shareImageCropperRotate == null) {
        break missingId;
      }

      // Needs the root view to be a LinearLayout, or the cast throws ClassCastException.
      LinearLayout shareImageMenu = (LinearLayout) rootView;

      return new ShareImageCropperMenuBinding((LinearLayout) rootView, shareImageCropperBack,
          shareImageCropperDone, shareImageCropperRotate, shareImageMenu);
    }
    // The numeric id is turned into its resource name so the error names the layout entry to
    // restore. Only the first missing id in check order appears.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
