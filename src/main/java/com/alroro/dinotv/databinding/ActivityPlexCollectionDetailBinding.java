/*
 * Gives typed access to the collection detail layout, whose root is a CoordinatorLayout. The
 * layout has seven child views, including a Material AppBarLayout and a RecyclerView grid. inflate
 * creates the tree and passes it to bind. bind resolves the views by ID from childGrid to title
 * and returns a binding with every field set, or throws naming the first ID it could not find.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public final class ActivityPlexCollectionDetailBinding implements ViewBinding {
  /**
   * Typed as CoordinatorLayout, unlike the FrameLayout roots of the album and artist bindings;
   * getRoot returns this exact type.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final RecyclerView childGrid;

  @NonNull
  public final TextView emptyState;

  /**
   * From the Material components library; bind requires a view of this type under
   * R.id.headerAppBar.
   */
  @NonNull
  public final AppBarLayout headerAppBar;

  @NonNull
  public final LinearLayout headerContent;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private ActivityPlexCollectionDetailBinding(@NonNull CoordinatorLayout rootView,
      @NonNull RecyclerView childGrid, @NonNull TextView emptyState,
      @NonNull AppBarLayout headerAppBar, @NonNull LinearLayout headerContent,
      @NonNull ProgressBar loading, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.childGrid = childGrid;
    this.emptyState = emptyState;
    this.headerAppBar = headerAppBar;
    this.headerContent = headerContent;
    this.loading = loading;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlexCollectionDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument form with a null parent and no attaching, so the caller
    // must add getRoot() to a window or parent itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlexCollectionDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false so the inflater returns the layout root, not the parent. The root is attached
    // afterwards by addView when attachToParent is true, which needs parent to be non-null.
    View root = inflater.inflate(R.layout.activity_plex_collection_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlexCollectionDetailBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block with id still holding the failing ID; only the
    // success path leaves through the return inside.
    missingId: {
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

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The CoordinatorLayout cast runs after all seven lookups, so a root of another type throws
      // ClassCastException here rather than the missing-view error.
      return new ActivityPlexCollectionDetailBinding((CoordinatorLayout) rootView, childGrid,
          emptyState, headerAppBar, headerContent, loading, subtitle, title);
    }
    // Produces a name such as "com.alroro.dinotv:id/headerAppBar" for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown instead of returning null, so no caller gets a binding with a null field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
