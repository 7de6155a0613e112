/*
 * Holds the row_guide_program layout's LinearLayout root, its ProgressBar and its title text view.
 * The inflate overloads create the tree and hand it to bind, which finds both children by ID or
 * throws naming the first one missing.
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
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

@SuppressWarnings("null")
public final class RowGuideProgramBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar programProgress;

  @NonNull
  public final TextView title;

  private RowGuideProgramBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar programProgress, @NonNull TextView title) {
    this.rootView = rootView;
    this.programProgress = programProgress;
    this.title = title;
  }

  /**
   * Returns the LinearLayout root typed as such, so callers need no cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowGuideProgramBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowGuideProgramBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is deferred to the step below and only done when attachToParent is true.
    View root = inflater.inflate(R.layout.row_guide_program, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowGuideProgramBinding bind(@NonNull View rootView) {
    // On a missing child view, breaks out with id holding the ID that was not found.
    int id;
    missingId: {
      // programProgress is checked before title, so a layout lacking both reports programProgress.
      id = R.id.programProgress;
      ProgressBar programProgress = ViewBindings.findChildViewById(rootView, id);
      if (programProgress == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // The cast needs a LinearLayout root; any other root type throws ClassCastException.
      return new RowGuideProgramBinding((LinearLayout) rootView, programProgress, title);
    }
    // Only reached through a break, with id naming the lookup that came back null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
