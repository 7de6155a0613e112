/*
 * Binds the views of the activity_tablet_guide layout to typed public fields so callers can reach
 * them without their own id lookups. The inflate overloads build the hierarchy from the layout
 * resource and pass its root to bind. bind also works on a hierarchy that is already inflated: it
 * looks up each required child by id and, only if all are found, builds the instance through the
 * private constructor. getRoot hands back the same LinearLayout that bind received.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

/**
 * Instances come only from bind, since the constructor is private, so every field is set once and
 * never null.
 */
public final class ActivityTabletGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView categoriesList;

  @NonNull
  public final TextView deviceModeBadge;

  @NonNull
  public final TextView guidePlaceholder;

  @NonNull
  public final FrameLayout previewPanel;

  @NonNull
  public final ImageButton refreshButton;

  @NonNull
  public final ImageButton searchButton;

  @NonNull
  public final TextView selectedCategory;

  @NonNull
  public final ImageButton settingsButton;

  private ActivityTabletGuideBinding(@NonNull LinearLayout rootView,
      @NonNull ListView categoriesList, @NonNull TextView deviceModeBadge,
      @NonNull TextView guidePlaceholder, @NonNull FrameLayout previewPanel,
      @NonNull ImageButton refreshButton, @NonNull ImageButton searchButton,
      @NonNull TextView selectedCategory, @NonNull ImageButton settingsButton) {
    this.rootView = rootView;
    this.categoriesList = categoriesList;
    this.deviceModeBadge = deviceModeBadge;
    this.guidePlaceholder = guidePlaceholder;
    this.previewPanel = previewPanel;
    this.refreshButton = refreshButton;
    this.searchButton = searchButton;
    this.selectedCategory = selectedCategory;
    this.settingsButton = settingsButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTabletGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTabletGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater, so the layout's own root comes back rather
    // than the parent, and bind always receives the layout root. A true attachToParent therefore
    // needs a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.activity_tablet_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTabletGuideBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id, which is reported below.
    int id;
    // Each lookup sets id before searching, so after a break id still holds the view that was not
    // found. Checks run in a fixed order, so if several views are absent, only the first one
    // checked is reported.
    missingId: {
      id = R.id.categoriesList;
      ListView categoriesList = ViewBindings.findChildViewById(rootView, id);
      if (categoriesList == null) {
        break missingId;
      }

      id = R.id.deviceModeBadge;
      TextView deviceModeBadge = ViewBindings.findChildViewById(rootView, id);
      if (deviceModeBadge == null) {
        break missingId;
      }

      id = R.id.guidePlaceholder;
      TextView guidePlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (guidePlaceholder == null) {
        break missingId;
      }

      id = R.id.previewPanel;
      FrameLayout previewPanel = ViewBindings.findChildViewById(rootView, id);
      if (previewPanel == null) {
        break missingId;
      }

      id = R.id.refreshButton;
      ImageButton refreshButton = ViewBindings.findChildViewById(rootView, id);
      if (refreshButton == null) {
        break missingId;
      }

      id = R.id.searchButton;
      ImageButton searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.selectedCategory;
      TextView selectedCategory = ViewBindings.findChildViewById(rootView, id);
      if (selectedCategory == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      // The cast needs the given root to be a LinearLayout; binding any other view type throws
      // ClassCastException here.
      return new ActivityTabletGuideBinding((LinearLayout) rootView, categoriesList,
          deviceModeBadge, guidePlaceholder, previewPanel, refreshButton, searchButton,
          selectedCategory, settingsButton);
    }
    // getResourceName gives the full "package:type/entry" form, so the message names the exact
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
