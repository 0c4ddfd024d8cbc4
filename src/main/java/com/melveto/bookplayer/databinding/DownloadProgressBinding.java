/*
 * Gives typed access to the download_progress layout, a RelativeLayout tree with a progress bar, a
 * message TextView, several plain views, two RelativeLayout containers and a nested section
 * wrapped in its own DownloadBinding. Both inflate overloads pass the new root to bind, which
 * resolves the nine children in a fixed order and throws at the first one it cannot find. The
 * constructor is reached only when all nine are present.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class DownloadProgressBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout background;

  /**
   * Holds the binding built from the child with id download, not that child view itself.
   */
  @NonNull
  public final DownloadBinding download;

  @NonNull
  public final View navigationBarBottom;

  @NonNull
  public final View navigationBarLeft;

  @NonNull
  public final View navigationBarRight;

  @NonNull
  public final ProgressBar progressBar1;

  @NonNull
  public final TextView progressMessage;

  @NonNull
  public final View statusBarBackground;

  @NonNull
  public final RelativeLayout viewNextLayout;

  private DownloadProgressBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout background, @NonNull DownloadBinding download,
      @NonNull View navigationBarBottom, @NonNull View navigationBarLeft,
      @NonNull View navigationBarRight, @NonNull ProgressBar progressBar1,
      @NonNull TextView progressMessage, @NonNull View statusBarBackground,
      @NonNull RelativeLayout viewNextLayout) {
    this.rootView = rootView;
    this.background = background;
    this.download = download;
    this.navigationBarBottom = navigationBarBottom;
    this.navigationBarLeft = navigationBarLeft;
    this.navigationBarRight = navigationBarRight;
    this.progressBar1 = progressBar1;
    this.progressMessage = progressMessage;
    this.statusBarBackground = statusBarBackground;
    this.viewNextLayout = viewNextLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DownloadProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root is neither attached nor given layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DownloadProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by hand below rather than by the inflater, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.download_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DownloadProgressBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its id. On a null result the break skips the constructor with id
    // still naming the first missing child, and later children are never looked up.
    missingId: {
      id = R.id.background;
      RelativeLayout background = ViewBindings.findChildViewById(rootView, id);
      if (background == null) {
        break missingId;
      }

      id = R.id.download;
      View download = ViewBindings.findChildViewById(rootView, id);
      if (download == null) {
        break missingId;
      }
      // The nested binding is built here, before the remaining ids are checked, so it is created
      // even if a later lookup then fails and this method throws.
      DownloadBinding binding_download = DownloadBinding.bind(download);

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

      id = R.id.progressBar1;
      ProgressBar progressBar1 = ViewBindings.findChildViewById(rootView, id);
      if (progressBar1 == null) {
        break missingId;
      }

      id = R.id.progressMessage;
      TextView progressMessage = ViewBindings.findChildViewById(rootView, id);
      if (progressMessage == null) {
        break missingId;
      }

      id = R.id.statusBarBackground;
      View statusBarBackground = ViewBindings.findChildViewById(rootView, id);
      if (statusBarBackground == null) {
        break missingId;
      }

      id = R.id.viewNextLayout;
      RelativeLayout viewNextLayout = ViewBindings.findChildViewById(rootView, id);
      if (viewNextLayout == null) {
        break missingId;
      }

      // The cast requires a RelativeLayout root; any other root type throws ClassCastException
      // here rather than the missing-view exception.
      return new DownloadProgressBinding((RelativeLayout) rootView, background, binding_download,
          navigationBarBottom, navigationBarLeft, navigationBarRight, progressBar1, progressMessage,
          statusBarBackground, viewNextLayout);
    }
    // getResourceName gives the id in package:type/entry form. For example, the message ends in
    // id/statusBarBackground when that child is the first one absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
