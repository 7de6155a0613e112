/*
 * Binds the activity_manage_channels layout, rooted in a LinearLayout, to three fields:
 * channelsList, doneButton and searchBox. Both inflate overloads funnel into bind, which finds
 * each view once by id and either builds the instance through the private constructor or throws,
 * so every field is non-null once an instance exists.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

public final class ActivityManageChannelsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView channelsList;

  @NonNull
  public final TextView doneButton;

  @NonNull
  public final EditText searchBox;

  private ActivityManageChannelsBinding(@NonNull LinearLayout rootView,
      @NonNull RecyclerView channelsList, @NonNull TextView doneButton,
      @NonNull EditText searchBox) {
    this.rootView = rootView;
    this.channelsList = channelsList;
    this.doneButton = doneButton;
    this.searchBox = searchBox;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityManageChannelsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityManageChannelsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so the layout's own root comes back; a true attachToParent needs
    // a non-null parent for the addView below.
    View root = inflater.inflate(R.layout.activity_manage_channels, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityManageChannelsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The three lookups run in this order and the first null leaves the block with id still naming
    // that view; only when all three are found does the return run.
    missingId: {
      id = R.id.channelsList;
      RecyclerView channelsList = ViewBindings.findChildViewById(rootView, id);
      if (channelsList == null) {
        break missingId;
      }

      id = R.id.doneButton;
      TextView doneButton = ViewBindings.findChildViewById(rootView, id);
      if (doneButton == null) {
        break missingId;
      }

      id = R.id.searchBox;
      EditText searchBox = ViewBindings.findChildViewById(rootView, id);
      if (searchBox == null) {
        break missingId;
      }

      return new ActivityManageChannelsBinding((LinearLayout) rootView, channelsList, doneButton,
          searchBox);
    }
    // The message names the first absent view by its full resource name, such as
    // package:id/doneButton when channelsList was found and doneButton was not.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
