/*
 * Binds the audio seek bar layout: inflate builds R.layout.audio_seekbar and hands its root to
 * bind, which requires the durationBar, durationTime and playTime children and throws a
 * NullPointerException naming the first one it cannot find. The root must be a RelativeLayout, and
 * it is also exposed as seekBarLayout.
 */
package com.melveto.bookplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.melveto.bookplayer.R;

public final class AudioSeekbarBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final SeekBar durationBar;

  @NonNull
  public final TextView durationTime;

  @NonNull
  public final TextView playTime;

  /**
   * Same object as rootView, so getRoot() and seekBarLayout refer to one RelativeLayout.
   */
  @NonNull
  public final RelativeLayout seekBarLayout;

  private AudioSeekbarBinding(@NonNull RelativeLayout rootView, @NonNull SeekBar durationBar,
      @NonNull TextView durationTime, @NonNull TextView playTime,
      @NonNull RelativeLayout seekBarLayout) {
    this.rootView = rootView;
    this.durationBar = durationBar;
    this.durationTime = durationTime;
    this.playTime = playTime;
    this.seekBarLayout = seekBarLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AudioSeekbarBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root's own layout_ attributes get no params until some container adds
    // it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AudioSeekbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.audio_seekbar, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, since it is dereferenced here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AudioSeekbarBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id, which is reported below.
    int id;
    missingId: {
      // Setting id before each lookup keeps it pointing at the view that was not found when a
      // break happens.
      id = R.id.durationBar;
      SeekBar durationBar = ViewBindings.findChildViewById(rootView, id);
      if (durationBar == null) {
        break missingId;
      }

      id = R.id.durationTime;
      TextView durationTime = ViewBindings.findChildViewById(rootView, id);
      if (durationTime == null) {
        break missingId;
      }

      id = R.id.playTime;
      TextView playTime = ViewBindings.findChildViewById(rootView, id);
      if (playTime == null) {
        break missingId;
      }

      // No child lookup is made for seekBarLayout; the root is cast only after all three required
      // children were found, so a ClassCastException for a wrong root type can only come after
      // those checks pass.
      RelativeLayout seekBarLayout = (RelativeLayout) rootView;

      return new AudioSeekbarBinding((RelativeLayout) rootView, durationBar, durationTime, playTime,
          seekBarLayout);
    }
    // For example, if durationBar and durationTime were found but playTime was not, id holds
    // R.id.playTime and the message names that resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
