/*
 * Binds the row_mini_guide_channel layout: a LinearLayout root with a logo image, six text views
 * and a ProgressBar, all prefixed mini. The inflate overloads build the tree and pass it to bind,
 * which checks eight IDs in a fixed order and builds the holder only when all are found. Callers
 * read and write the views through the public final fields, and since the constructor is private,
 * an instance always has every field set.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

@SuppressWarnings("null")
public final class RowMiniGuideChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Each field below is assigned once in the constructor and never changes, so the holder stays
   * tied to the view tree it was built from.
   */
  @NonNull
  public final ImageView miniChannelLogo;

  @NonNull
  public final TextView miniChannelName;

  @NonNull
  public final TextView miniChannelNumber;

  @NonNull
  public final TextView miniChannelStatus;

  @NonNull
  public final TextView miniCurrentProgram;

  @NonNull
  public final TextView miniNextProgram;

  @NonNull
  public final ProgressBar miniProgramProgress;

  @NonNull
  public final TextView miniProgramTime;

  /**
   * Private; bind is the only caller, after all eight lookups have passed.
   */
  private RowMiniGuideChannelBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView miniChannelLogo, @NonNull TextView miniChannelName,
      @NonNull TextView miniChannelNumber, @NonNull TextView miniChannelStatus,
      @NonNull TextView miniCurrentProgram, @NonNull TextView miniNextProgram,
      @NonNull ProgressBar miniProgramProgress, @NonNull TextView miniProgramTime) {
    this.rootView = rootView;
    this.miniChannelLogo = miniChannelLogo;
    this.miniChannelName = miniChannelName;
    this.miniChannelNumber = miniChannelNumber;
    this.miniChannelStatus = miniChannelStatus;
    this.miniCurrentProgram = miniCurrentProgram;
    this.miniNextProgram = miniNextProgram;
    this.miniProgramProgress = miniProgramProgress;
    this.miniProgramTime = miniProgramTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowMiniGuideChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowMiniGuideChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching; parent, when given, still shapes the root's
    // layout params.
    View root = inflater.inflate(R.layout.row_mini_guide_channel, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowMiniGuideChannelBinding bind(@NonNull View rootView) {
    // On a missing child view, breaks out with id holding the ID that was not found.
    int id;
    missingId: {
      // IDs are checked alphabetically; if only miniProgramTime is missing, all seven earlier
      // lookups run before the break.
      id = R.id.miniChannelLogo;
      ImageView miniChannelLogo = ViewBindings.findChildViewById(rootView, id);
      if (miniChannelLogo == null) {
        break missingId;
      }

      id = R.id.miniChannelName;
      TextView miniChannelName = ViewBindings.findChildViewById(rootView, id);
      if (miniChannelName == null) {
        break missingId;
      }

      id = R.id.miniChannelNumber;
      TextView miniChannelNumber = ViewBindings.findChildViewById(rootView, id);
      if (miniChannelNumber == null) {
        break missingId;
      }

      id = R.id.miniChannelStatus;
      TextView miniChannelStatus = ViewBindings.findChildViewById(rootView, id);
      if (miniChannelStatus == null) {
        break missingId;
      }

      id = R.id.miniCurrentProgram;
      TextView miniCurrentProgram = ViewBindings.findChildViewById(rootView, id);
      if (miniCurrentProgram == null) {
        break missingId;
      }

      id = R.id.miniNextProgram;
      TextView miniNextProgram = ViewBindings.findChildViewById(rootView, id);
      if (miniNextProgram == null) {
        break missingId;
      }

      // miniProgramProgress is the only ProgressBar here; every other child apart from the logo is
      // a TextView.
      id = R.id.miniProgramProgress;
      ProgressBar miniProgramProgress = ViewBindings.findChildViewById(rootView, id);
      if (miniProgramProgress == null) {
        break missingId;
      }

      id = R.id.miniProgramTime;
      TextView miniProgramTime = ViewBindings.findChildViewById(rootView, id);
      if (miniProgramTime == null) {
        break missingId;
      }

      // The LinearLayout cast comes last, so a wrong root type surfaces only after every child was
      // found.
      return new RowMiniGuideChannelBinding((LinearLayout) rootView, miniChannelLogo,
          miniChannelName, miniChannelNumber, miniChannelStatus, miniCurrentProgram, miniNextProgram,
          miniProgramProgress, miniProgramTime);
    }
    // If miniChannelName and miniNextProgram are both missing, the loop stops at miniChannelName
    // and only that name goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
