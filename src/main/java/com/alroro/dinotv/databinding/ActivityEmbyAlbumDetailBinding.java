/*
 * Holds typed references to the seven child views of the R.layout.activity_emby_album_detail
 * layout, whose root is a FrameLayout. Both inflate overloads end in bind, which looks up each
 * view by id and only when all are found calls the private constructor that stores them in final
 * fields. The first missing view stops binding with a NullPointerException that names its id.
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
 * A view binding class for the layout {@code res/layout/activity_emby_album_detail.xml}.
 * Provides direct access to all views in the layout in a type-safe way.
 *
 * @see android.widget.FrameLayout
 */
public final class ActivityEmbyAlbumDetailBinding implements ViewBinding {
  /**
   * Returned by getRoot as a FrameLayout; its type comes from the cast in bind.
   */
  @NonNull
  private final FrameLayout rootView;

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
  public final TextView title;

  @NonNull
  public final RecyclerView trackList;

  /**
   * Only bind calls this, after every lookup succeeded; the two ImageView and three TextView
   * parameters must stay in the order bind passes them, or views land in the wrong fields.
   */
  private ActivityEmbyAlbumDetailBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView backdrop, @NonNull TextView emptyState, @NonNull ProgressBar loading,
      @NonNull TextView meta, @NonNull ImageView poster, @NonNull TextView title,
      @NonNull RecyclerView trackList) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.emptyState = emptyState;
    this.loading = loading;
    this.meta = meta;
    this.poster = poster;
    this.title = title;
    this.trackList = trackList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmbyAlbumDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmbyAlbumDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that root is the layout's own FrameLayout and not the parent;
    // attaching separately below requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_emby_album_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmbyAlbumDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each null lookup breaks out here with id still set to the failed view; checks run from
    // backdrop to trackList, so only the first gap is reported.
    missingId: {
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

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.trackList;
      RecyclerView trackList = ViewBindings.findChildViewById(rootView, id);
      if (trackList == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the bound root is not a FrameLayout.
      return new ActivityEmbyAlbumDetailBinding((FrameLayout) rootView, backdrop, emptyState,
          loading, meta, poster, title, trackList);
    }
    // Converts the ID to a name such as "com.alroro.dinotv:id/backdrop" for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // This is the only outcome when any view is absent; no partial binding is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
