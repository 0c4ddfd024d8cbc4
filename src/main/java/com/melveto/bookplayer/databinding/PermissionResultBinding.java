/*
 * Gives typed access to the permission_result layout: a close Button, three TextViews and a nested
 * LinearLayout, all under a LinearLayout root. The inflate overloads create the tree and defer to
 * bind. Bind checks the five ids in declaration order and either returns a fully populated binding
 * or throws naming the first id it could not find. Unlike most sibling bindings, no public field
 * aliases the root, so getRoot is the only way to reach it.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class PermissionResultBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button closeDialogResultPermission;

  @NonNull
  public final TextView resultPermissionCamera;

  @NonNull
  public final TextView resultPermissionPhone;

  @NonNull
  public final TextView resultPermissionStorage;

  /**
   * A container found by id under the root, not the root itself, so it is a distinct view from
   * getRoot().
   */
  @NonNull
  public final LinearLayout resultPermissionStorageLayout;

  private PermissionResultBinding(@NonNull LinearLayout rootView,
      @NonNull Button closeDialogResultPermission, @NonNull TextView resultPermissionCamera,
      @NonNull TextView resultPermissionPhone, @NonNull TextView resultPermissionStorage,
      @NonNull LinearLayout resultPermissionStorageLayout) {
    this.rootView = rootView;
    this.closeDialogResultPermission = closeDialogResultPermission;
    this.resultPermissionCamera = resultPermissionCamera;
    this.resultPermissionPhone = resultPermissionPhone;
    this.resultPermissionStorage = resultPermissionStorage;
    this.resultPermissionStorageLayout = resultPermissionStorageLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PermissionResultBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout params during inflation; the root is attached through addView
   * only when attachToParent is true, which requires a non-null parent in that case.
   */
  @NonNull
  public static PermissionResultBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.permission_result, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PermissionResultBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing child view.
    int id;
    missingId: {
      id = R.id.close_dialog_result_permission;
      // Each lookup stores its id in the shared variable before searching, so after a break the
      // variable still holds the id that failed.
      Button closeDialogResultPermission = ViewBindings.findChildViewById(rootView, id);
      if (closeDialogResultPermission == null) {
        break missingId;
      }

      id = R.id.result_permission_camera;
      TextView resultPermissionCamera = ViewBindings.findChildViewById(rootView, id);
      if (resultPermissionCamera == null) {
        break missingId;
      }

      id = R.id.result_permission_phone;
      TextView resultPermissionPhone = ViewBindings.findChildViewById(rootView, id);
      if (resultPermissionPhone == null) {
        break missingId;
      }

      id = R.id.result_permission_storage;
      TextView resultPermissionStorage = ViewBindings.findChildViewById(rootView, id);
      if (resultPermissionStorage == null) {
        break missingId;
      }

      id = R.id.result_permission_storage_layout;
      LinearLayout resultPermissionStorageLayout = ViewBindings.findChildViewById(rootView, id);
      if (resultPermissionStorageLayout == null) {
        break missingId;
      }

      // The root is cast, not looked up, and must be a LinearLayout or this throws
      // ClassCastException.
      return new PermissionResultBinding((LinearLayout) rootView, closeDialogResultPermission,
          resultPermissionCamera, resultPermissionPhone, resultPermissionStorage,
          resultPermissionStorageLayout);
    }
    // Reports only the first missing id in check order. For example, if the close button is found
    // but result_permission_camera is not, the camera id is named and the later ids are never
    // checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
