/*
 * Inflates the activity_emby_item_detail layout, or wraps a view already inflated from it, and
 * exposes eleven of its children as typed final fields under a CoordinatorLayout root. Both
 * inflate overloads end in bind, which looks each required id up in a fixed order and builds an
 * instance only after every lookup returns a view. If any lookup fails, it throws a
 * NullPointerException naming the first absent id.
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

public final class ActivityEmbyItemDetailBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final ImageView backdrop;

  @NonNull
  public final RecyclerView childGrid;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final AppBarLayout headerAppBar;

  @NonNull
  public final LinearLayout headerContent;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView meta;

  @NonNull
  public final ImageView poster;

  @NonNull
  public final TextView seasonLabel;

  @NonNull
  public final TextView summary;

  @NonNull
  public final TextView title;

  private ActivityEmbyItemDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull ImageView backdrop, @NonNull RecyclerView childGrid, @NonNull TextView emptyState,
      @NonNull AppBarLayout headerAppBar, @NonNull LinearLayout headerContent,
      @NonNull ProgressBar loading, @NonNull TextView meta, @NonNull ImageView poster,
      @NonNull TextView seasonLabel, @NonNull TextView summary, @NonNull TextView title) {
    this.rootView = rootView;
    this.backdrop = backdrop;
    this.childGrid = childGrid;
    this.emptyState = emptyState;
    this.headerAppBar = headerAppBar;
    this.headerContent = headerContent;
    this.loading = loading;
    this.meta = meta;
    this.poster = poster;
    this.seasonLabel = seasonLabel;
    this.summary = summary;
    this.title = title;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEmbyItemDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater has no container to build layout params for the root, so the
    // root's own layout attributes are not applied until the view is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmbyItemDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false here still lets a non-null parent supply layout params for the root. The add
    // below is done by hand so that bind always gets the inflated root, not the parent that an
    // attaching inflate would return.
    View root = inflater.inflate(R.layout.activity_emby_item_detail, parent, false);
    if (attachToParent) {
      // A non-null parent is required whenever attachToParent is true; with a null parent this
      // call fails.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmbyItemDetailBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id left in 'id'.
    int id;
    missingId: {
      // Lookups run alphabetically by field name, so when several views are absent only the first
      // in this order is reported, for example backdrop before childGrid.
      id = R.id.backdrop;
      ImageView backdrop = ViewBindings.findChildViewById(rootView, id);
      if (backdrop == null) {
        break missingId;
      }

      id = R.id.childGrid;
      RecyclerView childGrid = ViewBindings.findChildViewById(rootView, id);
      if (childGrid == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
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

      id = R.id.seasonLabel;
      TextView seasonLabel = ViewBindings.findChildViewById(rootView, id);
      if (seasonLabel == null) {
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

      // The passed view must itself be a CoordinatorLayout; any other root type fails this cast
      // with a ClassCastException even when all children were found.
      return new ActivityEmbyItemDetailBinding((CoordinatorLayout) rootView, backdrop, childGrid,
          emptyState, headerAppBar, headerContent, loading, meta, poster, seasonLabel, summary,
          title);
    }
    // Turns the int id left over from the block into its resource name. For example, if only title
    // is absent, every earlier lookup passes, id ends as R.id.title, and the message names that
    // entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
