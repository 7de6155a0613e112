/*
 * Holds typed references to the 23 child views of the R.layout.activity_add_media_server layout,
 * whose root is a ScrollView, so callers read fields instead of looking views up themselves. Both
 * inflate overloads end in bind, which can also be called directly on a root that is already
 * inflated. bind looks up each view by id in turn and, only when every lookup succeeds, hands them
 * all to the private constructor, which stores them in final fields. If any view is absent, no
 * binding is built and a NullPointerException naming the first missing id is thrown.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

/**
 * A view binding class for the layout {@code res/layout/activity_add_media_server.xml}.
 * Provides direct access to all views in the layout in a type-safe way.
 *
 * @see ScrollView
 */
public final class ActivityAddMediaServerBinding implements ViewBinding {
  /**
   * Kept private and typed as ScrollView; getRoot hands it out, and its type is fixed by the cast
   * at the end of bind.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Every public view field below is final and set once in the constructor; because bind refuses
   * to construct when any lookup returns null, none of them is null on a built binding.
   */
  @NonNull
  public final Button cancel;

  @NonNull
  public final LinearLayout codeContainer;

  @NonNull
  public final TextView comingSoon;

  @NonNull
  public final Button connectJellyfinEmby;

  @NonNull
  public final LinearLayout connectionStatus;

  @NonNull
  public final TextView error;

  @NonNull
  public final Button getCode;

  @NonNull
  public final LinearLayout jellyfinEmbySection;

  @NonNull
  public final EditText jellyfinEmbyServerName;

  @NonNull
  public final TextView linkCode;

  @NonNull
  public final Button openPlexLink;

  @NonNull
  public final EditText password;

  @NonNull
  public final TextView plexHint;

  @NonNull
  public final Button plexPickServer;

  @NonNull
  public final LinearLayout plexSection;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final EditText serverName;

  @NonNull
  public final EditText serverUrl;

  @NonNull
  public final Button typeEmby;

  @NonNull
  public final Button typeJellyfin;

  @NonNull
  public final Button typePlex;

  @NonNull
  public final EditText username;

  /**
   * Private so that instances come only from bind, which has already checked every argument; the
   * order must match the call in bind exactly, because neighbouring parameters often share a type
   * (the Button and EditText runs, for example) and a swap would still compile but wire the wrong
   * view to a field.
   */
  private ActivityAddMediaServerBinding(@NonNull ScrollView rootView, @NonNull Button cancel,
      @NonNull LinearLayout codeContainer, @NonNull TextView comingSoon,
      @NonNull Button connectJellyfinEmby, @NonNull LinearLayout connectionStatus,
      @NonNull TextView error, @NonNull Button getCode, @NonNull LinearLayout jellyfinEmbySection,
      @NonNull EditText jellyfinEmbyServerName, @NonNull TextView linkCode,
      @NonNull Button openPlexLink, @NonNull EditText password, @NonNull TextView plexHint,
      @NonNull Button plexPickServer, @NonNull LinearLayout plexSection,
      @NonNull ProgressBar progress, @NonNull TextView progressText, @NonNull EditText serverName,
      @NonNull EditText serverUrl, @NonNull Button typeEmby, @NonNull Button typeJellyfin,
      @NonNull Button typePlex, @NonNull EditText username) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.codeContainer = codeContainer;
    this.comingSoon = comingSoon;
    this.connectJellyfinEmby = connectJellyfinEmby;
    this.connectionStatus = connectionStatus;
    this.error = error;
    this.getCode = getCode;
    this.jellyfinEmbySection = jellyfinEmbySection;
    this.jellyfinEmbyServerName = jellyfinEmbyServerName;
    this.linkCode = linkCode;
    this.openPlexLink = openPlexLink;
    this.password = password;
    this.plexHint = plexHint;
    this.plexPickServer = plexPickServer;
    this.plexSection = plexSection;
    this.progress = progress;
    this.progressText = progressText;
    this.serverName = serverName;
    this.serverUrl = serverUrl;
    this.typeEmby = typeEmby;
    this.typeJellyfin = typeJellyfin;
    this.typePlex = typePlex;
    this.username = username;
  }

  /**
   * Returns the same root instance on every call; for a binding from inflate this is the layout's
   * own root, not the parent that was passed in.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's layout_* attributes get no parent to resolve against
   * until the caller adds the root somewhere itself.
   */
  @NonNull
  public static ActivityAddMediaServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; with true and a null parent, the addView
   * call below throws a NullPointerException.
   */
  @NonNull
  public static ActivityAddMediaServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attaching: a non-null parent still supplies layout params,
    // but the return value stays the layout's root rather than the parent, which bind needs for
    // its lookups and cast.
    View root = inflater.inflate(R.layout.activity_add_media_server, parent, false);
    if (attachToParent) {
      // Adding the view after inflation appends the root as the parent's last child.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * rootView must be a ScrollView whose tree holds all 23 ids; a missing id throws before the
   * cast, and a wrong root type throws ClassCastException at the cast.
   */
  @NonNull
  public static ActivityAddMediaServerBinding bind(@NonNull View rootView) {
    // id always holds the last id tried, so after a break it still names the view that was not
    // found.
    int id;
    // Labeled block: any null lookup breaks out past the return and skips construction; lookups
    // run in this fixed order, so only the first absent view is reported even when several are
    // missing.
    missingId: {
      id = R.id.cancel;
      // findChildViewById searches the views below the root, not the root itself, and gives null
      // rather than throwing when nothing matches.
      Button cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.codeContainer;
      LinearLayout codeContainer = ViewBindings.findChildViewById(rootView, id);
      if (codeContainer == null) {
        break missingId;
      }

      id = R.id.comingSoon;
      TextView comingSoon = ViewBindings.findChildViewById(rootView, id);
      if (comingSoon == null) {
        break missingId;
      }

      id = R.id.connectJellyfinEmby;
      Button connectJellyfinEmby = ViewBindings.findChildViewById(rootView, id);
      if (connectJellyfinEmby == null) {
        break missingId;
      }

      id = R.id.connectionStatus;
      LinearLayout connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.getCode;
      Button getCode = ViewBindings.findChildViewById(rootView, id);
      if (getCode == null) {
        break missingId;
      }

      id = R.id.jellyfinEmbySection;
      LinearLayout jellyfinEmbySection = ViewBindings.findChildViewById(rootView, id);
      if (jellyfinEmbySection == null) {
        break missingId;
      }

      id = R.id.jellyfinEmbyServerName;
      EditText jellyfinEmbyServerName = ViewBindings.findChildViewById(rootView, id);
      if (jellyfinEmbyServerName == null) {
        break missingId;
      }

      id = R.id.linkCode;
      TextView linkCode = ViewBindings.findChildViewById(rootView, id);
      if (linkCode == null) {
        break missingId;
      }

      id = R.id.openPlexLink;
      Button openPlexLink = ViewBindings.findChildViewById(rootView, id);
      if (openPlexLink == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.plexHint;
      TextView plexHint = ViewBindings.findChildViewById(rootView, id);
      if (plexHint == null) {
        break missingId;
      }

      id = R.id.plexPickServer;
      Button plexPickServer = ViewBindings.findChildViewById(rootView, id);
      if (plexPickServer == null) {
        break missingId;
      }

      id = R.id.plexSection;
      LinearLayout plexSection = ViewBindings.findChildViewById(rootView, id);
      if (plexSection == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.progressText;
      TextView progressText = ViewBindings.findChildViewById(rootView, id);
      if (progressText == null) {
        break missingId;
      }

      id = R.id.serverName;
      EditText serverName = ViewBindings.findChildViewById(rootView, id);
      if (serverName == null) {
        break missingId;
      }

      id = R.id.serverUrl;
      EditText serverUrl = ViewBindings.findChildViewById(rootView, id);
      if (serverUrl == null) {
        break missingId;
      }

      id = R.id.typeEmby;
      Button typeEmby = ViewBindings.findChildViewById(rootView, id);
      if (typeEmby == null) {
        break missingId;
      }

      id = R.id.typeJellyfin;
      Button typeJellyfin = ViewBindings.findChildViewById(rootView, id);
      if (typeJellyfin == null) {
        break missingId;
      }

      id = R.id.typePlex;
      Button typePlex = ViewBindings.findChildViewById(rootView, id);
      if (typePlex == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      // Reached only after all 23 lookups succeeded; the arguments follow the constructor's
      // parameter order.
      return new ActivityAddMediaServerBinding((ScrollView) rootView, cancel, codeContainer,
          comingSoon, connectJellyfinEmby, connectionStatus, error, getCode, jellyfinEmbySection,
          jellyfinEmbyServerName, linkCode, openPlexLink, password, plexHint, plexPickServer,
          plexSection, progress, progressText, serverName, serverUrl, typeEmby, typeJellyfin,
          typePlex, username);
    }
    // Turns the numeric ID into its full resource name, e.g. "com.alroro.dinotv:id/cancel", so
    // the message names the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    // A partial binding is never returned; for example, a layout without the username view fails
    // here with a message ending in id/username.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
