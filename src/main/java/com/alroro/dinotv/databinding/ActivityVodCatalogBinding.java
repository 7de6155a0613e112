/*
 * Holds typed references to the sixteen child views of the activity_vod_catalog layout under its
 * LinearLayout root: a Spinner, six Buttons, an EditText, a RecyclerView, a ProgressBar, a nested
 * LinearLayout and five TextViews. Both inflate overloads create the view tree and hand its root
 * to bind. bind finds each child by id, one after another, and builds the object only when none is
 * missing, so callers never see a null field. Instances keep no state beyond these view
 * references.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

public final class ActivityVodCatalogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner category;

  @NonNull
  public final Button categoryButton;

  @NonNull
  public final TextView count;

  @NonNull
  public final RecyclerView grid;

  @NonNull
  public final Button languageButton;

  @NonNull
  public final Button liveTv;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView message;

  @NonNull
  public final TextView messageTitle;

  @NonNull
  public final Button movies;

  @NonNull
  public final Button retry;

  @NonNull
  public final EditText search;

  @NonNull
  public final Button shows;

  /**
   * A LinearLayout like the root, but a separate child found by its own id; the root is never
   * bound to this field.
   */
  @NonNull
  public final LinearLayout statePanel;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  /**
   * Reachable only from bind, which supplies all sixteen views already checked for null, in the
   * same order as the fields.
   */
  private ActivityVodCatalogBinding(@NonNull LinearLayout rootView, @NonNull Spinner category,
      @NonNull Button categoryButton, @NonNull TextView count, @NonNull RecyclerView grid,
      @NonNull Button languageButton, @NonNull Button liveTv, @NonNull ProgressBar loading,
      @NonNull TextView message, @NonNull TextView messageTitle, @NonNull Button movies,
      @NonNull Button retry, @NonNull EditText search, @NonNull Button shows,
      @NonNull LinearLayout statePanel, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.category = category;
    this.categoryButton = categoryButton;
    this.count = count;
    this.grid = grid;
    this.languageButton = languageButton;
    this.liveTv = liveTv;
    this.loading = loading;
    this.message = message;
    this.messageTitle = messageTitle;
    this.movies = movies;
    this.retry = retry;
    this.search = search;
    this.shows = shows;
    this.statePanel = statePanel;
    this.subtitle = subtitle;
    this.title = title;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVodCatalogBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout attributes have no container to resolve against, and the
    // new tree stays detached until the caller adds it somewhere, for example through
    // setContentView with getRoot.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVodCatalogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is passed as false because an attaching inflate would return parent instead of the
    // inflated root that bind expects. The addView below performs the attach when requested, so a
    // true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_vod_catalog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVodCatalogBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error message.
    int id;
    // Sixteen lookups run in field order, and the first null ends the block with id still set to
    // that view's id. For example, if category, categoryButton and count exist but grid does not,
    // id is R.id.grid when control reaches the throw.
    missingId: {
      id = R.id.category;
      Spinner category = ViewBindings.findChildViewById(rootView, id);
      if (category == null) {
        break missingId;
      }

      id = R.id.categoryButton;
      Button categoryButton = ViewBindings.findChildViewById(rootView, id);
      if (categoryButton == null) {
        break missingId;
      }

      id = R.id.count;
      TextView count = ViewBindings.findChildViewById(rootView, id);
      if (count == null) {
        break missingId;
      }

      id = R.id.grid;
      RecyclerView grid = ViewBindings.findChildViewById(rootView, id);
      if (grid == null) {
        break missingId;
      }

      id = R.id.languageButton;
      Button languageButton = ViewBindings.findChildViewById(rootView, id);
      if (languageButton == null) {
        break missingId;
      }

      id = R.id.liveTv;
      Button liveTv = ViewBindings.findChildViewById(rootView, id);
      if (liveTv == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.message;
      TextView message = ViewBindings.findChildViewById(rootView, id);
      if (message == null) {
        break missingId;
      }

      id = R.id.messageTitle;
      TextView messageTitle = ViewBindings.findChildViewById(rootView, id);
      if (messageTitle == null) {
        break missingId;
      }

      id = R.id.movies;
      Button movies = ViewBindings.findChildViewById(rootView, id);
      if (movies == null) {
        break missingId;
      }

      id = R.id.retry;
      Button retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      id = R.id.shows;
      Button shows = ViewBindings.findChildViewById(rootView, id);
      if (shows == null) {
        break missingId;
      }

      id = R.id.statePanel;
      LinearLayout statePanel = ViewBindings.findChildViewById(rootView, id);
      if (statePanel == null) {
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

      // The root is cast to LinearLayout, so a layout whose top element is any other type fails
      // here rather than at the lookups.
      return new ActivityVodCatalogBinding((LinearLayout) rootView, category, categoryButton, count,
          grid, languageButton, liveTv, loading, message, messageTitle, movies, retry, search,
          shows, statePanel, subtitle, title);
    }
    // This line runs only after a break, so id is always the id whose lookup returned null;
    // getResourceName turns that int into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
