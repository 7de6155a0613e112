/*
 * Holds typed references to the views of the activity_guide layout so callers can skip repeated id
 * lookups. An instance comes either from inflate, which builds the layout and hands its root to
 * bind, or from bind called on a view tree that already exists. bind resolves twenty-six child
 * views by id in a fixed order and constructs the binding only when every lookup succeeds;
 * otherwise it throws, naming the first id it could not find. Each reference is final and assigned
 * once in the private constructor, so a binding never changes which views it points at.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

/**
 * Implementing ViewBinding lets generic code reach the layout root through getRoot. The private
 * constructor means bind is the only way to obtain an instance.
 */
public final class ActivityGuideBinding implements ViewBinding {
  /**
   * Exposed through getRoot with its concrete FrameLayout type. bind casts the view it receives to
   * FrameLayout only after all lookups pass, so a root of another class fails with
   * ClassCastException at that point.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field is final and non-null: bind refuses to construct the binding unless each
   * lookup returned a view.
   */
  @NonNull
  public final LinearLayout categoryDrawer;

  @NonNull
  public final TextView currentGroup;

  @NonNull
  public final View currentTimeLine;

  @NonNull
  public final RecyclerView drawerCategories;

  @NonNull
  public final RecyclerView guide;

  /**
   * The binding only stores this reference; nothing here attaches a player to it.
   */
  @NonNull
  public final PlayerView guidePreview;

  @NonNull
  public final LinearLayout guideRoot;

  @NonNull
  public final ProgressBar loading;

  @NonNull
  public final TextView menuHint;

  @NonNull
  public final LinearLayout menuManageChannels;

  @NonNull
  public final LinearLayout menuMovies;

  @NonNull
  public final LinearLayout menuMultiview;

  @NonNull
  public final LinearLayout menuMyMedia;

  @NonNull
  public final LinearLayout menuSearch;

  @NonNull
  public final LinearLayout menuSettings;

  @NonNull
  public final LinearLayout menuSwitchProvider;

  @NonNull
  public final LinearLayout menuTvShows;

  @NonNull
  public final FrameLayout previewContainer;

  @NonNull
  public final ProgressBar previewLoading;

  @NonNull
  public final TextView previewStatus;

  @NonNull
  public final TextView selectedProgram;

  @NonNull
  public final TextView selectedProgramTime;

  @NonNull
  public final TextView selectedProgramTitle;

  @NonNull
  public final LinearLayout timeline;

  @NonNull
  public final HorizontalScrollView timelineScroll;

  @NonNull
  public final LinearLayout utilityDrawer;

  /**
   * Parameters follow the same order that bind resolves them in. Adding a view therefore means
   * changing the field, this parameter list and the constructor call in bind together.
   */
  private ActivityGuideBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout categoryDrawer,
      @NonNull TextView currentGroup, @NonNull View currentTimeLine,
      @NonNull RecyclerView drawerCategories, @NonNull RecyclerView guide,
      @NonNull PlayerView guidePreview, @NonNull LinearLayout guideRoot, @NonNull ProgressBar loading,
      @NonNull TextView menuHint, @NonNull LinearLayout menuManageChannels,
      @NonNull LinearLayout menuMovies, @NonNull LinearLayout menuMultiview,
      @NonNull LinearLayout menuMyMedia, @NonNull LinearLayout menuSearch,
      @NonNull LinearLayout menuSettings, @NonNull LinearLayout menuSwitchProvider,
      @NonNull LinearLayout menuTvShows, @NonNull FrameLayout previewContainer,
      @NonNull ProgressBar previewLoading, @NonNull TextView previewStatus,
      @NonNull TextView selectedProgram, @NonNull TextView selectedProgramTime,
      @NonNull TextView selectedProgramTitle, @NonNull LinearLayout timeline,
      @NonNull HorizontalScrollView timelineScroll, @NonNull LinearLayout utilityDrawer) {
    // Plain assignments with no null checks; non-null values are guaranteed by bind, the sole
    // caller.
    this.rootView = rootView;
    this.categoryDrawer = categoryDrawer;
    this.currentGroup = currentGroup;
    this.currentTimeLine = currentTimeLine;
    this.drawerCategories = drawerCategories;
    this.guide = guide;
    this.guidePreview = guidePreview;
    this.guideRoot = guideRoot;
    this.loading = loading;
    this.menuHint = menuHint;
    this.menuManageChannels = menuManageChannels;
    this.menuMovies = menuMovies;
    this.menuMultiview = menuMultiview;
    this.menuMyMedia = menuMyMedia;
    this.menuSearch = menuSearch;
    this.menuSettings = menuSettings;
    this.menuSwitchProvider = menuSwitchProvider;
    this.menuTvShows = menuTvShows;
    this.previewContainer = previewContainer;
    this.previewLoading = previewLoading;
    this.previewStatus = previewStatus;
    this.selectedProgram = selectedProgram;
    this.selectedProgramTime = selectedProgramTime;
    this.selectedProgramTitle = selectedProgramTitle;
    this.timeline = timeline;
    this.timelineScroll = timelineScroll;
    this.utilityDrawer = utilityDrawer;
  }

  /**
   * Returns the same root object on every call, narrowed from View to FrameLayout so callers need
   * no cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root receives no layout parameters from a container and is
   * not attached anywhere.
   */
  @NonNull
  public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false even when attaching makes inflate return the layout's own root rather than the
    // parent. The parent is still used to build layout parameters. bind then receives the
    // FrameLayout it casts to, instead of the container.
    View root = inflater.inflate(R.layout.activity_guide, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, or addView throws
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on any already built view tree for this layout, such as an activity's content view,
   * without inflating anything.
   */
  @NonNull
  public static ActivityGuideBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so the id being looked up when the block is left
    // survives the break and can name the missing view.
    int id;
    // A break anywhere inside skips construction and falls through to the throw below. Because
    // lookups run in a fixed order, if both menuHint and timeline were absent the message would
    // name menuHint, since it is checked first.
    missingId: {
      id = R.id.categoryDrawer;
      // The generic lookup takes its target type from this assignment. A view that has the id but
      // is of another class therefore fails with ClassCastException rather than giving null.
      LinearLayout categoryDrawer = ViewBindings.findChildViewById(rootView, id);
      if (categoryDrawer == null) {
        break missingId;
      }

      id = R.id.currentGroup;
      TextView currentGroup = ViewBindings.findChildViewById(rootView, id);
      if (currentGroup == null) {
        break missingId;
      }

      id = R.id.currentTimeLine;
      View currentTimeLine = ViewBindings.findChildViewById(rootView, id);
      if (currentTimeLine == null) {
        break missingId;
      }

      id = R.id.drawerCategories;
      RecyclerView drawerCategories = ViewBindings.findChildViewById(rootView, id);
      if (drawerCategories == null) {
        break missingId;
      }

      id = R.id.guide;
      RecyclerView guide = ViewBindings.findChildViewById(rootView, id);
      if (guide == null) {
        break missingId;
      }

      id = R.id.guidePreview;
      PlayerView guidePreview = ViewBindings.findChildViewById(rootView, id);
      if (guidePreview == null) {
        break missingId;
      }

      id = R.id.guideRoot;
      LinearLayout guideRoot = ViewBindings.findChildViewById(rootView, id);
      if (guideRoot == null) {
        break missingId;
      }

      id = R.id.loading;
      ProgressBar loading = ViewBindings.findChildViewById(rootView, id);
      if (loading == null) {
        break missingId;
      }

      id = R.id.menuHint;
      TextView menuHint = ViewBindings.findChildViewById(rootView, id);
      if (menuHint == null) {
        break missingId;
      }

      id = R.id.menuManageChannels;
      LinearLayout menuManageChannels = ViewBindings.findChildViewById(rootView, id);
      if (menuManageChannels == null) {
        break missingId;
      }

      id = R.id.menuMovies;
      LinearLayout menuMovies = ViewBindings.findChildViewById(rootView, id);
      if (menuMovies == null) {
        break missingId;
      }

      id = R.id.menuMultiview;
      LinearLayout menuMultiview = ViewBindings.findChildViewById(rootView, id);
      if (menuMultiview == null) {
        break missingId;
      }

      id = R.id.menuMyMedia;
      LinearLayout menuMyMedia = ViewBindings.findChildViewById(rootView, id);
      if (menuMyMedia == null) {
        break missingId;
      }

      id = R.id.menuSearch;
      LinearLayout menuSearch = ViewBindings.findChildViewById(rootView, id);
      if (menuSearch == null) {
        break missingId;
      }

      id = R.id.menuSettings;
      LinearLayout menuSettings = ViewBindings.findChildViewById(rootView, id);
      if (menuSettings == null) {
        break missingId;
      }

      id = R.id.menuSwitchProvider;
      LinearLayout menuSwitchProvider = ViewBindings.findChildViewById(rootView, id);
      if (menuSwitchProvider == null) {
        break missingId;
      }

      id = R.id.menuTvShows;
      LinearLayout menuTvShows = ViewBindings.findChildViewById(rootView, id);
      if (menuTvShows == null) {
        break missingId;
      }

      id = R.id.previewContainer;
      FrameLayout previewContainer = ViewBindings.findChildViewById(rootView, id);
      if (previewContainer == null) {
        break missingId;
      }

      id = R.id.previewLoading;
      ProgressBar previewLoading = ViewBindings.findChildViewById(rootView, id);
      if (previewLoading == null) {
        break missingId;
      }

      id = R.id.previewStatus;
      TextView previewStatus = ViewBindings.findChildViewById(rootView, id);
      if (previewStatus == null) {
        break missingId;
      }

      id = R.id.selectedProgram;
      TextView selectedProgram = ViewBindings.findChildViewById(rootView, id);
      if (selectedProgram == null) {
        break missingId;
      }

      id = R.id.selectedProgramTime;
      TextView selectedProgramTime = ViewBindings.findChildViewById(rootView, id);
      if (selectedProgramTime == null) {
        break missingId;
      }

      id = R.id.selectedProgramTitle;
      TextView selectedProgramTitle = ViewBindings.findChildViewById(rootView, id);
      if (selectedProgramTitle == null) {
        break missingId;
      }

      id = R.id.timeline;
      LinearLayout timeline = ViewBindings.findChildViewById(rootView, id);
      if (timeline == null) {
        break missingId;
      }

      id = R.id.timelineScroll;
      HorizontalScrollView timelineScroll = ViewBindings.findChildViewById(rootView, id);
      if (timelineScroll == null) {
        break missingId;
      }

      id = R.id.utilityDrawer;
      LinearLayout utilityDrawer = ViewBindings.findChildViewById(rootView, id);
      if (utilityDrawer == null) {
        break missingId;
      }

      // Reached only when all twenty-six lookups returned views.
      return new ActivityGuideBinding((FrameLayout) rootView, categoryDrawer, currentGroup,
          currentTimeLine, drawerCategories, guide, guidePreview, guideRoot, loading, menuHint,
          menuManageChannels, menuMovies, menuMultiview, menuMyMedia, menuSearch, menuSettings,
          menuSwitchProvider, menuTvShows, previewContainer, previewLoading, previewStatus,
          selectedProgram, selectedProgramTime, selectedProgramTitle, timeline, timelineScroll,
          utilityDrawer);
    }
    // Turns the numeric id into its resource name, e.g. "com.alroro.dinotv:id/guide", so the
    // message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing instead of returning null keeps the @NonNull promise on bind's result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
