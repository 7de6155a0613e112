/*
 * Gives typed access to the views of the activity_plex_show_detail layout. Both inflate overloads
 * create the tree and pass it to bind. bind looks up nine children by ID and builds the binding
 * through the private constructor. The fields are final and non-null, and the FrameLayout root is
 * exposed only by getRoot. If any ID is missing, bind throws rather than returning a partial
 * binding.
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

public final class ActivityPlexShowDetailBinding implements ViewBinding {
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
  public final RecyclerView seasonsRow;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  @NonNull
  public final TextView watchedLabel;

  /**
   * Private, so bind is the sole caller. Four TextView parameters sit side by side with others, so
   * a reordered call would still compile and bind the wrong views.
   */
  private ActivityPlexShowDetailBinding(@NonNull FrameLayout rootView, @NonNull ImageView backdrop,
      @NonNull TextView emptyState, @NonNull ProgressBar loading, @NonNull TextView meta,
      @NonNull ImageView poster, @NonNull RecyclerView seasonsRow, @NonNull TextView summary,
      @NonNull TextView title, @NonNull TextView watchedLabel) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.emptyState = emptyState;
    this.loading = loading;
    this.meta = meta;
    this.poster = poster;
    this.seasonsRow = seasonsRow;
    this.summary = summary;
    this.title = title;
    this.watchedLabel = watchedLabel;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlexShowDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_* attributes yield no layout params until the view is
    // added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlexShowDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the layout root instead of the parent, which is the
    // view bind must receive.
    View root = inflater.inflate(R.layout.activity_plex_show_detail, parent, false);
    // If attachToParent is true while parent is null, this addView call throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlexShowDetailBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // A null lookup breaks out of this labeled block with id holding the failing ID. Order is
    // fixed, so a tree missing both meta and summary reports meta.
    missingId: {
      id = R.id.backdrop;
      // A view with the right ID but the wrong class throws ClassCastException here rather than
      // breaking out.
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

      id = R.id.seasonsRow;
      RecyclerView seasonsRow = ViewBindings.findChildViewById(rootView, id);
      if (seasonsRow == null) {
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

      id = R.id.watchedLabel;
      TextView watchedLabel = ViewBindings.findChildViewById(rootView, id);
      if (watchedLabel == null) {
        break missingId;
      }

      // Reached only after all nine lookups succeed. A root that is not a FrameLayout throws
      // ClassCastException on this cast.
      return new ActivityPlexShowDetailBinding((FrameLayout) rootView, backdrop, emptyState, loading,
          meta, poster, seasonsRow, summary, title, watchedLabel);
    }
    // getResourceName turns the numeric ID into a readable name, so the exception message
    // identifies which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
