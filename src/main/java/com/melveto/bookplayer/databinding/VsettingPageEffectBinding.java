/*
 * Wraps the page-effect settings layout, a LinearLayout holding a spinner, an image button and a
 * text view, in typed fields. Both inflate overloads end in bind, which looks up the three
 * children by id and throws if one is absent, so a built instance always holds every view.
 * rootView and vsettingPageEffect are the same LinearLayout.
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
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class VsettingPageEffectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatSpinner changePageEffect;

  @NonNull
  public final ImageButton pageEffectBtn;

  @NonNull
  public final TextView pageEffectText;

  @NonNull
  public final LinearLayout vsettingPageEffect;

  private VsettingPageEffectBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatSpinner changePageEffect, @NonNull ImageButton pageEffectBtn,
      @NonNull TextView pageEffectText, @NonNull LinearLayout vsettingPageEffect) {
    this.rootView = rootView;
    this.changePageEffect = changePageEffect;
    this.pageEffectBtn = pageEffectBtn;
    this.pageEffectText = pageEffectText;
    this.vsettingPageEffect = vsettingPageEffect;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VsettingPageEffectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VsettingPageEffectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false lets the parent supply layout params while bind still gets
    // the layout's own root rather than the parent.
    View root = inflater.inflate(R.layout.vsetting_page_effect, parent, false);
    // parent must be non-null here, or addView throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VsettingPageEffectBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.changePageEffect;
      AppCompatSpinner changePageEffect = ViewBindings.findChildViewById(rootView, id);
      if (changePageEffect == null) {
        break missingId;
      }

      id = R.id.pageEffectBtn;
      ImageButton pageEffectBtn = ViewBindings.findChildViewById(rootView, id);
      if (pageEffectBtn == null) {
        break missingId;
      }

      id = R.id.pageEffectText;
      TextView pageEffectText = ViewBindings.findChildViewById(rootView, id);
      if (pageEffectText == null) {
        break missingId;
      }

      // The root itself fills this field, so it must be a LinearLayout or the cast throws
      // ClassCastException.
      LinearLayout vsettingPageEffect = (LinearLayout) rootView;

      return new VsettingPageEffectBinding((LinearLayout) rootView, changePageEffect, pageEffectBtn,
          pageEffectText, vsettingPageEffect);
    }
    // Example: with the spinner found but pageEffectBtn absent, id holds R.id.pageEffectBtn, the
    // text view is never looked up, and the message names the button's resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
