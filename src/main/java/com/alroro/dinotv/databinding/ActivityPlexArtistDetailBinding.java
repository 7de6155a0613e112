/*
 * Gives typed access to the artist detail layout: a FrameLayout root and eight child views, among
 * them the albumsRow RecyclerView. inflate creates the tree and hands it to bind. bind checks the
 * IDs in declaration order, albumsRow through title, and builds the binding only if all are
 * present, otherwise throwing with the name of the first one missing.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

/**
 * The ViewBinding interface only asks for getRoot; the child views are reached through the public
 * final fields, set once by the private constructor.
 */
public final class ActivityPlexArtistDetailBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView albumsRow;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView meta;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  /**
   * The four TextView parameters, emptyState, meta, summary and title, share one type, so their
   * order in bind's call must match this list exactly or fields end up on the wrong views.
   */
  private ActivityPlexArtistDetailBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView albumsRow, @NonNull ImageView backdrop, @NonNull TextView emptyState,
      @NonNull ProgressBar loading, @NonNull TextView meta, @NonNull ImageView poster,
      @NonNull TextView summary, @NonNull TextView title) {
    this.rootView = rootView;
    this.albumsRow = albumsRow;
    this.backdrop = backdrop;
    this.emptyState = emptyState;
    this.loading = loading;
    this.meta = meta;
    this.poster = poster;
    this.summary = summary;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlexArtistDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlexArtistDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching, since true would return the parent instead of the
    // inflated root; parent still supplies the root's LayoutParams.
    View root = inflater.inflate(R.layout.activity_plex_artist_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlexArtistDetailBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.albumsRow;
      // A null result means no view with this ID was found; a view with the ID but another type
      // fails the implicit cast with ClassCastException instead.
      RecyclerView albumsRow = ViewBindings.findChildViewById(rootView, id);
      if (albumsRow == null) {
        break missingId;
      }

      id = R.id.backdrop;
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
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

      id = R.id.poster;
      ImageView poster = ViewBindings.findChildViewById(rootView, id);
      if (poster == null) {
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

      // Reached only after all eight checks pass; the root cast to FrameLayout throws
      // ClassCastException if the layout's root has another type.
      return new ActivityPlexArtistDetailBinding((FrameLayout) rootView, albumsRow, backdrop,
          emptyState, loading, meta, poster, summary, title);
    }
    // Produces a name such as "com.alroro.dinotv:id/albumsRow". An ID that is not a known
    // resource makes getResourceName throw Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views become a NullPointerException, so bind and both inflate methods either return
    // a full binding or throw.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
