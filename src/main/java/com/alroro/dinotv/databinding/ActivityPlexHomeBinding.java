/*
 * Gives typed access to the views of the activity_plex_home layout, so callers do not need their
 * own ID lookups. Both inflate overloads end in bind, and callers can also pass an already
 * inflated tree to bind directly. bind finds each child by ID and hands all of them to the private
 * constructor in one call. Every field is final and set once there, and the top LinearLayout stays
 * private behind getRoot. If any ID is absent, bind returns no binding and throws instead.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

public final class ActivityPlexHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field is final and receives a lookup result that bind has already checked for
   * null, so callers can use it without a null check.
   */
  @NonNull
  public final LinearLayout azSidebar;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final LinearLayout gridArea;

  @NonNull
  public final LinearLayout headerBar;

  @NonNull
  public final LinearLayout headerRow;

  @NonNull
  public final TextView libraryDropdown;

  @NonNull
  public final RecyclerView libraryGrid;

  @NonNull
  public final LinearLayout libraryModeBar;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView modeCollections;

  @NonNull
  public final TextView modeGenres;

  @NonNull
  public final TextView modeLibrary;

  @NonNull
  public final TextView plexOverflow;

  @NonNull
  public final TextView searchButton;

  @NonNull
  public final LinearLayout sectionsContainer;

  @NonNull
  public final ScrollView sectionsScroll;

  @NonNull
  public final TextView serverName;

  @NonNull
  public final LinearLayout sidebar;

  /**
   * Declared as a plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View sidebarDivider;

  @NonNull
  public final ScrollView sidebarScroll;

  /**
   * Private, so instances come only from bind. Several parameters share a type (nine TextViews,
   * six LinearLayouts), so swapping two arguments in the call from bind would still compile but
   * bind the wrong views.
   */
  private ActivityPlexHomeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout azSidebar,
      @NonNull TextView emptyState, @NonNull LinearLayout gridArea,
      @NonNull LinearLayout headerBar, @NonNull LinearLayout headerRow,
      @NonNull TextView libraryDropdown, @NonNull RecyclerView libraryGrid,
      @NonNull LinearLayout libraryModeBar, @NonNull ProgressBar loading,
      @NonNull TextView modeCollections, @NonNull TextView modeGenres,
      @NonNull TextView modeLibrary, @NonNull TextView plexOverflow,
      @NonNull TextView searchButton, @NonNull LinearLayout sectionsContainer,
      @NonNull ScrollView sectionsScroll, @NonNull TextView serverName,
      @NonNull LinearLayout sidebar, @NonNull View sidebarDivider,
      @NonNull ScrollView sidebarScroll) {
    this.rootView = rootView;
    this.azSidebar = azSidebar;
    this.emptyState = emptyState;
    this.gridArea = gridArea;
    this.headerBar = headerBar;
    this.headerRow = headerRow;
    this.libraryDropdown = libraryDropdown;
    this.libraryGrid = libraryGrid;
    this.libraryModeBar = libraryModeBar;
    this.loading = loading;
    this.modeCollections = modeCollections;
    this.modeGenres = modeGenres;
    this.modeLibrary = modeLibrary;
    this.plexOverflow = plexOverflow;
    this.searchButton = searchButton;
    this.sectionsContainer = sectionsContainer;
    this.sectionsScroll = sectionsScroll;
    this.serverName = serverName;
    this.sidebar = sidebar;
    this.sidebarDivider = sidebarDivider;
    this.sidebarScroll = sidebarScroll;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlexHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating with no parent means the layout_* attributes on the layout's top element produce
    // no layout params until the root is added somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlexHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here so that inflate returns the layout root itself rather than
    // the parent. A non-null parent still supplies layout params for the root.
    View root = inflater.inflate(R.layout.activity_plex_home, parent, false);
    // Attaching by hand keeps the inflated root as the value passed to bind. If attachToParent is
    // true while parent is null, addView throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Running bind on the fresh tree means a layout that lacks any required ID fails at inflation
    // time rather than at first use of a field.
    return bind(root);
  }

  @NonNull
  public static ActivityPlexHomeBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing one is reported by its ID.
    int id;
    // A failed lookup breaks out of this labeled block, which skips the constructor call and
    // leaves id holding the ID that failed. Lookups run in a fixed order. If both emptyState and
    // serverName were missing, only emptyState would be reported, because it is checked earlier.
    missingId: {
      id = R.id.azSidebar;
      // findChildViewById searches beneath rootView, not rootView itself, and yields null if
      // rootView is not a ViewGroup. The result is cast to the declared type on assignment, so a
      // view with the right ID but the wrong class throws ClassCastException instead of breaking
      // out.
      LinearLayout azSidebar = ViewBindings.findChildViewById(rootView, id);
      if (azSidebar == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.gridArea;
      LinearLayout gridArea = ViewBindings.findChildViewById(rootView, id);
      if (gridArea == null) {
        break missingId;
      }

      id = R.id.headerBar;
      LinearLayout headerBar = ViewBindings.findChildViewById(rootView, id);
      if (headerBar == null) {
        break missingId;
      }

      id = R.id.headerRow;
      LinearLayout headerRow = ViewBindings.findChildViewById(rootView, id);
      if (headerRow == null) {
        break missingId;
      }

      id = R.id.libraryDropdown;
      TextView libraryDropdown = ViewBindings.findChildViewById(rootView, id);
      if (libraryDropdown == null) {
        break missingId;
      }

      id = R.id.libraryGrid;
      RecyclerView libraryGrid = ViewBindings.findChildViewById(rootView, id);
      if (libraryGrid == null) {
        break missingId;
      }

      id = R.id.libraryModeBar;
      LinearLayout libraryModeBar = ViewBindings.findChildViewById(rootView, id);
      if (libraryModeBar == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.modeCollections;
      TextView modeCollections = ViewBindings.findChildViewById(rootView, id);
      if (modeCollections == null) {
        break missingId;
      }

      id = R.id.modeGenres;
      TextView modeGenres = ViewBindings.findChildViewById(rootView, id);
      if (modeGenres == null) {
        break missingId;
      }

      id = R.id.modeLibrary;
      TextView modeLibrary = ViewBindings.findChildViewById(rootView, id);
      if (modeLibrary == null) {
        break missingId;
      }

      id = R.id.plexOverflow;
      TextView plexOverflow = ViewBindings.findChildViewById(rootView, id);
      if (plexOverflow == null) {
        break missingId;
      }

      id = R.id.searchButton;
      TextView searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.sectionsContainer;
      LinearLayout sectionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (sectionsContainer == null) {
        break missingId;
      }

      id = R.id.sectionsScroll;
      ScrollView sectionsScroll = ViewBindings.findChildViewById(rootView, id);
      if (sectionsScroll == null) {
        break missingId;
      }

      id = R.id.serverName;
      TextView serverName = ViewBindings.findChildViewById(rootView, id);
      if (serverName == null) {
        break missingId;
      }

      id = R.id.sidebar;
      LinearLayout sidebar = ViewBindings.findChildViewById(rootView, id);
      if (sidebar == null) {
        break missingId;
      }

      id = R.id.sidebarDivider;
      View sidebarDivider = ViewBindings.findChildViewById(rootView, id);
      if (sidebarDivider == null) {
        break missingId;
      }

      id = R.id.sidebarScroll;
      ScrollView sidebarScroll = ViewBindings.findChildViewById(rootView, id);
      if (sidebarScroll == null) {
        break missingId;
      }

      // Reached only after all twenty lookups succeed. The cast requires the layout's top element
      // to be a LinearLayout; any other root type throws ClassCastException here.
      return new ActivityPlexHomeBinding((LinearLayout) rootView, azSidebar, emptyState, gridArea,
          headerBar, headerRow, libraryDropdown, libraryGrid, libraryModeBar, loading,
          modeCollections, modeGenres, modeLibrary, plexOverflow, searchButton, sectionsContainer,
          sectionsScroll, serverName, sidebar, sidebarDivider, sidebarScroll);
    }
    // Reached only through a break. getResourceName turns the numeric ID into its
    // package:type/name form, so the message names the view rather than showing a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here means bind and both inflate overloads either return a binding with every field
    // set or end in an exception, never a partial binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
