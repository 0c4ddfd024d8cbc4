/*
 * Wraps the root LinearLayout of the activity_qr_code layout and holds references to its back
 * button, footer section, description text and the journeyapps DecoratedBarcodeView scanner.
 * inflate builds the tree and passes it to bind, which requires all four children: the footer is
 * wrapped through BookliveFooterLayoutBinding.bind, and any absent child ends binding with a
 * NullPointerException naming its resource.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public final class ActivityQrCodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton bookliveCodeBack;

  @NonNull
  public final BookliveFooterLayoutBinding bookliveFooterLayout;

  @NonNull
  public final TextView qrCodeDesc;

  /**
   * Typed as the barcode library's view, so callers can use its scanner methods directly without
   * casting.
   */
  @NonNull
  public final DecoratedBarcodeView zxingBarcodeScanner;

  private ActivityQrCodeBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton bookliveCodeBack,
      @NonNull BookliveFooterLayoutBinding bookliveFooterLayout, @NonNull TextView qrCodeDesc,
      @NonNull DecoratedBarcodeView zxingBarcodeScanner) {
    this.rootView = rootView;
    this.bookliveCodeBack = bookliveCodeBack;
    this.bookliveFooterLayout = bookliveFooterLayout;
    this.qrCodeDesc = qrCodeDesc;
    this.zxingBarcodeScanner = zxingBarcodeScanner;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityQrCodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so the return is this layout's root, which bind needs; the
    // parent only supplies layout params.
    View root = inflater.inflate(R.layout.activity_qr_code, parent, false);
    // A true flag with a null parent throws a NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrCodeBinding bind(@NonNull View rootView) {
    // Leaves the block with the ID of the first missing required view.
    int id;
    missingId: {
      // Lookups run in source order, with id set before each one, so a break reports the earliest
      // absent view.
      id = R.id.booklive_code_back;
      ImageButton bookliveCodeBack = ViewBindings.findChildViewById(rootView, id);
      if (bookliveCodeBack == null) {
        break missingId;
      }

      id = R.id.booklive_footer_layout;
      View bookliveFooterLayout = ViewBindings.findChildViewById(rootView, id);
      if (bookliveFooterLayout == null) {
        break missingId;
      }
      // The footer binding is created only after its root is found, and the constructor receives
      // the binding rather than the raw view.
      BookliveFooterLayoutBinding binding_bookliveFooterLayout = BookliveFooterLayoutBinding.bind(bookliveFooterLayout);

      id = R.id.qr_code_desc;
      TextView qrCodeDesc = ViewBindings.findChildViewById(rootView, id);
      if (qrCodeDesc == null) {
        break missingId;
      }

      id = R.id.zxing_barcode_scanner;
      DecoratedBarcodeView zxingBarcodeScanner = ViewBindings.findChildViewById(rootView, id);
      if (zxingBarcodeScanner == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws ClassCastException.
      return new ActivityQrCodeBinding((LinearLayout) rootView, bookliveCodeBack,
          binding_bookliveFooterLayout, qrCodeDesc, zxingBarcodeScanner);
    }
    // Reached only through a break, with id still naming the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
