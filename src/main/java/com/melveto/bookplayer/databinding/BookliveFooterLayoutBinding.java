/*
 * Binds a footer layout that holds a number code and a QR code: inflate builds
 * R.layout.booklive_footer_layout and hands its root to bind, which requires four child views and
 * throws a NullPointerException naming the first one missing. The root must be a LinearLayout, and
 * all four fields are non-null once construction succeeds.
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

public final class BookliveFooterLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout footerNumberCode;

  @NonNull
  public final RelativeLayout footerQrCode;

  @NonNull
  public final ImageView numberCode;

  @NonNull
  public final ImageView qrCode;

  private BookliveFooterLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull RelativeLayout footerNumberCode, @NonNull RelativeLayout footerQrCode,
      @NonNull ImageView numberCode, @NonNull ImageView qrCode) {
    this.rootView = rootView;
    this.footerNumberCode = footerNumberCode;
    this.footerQrCode = footerQrCode;
    this.numberCode = numberCode;
    this.qrCode = qrCode;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BookliveFooterLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BookliveFooterLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the root take layout params from parent while
    // the inflater still returns the footer root itself.
    View root = inflater.inflate(R.layout.booklive_footer_layout, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BookliveFooterLayoutBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // The lookup order footer_number_code, footer_qr_code, number_code, qr_code decides which id
      // is reported when several are missing.
      id = R.id.footer_number_code;
      RelativeLayout footerNumberCode = ViewBindings.findChildViewById(rootView, id);
      if (footerNumberCode == null) {
        break missingId;
      }

      id = R.id.footer_qr_code;
      RelativeLayout footerQrCode = ViewBindings.findChildViewById(rootView, id);
      if (footerQrCode == null) {
        break missingId;
      }

      id = R.id.number_code;
      ImageView numberCode = ViewBindings.findChildViewById(rootView, id);
      if (numberCode == null) {
        break missingId;
      }

      id = R.id.qr_code;
      ImageView qrCode = ViewBindings.findChildViewById(rootView, id);
      if (qrCode == null) {
        break missingId;
      }

      // Cast after the four checks, so a root that is not a LinearLayout throws ClassCastException
      // only once all four children were found.
      return new BookliveFooterLayoutBinding((LinearLayout) rootView, footerNumberCode,
          footerQrCode, numberCode, qrCode);
    }
    // id holds the failed lookup's resource id, for example R.id.qr_code when only that view is
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
