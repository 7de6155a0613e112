/*
 * Gives typed access to the views of the activity_plex_season_detail layout, whose root is a
 * CoordinatorLayout and which includes an AppBarLayout from the Material library. The inflate
 * overloads create the tree and delegate to bind. bind fetches nine children by ID and passes them
 * to the private constructor, and the resulting fields are final and never null. A missing ID
 * makes bind throw instead of returning.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;
import com.google.android.material.appbar.AppBarLayout;

public final class ActivityPlexSeasonDetailBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final RecyclerView episodeList;

  @NonNull
  public final AppBarLayout headerAppBar;

  @NonNull
  public final LinearLayout headerContent;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  /**
   * Reachable only from bind, which has null-checked every argument beforehand. Argument order at
   * that call must match this parameter list.
   */
  private ActivityPlexSeasonDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView backdrop, @NonNull TextView emptyState,
      @NonNull RecyclerView episodeList, @NonNull AppBarLayout headerAppBar,
      @NonNull LinearLayout headerContent, @NonNull ProgressBar loading,
      @NonNull ImageView poster, @NonNull TextView summary, @NonNull TextView title) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.emptyState = emptyState;
    this.episodeList = episodeList;
    this.headerAppBar = headerAppBar;
    this.headerContent = headerContent;
    this.loading = loading;
    this.poster = poster;
    this.summary = summary;
    this.title = title;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlexSeasonDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the layout_* attributes on the root element produce no layout params at
    // this point.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlexSeasonDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the CoordinatorLayout root, which bind needs,
    // rather than the parent.
    View root = inflater.inflate(R.layout.activity_plex_season_detail, parent, false);
    // Attaching by hand keeps root pointing at the inflated view. A true flag with a null parent
    // throws NullPointerException from addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlexSeasonDetailBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // Any null lookup breaks to the error path with id naming the failure. Checks run in a fixed
    // order, so if both poster and title were missing, poster is reported.
    missingId: {
      id = R.id.backdrop;
      // Searches below rootView only. A view with the matching ID but another class throws
      // ClassCastException on this assignment.
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.episodeList;
      RecyclerView episodeList = ViewBindings.findChildViewById(rootView, id);
      if (episodeList == null) {
        break missingId;
      }

      id = R.id.headerAppBar;
      AppBarLayout headerAppBar = ViewBindings.findChildViewById(rootView, id);
      if (headerAppBar == null) {
        break missingId;
      }

      id = R.id.headerContent;
      LinearLayout headerContent = ViewBindings.findChildViewById(rootView, id);
      if (headerContent == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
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

      // Reached only after all nine lookups succeed. A root that is not a CoordinatorLayout throws
      // ClassCastException here.
      return new ActivityPlexSeasonDetailBinding((CoordinatorLayout) rootView, backdrop, emptyState,
          episodeList, headerAppBar, headerContent, loading, poster, summary, title);
    }
    // Reached only via break. getResourceName renders the failing numeric ID as its
    // package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
