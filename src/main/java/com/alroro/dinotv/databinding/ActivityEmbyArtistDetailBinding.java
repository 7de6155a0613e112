/*
 * Holds typed references to the eight child views of the R.layout.activity_emby_artist_detail
 * layout, whose root is a FrameLayout. Both inflate overloads end in bind, which finds each view
 * by id and, only if all exist, passes them to the private constructor that fills final fields. A
 * missing view aborts binding with a NullPointerException naming the first absent id.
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
 * A view binding class for the layout {@code res/layout/activity_emby_artist_detail.xml}.
 * Provides direct access to all views in the layout in a type-safe way.
 *
 * @see android.widget.FrameLayout
 */
public final class ActivityEmbyArtistDetailBinding implements ViewBinding {
  /**
   * Returned by getRoot as a FrameLayout; its type is fixed by the cast in bind.
   */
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
   * Reached only from bind once every view is found; the four TextView parameters are adjacent to
   * views of other types, so keeping the order in step with bind's call matters.
   */
  private ActivityEmbyArtistDetailBinding(@NonNull FrameLayout rootView,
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
  public static ActivityEmbyArtistDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmbyArtistDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so that root is the layout's FrameLayout rather than the parent;
    // passing attachToParent as true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_emby_artist_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmbyArtistDetailBinding bind(@NonNull View rootView) {
    int id;
    // id is updated before each lookup, so a break leaves it naming the view that was not found;
    // lookups go from albumsRow to title, and the first missing one wins.
    missingId: {
      id = R.id.albumsRow;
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

      // Reached only when all eight lookups returned views; a root that is not a FrameLayout
      // throws ClassCastException here.
      return new ActivityEmbyArtistDetailBinding((FrameLayout) rootView, albumsRow, backdrop,
          emptyState, loading, meta, poster, summary, title);
    }
    // Turns the numeric id into its full resource name, e.g. "com.alroro.dinotv:id/summary" when
    // the summary view is absent, so the message names the view.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning a partial binding, so callers never see a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
