/*
 * Gives typed access to the album detail layout's root FrameLayout and its seven child views. Both
 * inflate overloads end in bind, which looks up the views by ID, backdrop first and trackList
 * last. It either returns a binding with every field set or throws naming the first ID it could
 * not find.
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

public final class ActivityPlexAlbumDetailBinding implements ViewBinding {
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
   * Private, so bindings exist only through bind. The three TextView and two ImageView parameters
   * can be swapped without a compile error, which would point fields at the wrong views; bind's
   * argument order has to match.
   */
  private ActivityPlexAlbumDetailBinding(@NonNull FrameLayout rootView,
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

  /**
   * Leaves the tree detached; the caller attaches it, for example by passing getRoot() to
   * setContentView.
   */
  @NonNull
  public static ActivityPlexAlbumDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlexAlbumDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false in every case, because true would make LayoutInflater
    // return the parent rather than the layout's root that bind needs. addView below then throws
    // NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.activity_plex_album_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlexAlbumDetailBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks out of this block with id holding the ID that failed; only the
    // success path returns from inside it.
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

      // Casts only after all seven lookups pass, so a root that is not a FrameLayout surfaces as
      // ClassCastException here.
      return new ActivityPlexAlbumDetailBinding((FrameLayout) rootView, backdrop, emptyState,
          loading, meta, poster, title, trackList);
    }
    // Produces a name such as "com.alroro.dinotv:id/trackList" for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
