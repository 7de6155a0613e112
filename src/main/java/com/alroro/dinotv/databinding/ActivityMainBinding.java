/*
 * Holds direct references to the 13 child views of the activity_main layout, whose root is a
 * LinearLayout, so callers reach them as fields instead of repeating lookups. Both inflate
 * overloads end in bind, which can also take a tree that is already inflated; bind searches for
 * every id once and either returns a fully filled instance or throws. Only bind calls the private
 * constructor, and only after every lookup succeeded, so each public field is non-null for the
 * life of an instance.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView categories;

  @NonNull
  public final TextView channelCount;

  @NonNull
  public final RecyclerView channels;

  @NonNull
  public final TextView currentClock;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView logout;

  @NonNull
  public final TextView navGuide;

  @NonNull
  public final TextView navLive;

  @NonNull
  public final TextView navSearch;

  @NonNull
  public final TextView nowPlaying;

  @NonNull
  public final TextView previewEpg;

  @NonNull
  public final PlayerView previewPlayer;

  @NonNull
  public final EditText search;

  /**
   * Arguments are positional and most are TextViews, so swapping two of them in bind's call would
   * still compile and bind the wrong views.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView categories,
      @NonNull TextView channelCount, @NonNull RecyclerView channels, @NonNull TextView currentClock,
      @NonNull ProgressBar loading, @NonNull TextView logout, @NonNull TextView navGuide,
      @NonNull TextView navLive, @NonNull TextView navSearch, @NonNull TextView nowPlaying,
      @NonNull TextView previewEpg, @NonNull PlayerView previewPlayer, @NonNull EditText search) {
    this.rootView = rootView;
    this.categories = categories;
    this.channelCount = channelCount;
    this.channels = channels;
    this.currentClock = currentClock;
    this.loading = loading;
    this.logout = logout;
    this.navGuide = navGuide;
    this.navLive = navLive;
    this.navSearch = navSearch;
    this.nowPlaying = nowPlaying;
    this.previewEpg = previewEpg;
    this.previewPlayer = previewPlayer;
    this.search = search;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater builds no layout params for the root, and the view comes
    // back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, so it returns the layout's own root rather than
    // the parent; a parent, if given, only supplies layout params, and attaching happens below.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // Asking to attach with a null parent fails here with a NullPointerException, so a parent is
    // required whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search and the block is left on the first null, so the return inside
    // it runs only when all 13 views were found; falling out means id still holds the id that
    // failed, and when several are absent only the first in this order is reported.
    missingId: {
      id = R.id.categories;
      // findChildViewById takes its type from this assignment, so a view found under this id but
      // of another class fails with ClassCastException rather than the missing-view error below.
      RecyclerView categories = ViewBindings.findChildViewById(rootView, id);
      if (categories == null) {
        break missingId;
      }

      id = R.id.channelCount;
      TextView channelCount = ViewBindings.findChildViewById(rootView, id);
      if (channelCount == null) {
        break missingId;
      }

      id = R.id.channels;
      RecyclerView channels = ViewBindings.findChildViewById(rootView, id);
      if (channels == null) {
        break missingId;
      }

      id = R.id.currentClock;
      TextView currentClock = ViewBindings.findChildViewById(rootView, id);
      if (currentClock == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.logout;
      TextView logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.navGuide;
      TextView navGuide = ViewBindings.findChildViewById(rootView, id);
      if (navGuide == null) {
        break missingId;
      }

      id = R.id.navLive;
      TextView navLive = ViewBindings.findChildViewById(rootView, id);
      if (navLive == null) {
        break missingId;
      }

      id = R.id.navSearch;
      TextView navSearch = ViewBindings.findChildViewById(rootView, id);
      if (navSearch == null) {
        break missingId;
      }

      id = R.id.nowPlaying;
      TextView nowPlaying = ViewBindings.findChildViewById(rootView, id);
      if (nowPlaying == null) {
        break missingId;
      }

      id = R.id.previewEpg;
      TextView previewEpg = ViewBindings.findChildViewById(rootView, id);
      if (previewEpg == null) {
        break missingId;
      }

      id = R.id.previewPlayer;
      PlayerView previewPlayer = ViewBindings.findChildViewById(rootView, id);
      if (previewPlayer == null) {
        break missingId;
      }

      id = R.id.search;
      EditText search = ViewBindings.findChildViewById(rootView, id);
      if (search == null) {
        break missingId;
      }

      // Reached only after all lookups succeed; a root that is not a LinearLayout fails this cast
      // with ClassCastException.
      return new ActivityMainBinding((LinearLayout) rootView, categories, channelCount, channels,
          currentClock, loading, logout, navGuide, navLive, navSearch, nowPlaying, previewEpg,
          previewPlayer, search);
    }
    // Turns the failing id into its full resource name, for example package:id/channelCount if
    // that was the first absent view, which the message then appends.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
