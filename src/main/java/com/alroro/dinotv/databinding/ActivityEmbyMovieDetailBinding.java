/*
 * Gives typed access to twenty-one child views of the activity_emby_movie_detail layout, whose
 * root must be a FrameLayout. Callers get an instance either by inflating through one of the two
 * inflate overloads or by calling bind on a view they inflated themselves, and both paths end in
 * bind. bind checks every id in turn and returns only when all are present. A caller may therefore
 * use any field without a null check, but must expect a NullPointerException when the layout lacks
 * one of them.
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

/**
 * Every field is final and set once in the constructor, so an instance keeps pointing at the views
 * of the tree it was bound to for as long as it is held.
 */
public final class ActivityEmbyMovieDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout actionButtonsRow;

  @NonNull
  public final TextView audioButton;

  @NonNull
  public final TextView audioInfo;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final TextView castHeading;

  /**
   * This class only looks the list up. It sets no adapter or layout manager, so those come from
   * the layout or from the code using the binding.
   */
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

  /**
   * Like the other entries named as buttons, this view is typed only as TextView, so without a
   * cast only TextView methods are available on it.
   */
  @NonNull
  public final TextView playButton;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView ratings;

  @NonNull
  public final TextView subtitleButton;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  @NonNull
  public final LinearLayout trackButtonsRow;

  @NonNull
  public final TextView trailerButton;

  @NonNull
  public final TextView videoInfo;

  @NonNull
  public final TextView watchedLabel;

  /**
   * Assigns each reference in parameter order. Code outside this class cannot call it, so bind is
   * the only source of instances.
   */
  private ActivityEmbyMovieDetailBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout actionButtonsRow, @NonNull TextView audioButton,
      @NonNull TextView audioInfo, @NonNull ImageView backdrop, @NonNull TextView castHeading,
      @NonNull RecyclerView castRow, @NonNull TextView director, @NonNull TextView emptyState,
      @NonNull TextView genres, @NonNull ProgressBar loading, @NonNull TextView meta,
      @NonNull TextView playButton, @NonNull ImageView poster, @NonNull TextView ratings,
      @NonNull TextView subtitleButton, @NonNull TextView summary, @NonNull TextView title,
      @NonNull LinearLayout trackButtonsRow, @NonNull TextView trailerButton,
      @NonNull TextView videoInfo, @NonNull TextView watchedLabel) {
    this.rootView = rootView;
    this.actionButtonsRow = actionButtonsRow;
    this.audioButton = audioButton;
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
    this.subtitleButton = subtitleButton;
    this.summary = summary;
    this.title = title;
    this.trackButtonsRow = trackButtonsRow;
    this.trailerButton = trailerButton;
    this.videoInfo = videoInfo;
    this.watchedLabel = watchedLabel;
  }

  /**
   * Narrows the ViewBinding return type to FrameLayout and returns the same view that bind
   * received.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmbyMovieDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root's layout_ attributes are not turned into layout
    // params here.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmbyMovieDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, is used only to build layout params. Attaching is done separately
    // below because an attaching inflate would return the parent rather than the new root that
    // bind needs.
    View root = inflater.inflate(R.layout.activity_emby_movie_detail, parent, false);
    if (attachToParent) {
      // Needs a non-null parent when attachToParent is true, or this call fails.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmbyMovieDetailBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id left in 'id'.
    int id;
    missingId: {
      // Checks run alphabetically, matching the constructor's parameter order. A missing
      // actionButtonsRow is therefore reported even when later views are also absent.
      id = R.id.actionButtonsRow;
      LinearLayout actionButtonsRow = ViewBindings.findChildViewById(rootView, id);
      if (actionButtonsRow == null) {
        break missingId;
      }

      id = R.id.audioButton;
      TextView audioButton = ViewBindings.findChildViewById(rootView, id);
      if (audioButton == null) {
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

      id = R.id.subtitleButton;
      TextView subtitleButton = ViewBindings.findChildViewById(rootView, id);
      if (subtitleButton == null) {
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

      id = R.id.trackButtonsRow;
      LinearLayout trackButtonsRow = ViewBindings.findChildViewById(rootView, id);
      if (trackButtonsRow == null) {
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

      // This is the last lookup. Once watchedLabel is found, all twenty-one views are known to be
      // non-null and control reaches the return.
      id = R.id.watchedLabel;
      TextView watchedLabel = ViewBindings.findChildViewById(rootView, id);
      if (watchedLabel == null) {
        break missingId;
      }

      // Requires the root itself to be a FrameLayout; any other root type throws
      // ClassCastException after all lookups have passed.
      return new ActivityEmbyMovieDetailBinding((FrameLayout) rootView, actionButtonsRow, audioButton,
          audioInfo, backdrop, castHeading, castRow, director, emptyState, genres, loading, meta,
          playButton, poster, ratings, subtitleButton, summary, title, trackButtonsRow,
          trailerButton, videoInfo, watchedLabel);
    }
    // Reports the id still held from the block. For example, if only trailerButton is absent, the
    // first eighteen checks pass, id ends as R.id.trailerButton, and its resource name goes into
    // the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
