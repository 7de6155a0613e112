/*
 * Holds the row_plex_cast_member layout's LinearLayout root, a photo image and two text views for
 * name and role. Both inflate overloads create the tree and pass it to bind, which looks up each
 * child by ID and throws if any is missing.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

@SuppressWarnings("null")
public final class RowPlexCastMemberBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView name;

  @NonNull
  public final ImageView photo;

  @NonNull
  public final TextView role;

  /**
   * Private; bind only calls it after each of the three lookups has returned a view.
   */
  private RowPlexCastMemberBinding(@NonNull LinearLayout rootView, @NonNull TextView name,
      @NonNull ImageView photo, @NonNull TextView role) {
    this.rootView = rootView;
    this.name = name;
    this.photo = photo;
    this.role = role;
  }

  /**
   * Returns the root typed as LinearLayout, narrowing ViewBinding's View.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowPlexCastMemberBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowPlexCastMemberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attach false the parent only supplies layout params; attaching happens in the next
    // step.
    View root = inflater.inflate(R.layout.row_plex_cast_member, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowPlexCastMemberBinding bind(@NonNull View rootView) {
    // On a missing child view, breaks out with id holding the ID that was not found.
    int id;
    missingId: {
      // Checks run name, photo, role; when photo and role are both missing, photo is the one
      // named.
      id = R.id.name;
      TextView name = ViewBindings.findChildViewById(rootView, id);
      if (name == null) {
        break missingId;
      }

      id = R.id.photo;
      ImageView photo = ViewBindings.findChildViewById(rootView, id);
      if (photo == null) {
        break missingId;
      }

      id = R.id.role;
      TextView role = ViewBindings.findChildViewById(rootView, id);
      if (role == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws ClassCastException.
      return new RowPlexCastMemberBinding((LinearLayout) rootView, name, photo, role);
    }
    // Turns the int ID of the failed lookup into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
