/*
 * Holds typed references to the views of the multiview activity layout so callers can reach them
 * without repeated lookups. Callers get an instance from inflate, which builds the layout from its
 * resource and hands the root to bind, or from bind directly when the hierarchy already exists.
 * bind looks up each view by ID in a fixed order and throws on the first one absent, so a binding
 * object exists only when every reference is non-null. The fields cover four numbered sets of
 * player, buffering bar, pane, status overlay, status text and title views, plus one grid, one
 * content layout, one fullscreen overlay and one restore button.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

/**
 * Immutable after construction: every field is final and set once by the private constructor,
 * which only bind calls, so all references belong to the single hierarchy bind was given.
 */
public final class ActivityMultiviewBinding implements ViewBinding {
  /**
   * Root of the inflated layout, typed as FrameLayout because bind casts the view it receives to
   * that class, and that cast runs only after every child lookup has succeeded.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar buffering1;

  @NonNull
  public final ProgressBar buffering2;

  @NonNull
  public final ProgressBar buffering3;

  @NonNull
  public final ProgressBar buffering4;

  @NonNull
  public final FrameLayout fullscreenOverlay;

  @NonNull
  public final LinearLayout multiviewContent;

  @NonNull
  public final GridLayout multiviewGrid;

  @NonNull
  public final FrameLayout pane1;

  @NonNull
  public final FrameLayout pane2;

  @NonNull
  public final FrameLayout pane3;

  @NonNull
  public final FrameLayout pane4;

  @NonNull
  public final PlayerView player1;

  @NonNull
  public final PlayerView player2;

  @NonNull
  public final PlayerView player3;

  @NonNull
  public final PlayerView player4;

  @NonNull
  public final ImageButton restoreGrid;

  @NonNull
  public final LinearLayout statusOverlay1;

  @NonNull
  public final LinearLayout statusOverlay2;

  @NonNull
  public final LinearLayout statusOverlay3;

  @NonNull
  public final LinearLayout statusOverlay4;

  @NonNull
  public final TextView statusText1;

  @NonNull
  public final TextView statusText2;

  @NonNull
  public final TextView statusText3;

  @NonNull
  public final TextView statusText4;

  @NonNull
  public final TextView title1;

  @NonNull
  public final TextView title2;

  @NonNull
  public final TextView title3;

  @NonNull
  public final TextView title4;

  /**
   * Stores the views exactly as passed, with no checks of its own; the non-null guarantee comes
   * from bind, and the argument order here must match the order bind passes them in.
   */
  private ActivityMultiviewBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar buffering1, @NonNull ProgressBar buffering2,
      @NonNull ProgressBar buffering3, @NonNull ProgressBar buffering4,
      @NonNull FrameLayout fullscreenOverlay, @NonNull LinearLayout multiviewContent,
      @NonNull GridLayout multiviewGrid, @NonNull FrameLayout pane1, @NonNull FrameLayout pane2,
      @NonNull FrameLayout pane3, @NonNull FrameLayout pane4, @NonNull PlayerView player1,
      @NonNull PlayerView player2, @NonNull PlayerView player3, @NonNull PlayerView player4,
      @NonNull ImageButton restoreGrid, @NonNull LinearLayout statusOverlay1,
      @NonNull LinearLayout statusOverlay2, @NonNull LinearLayout statusOverlay3,
      @NonNull LinearLayout statusOverlay4, @NonNull TextView statusText1,
      @NonNull TextView statusText2, @NonNull TextView statusText3, @NonNull TextView statusText4,
      @NonNull TextView title1, @NonNull TextView title2, @NonNull TextView title3,
      @NonNull TextView title4) {
    this.rootView = rootView;
    this.buffering1 = buffering1;
    this.buffering2 = buffering2;
    this.buffering3 = buffering3;
    this.buffering4 = buffering4;
    this.fullscreenOverlay = fullscreenOverlay;
    this.multiviewContent = multiviewContent;
    this.multiviewGrid = multiviewGrid;
    this.pane1 = pane1;
    this.pane2 = pane2;
    this.pane3 = pane3;
    this.pane4 = pane4;
    this.player1 = player1;
    this.player2 = player2;
    this.player3 = player3;
    this.player4 = player4;
    this.restoreGrid = restoreGrid;
    this.statusOverlay1 = statusOverlay1;
    this.statusOverlay2 = statusOverlay2;
    this.statusOverlay3 = statusOverlay3;
    this.statusOverlay4 = statusOverlay4;
    this.statusText1 = statusText1;
    this.statusText2 = statusText2;
    this.statusText3 = statusText3;
    this.statusText4 = statusText4;
    this.title1 = title1;
    this.title2 = title2;
    this.title3 = title3;
    this.title4 = title4;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the same view bind received; placing it in a window or parent is up to the caller
    // unless inflate already attached it.
    return rootView;
  }

  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is not attached anywhere and the caller must add it to
    // a window or container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMultiviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false so the inflater returns the layout root itself rather than the parent,
    // while a non-null parent still supplies layout parameters for that root.
    View root = inflater.inflate(R.layout.activity_multiview, parent, false);
    // attachToParent true needs a non-null parent, since addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so a missing view throws with the root already added to the
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityMultiviewBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds the ID to report.
    int id;
    // Each break jumps past the return to the error code below; the block cannot simply fall
    // through, because its last statement returns. If both pane2 and title4 are absent, the
    // lookups stop at pane2, id holds R.id.pane2, and only that name appears in the exception.
    missingId: {
      // id is assigned before each lookup rather than after, so at any break it already names the
      // view that failed.
      id = R.id.buffering1;
      // A null result means no view with this ID was found under rootView; a view with this ID but
      // a different class fails instead with ClassCastException on this assignment, since the
      // generic result is cast to the declared type.
      ProgressBar buffering1 = ViewBindings.findChildViewById(rootView, id);
      if (buffering1 == null) {
        break missingId;
      }

      id = R.id.buffering2;
      ProgressBar buffering2 = ViewBindings.findChildViewById(rootView, id);
      if (buffering2 == null) {
        break missingId;
      }

      id = R.id.buffering3;
      ProgressBar buffering3 = ViewBindings.findChildViewById(rootView, id);
      if (buffering3 == null) {
        break missingId;
      }

      id = R.id.buffering4;
      ProgressBar buffering4 = ViewBindings.findChildViewById(rootView, id);
      if (buffering4 == null) {
        break missingId;
      }

      id = R.id.fullscreenOverlay;
      FrameLayout fullscreenOverlay = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenOverlay == null) {
        break missingId;
      }

      id = R.id.multiviewContent;
      LinearLayout multiviewContent = ViewBindings.findChildViewById(rootView, id);
      if (multiviewContent == null) {
        break missingId;
      }

      id = R.id.multiviewGrid;
      GridLayout multiviewGrid = ViewBindings.findChildViewById(rootView, id);
      if (multiviewGrid == null) {
        break missingId;
      }

      id = R.id.pane1;
      FrameLayout pane1 = ViewBindings.findChildViewById(rootView, id);
      if (pane1 == null) {
        break missingId;
      }

      id = R.id.pane2;
      FrameLayout pane2 = ViewBindings.findChildViewById(rootView, id);
      if (pane2 == null) {
        break missingId;
      }

      id = R.id.pane3;
      FrameLayout pane3 = ViewBindings.findChildViewById(rootView, id);
      if (pane3 == null) {
        break missingId;
      }

      id = R.id.pane4;
      FrameLayout pane4 = ViewBindings.findChildViewById(rootView, id);
      if (pane4 == null) {
        break missingId;
      }

      id = R.id.player1;
      PlayerView player1 = ViewBindings.findChildViewById(rootView, id);
      if (player1 == null) {
        break missingId;
      }

      id = R.id.player2;
      PlayerView player2 = ViewBindings.findChildViewById(rootView, id);
      if (player2 == null) {
        break missingId;
      }

      id = R.id.player3;
      PlayerView player3 = ViewBindings.findChildViewById(rootView, id);
      if (player3 == null) {
        break missingId;
      }

      id = R.id.player4;
      PlayerView player4 = ViewBindings.findChildViewById(rootView, id);
      if (player4 == null) {
        break missingId;
      }

      id = R.id.restoreGrid;
      ImageButton restoreGrid = ViewBindings.findChildViewById(rootView, id);
      if (restoreGrid == null) {
        break missingId;
      }

      id = R.id.statusOverlay1;
      LinearLayout statusOverlay1 = ViewBindings.findChildViewById(rootView, id);
      if (statusOverlay1 == null) {
        break missingId;
      }

      id = R.id.statusOverlay2;
      LinearLayout statusOverlay2 = ViewBindings.findChildViewById(rootView, id);
      if (statusOverlay2 == null) {
        break missingId;
      }

      id = R.id.statusOverlay3;
      LinearLayout statusOverlay3 = ViewBindings.findChildViewById(rootView, id);
      if (statusOverlay3 == null) {
        break missingId;
      }

      id = R.id.statusOverlay4;
      LinearLayout statusOverlay4 = ViewBindings.findChildViewById(rootView, id);
      if (statusOverlay4 == null) {
        break missingId;
      }

      id = R.id.statusText1;
      TextView statusText1 = ViewBindings.findChildViewById(rootView, id);
      if (statusText1 == null) {
        break missingId;
      }

      id = R.id.statusText2;
      TextView statusText2 = ViewBindings.findChildViewById(rootView, id);
      if (statusText2 == null) {
        break missingId;
      }

      id = R.id.statusText3;
      TextView statusText3 = ViewBindings.findChildViewById(rootView, id);
      if (statusText3 == null) {
        break missingId;
      }

      id = R.id.statusText4;
      TextView statusText4 = ViewBindings.findChildViewById(rootView, id);
      if (statusText4 == null) {
        break missingId;
      }

      id = R.id.title1;
      TextView title1 = ViewBindings.findChildViewById(rootView, id);
      if (title1 == null) {
        break missingId;
      }

      id = R.id.title2;
      TextView title2 = ViewBindings.findChildViewById(rootView, id);
      if (title2 == null) {
        break missingId;
      }

      id = R.id.title3;
      TextView title3 = ViewBindings.findChildViewById(rootView, id);
      if (title3 == null) {
        break missingId;
      }

      id = R.id.title4;
      TextView title4 = ViewBindings.findChildViewById(rootView, id);
      if (title4 == null) {
        break missingId;
      }

      // Reached only when all 28 lookups returned non-null; the cast to FrameLayout is where a
      // root of another class fails.
      return new ActivityMultiviewBinding((FrameLayout) rootView, buffering1, buffering2, buffering3,
          buffering4, fullscreenOverlay, multiviewContent, multiviewGrid, pane1, pane2, pane3, pane4,
          player1, player2, player3, player4, restoreGrid, statusOverlay1, statusOverlay2,
          statusOverlay3, statusOverlay4, statusText1, statusText2, statusText3, statusText4, title1,
          title2, title3, title4);
    }
    // getResourceName turns the numeric ID into its package:type/entry name for a readable
    // message, and throws Resources.NotFoundException if no resource has that ID.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, a layout lacking restoreGrid produces a message ending in id/restoreGrid.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
