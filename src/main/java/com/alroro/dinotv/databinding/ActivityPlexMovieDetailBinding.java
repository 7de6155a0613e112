/*
 * Gives typed access to the views of the activity_plex_movie_detail layout. The two inflate
 * overloads create the view tree and pass it to bind. bind fetches each required child by ID and
 * builds the binding through the private constructor. The resulting fields are final and non-null,
 * and the root FrameLayout is exposed only through getRoot. If any ID is absent from the tree,
 * bind throws and no binding exists.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

public final class ActivityPlexMovieDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field is assigned once in the constructor from a lookup that bind has verified as
   * non-null.
   */
  @NonNull
  public final LinearLayout actionButtonsRow;

  @NonNull
  public final TextView audioInfo;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final TextView castHeading;

  @NonNull
  public final RecyclerView castRow;

  @NonNull
  public final TextView director;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final TextView genres;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView meta;

  @NonNull
  public final TextView playButton;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView ratings;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView trailerButton;

  @NonNull
  public final TextView videoInfo;

  @NonNull
  public final TextView watchedLabel;

  /**
   * Private, so bind is the only entry point. The parameter order must match the argument order at
   * the call in bind. With thirteen TextView parameters, a swap would compile and silently bind
   * the wrong views.
   */
  private ActivityPlexMovieDetailBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout actionButtonsRow, @NonNull TextView audioInfo,
      @NonNull ImageView backdrop, @NonNull TextView castHeading, @NonNull RecyclerView castRow,
      @NonNull TextView director, @NonNull TextView emptyState, @NonNull TextView genres,
      @NonNull ProgressBar loading, @NonNull TextView meta, @NonNull TextView playButton,
      @NonNull ImageView poster, @NonNull TextView ratings, @NonNull TextView summary,
      @NonNull TextView title, @NonNull TextView trailerButton, @NonNull TextView videoInfo,
      @NonNull TextView watchedLabel) {
    this.rootView = rootView;
    this.actionButtonsRow = actionButtonsRow;
    this.audioInfo = audioInfo;
    this.backdrop = backdrop;
    this.castHeading = castHeading;
    this.castRow = castRow;
    this.director = director;
    this.emptyState = emptyState;
    this.genres = genres;
    this.loading = loading;
    this.meta = meta;
    this.playButton = playButton;
    this.poster = poster;
    this.ratings = ratings;
    this.summary = summary;
    this.title = title;
    this.trailerButton = trailerButton;
    this.videoInfo = videoInfo;
    this.watchedLabel = watchedLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlexMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the layout_* attributes on the top element give no layout params
    // until a parent adds the view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlexMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the layout's own root, while a non-null parent
    // still supplies its layout params.
    View root = inflater.inflate(R.layout.activity_plex_movie_detail, parent, false);
    // The manual addView keeps the inflated root as the value handed to bind. A true
    // attachToParent with a null parent makes this call throw NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Validation happens immediately on the new tree, so a layout missing a required ID fails
    // inside inflate.
    return bind(root);
  }

  @NonNull
  public static ActivityPlexMovieDetailBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // A break from this labeled block skips the constructor and lands on the error path, with id
    // set to the ID that failed. Because checks follow a fixed order, a tree missing both director
    // and title reports only director.
    missingId: {
      id = R.id.actionButtonsRow;
      // findChildViewById looks among the descendants of rootView and returns null if rootView is
      // not a ViewGroup. A match of the wrong class throws ClassCastException at this assignment
      // rather than breaking out.
      LinearLayout actionButtonsRow = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonsRow == null) {
        break missingId;
      }

      id = R.id.audioInfo;
      TextView audioInfo = ViewBindings.findChildViewById(rootView, id);
      if (audioInfo == null) {
        break missingId;
      }

      id = R.id.backdrop;
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.castHeading;
      TextView castHeading = ViewBindings.findChildViewById(rootView, id);
      if (castHeading == null) {
        break missingId;
      }

      id = R.id.castRow;
      RecyclerView castRow = ViewBindings.findChildViewById(rootView, id);
      if (castRow == null) {
        break missingId;
      }

      id = R.id.director;
      TextView director = ViewBindings.findChildViewById(rootView, id);
      if (director == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.genres;
      TextView genres = ViewBindings.findChildViewById(rootView, id);
      if (genres == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.meta;
      TextView meta = ViewBindings.findChildViewById(rootView, id);
      if (meta == null) {
        break missingId;
      }

      id = R.id.playButton;
      TextView playButton = ViewBindings.findChildViewById(rootView, id);
      if (playButton == null) {
        break missingId;
      }

      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
        break missingId;
      }

      id = R.id.ratings;
      TextView ratings = ViewBindings.findChildViewById(rootView, id);
      if (ratings == null) {
        break missingId;
      }

      id = R.id.summary;
      TextView summary = ViewBindings.findChildViewById(rootView, id);
      if (summary == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.trailerButton;
      TextView trailerButton = ViewBindings.findChildViewById(rootView, id);
      if (trailerButton == null) {
        break missingId;
      }

      id = R.id.videoInfo;
      TextView videoInfo = ViewBindings.findChildViewById(rootView, id);
      if (videoInfo == null) {
        break missingId;
      }

      id = R.id.watchedLabel;
      TextView watchedLabel = ViewBindings.findChildViewById(rootView, id);
      if (watchedLabel == null) {
        break missingId;
      }

      // Reached only once all eighteen lookups succeed. The cast requires the layout root to be a
      // FrameLayout; another type throws ClassCastException.
      return new ActivityPlexMovieDetailBinding((FrameLayout) rootView, actionButtonsRow, audioInfo,
          backdrop, castHeading, castRow, director, emptyState, genres, loading, meta, playButton,
          poster, ratings, summary, title, trailerButton, videoInfo, watchedLabel);
    }
    // getResourceName converts the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Callers therefore receive either a fully populated binding or an exception, never a binding
    // with null fields.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
