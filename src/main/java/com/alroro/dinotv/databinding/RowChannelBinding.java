/*
 * Binds the row_channel layout, whose LinearLayout root holds six required children: four
 * TextViews, an ImageView and a ProgressBar. inflate builds the tree and passes its root to bind.
 * bind looks up the children in field order and constructs the object only when all six exist, so
 * no public field is ever null. A missing child stops binding with a NullPointerException that
 * names its resource.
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

public final class RowChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView channelNumber;

  @NonNull
  public final TextView epg;

  @NonNull
  public final TextView favorite;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView name;

  @NonNull
  public final ProgressBar progress;

  /**
   * Private, so every instance comes from bind with all six views already found.
   */
  private RowChannelBinding(@NonNull LinearLayout rootView, @NonNull TextView channelNumber,
      @NonNull TextView epg, @NonNull TextView favorite, @NonNull ImageView logo,
      @NonNull TextView name, @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.channelNumber = channelNumber;
    this.epg = epg;
    this.favorite = favorite;
    this.logo = logo;
    this.name = name;
    this.progress = progress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false here and done by the addView below, because an attaching inflate returns the
    // parent, while bind needs the inflated root. When attachToParent is true, parent must be
    // non-null.
    View root = inflater.inflate(R.layout.row_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowChannelBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error message.
    int id;
    // The first null lookup ends the block. For example, if channelNumber and epg exist but
    // favorite does not, id holds R.id.favorite and the message names favorite, even if logo is
    // missing too.
    missingId: {
      id = R.id.channelNumber;
      TextView channelNumber = ViewBindings.findChildViewById(rootView, id);
      if (channelNumber == null) {
        break missingId;
      }

      id = R.id.epg;
      TextView epg = ViewBindings.findChildViewById(rootView, id);
      if (epg == null) {
        break missingId;
      }

      id = R.id.favorite;
      TextView favorite = ViewBindings.findChildViewById(rootView, id);
      if (favorite == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, so a layout with any other top element fails here with
      // ClassCastException.
      return new RowChannelBinding((LinearLayout) rootView, channelNumber, epg, favorite, logo, name,
          progress);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
