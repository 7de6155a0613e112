/*
 * Binds the row_mobile_channel layout, whose LinearLayout root also serves as the card, to typed
 * fields for a logo, four text views and a ProgressBar. The inflate overloads create the tree and
 * pass it to bind, which resolves six children by ID; the card is taken from the root rather than
 * looked up. Both card and getRoot therefore return the same object.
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
public final class RowMobileChannelBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Holds the same object as rootView, because bind passes the root for both.
   */
  @NonNull
  public final LinearLayout card;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final TextView favorite;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView nextProgram;

  @NonNull
  public final TextView nowPlaying;

  @NonNull
  public final ProgressBar progress;

  private RowMobileChannelBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout card,
      @NonNull TextView channelName, @NonNull TextView favorite, @NonNull ImageView logo,
      @NonNull TextView nextProgram, @NonNull TextView nowPlaying, @NonNull ProgressBar progress) {
    this.rootView = rootView;
    this.card = card;
    this.channelName = channelName;
    this.favorite = favorite;
    this.logo = logo;
    this.nextProgram = nextProgram;
    this.nowPlaying = nowPlaying;
    this.progress = progress;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowMobileChannelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowMobileChannelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach; the addView below does that only when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.row_mobile_channel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowMobileChannelBinding bind(@NonNull View rootView) {
    // On a missing child view, breaks out with id holding the ID that was not found.
    int id;
    missingId: {
      // The root view itself is the card.
      LinearLayout card = (LinearLayout) rootView;

      // No lookup is made for a card ID, so the checks start with channelName and run
      // alphabetically through progress.
      id = R.id.channelName;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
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

      id = R.id.nextProgram;
      TextView nextProgram = ViewBindings.findChildViewById(rootView, id);
      if (nextProgram == null) {
        break missingId;
      }

      id = R.id.nowPlaying;
      TextView nowPlaying = ViewBindings.findChildViewById(rootView, id);
      if (nowPlaying == null) {
        break missingId;
      }

      // progress is the last lookup; if it alone is missing, the five views before it are found
      // and then discarded.
      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The root is cast again here and passed twice, once as rootView and once as card.
      return new RowMobileChannelBinding((LinearLayout) rootView, card, channelName, favorite, logo,
          nextProgram, nowPlaying, progress);
    }
    // If favorite and logo are both missing, lookups stop at favorite and only that name is
    // reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
