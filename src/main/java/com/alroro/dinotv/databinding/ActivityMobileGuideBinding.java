/*
 * Binds the activity_mobile_guide layout to 36 child views plus its root, which unlike the other
 * bindings is a FrameLayout. Callers either inflate the layout through one of the two inflate
 * overloads or hand an existing tree to bind; both end in bind, which searches for each id one at
 * a time and calls the private constructor only after every search returned a view. An instance
 * therefore always carries non-null references, and getRoot returns the FrameLayout they were
 * found under. The fields mix plain widgets with a media3 PlayerView, LinearLayout and FrameLayout
 * containers, ImageButtons and RecyclerViews, and the view under each id must be assignable to its
 * field's declared class.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public final class ActivityMobileGuideBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot; bind fills it by casting the view it was given,
   * so that view must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView channelCount;

  @NonNull
  public final ImageView channelInfoLogo;

  @NonNull
  public final TextView channelInfoName;

  @NonNull
  public final TextView channelInfoNext;

  /**
   * channelInfoOverlay and several other fields are containers rather than widgets, bound as
   * LinearLayout, so the layout entry with that id must be a LinearLayout or a subclass.
   */
  @NonNull
  public final LinearLayout channelInfoOverlay;

  @NonNull
  public final TextView channelInfoProgram;

  @NonNull
  public final ProgressBar channelInfoProgress;

  /**
   * channelList and mobileMiniGuideList are separate RecyclerViews; this binding stores them
   * without setting any adapter or layout manager.
   */
  @NonNull
  public final RecyclerView channelList;

  @NonNull
  public final TextView closeMobileMiniGuide;

  @NonNull
  public final TextView currentCategory;

  @NonNull
  public final ImageButton fullscreenToggle;

  @NonNull
  public final LinearLayout groupsButton;

  @NonNull
  public final ProgressBar guideLoading;

  @NonNull
  public final TextView lastChannelButton;

  @NonNull
  public final LinearLayout libraryButton;

  @NonNull
  public final ImageView libraryIcon;

  @NonNull
  public final TextView libraryLabel;

  @NonNull
  public final TextView miniGuideButton;

  @NonNull
  public final LinearLayout mobileDock;

  @NonNull
  public final LinearLayout mobileGuideContent;

  @NonNull
  public final RecyclerView mobileMiniGuideList;

  @NonNull
  public final LinearLayout mobileMiniGuidePanel;

  @NonNull
  public final TextView mobilePlayPause;

  /**
   * Comes from androidx.media3.ui; this binding only stores the reference and does not create or
   * attach any player to it.
   */
  @NonNull
  public final PlayerView mobilePlayer;

  @NonNull
  public final LinearLayout moreButton;

  @NonNull
  public final LinearLayout multiviewButton;

  @NonNull
  public final FrameLayout playerContainer;

  @NonNull
  public final ProgressBar playerLoading;

  @NonNull
  public final TextView playerMessage;

  @NonNull
  public final LinearLayout playerOverlayControls;

  /**
   * previewFullscreenButton and fullscreenToggle are both ImageButton fields with separate ids,
   * and each must exist in the layout or bind fails.
   */
  @NonNull
  public final ImageButton previewFullscreenButton;

  @NonNull
  public final EditText searchBox;

  @NonNull
  public final LinearLayout searchDockButton;

  @NonNull
  public final TextView zoomInButton;

  @NonNull
  public final TextView zoomModeLabel;

  @NonNull
  public final TextView zoomOutButton;

  /**
   * Takes 37 positional arguments, most of them TextView or LinearLayout, so a reordering in
   * bind's call compiles and silently binds the wrong views; keep the two lists in the same order
   * when adding or removing a view.
   */
  private ActivityMobileGuideBinding(@NonNull FrameLayout rootView, @NonNull TextView channelCount,
      @NonNull ImageView channelInfoLogo, @NonNull TextView channelInfoName,
      @NonNull TextView channelInfoNext, @NonNull LinearLayout channelInfoOverlay,
      @NonNull TextView channelInfoProgram, @NonNull ProgressBar channelInfoProgress,
      @NonNull RecyclerView channelList, @NonNull TextView closeMobileMiniGuide,
      @NonNull TextView currentCategory, @NonNull ImageButton fullscreenToggle,
      @NonNull LinearLayout groupsButton, @NonNull ProgressBar guideLoading,
      @NonNull TextView lastChannelButton, @NonNull LinearLayout libraryButton,
      @NonNull ImageView libraryIcon, @NonNull TextView libraryLabel,
      @NonNull TextView miniGuideButton, @NonNull LinearLayout mobileDock,
      @NonNull LinearLayout mobileGuideContent, @NonNull RecyclerView mobileMiniGuideList,
      @NonNull LinearLayout mobileMiniGuidePanel, @NonNull TextView mobilePlayPause,
      @NonNull PlayerView mobilePlayer, @NonNull LinearLayout moreButton,
      @NonNull LinearLayout multiviewButton, @NonNull FrameLayout playerContainer,
      @NonNull ProgressBar playerLoading, @NonNull TextView playerMessage,
      @NonNull LinearLayout playerOverlayControls,
      @NonNull ImageButton previewFullscreenButton, @NonNull EditText searchBox,
      @NonNull LinearLayout searchDockButton, @NonNull TextView zoomInButton,
      @NonNull TextView zoomModeLabel, @NonNull TextView zoomOutButton) {
    this.rootView = rootView;
    this.channelCount = channelCount;
    this.channelInfoLogo = channelInfoLogo;
    this.channelInfoName = channelInfoName;
    this.channelInfoNext = channelInfoNext;
    this.channelInfoOverlay = channelInfoOverlay;
    this.channelInfoProgram = channelInfoProgram;
    this.channelInfoProgress = channelInfoProgress;
    this.channelList = channelList;
    this.closeMobileMiniGuide = closeMobileMiniGuide;
    this.currentCategory = currentCategory;
    this.fullscreenToggle = fullscreenToggle;
    this.groupsButton = groupsButton;
    this.guideLoading = guideLoading;
    this.lastChannelButton = lastChannelButton;
    this.libraryButton = libraryButton;
    this.libraryIcon = libraryIcon;
    this.libraryLabel = libraryLabel;
    this.miniGuideButton = miniGuideButton;
    this.mobileDock = mobileDock;
    this.mobileGuideContent = mobileGuideContent;
    this.mobileMiniGuideList = mobileMiniGuideList;
    this.mobileMiniGuidePanel = mobileMiniGuidePanel;
    this.mobilePlayPause = mobilePlayPause;
    this.mobilePlayer = mobilePlayer;
    this.moreButton = moreButton;
    this.multiviewButton = multiviewButton;
    this.playerContainer = playerContainer;
    this.playerLoading = playerLoading;
    this.playerMessage = playerMessage;
    this.playerOverlayControls = playerOverlayControls;
    this.previewFullscreenButton = previewFullscreenButton;
    this.searchBox = searchBox;
    this.searchDockButton = searchDockButton;
    this.zoomInButton = zoomInButton;
    this.zoomModeLabel = zoomModeLabel;
    this.zoomOutButton = zoomOutButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    // Returns the FrameLayout type rather than View, so callers can use container methods without
    // a cast.
    return rootView;
  }

  @NonNull
  public static ActivityMobileGuideBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent and no attach, so the root is inflated without parent layout params and
    // returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMobileGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, which makes it return the layout's root; the
    // parent, when given, only supplies layout params for that root.
    View root = inflater.inflate(R.layout.activity_mobile_guide, parent, false);
    // The manual attach needs a non-null parent; passing true with a null parent ends in a
    // NullPointerException here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMobileGuideBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Every search stores its id first and leaves this block on the first null, so the final
    // return runs only if all 36 views were found, and falling out leaves id on the view that
    // failed. Each call is a separate search of the tree, so binding once and keeping the instance
    // avoids repeating 36 searches.
    missingId: {
      id = R.id.channelCount;
      TextView channelCount = ViewBindings.findChildViewById(rootView, id);
      if (channelCount == null) {
        break missingId;
      }

      id = R.id.channelInfoLogo;
      // The view type is taken from this assignment; an entry with this id that is not an
      // ImageView fails here with ClassCastException, not with the missing-view error.
      ImageView channelInfoLogo = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoLogo == null) {
        break missingId;
      }

      id = R.id.channelInfoName;
      TextView channelInfoName = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoName == null) {
        break missingId;
      }

      id = R.id.channelInfoNext;
      TextView channelInfoNext = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoNext == null) {
        break missingId;
      }

      id = R.id.channelInfoOverlay;
      LinearLayout channelInfoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoOverlay == null) {
        break missingId;
      }

      id = R.id.channelInfoProgram;
      TextView channelInfoProgram = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoProgram == null) {
        break missingId;
      }

      id = R.id.channelInfoProgress;
      ProgressBar channelInfoProgress = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoProgress == null) {
        break missingId;
      }

      id = R.id.channelList;
      RecyclerView channelList = ViewBindings.findChildViewById(rootView, id);
      if (channelList == null) {
        break missingId;
      }

      id = R.id.closeMobileMiniGuide;
      TextView closeMobileMiniGuide = ViewBindings.findChildViewById(rootView, id);
      if (closeMobileMiniGuide == null) {
        break missingId;
      }

      id = R.id.currentCategory;
      TextView currentCategory = ViewBindings.findChildViewById(rootView, id);
      if (currentCategory == null) {
        break missingId;
      }

      id = R.id.fullscreenToggle;
      // ImageButton extends ImageView, so a plain ImageView in the layout under this id would
      // still fail the cast here.
      ImageButton fullscreenToggle = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenToggle == null) {
        break missingId;
      }

      id = R.id.groupsButton;
      LinearLayout groupsButton = ViewBindings.findChildViewById(rootView, id);
      if (groupsButton == null) {
        break missingId;
      }

      id = R.id.guideLoading;
      ProgressBar guideLoading = ViewBindings.findChildViewById(rootView, id);
      if (guideLoading == null) {
        break missingId;
      }

      id = R.id.lastChannelButton;
      TextView lastChannelButton = ViewBindings.findChildViewById(rootView, id);
      if (lastChannelButton == null) {
        break missingId;
      }

      id = R.id.libraryButton;
      LinearLayout libraryButton = ViewBindings.findChildViewById(rootView, id);
      if (libraryButton == null) {
        break missingId;
      }

      id = R.id.libraryIcon;
      ImageView libraryIcon = ViewBindings.findChildViewById(rootView, id);
      if (libraryIcon == null) {
        break missingId;
      }

      id = R.id.libraryLabel;
      TextView libraryLabel = ViewBindings.findChildViewById(rootView, id);
      if (libraryLabel == null) {
        break missingId;
      }

      id = R.id.miniGuideButton;
      TextView miniGuideButton = ViewBindings.findChildViewById(rootView, id);
      if (miniGuideButton == null) {
        break missingId;
      }

      id = R.id.mobileDock;
      LinearLayout mobileDock = ViewBindings.findChildViewById(rootView, id);
      if (mobileDock == null) {
        break missingId;
      }

      id = R.id.mobileGuideContent;
      LinearLayout mobileGuideContent = ViewBindings.findChildViewById(rootView, id);
      if (mobileGuideContent == null) {
        break missingId;
      }

      id = R.id.mobileMiniGuideList;
      RecyclerView mobileMiniGuideList = ViewBindings.findChildViewById(rootView, id);
      if (mobileMiniGuideList == null) {
        break missingId;
      }

      id = R.id.mobileMiniGuidePanel;
      LinearLayout mobileMiniGuidePanel = ViewBindings.findChildViewById(rootView, id);
      if (mobileMiniGuidePanel == null) {
        break missingId;
      }

      id = R.id.mobilePlayPause;
      TextView mobilePlayPause = ViewBindings.findChildViewById(rootView, id);
      if (mobilePlayPause == null) {
        break missingId;
      }

      id = R.id.mobilePlayer;
      // The layout must declare the media3 PlayerView or a subclass under this id for this
      // assignment to succeed.
      PlayerView mobilePlayer = ViewBindings.findChildViewById(rootView, id);
      if (mobilePlayer == null) {
        break missingId;
      }

      id = R.id.moreButton;
      LinearLayout moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.multiviewButton;
      LinearLayout multiviewButton = ViewBindings.findChildViewById(rootView, id);
      if (multiviewButton == null) {
        break missingId;
      }

      id = R.id.playerContainer;
      // Only the children of rootView and their descendants are searched, so this FrameLayout
      // never resolves to the root itself even though both share a class.
      FrameLayout playerContainer = ViewBindings.findChildViewById(rootView, id);
      if (playerContainer == null) {
        break missingId;
      }

      id = R.id.playerLoading;
      ProgressBar playerLoading = ViewBindings.findChildViewById(rootView, id);
      if (playerLoading == null) {
        break missingId;
      }

      id = R.id.playerMessage;
      TextView playerMessage = ViewBindings.findChildViewById(rootView, id);
      if (playerMessage == null) {
        break missingId;
      }

      id = R.id.playerOverlayControls;
      LinearLayout playerOverlayControls = ViewBindings.findChildViewById(rootView, id);
      if (playerOverlayControls == null) {
        break missingId;
      }

      id = R.id.previewFullscreenButton;
      ImageButton previewFullscreenButton = ViewBindings.findChildViewById(rootView, id);
      if (previewFullscreenButton == null) {
        break missingId;
      }

      id = R.id.searchBox;
      EditText searchBox = ViewBindings.findChildViewById(rootView, id);
      if (searchBox == null) {
        break missingId;
      }

      id = R.id.searchDockButton;
      LinearLayout searchDockButton = ViewBindings.findChildViewById(rootView, id);
      if (searchDockButton == null) {
        break missingId;
      }

      id = R.id.zoomInButton;
      TextView zoomInButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomInButton == null) {
        break missingId;
      }

      id = R.id.zoomModeLabel;
      TextView zoomModeLabel = ViewBindings.findChildViewById(rootView, id);
      if (zoomModeLabel == null) {
        break missingId;
      }

      id = R.id.zoomOutButton;
      // Last lookup: if zoomOutButton is the only view absent, the 35 views found before it are
      // dropped and the error names zoomOutButton.
      TextView zoomOutButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomOutButton == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded; a root that is not a FrameLayout fails this cast
      // with ClassCastException, after all 36 searches have run.
      return new ActivityMobileGuideBinding((FrameLayout) rootView, channelCount, channelInfoLogo,
          channelInfoName, channelInfoNext, channelInfoOverlay, channelInfoProgram,
          channelInfoProgress, channelList, closeMobileMiniGuide, currentCategory, fullscreenToggle,
          groupsButton, guideLoading, lastChannelButton, libraryButton, libraryIcon, libraryLabel,
          miniGuideButton, mobileDock, mobileGuideContent, mobileMiniGuideList, mobileMiniGuidePanel,
          mobilePlayPause, mobilePlayer, moreButton, multiviewButton, playerContainer, playerLoading,
          playerMessage, playerOverlayControls, previewFullscreenButton, searchBox, searchDockButton,
          zoomInButton, zoomModeLabel, zoomOutButton);
    }
    // getResourceName gives the package:type/entry form, so a layout lacking mobilePlayer but
    // holding every view searched before it produces a message ending in id/mobilePlayer.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is raised as a NullPointerException naming the view, so no partly filled binding
    // ever reaches a caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
