/*
 * Wraps one channel row of the row_guide_channel layout: a LinearLayout root holding a nested
 * LinearLayout (channelInfo), a logo image, three text views and a RecyclerView named programs.
 * Either inflate overload creates the tree and passes it to bind, which resolves all six children
 * by ID before building the holder. A row can therefore be used only when every one of those IDs
 * is present in the layout.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

@SuppressWarnings("null")
public final class RowGuideChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout channelInfo;

  @NonNull
  public final ImageView channelLogo;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final TextView channelNumber;

  @NonNull
  public final TextView favoriteStar;

  /**
   * Nested list inside the row; this holder only finds it and does not set it up.
   */
  @NonNull
  public final RecyclerView programs;

  /**
   * Private, so instances come only from bind, which has already checked each argument for null.
   */
  private RowGuideChannelBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout channelInfo, @NonNull ImageView channelLogo,
      @NonNull TextView channelName, @NonNull TextView channelNumber,
      @NonNull TextView favoriteStar, @NonNull RecyclerView programs) {
    this.rootView = rootView;
    this.channelInfo = channelInfo;
    this.channelLogo = channelLogo;
    this.channelName = channelName;
    this.channelNumber = channelNumber;
    this.favoriteStar = favoriteStar;
    this.programs = programs;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowGuideChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowGuideChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, so parent only provides layout params; the addView below
    // attaches the root when attachToParent is true.
    View root = inflater.inflate(R.layout.row_guide_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowGuideChannelBinding bind(@NonNull View rootView) {
    // On a missing child view, breaks out with id holding the ID that was not found.
    int id;
    missingId: {
      // channelInfo is looked up like any leaf view; a LinearLayout with this ID somewhere under
      // the root satisfies the check.
      id = R.id.channelInfo;
      LinearLayout channelInfo = ViewBindings.findChildViewById(rootView, id);
      if (channelInfo == null) {
        break missingId;
      }

      id = R.id.channelLogo;
      ImageView channelLogo = ViewBindings.findChildViewById(rootView, id);
      if (channelLogo == null) {
        break missingId;
      }

      id = R.id.channelName;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.channelNumber;
      TextView channelNumber = ViewBindings.findChildViewById(rootView, id);
      if (channelNumber == null) {
        break missingId;
      }

      // favoriteStar is a TextView, not an image, so it is typed as TextView here and in the
      // field.
      id = R.id.favoriteStar;
      TextView favoriteStar = ViewBindings.findChildViewById(rootView, id);
      if (favoriteStar == null) {
        break missingId;
      }

      id = R.id.programs;
      RecyclerView programs = ViewBindings.findChildViewById(rootView, id);
      if (programs == null) {
        break missingId;
      }

      // The root cast happens only after all six lookups succeed, so a missing ID is reported
      // before a wrong root type would be.
      return new RowGuideChannelBinding((LinearLayout) rootView, channelInfo, channelLogo,
          channelName, channelNumber, favoriteStar, programs);
    }
    // If channelLogo and programs are both missing, lookups stop at channelLogo, and that is the
    // name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
