/*
 * Wraps the row_plex_episode layout: a LinearLayout root with a thumbnail image, a ProgressBar and
 * four text views (meta, summary, title, watchedBadge). The inflate overloads create the tree and
 * pass it to bind, which looks up the six children in alphabetical order of their IDs. It returns
 * a holder only when every lookup succeeds; otherwise it throws naming the first ID that failed.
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
public final class RowPlexEpisodeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView meta;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView summary;

  @NonNull
  public final ImageView thumb;

  @NonNull
  public final TextView title;

  /**
   * A TextView, so any badge shown in it is text, not an image.
   */
  @NonNull
  public final TextView watchedBadge;

  /**
   * Private; bind is the only caller, so a holder never exists with a missing view.
   */
  private RowPlexEpisodeBinding(@NonNull LinearLayout rootView, @NonNull TextView meta,
      @NonNull ProgressBar progress, @NonNull TextView summary, @NonNull ImageView thumb,
      @NonNull TextView title, @NonNull TextView watchedBadge) {
    this.rootView = rootView;
    this.meta = meta;
    this.progress = progress;
    this.summary = summary;
    this.thumb = thumb;
    this.title = title;
    this.watchedBadge = watchedBadge;
  }

  /**
   * Gives callers the root already typed as LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowPlexEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowPlexEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the next step so the root is added only when attachToParent is true.
    View root = inflater.inflate(R.layout.row_plex_episode, parent, false);
    // parent must be non-null whenever attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPlexEpisodeBinding bind(@NonNull View rootView) {
    // On a missing child view, breaks out with id holding the ID that was not found.
    int id;
    missingId: {
      // Order is meta, progress, summary, thumb, title, watchedBadge; with thumb and watchedBadge
      // both missing, thumb is reported and watchedBadge is never looked up.
      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.thumb;
      ImageView thumb = ViewBindings.findChildViewById(rootView, id);
      if (thumb == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.watchedBadge;
      TextView watchedBadge = ViewBindings.findChildViewById(rootView, id);
      if (watchedBadge == null) {
        break missingId;
      }

      // Casting last means a root of another type throws ClassCastException only after all six
      // children were found.
      return new RowPlexEpisodeBinding((LinearLayout) rootView, meta, progress, summary, thumb,
          title, watchedBadge);
    }
    // Reached only through a break, with id holding the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
