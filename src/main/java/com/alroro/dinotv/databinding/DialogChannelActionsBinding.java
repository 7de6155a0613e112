/*
 * Wraps the dialog_channel_actions layout: a LinearLayout root holding nine TextViews and four
 * Views typed only as View. The inflate overloads build the tree and pass the root to bind. bind
 * requires all thirteen ids to be present and reports the first missing one, in field order,
 * through a NullPointerException. Because every field is final and checked before construction,
 * callers can use any of them without a null check.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

public final class DialogChannelActionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView addFavorite;

  @NonNull
  public final TextView addToMultiview;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final TextView dialogTitle;

  /**
   * Declared as plain View, so whatever widget class the layout uses for this id passes the lookup
   * without a cast; bind still requires it to exist.
   */
  @NonNull
  public final View favoriteFoldersDivider;

  @NonNull
  public final TextView hideChannel;

  @NonNull
  public final TextView hideGroup;

  @NonNull
  public final View hideGroupDivider;

  @NonNull
  public final TextView manageMultipleFavorites;

  @NonNull
  public final TextView moveDown;

  @NonNull
  public final View moveDownDivider;

  @NonNull
  public final TextView moveUp;

  @NonNull
  public final View moveUpDivider;

  /**
   * Private; the thirteen views arrive from bind in field order, each already checked for null.
   */
  private DialogChannelActionsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView addFavorite, @NonNull TextView addToMultiview, @NonNull TextView cancel,
      @NonNull TextView dialogTitle, @NonNull View favoriteFoldersDivider,
      @NonNull TextView hideChannel, @NonNull TextView hideGroup, @NonNull View hideGroupDivider,
      @NonNull TextView manageMultipleFavorites, @NonNull TextView moveDown,
      @NonNull View moveDownDivider, @NonNull TextView moveUp, @NonNull View moveUpDivider) {
    this.rootView = rootView;
    this.addFavorite = addFavorite;
    this.addToMultiview = addToMultiview;
    this.cancel = cancel;
    this.dialogTitle = dialogTitle;
    this.favoriteFoldersDivider = favoriteFoldersDivider;
    this.hideChannel = hideChannel;
    this.hideGroup = hideGroup;
    this.hideGroupDivider = hideGroupDivider;
    this.manageMultipleFavorites = manageMultipleFavorites;
    this.moveDown = moveDown;
    this.moveDownDivider = moveDownDivider;
    this.moveUp = moveUp;
    this.moveUpDivider = moveUpDivider;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogChannelActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogChannelActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach, because then it would return parent instead of the new root;
    // the addView below attaches on request, and it needs a non-null parent whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_channel_actions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogChannelActionsBinding bind(@NonNull View rootView) {
    // A missing child view breaks out with its id for the error message.
    int id;
    // The thirteen checks run in field order, so one missing view is reported even if later ones
    // are missing too. For example, if addFavorite, addToMultiview and cancel are found but
    // dialogTitle is not, id holds R.id.dialogTitle at the break.
    missingId: {
      id = R.id.addFavorite;
      TextView addFavorite = ViewBindings.findChildViewById(rootView, id);
      if (addFavorite == null) {
        break missingId;
      }

      id = R.id.addToMultiview;
      TextView addToMultiview = ViewBindings.findChildViewById(rootView, id);
      if (addToMultiview == null) {
        break missingId;
      }

      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.dialogTitle;
      TextView dialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (dialogTitle == null) {
        break missingId;
      }

      id = R.id.favoriteFoldersDivider;
      View favoriteFoldersDivider = ViewBindings.findChildViewById(rootView, id);
      if (favoriteFoldersDivider == null) {
        break missingId;
      }

      id = R.id.hideChannel;
      TextView hideChannel = ViewBindings.findChildViewById(rootView, id);
      if (hideChannel == null) {
        break missingId;
      }

      id = R.id.hideGroup;
      TextView hideGroup = ViewBindings.findChildViewById(rootView, id);
      if (hideGroup == null) {
        break missingId;
      }

      id = R.id.hideGroupDivider;
      View hideGroupDivider = ViewBindings.findChildViewById(rootView, id);
      if (hideGroupDivider == null) {
        break missingId;
      }

      id = R.id.manageMultipleFavorites;
      TextView manageMultipleFavorites = ViewBindings.findChildViewById(rootView, id);
      if (manageMultipleFavorites == null) {
        break missingId;
      }

      id = R.id.moveDown;
      TextView moveDown = ViewBindings.findChildViewById(rootView, id);
      if (moveDown == null) {
        break missingId;
      }

      id = R.id.moveDownDivider;
      View moveDownDivider = ViewBindings.findChildViewById(rootView, id);
      if (moveDownDivider == null) {
        break missingId;
      }

      id = R.id.moveUp;
      TextView moveUp = ViewBindings.findChildViewById(rootView, id);
      if (moveUp == null) {
        break missingId;
      }

      id = R.id.moveUpDivider;
      View moveUpDivider = ViewBindings.findChildViewById(rootView, id);
      if (moveUpDivider == null) {
        break missingId;
      }

      // The cast requires the layout root to be a LinearLayout; any other root type throws
      // ClassCastException here.
      return new DialogChannelActionsBinding((LinearLayout) rootView, addFavorite, addToMultiview,
          cancel, dialogTitle, favoriteFoldersDivider, hideChannel, hideGroup, hideGroupDivider,
          manageMultipleFavorites, moveDown, moveDownDivider, moveUp, moveUpDivider);
    }
    // Reached only through a break, so id names the view that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
