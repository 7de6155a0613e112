/*
 * Binds the activity_manage_favorites layout, rooted in a LinearLayout, to its doneButton and
 * favoritesList views. Inflation and binding work as in the other bindings: every path ends in
 * bind, which returns a filled instance or throws, so neither field is ever null on a built
 * instance.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

public final class ActivityManageFavoritesBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView doneButton;

  @NonNull
  public final RecyclerView favoritesList;

  private ActivityManageFavoritesBinding(@NonNull LinearLayout rootView,
      @NonNull TextView doneButton, @NonNull RecyclerView favoritesList) {
    this.rootView = rootView;
    this.doneButton = doneButton;
    this.favoritesList = favoritesList;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManageFavoritesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManageFavoritesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; a null parent with attachToParent true fails
    // at addView.
    View root = inflater.inflate(R.layout.activity_manage_favorites, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityManageFavoritesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // doneButton is looked up first, so if both views are absent the error names doneButton.
    missingId: {
      id = R.id.doneButton;
      TextView doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.favoritesList;
      // A favoritesList entry of another view class fails at this assignment with
      // ClassCastException.
      RecyclerView favoritesList = ViewBindings.findChildViewById(rootView, id);
      if (favoritesList == null) {
        break missingId;
      }

      // A root view that is not a LinearLayout fails this cast with ClassCastException instead of
      // the missing-view error.
      return new ActivityManageFavoritesBinding((LinearLayout) rootView, doneButton, favoritesList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
