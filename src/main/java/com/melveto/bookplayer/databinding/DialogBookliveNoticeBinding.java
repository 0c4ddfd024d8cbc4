/*
 * Gives typed access to the dialog_booklive_notice layout: a RelativeLayout root, a TextView and a
 * CheckBox. Both inflate overloads end in bind, which looks up the two children in a fixed order
 * and throws if either is absent, so a returned binding always has all three references set.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class DialogBookliveNoticeBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView confirmText;

  @NonNull
  public final CheckBox noticeDontshow;

  private DialogBookliveNoticeBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView confirmText, @NonNull CheckBox noticeDontshow) {
    this.rootView = rootView;
    this.confirmText = confirmText;
    this.noticeDontshow = noticeDontshow;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBookliveNoticeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBookliveNoticeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root can take layout params from it. Attaching is left to
    // the check below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_booklive_notice, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBookliveNoticeBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so when a break leaves this block it still holds the id that
    // was missing. For example, a layout lacking notice_dontshow yields a message ending in
    // id/notice_dontshow.
    missingId: {
      id = R.id.confirmText;
      TextView confirmText = ViewBindings.findChildViewById(rootView, id);
      if (confirmText == null) {
        break missingId;
      }

      id = R.id.notice_dontshow;
      CheckBox noticeDontshow = ViewBindings.findChildViewById(rootView, id);
      if (noticeDontshow == null) {
        break missingId;
      }

      return new DialogBookliveNoticeBinding((RelativeLayout) rootView, confirmText,
          noticeDontshow);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
