/*
 * Holds typed references to the 19 child views of the R.layout.activity_emby_home layout, whose
 * root is a LinearLayout. Both inflate overloads inflate the layout and pass its root to bind,
 * which looks up every view by id in a fixed order. Only when all lookups succeed does it call the
 * private constructor that stores them in final fields. Otherwise it throws a NullPointerException
 * naming the first missing id, so a built binding never holds a null view.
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

/**
 * A view binding class for the layout {@code res/layout/activity_emby_home.xml}.
 * Provides direct access to all views in the layout in a type-safe way.
 *
 * @see LinearLayout
 */
public final class ActivityEmbyHomeBinding implements ViewBinding {
  /**
   * Typed as LinearLayout because bind casts the root to that type; getRoot returns it unchanged.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Like every public field here, this is final, set once by the constructor and never null, since
   * bind checks every lookup before constructing.
   */
  @NonNull
  public final LinearLayout azSidebar;

  @NonNull
  public final TextView embyOverflow;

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
  public final TextView modeGenres;

  @NonNull
  public final TextView modeLibrary;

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
   * Declared as plain View, so only View methods are available on it without a cast; the lookup in
   * bind accepts any view type with this id.
   */
  @NonNull
  public final View sidebarDivider;

  @NonNull
  public final ScrollView sidebarScroll;

  /**
   * Only bind calls this; with seven LinearLayout, seven TextView and two ScrollView parameters
   * spread through the list, a reordering would still compile yet put views in the wrong fields,
   * so it must stay aligned with the call in bind.
   */
  private ActivityEmbyHomeBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout azSidebar,
      @NonNull TextView embyOverflow, @NonNull TextView emptyState, @NonNull LinearLayout gridArea,
      @NonNull LinearLayout headerBar, @NonNull LinearLayout headerRow,
      @NonNull TextView libraryDropdown, @NonNull RecyclerView libraryGrid,
      @NonNull LinearLayout libraryModeBar, @NonNull ProgressBar loading,
      @NonNull TextView modeGenres, @NonNull TextView modeLibrary, @NonNull TextView searchButton,
      @NonNull LinearLayout sectionsContainer, @NonNull ScrollView sectionsScroll,
      @NonNull TextView serverName, @NonNull LinearLayout sidebar, @NonNull View sidebarDivider,
      @NonNull ScrollView sidebarScroll) {
    this.rootView = rootView;
    this.azSidebar = azSidebar;
    this.embyOverflow = embyOverflow;
    this.emptyState = emptyState;
    this.gridArea = gridArea;
    this.headerBar = headerBar;
    this.headerRow = headerRow;
    this.libraryDropdown = libraryDropdown;
    this.libraryGrid = libraryGrid;
    this.libraryModeBar = libraryModeBar;
    this.loading = loading;
    this.modeGenres = modeGenres;
    this.modeLibrary = modeLibrary;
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
  public static ActivityEmbyHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEmbyHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps root as the layout's LinearLayout even when a parent
    // is given; the parent then only supplies layout params until addView below.
    View root = inflater.inflate(R.layout.activity_emby_home, parent, false);
    // Needs a non-null parent; passing true with a null parent throws a NullPointerException at
    // addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEmbyHomeBinding bind(@NonNull View rootView) {
    int id;
    // Labeled block: a null lookup breaks straight to the exception code with id still holding the
    // failed id, so binding stops at the first absent view.
    missingId: {
      // Lookups run from azSidebar down to sidebarScroll; if both azSidebar and sidebar were
      // missing, only azSidebar would be reported.
      id = R.id.azSidebar;
      LinearLayout azSidebar = ViewBindings.findChildViewById(rootView, id);
      if (azSidebar == null) {
        break missingId;
      }

      id = R.id.embyOverflow;
      TextView embyOverflow = ViewBindings.findChildViewById(rootView, id);
      if (embyOverflow == null) {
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
      // This lookup is typed as View like its field, so no narrower check is applied to the view
      // found.
      View sidebarDivider = ViewBindings.findChildViewById(rootView, id);
      if (sidebarDivider == null) {
        break missingId;
      }

      id = R.id.sidebarScroll;
      ScrollView sidebarScroll = ViewBindings.findChildViewById(rootView, id);
      if (sidebarScroll == null) {
        break missingId;
      }

      // Reached only after all 19 lookups succeeded; a root that is not a LinearLayout throws
      // ClassCastException at this cast.
      return new ActivityEmbyHomeBinding((LinearLayout) rootView, azSidebar, embyOverflow,
          emptyState, gridArea, headerBar, headerRow, libraryDropdown, libraryGrid, libraryModeBar,
          loading, modeGenres, modeLibrary, searchButton, sectionsContainer, sectionsScroll,
          serverName, sidebar, sidebarDivider, sidebarScroll);
    }
    // Resolves the ID to its full name, e.g. "com.alroro.dinotv:id/azSidebar", for the
    // exception message.
    String missingId = rootView.getResources().getResourceName(id);
    // A partial binding is never returned; any missing view ends here, with the message built from
    // its resource name.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
