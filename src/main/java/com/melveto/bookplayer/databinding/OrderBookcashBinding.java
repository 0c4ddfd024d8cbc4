/*
 * Gives typed access to the order_bookcash layout: a RelativeLayout root with a RadioButton and
 * two TextViews. Both inflate overloads pass the new root to bind, which finds the three children
 * in order and throws naming the first missing one. The binding exposes the root a second time as
 * payLayout1.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class OrderBookcashBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RadioButton bookcashRadio;

  @NonNull
  public final TextView bookcashTv;

  @NonNull
  public final TextView bookcashView;

  /**
   * Same object as rootView; bind fills both from one cast of the root.
   */
  @NonNull
  public final RelativeLayout payLayout1;

  private OrderBookcashBinding(@NonNull RelativeLayout rootView,
      @NonNull RadioButton bookcashRadio, @NonNull TextView bookcashTv,
      @NonNull TextView bookcashView, @NonNull RelativeLayout payLayout1) {
    this.rootView = rootView;
    this.bookcashRadio = bookcashRadio;
    this.bookcashTv = bookcashTv;
    this.bookcashView = bookcashView;
    this.payLayout1 = payLayout1;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderBookcashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderBookcashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated detached and added below only on request, so attachToParent true
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.order_bookcash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderBookcashBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it naming the first absent child. For
    // example, the message ends in id/bookcashTv when the radio button exists but bookcashTv does
    // not.
    missingId: {
      id = R.id.bookcashRadio;
      RadioButton bookcashRadio = ViewBindings.findChildViewById(rootView, id);
      if (bookcashRadio == null) {
        break missingId;
      }

      id = R.id.bookcashTv;
      TextView bookcashTv = ViewBindings.findChildViewById(rootView, id);
      if (bookcashTv == null) {
        break missingId;
      }

      id = R.id.bookcashView;
      TextView bookcashView = ViewBindings.findChildViewById(rootView, id);
      if (bookcashView == null) {
        break missingId;
      }

      // No lookup here: the root itself is used, so a root that is not a RelativeLayout throws
      // ClassCastException on this line.
      RelativeLayout payLayout1 = (RelativeLayout) rootView;

      return new OrderBookcashBinding((RelativeLayout) rootView, bookcashRadio, bookcashTv,
          bookcashView, payLayout1);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
