/*
 * Binds the item_manage_section_header layout, whose root is itself a TextView. As a result, there
 * are no child lookups, and sectionTitle and getRoot return the same view.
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

public final class ItemManageSectionHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView sectionTitle;

  private ItemManageSectionHeaderBinding(@NonNull TextView rootView,
      @NonNull TextView sectionTitle) {
    this.rootView = rootView;
    this.sectionTitle = sectionTitle;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemManageSectionHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemManageSectionHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_manage_section_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemManageSectionHeaderBinding bind(@NonNull View rootView) {
    // The annotation is not checked at run time, so a null root is rejected here, with the
    // argument name as the message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root is used directly as sectionTitle; a root that is not a TextView fails this cast
    // with ClassCastException.
    TextView sectionTitle = (TextView) rootView;

    return new ItemManageSectionHeaderBinding((TextView) rootView, sectionTitle);
  }
}
