/*
 * Binds the activity_global_search layout, whose root is a LinearLayout, to fifteen typed view
 * fields. These cover a back button, a query field, six filter buttons, a history panel with its
 * text and clear button, a results list, and count, loading and state views. inflate builds the
 * tree and passes it to bind, which resolves each id in alphabetical order and throws a
 * NullPointerException naming the first id it cannot find.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

public final class ActivityGlobalSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton back;

  @NonNull
  public final Button clearHistory;

  @NonNull
  public final TextView count;

  /**
   * The six filter buttons are separate fields with no grouping or selection state here, so
   * tracking which one is active is left to the code using the binding.
   */
  @NonNull
  public final Button filterAll;

  @NonNull
  public final Button filterFavorites;

  @NonNull
  public final Button filterLive;

  @NonNull
  public final Button filterMovies;

  @NonNull
  public final Button filterPrograms;

  @NonNull
  public final Button filterShows;

  @NonNull
  public final TextView history;

  @NonNull
  public final LinearLayout historyPanel;

  @NonNull
  public final ProgressBar loading;

  /**
   * Only the reference is stored; this class attaches no text listeners or input handling.
   */
  @NonNull
  public final EditText query;

  @NonNull
  public final RecyclerView results;

  @NonNull
  public final TextView state;

  /**
   * Only bind calls this, and only after all fifteen lookups returned views.
   */
  private ActivityGlobalSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageButton back,
      @NonNull Button clearHistory, @NonNull TextView count, @NonNull Button filterAll,
      @NonNull Button filterFavorites, @NonNull Button filterLive, @NonNull Button filterMovies,
      @NonNull Button filterPrograms, @NonNull Button filterShows, @NonNull TextView history,
      @NonNull LinearLayout historyPanel, @NonNull ProgressBar loading, @NonNull EditText query,
      @NonNull RecyclerView results, @NonNull TextView state) {
    this.rootView = rootView;
    this.back = back;
    this.clearHistory = clearHistory;
    this.count = count;
    this.filterAll = filterAll;
    this.filterFavorites = filterFavorites;
    this.filterLive = filterLive;
    this.filterMovies = filterMovies;
    this.filterPrograms = filterPrograms;
    this.filterShows = filterShows;
    this.history = history;
    this.historyPanel = historyPanel;
    this.loading = loading;
    this.query = query;
    this.results = results;
    this.state = state;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGlobalSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root gets no layout params from a container until the caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGlobalSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the return value as the new root even when a parent is given,
    // while still letting that parent supply layout params. Attaching happens explicitly below.
    View root = inflater.inflate(R.layout.activity_global_search, parent, false);
    if (attachToParent) {
      // The parent must be non-null whenever attachToParent is true; a null parent fails at
      // addView.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGlobalSearchBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id left in 'id'.
    int id;
    missingId: {
      // The order of these checks decides which id is reported when more than one view is absent,
      // with back checked first.
      id = R.id.back;
      ImageButton back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.clearHistory;
      Button clearHistory = ViewBindings.findChildViewById(rootView, id);
      if (clearHistory == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.filterAll;
      Button filterAll = ViewBindings.findChildViewById(rootView, id);
      if (filterAll == null) {
        break missingId;
      }

      id = R.id.filterFavorites;
      Button filterFavorites = ViewBindings.findChildViewById(rootView, id);
      if (filterFavorites == null) {
        break missingId;
      }

      id = R.id.filterLive;
      Button filterLive = ViewBindings.findChildViewById(rootView, id);
      if (filterLive == null) {
        break missingId;
      }

      id = R.id.filterMovies;
      Button filterMovies = ViewBindings.findChildViewById(rootView, id);
      if (filterMovies == null) {
        break missingId;
      }

      id = R.id.filterPrograms;
      Button filterPrograms = ViewBindings.findChildViewById(rootView, id);
      if (filterPrograms == null) {
        break missingId;
      }

      id = R.id.filterShows;
      Button filterShows = ViewBindings.findChildViewById(rootView, id);
      if (filterShows == null) {
        break missingId;
      }

      id = R.id.history;
      TextView history = ViewBindings.findChildViewById(rootView, id);
      if (history == null) {
        break missingId;
      }

      id = R.id.historyPanel;
      LinearLayout historyPanel = ViewBindings.findChildViewById(rootView, id);
      if (historyPanel == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.query;
      EditText query = ViewBindings.findChildViewById(rootView, id);
      if (query == null) {
        break missingId;
      }

      id = R.id.results;
      RecyclerView results = ViewBindings.findChildViewById(rootView, id);
      if (results == null) {
        break missingId;
      }

      // This is the final check. Passing it means every field handed to the constructor is
      // non-null.
      id = R.id.state;
      TextView state = ViewBindings.findChildViewById(rootView, id);
      if (state == null) {
        break missingId;
      }

      // Assumes the root is a LinearLayout; any other root type throws ClassCastException here
      // instead of returning a binding.
      return new ActivityGlobalSearchBinding((LinearLayout) rootView, back, clearHistory, count,
          filterAll, filterFavorites, filterLive, filterMovies, filterPrograms, filterShows,
          history, historyPanel, loading, query, results, state);
    }
    // Resolves the id left from the block to its resource name. For example, if query and state
    // are both absent, the break happens at query, so only query is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
