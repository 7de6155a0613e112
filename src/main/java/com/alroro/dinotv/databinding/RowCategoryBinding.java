/*
 * Binds the row_category layout, whose root is a single TextView. The name field and getRoot refer
 * to that same view, and inflate hands the new view to bind without any child lookup.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.alroro.dinotv.R;

public final class RowCategoryBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView name;

  private RowCategoryBinding(@NonNull TextView rootView, @NonNull TextView name) {
    this.rootView = rootView;
    this.name = name;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static RowCategoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RowCategoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.row_category, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RowCategoryBinding bind(@NonNull View rootView) {
    // The annotation alone does not stop a null argument, so bind checks for it and throws with
    // the argument name.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // name is the root itself, so the layout must have a TextView as its top element, or this cast
    // fails.
    TextView name = (TextView) rootView;

    return new RowCategoryBinding((TextView) rootView, name);
  }
}
