/*
 * Gives typed access to the row_global_search layout: a LinearLayout root holding one image view
 * (art) and three text views (kind, subtitle, title). The inflate overloads create the tree and
 * pass it to bind, which looks up each child by ID and builds the holder or throws on the first
 * child it cannot find.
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
public final class RowGlobalSearchBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView art;

  @NonNull
  public final TextView kind;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final TextView title;

  private RowGlobalSearchBinding(@NonNull LinearLayout rootView, @NonNull ImageView art,
      @NonNull TextView kind, @NonNull TextView subtitle, @NonNull TextView title) {
    this.rootView = rootView;
    this.art = art;
    this.kind = kind;
    this.subtitle = subtitle;
    this.title = title;
  }

  /**
   * Narrows ViewBinding's View return type to LinearLayout, so callers get the root without a
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RowGlobalSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowGlobalSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to the step below, which only runs when attachToParent is true; passing
    // parent here still lets it shape the root's layout params.
    View root = inflater.inflate(R.layout.row_global_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowGlobalSearchBinding bind(@NonNull View rootView) {
    // On a missing child view, breaks out with id holding the ID that was not found.
    int id;
    missingId: {
      // The four IDs are checked alphabetically, art first; if art and title are both missing,
      // only art appears in the error.
      id = R.id.art;
      ImageView art = ViewBindings.findChildViewById(rootView, id);
      if (art == null) {
        break missingId;
      }

      id = R.id.kind;
      TextView kind = ViewBindings.findChildViewById(rootView, id);
      if (kind == null) {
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

      // A root that is not a LinearLayout fails here with ClassCastException, after all four
      // children were already found.
      return new RowGlobalSearchBinding((LinearLayout) rootView, art, kind, subtitle, title);
    }
    // Reached only through a break, with id still set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
