// Written in the form that Android's view binding generates for layout/view_exo_player_root.xml,
// since no view-binding generator runs in this build.
package com.peltetra.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.peltetra.player.R;
import com.peltetra.ui.view.exo.ExoPlayerBarLayout;
import com.peltetra.ui.view.exo.ExoPlayerCenterHintProgressBar;
import com.peltetra.ui.view.exo.ExoPlayerCenterHintText;
import com.peltetra.ui.view.exo.ExoPlayerCurrentMsText;
import com.peltetra.ui.view.exo.ExoPlayerGestureDetectorLayout;
import com.peltetra.ui.view.exo.ExoPlayerLockView;
import com.peltetra.ui.view.exo.ExoPlayerSpeedView;
import com.peltetra.ui.view.exo.ExoPlayerTextureView;
import com.peltetra.ui.view.exo.ExoPlayerTotalMsText;

/**
 * Holds the root FrameLayout of view_exo_player_root and its nine typed child views, each found
 * once by id in bind and kept in a final field.
 */
public final class ViewExoPlayerRootBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ExoPlayerBarLayout barLayout;

  @NonNull
  public final ExoPlayerCenterHintProgressBar centerHintProgressBar;

  @NonNull
  public final ExoPlayerCenterHintText centerHintText;

  @NonNull
  public final ExoPlayerCurrentMsText currentMsText;

  @NonNull
  public final ExoPlayerGestureDetectorLayout gestureLayout;

  @NonNull
  public final ExoPlayerLockView lockView;

  @NonNull
  public final ExoPlayerSpeedView speedView;

  @NonNull
  public final ExoPlayerTextureView textureView;

  @NonNull
  public final ExoPlayerTotalMsText totalMsText;

  private ViewExoPlayerRootBinding(@NonNull FrameLayout rootView,
      @NonNull ExoPlayerBarLayout barLayout,
      @NonNull ExoPlayerCenterHintProgressBar centerHintProgressBar,
      @NonNull ExoPlayerCenterHintText centerHintText,
      @NonNull ExoPlayerCurrentMsText currentMsText,
      @NonNull ExoPlayerGestureDetectorLayout gestureLayout, @NonNull ExoPlayerLockView lockView,
      @NonNull ExoPlayerSpeedView speedView, @NonNull ExoPlayerTextureView textureView,
      @NonNull ExoPlayerTotalMsText totalMsText) {
    this.rootView = rootView;
    this.barLayout = barLayout;
    this.centerHintProgressBar = centerHintProgressBar;
    this.centerHintText = centerHintText;
    this.currentMsText = currentMsText;
    this.gestureLayout = gestureLayout;
    this.lockView = lockView;
    this.speedView = speedView;
    this.textureView = textureView;
    this.totalMsText = totalMsText;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewExoPlayerRootBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout's own root rather than the parent, while the
    // parent still supplies layout params; the view is added by hand below when asked.
    View root = inflater.inflate(R.layout.view_exo_player_root, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind needs this root to be a FrameLayout, because it casts the root when building the
    // binding.
    return bind(root);
  }

  @NonNull
  public static ViewExoPlayerRootBinding bind(@NonNull View rootView) {
    // Holds the id being looked up, set before each findViewById so that after a break it names
    // the first view that was not found.
    int id = R.id.barLayout;
    // Labeled block: every lookup that returns null breaks out to the throw below; only the
    // success path returns from inside the block.
    missingId: {
      ExoPlayerBarLayout barLayout = rootView.findViewById(id);
      if (barLayout == null) {
        break missingId;
      }

      id = R.id.centerHintProgressBar;
      ExoPlayerCenterHintProgressBar centerHintProgressBar = rootView.findViewById(id);
      if (centerHintProgressBar == null) {
        break missingId;
      }

      id = R.id.centerHintText;
      ExoPlayerCenterHintText centerHintText = rootView.findViewById(id);
      if (centerHintText == null) {
        break missingId;
      }

      id = R.id.currentMsText;
      ExoPlayerCurrentMsText currentMsText = rootView.findViewById(id);
      if (currentMsText == null) {
        break missingId;
      }

      id = R.id.gestureLayout;
      ExoPlayerGestureDetectorLayout gestureLayout = rootView.findViewById(id);
      if (gestureLayout == null) {
        break missingId;
      }

      id = R.id.lockView;
      ExoPlayerLockView lockView = rootView.findViewById(id);
      if (lockView == null) {
        break missingId;
      }

      id = R.id.speedView;
      ExoPlayerSpeedView speedView = rootView.findViewById(id);
      if (speedView == null) {
        break missingId;
      }

      id = R.id.textureView;
      ExoPlayerTextureView textureView = rootView.findViewById(id);
      if (textureView == null) {
        break missingId;
      }

      id = R.id.totalMsText;
      ExoPlayerTotalMsText totalMsText = rootView.findViewById(id);
      if (totalMsText == null) {
        break missingId;
      }

      // findViewById searches the root and all its descendants, so each id may sit at any depth; a
      // root that is not a FrameLayout throws ClassCastException here.
      return new ViewExoPlayerRootBinding((FrameLayout) rootView, barLayout, centerHintProgressBar,
          centerHintText, currentMsText, gestureLayout, lockView, speedView, textureView,
          totalMsText);
    }
    // getResourceName gives the package:type/entry form, so a missing speedView is reported by its
    // full id name; views after the first missing one are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
