/*
 * Wraps the page-direction settings layout, a LinearLayout holding an image button, a spinner and
 * a text view, in typed fields. Both inflate overloads end in bind, which looks up the three
 * children by id in the order button, spinner, text and throws on the first one absent, so a built
 * instance always holds every view. rootView and vsettingPageMove are the same LinearLayout.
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

public final class VsettingPageMoveBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton pageDirectionBtn;

  @NonNull
  public final AppCompatSpinner pageDirectionSpinner;

  @NonNull
  public final TextView pageDirectionText;

  @NonNull
  public final LinearLayout vsettingPageMove;

  private VsettingPageMoveBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton pageDirectionBtn, @NonNull AppCompatSpinner pageDirectionSpinner,
      @NonNull TextView pageDirectionText, @NonNull LinearLayout vsettingPageMove) {
    this.rootView = rootView;
    this.pageDirectionBtn = pageDirectionBtn;
    this.pageDirectionSpinner = pageDirectionSpinner;
    this.pageDirectionText = pageDirectionText;
    this.vsettingPageMove = vsettingPageMove;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VsettingPageMoveBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's layout params are not generated from a container, so the caller
    // sets them when adding the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VsettingPageMoveBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so bind receives the layout's root, not the parent; attaching
    // happens on the next lines.
    View root = inflater.inflate(R.layout.vsetting_page_move, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VsettingPageMoveBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.pageDirectionBtn;
      ImageButton pageDirectionBtn = ViewBindings.findChildViewById(rootView, id);
      if (pageDirectionBtn == null) {
        break missingId;
      }

      id = R.id.pageDirectionSpinner;
      AppCompatSpinner pageDirectionSpinner = ViewBindings.findChildViewById(rootView, id);
      if (pageDirectionSpinner == null) {
        break missingId;
      }

      id = R.id.pageDirectionText;
      TextView pageDirectionText = ViewBindings.findChildViewById(rootView, id);
      if (pageDirectionText == null) {
        break missingId;
      }

      // The cast fails with ClassCastException if the root is not a LinearLayout.
      LinearLayout vsettingPageMove = (LinearLayout) rootView;

      return new VsettingPageMoveBinding((LinearLayout) rootView, pageDirectionBtn,
          pageDirectionSpinner, pageDirectionText, vsettingPageMove);
    }
    // Example: if only pageDirectionSpinner is absent, id holds R.id.pageDirectionSpinner and the
    // message names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
