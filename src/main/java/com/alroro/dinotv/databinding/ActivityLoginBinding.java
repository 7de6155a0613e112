/*
 * Gives typed access to the views of the activity_login layout. inflate builds that layout and
 * passes its root to bind; bind can also be called directly on an existing tree. bind resolves
 * twenty-five child views by id, one after another, and either returns a fully populated binding
 * or throws a NullPointerException naming the first absent id. The references are final, so a
 * binding keeps pointing at the views it was built with.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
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
 * Only bind can create an instance, because the constructor is private. getRoot satisfies the
 * ViewBinding contract.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts the received root to ScrollView. A layout whose root
   * has another class fails there with ClassCastException, after the child lookups succeed.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Like every public field here, this is non-null once the binding exists, since bind checks each
   * lookup before constructing.
   */
  @NonNull
  public final Button cancelManage;

  @NonNull
  public final LinearLayout connectionStatus;

  @NonNull
  public final Button details;

  @NonNull
  public final TextView error;

  @NonNull
  public final LinearLayout errorActions;

  @NonNull
  public final TextView errorDetails;

  @NonNull
  public final EditText m3uUrl;

  @NonNull
  public final EditText password;

  @NonNull
  public final Button pickM3uFile;

  @NonNull
  public final EditText profileName;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final TextView progressText;

  @NonNull
  public final Button restoreFromBackup;

  @NonNull
  public final ProgressBar restoreProgress;

  @NonNull
  public final Button retry;

  @NonNull
  public final LinearLayout savedProviders;

  @NonNull
  public final HorizontalScrollView savedProvidersScroll;

  @NonNull
  public final TextView savedProvidersTitle;

  @NonNull
  public final EditText server;

  @NonNull
  public final Button signIn;

  @NonNull
  public final Button sourceM3u;

  @NonNull
  public final Button sourceXtream;

  @NonNull
  public final TextView success;

  @NonNull
  public final EditText username;

  @NonNull
  public final EditText xmltvUrl;

  /**
   * Argument order matches the order in which bind resolves the views. A new view needs a field, a
   * parameter here and a slot in bind's constructor call, all kept in step.
   */
  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull Button cancelManage,
      @NonNull LinearLayout connectionStatus, @NonNull Button details, @NonNull TextView error,
      @NonNull LinearLayout errorActions, @NonNull TextView errorDetails, @NonNull EditText m3uUrl,
      @NonNull EditText password, @NonNull Button pickM3uFile, @NonNull EditText profileName,
      @NonNull ProgressBar progress, @NonNull TextView progressText,
      @NonNull Button restoreFromBackup, @NonNull ProgressBar restoreProgress, @NonNull Button retry,
      @NonNull LinearLayout savedProviders,
      @NonNull HorizontalScrollView savedProvidersScroll, @NonNull TextView savedProvidersTitle,
      @NonNull EditText server, @NonNull Button signIn, @NonNull Button sourceM3u,
      @NonNull Button sourceXtream, @NonNull TextView success, @NonNull EditText username,
      @NonNull EditText xmltvUrl) {
    // No null checks are needed; bind has already rejected any missing view.
    this.rootView = rootView;
    this.cancelManage = cancelManage;
    this.connectionStatus = connectionStatus;
    this.details = details;
    this.error = error;
    this.errorActions = errorActions;
    this.errorDetails = errorDetails;
    this.m3uUrl = m3uUrl;
    this.password = password;
    this.pickM3uFile = pickM3uFile;
    this.profileName = profileName;
    this.progress = progress;
    this.progressText = progressText;
    this.restoreFromBackup = restoreFromBackup;
    this.restoreProgress = restoreProgress;
    this.retry = retry;
    this.savedProviders = savedProviders;
    this.savedProvidersScroll = savedProvidersScroll;
    this.savedProvidersTitle = savedProvidersTitle;
    this.server = server;
    this.signIn = signIn;
    this.sourceM3u = sourceM3u;
    this.sourceXtream = sourceXtream;
    this.success = success;
    this.username = username;
    this.xmltvUrl = xmltvUrl;
  }

  /**
   * Returns the stored root with its ScrollView type, the same object every time.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Parentless variant: the root is neither attached nor given layout parameters from a container.
   */
  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false keeps the returned view as the layout root, which bind needs for its
    // ScrollView cast. Attaching afterwards still places it in the parent when requested.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // When attachToParent is true, parent must not be null; addView on a null parent throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts a view tree already built from this layout and resolves each required child under it.
   */
  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // Kept outside the labelled block so the id that failed is still available once control breaks
    // out.
    int id;
    // Any break jumps past construction to the error path. With the fixed order, if username and
    // xmltvUrl were both absent, the message names username because it is checked first.
    missingId: {
      id = R.id.cancelManage;
      // The lookup is generic and its type comes from this assignment. A view with this id but a
      // different class throws ClassCastException instead of being reported as missing.
      Button cancelManage = ViewBindings.findChildViewById(rootView, id);
      if (cancelManage == null) {
        break missingId;
      }

      id = R.id.connectionStatus;
      LinearLayout connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.details;
      Button details = ViewBindings.findChildViewById(rootView, id);
      if (details == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.errorActions;
      LinearLayout errorActions = ViewBindings.findChildViewById(rootView, id);
      if (errorActions == null) {
        break missingId;
      }

      id = R.id.errorDetails;
      TextView errorDetails = ViewBindings.findChildViewById(rootView, id);
      if (errorDetails == null) {
        break missingId;
      }

      id = R.id.m3uUrl;
      EditText m3uUrl = ViewBindings.findChildViewById(rootView, id);
      if (m3uUrl == null) {
        break missingId;
      }

      id = R.id.password;
      EditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.pickM3uFile;
      Button pickM3uFile = ViewBindings.findChildViewById(rootView, id);
      if (pickM3uFile == null) {
        break missingId;
      }

      id = R.id.profileName;
      EditText profileName = ViewBindings.findChildViewById(rootView, id);
      if (profileName == null) {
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

      id = R.id.restoreFromBackup;
      Button restoreFromBackup = ViewBindings.findChildViewById(rootView, id);
      if (restoreFromBackup == null) {
        break missingId;
      }

      id = R.id.restoreProgress;
      ProgressBar restoreProgress = ViewBindings.findChildViewById(rootView, id);
      if (restoreProgress == null) {
        break missingId;
      }

      id = R.id.retry;
      Button retry = ViewBindings.findChildViewById(rootView, id);
      if (retry == null) {
        break missingId;
      }

      id = R.id.savedProviders;
      LinearLayout savedProviders = ViewBindings.findChildViewById(rootView, id);
      if (savedProviders == null) {
        break missingId;
      }

      id = R.id.savedProvidersScroll;
      HorizontalScrollView savedProvidersScroll = ViewBindings.findChildViewById(rootView, id);
      if (savedProvidersScroll == null) {
        break missingId;
      }

      id = R.id.savedProvidersTitle;
      TextView savedProvidersTitle = ViewBindings.findChildViewById(rootView, id);
      if (savedProvidersTitle == null) {
        break missingId;
      }

      id = R.id.server;
      EditText server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.signIn;
      Button signIn = ViewBindings.findChildViewById(rootView, id);
      if (signIn == null) {
        break missingId;
      }

      id = R.id.sourceM3u;
      Button sourceM3u = ViewBindings.findChildViewById(rootView, id);
      if (sourceM3u == null) {
        break missingId;
      }

      id = R.id.sourceXtream;
      Button sourceXtream = ViewBindings.findChildViewById(rootView, id);
      if (sourceXtream == null) {
        break missingId;
      }

      id = R.id.success;
      TextView success = ViewBindings.findChildViewById(rootView, id);
      if (success == null) {
        break missingId;
      }

      id = R.id.username;
      EditText username = ViewBindings.findChildViewById(rootView, id);
      if (username == null) {
        break missingId;
      }

      id = R.id.xmltvUrl;
      EditText xmltvUrl = ViewBindings.findChildViewById(rootView, id);
      if (xmltvUrl == null) {
        break missingId;
      }

      // Reached only after all twenty-five lookups have found a view.
      return new ActivityLoginBinding((ScrollView) rootView, cancelManage, connectionStatus,
          details, error, errorActions, errorDetails, m3uUrl, password, pickM3uFile, profileName,
          progress, progressText, restoreFromBackup, restoreProgress, retry, savedProviders,
          savedProvidersScroll, savedProvidersTitle, server, signIn, sourceM3u, sourceXtream,
          success, username, xmltvUrl);
    }
    // Converts the id to its resource name, e.g. "com.alroro.dinotv:id/signIn", for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Failing here, rather than returning null, guarantees that callers of bind never see a partly
    // filled binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
