/*
 * Holds typed references to the four child views of the my-media layout: two linear layouts, a
 * button and a text view, plus the scrolling root. inflate builds the layout from its resource and
 * passes the root to bind, which can also be called on an existing hierarchy. bind checks each
 * view in turn and throws naming the first one absent, so an instance exists only when all four
 * are found and the root is a ScrollView.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

public final class ActivityMyMediaBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts its argument to that class once the lookups succeed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout addServer;

  @NonNull
  public final Button backToGuide;

  @NonNull
  public final TextView emptyState;

  @NonNull
  public final LinearLayout serverList;

  private ActivityMyMediaBinding(@NonNull ScrollView rootView, @NonNull LinearLayout addServer,
      @NonNull Button backToGuide, @NonNull TextView emptyState,
      @NonNull LinearLayout serverList) {
    this.rootView = rootView;
    this.addServer = addServer;
    this.backToGuide = backToGuide;
    this.emptyState = emptyState;
    this.serverList = serverList;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMyMediaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMyMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so it returns the layout root; parent only supplies layout
    // parameters, and attaching happens via addView below when requested, which then needs parent
    // to be non-null.
    View root = inflater.inflate(R.layout.activity_my_media, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMyMediaBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds the ID to report.
    int id;
    // Lookups run addServer, backToGuide, emptyState, serverList; with both backToGuide and
    // serverList missing, id stops at R.id.backToGuide and only that name is reported.
    missingId: {
      id = R.id.addServer;
      LinearLayout addServer = ViewBindings.findChildViewById(rootView, id);
      if (addServer == null) {
        break missingId;
      }

      id = R.id.backToGuide;
      Button backToGuide = ViewBindings.findChildViewById(rootView, id);
      if (backToGuide == null) {
        break missingId;
      }

      id = R.id.emptyState;
      TextView emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.serverList;
      LinearLayout serverList = ViewBindings.findChildViewById(rootView, id);
      if (serverList == null) {
        break missingId;
      }

      return new ActivityMyMediaBinding((ScrollView) rootView, addServer, backToGuide, emptyState,
          serverList);
    }
    // Reached only through a break, so id holds the missing view's ID, which getResourceName
    // converts into a readable name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
