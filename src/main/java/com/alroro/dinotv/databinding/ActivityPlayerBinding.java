/*
 * Gives typed access to the views of the player screen layout. inflate builds the view tree from
 * R.layout.activity_player and passes its root to bind, and bind can also wrap a tree built
 * elsewhere. bind looks up each of the 35 child views by ID in a fixed order. It creates the
 * binding only when every lookup succeeds, so all public fields are non-null. The root itself must
 * be a FrameLayout and comes back through getRoot, and a missing view stops binding with an
 * exception that names its resource ID.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

/**
 * Instances exist only through bind, via the private constructor. The ViewBinding interface
 * contributes just getRoot, and everything else is reached through the public fields.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  /**
   * The root view passed to bind, after the cast to FrameLayout; kept private and exposed only
   * through getRoot.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Each public field is final and set once by the constructor, so a binding keeps the same view
   * objects for its whole life; a new view tree needs a new binding from bind.
   */
  @NonNull
  public final TextView audioButton;

  @NonNull
  public final LinearLayout channelInfoOverlay;

  @NonNull
  public final ImageView channelLogo;

  @NonNull
  public final TextView channelName;

  @NonNull
  public final TextView channelNumber;

  @NonNull
  public final TextView closeMiniGuide;

  @NonNull
  public final TextView dismissNextEpisode;

  @NonNull
  public final ProgressBar fullscreenLoading;

  @NonNull
  public final TextView lastChannels;

  @NonNull
  public final TextView livePlayPause;

  @NonNull
  public final TextView miniGuideHint;

  @NonNull
  public final RecyclerView miniGuideList;

  @NonNull
  public final LinearLayout miniGuidePanel;

  @NonNull
  public final TextView miniGuideTitle;

  @NonNull
  public final LinearLayout nextEpisodeCard;

  @NonNull
  public final TextView nextEpisodeCountdown;

  @NonNull
  public final TextView nextEpisodeTitle;

  @NonNull
  public final TextView nextProgram;

  @NonNull
  public final TextView nowPlayingTitle;

  @NonNull
  public final TextView playNextEpisode;

  @NonNull
  public final TextView playbackDiagnostics;

  /**
   * A view of PlayerView or a subclass must carry R.id.playerView, or bind throws.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final TextView programTime;

  @NonNull
  public final TextView programTitle;

  @NonNull
  public final TextView skipIntroButton;

  @NonNull
  public final TextView subtitlesButton;

  @NonNull
  public final TextView vodAspectButton;

  @NonNull
  public final LinearLayout vodControls;

  @NonNull
  public final TextView vodDuration;

  @NonNull
  public final TextView vodForward;

  @NonNull
  public final TextView vodPlayPause;

  @NonNull
  public final TextView vodPosition;

  @NonNull
  public final TextView vodRewind;

  @NonNull
  public final SeekBar vodSeekBar;

  @NonNull
  public final ProgressBar zapProgress;

  /**
   * Private, so only bind passes in views, each already checked against null. Most parameters are
   * TextView, so swapping two of them still compiles yet points each field at the other's view;
   * the argument list in bind must keep this order.
   */
  private ActivityPlayerBinding(@NonNull FrameLayout rootView, @NonNull TextView audioButton,
      @NonNull LinearLayout channelInfoOverlay, @NonNull ImageView channelLogo,
      @NonNull TextView channelName, @NonNull TextView channelNumber,
      @NonNull TextView closeMiniGuide, @NonNull TextView dismissNextEpisode,
      @NonNull ProgressBar fullscreenLoading, @NonNull TextView lastChannels,
      @NonNull TextView livePlayPause, @NonNull TextView miniGuideHint,
      @NonNull RecyclerView miniGuideList, @NonNull LinearLayout miniGuidePanel,
      @NonNull TextView miniGuideTitle, @NonNull LinearLayout nextEpisodeCard,
      @NonNull TextView nextEpisodeCountdown, @NonNull TextView nextEpisodeTitle,
      @NonNull TextView nextProgram, @NonNull TextView nowPlayingTitle,
      @NonNull TextView playNextEpisode, @NonNull TextView playbackDiagnostics,
      @NonNull PlayerView playerView, @NonNull TextView programTime,
      @NonNull TextView programTitle, @NonNull TextView skipIntroButton,
      @NonNull TextView subtitlesButton, @NonNull TextView vodAspectButton,
      @NonNull LinearLayout vodControls, @NonNull TextView vodDuration,
      @NonNull TextView vodForward, @NonNull TextView vodPlayPause, @NonNull TextView vodPosition,
      @NonNull TextView vodRewind, @NonNull SeekBar vodSeekBar, @NonNull ProgressBar zapProgress) {
    this.rootView = rootView;
    this.audioButton = audioButton;
    this.channelInfoOverlay = channelInfoOverlay;
    this.channelLogo = channelLogo;
    this.channelName = channelName;
    this.channelNumber = channelNumber;
    this.closeMiniGuide = closeMiniGuide;
    this.dismissNextEpisode = dismissNextEpisode;
    this.fullscreenLoading = fullscreenLoading;
    this.lastChannels = lastChannels;
    this.livePlayPause = livePlayPause;
    this.miniGuideHint = miniGuideHint;
    this.miniGuideList = miniGuideList;
    this.miniGuidePanel = miniGuidePanel;
    this.miniGuideTitle = miniGuideTitle;
    this.nextEpisodeCard = nextEpisodeCard;
    this.nextEpisodeCountdown = nextEpisodeCountdown;
    this.nextEpisodeTitle = nextEpisodeTitle;
    this.nextProgram = nextProgram;
    this.nowPlayingTitle = nowPlayingTitle;
    this.playNextEpisode = playNextEpisode;
    this.playbackDiagnostics = playbackDiagnostics;
    this.playerView = playerView;
    this.programTime = programTime;
    this.programTitle = programTitle;
    this.skipIntroButton = skipIntroButton;
    this.subtitlesButton = subtitlesButton;
    this.vodAspectButton = vodAspectButton;
    this.vodControls = vodControls;
    this.vodDuration = vodDuration;
    this.vodForward = vodForward;
    this.vodPlayPause = vodPlayPause;
    this.vodPosition = vodPosition;
    this.vodRewind = vodRewind;
    this.vodSeekBar = vodSeekBar;
    this.zapProgress = zapProgress;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, returning the same object bind
   * received.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with a null parent and no attaching, so the tree stays
   * detached until the caller adds it, for example by passing getRoot() to setContentView.
   */
  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false even when attachToParent is true, because with true LayoutInflater
    // returns the parent instead of the inflated root, and bind needs the root. A non-null parent
    // still supplies LayoutParams for the root.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      // Attaching by hand; with attachToParent true and parent null this call throws
      // NullPointerException.
      parent.addView(root);
    }
    // bind either returns a binding with all fields set or throws, so inflate never yields a
    // partial binding.
    return bind(root);
  }

  /**
   * Accepts any view tree, not only one from inflate, provided every required ID resolves below
   * rootView and rootView itself is a FrameLayout.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // Tracks the ID being looked up; when a check fails, the break leaves id set to that ID for
    // the error message after the block.
    int id;
    // Labeled block used as a forward jump: a failed check breaks out to the error path, while
    // success returns from inside, so the code after the block runs only on failure. The String
    // named missingId below does not clash with this label, as Java keeps labels and variables
    // apart.
    missingId: {
      id = R.id.audioButton;
      // findChildViewById returns null when no view with the ID is found under rootView. Its
      // generic result is cast to TextView on assignment, so a view with the right ID but another
      // type throws ClassCastException instead of breaking out.
      TextView audioButton = ViewBindings.findChildViewById(rootView, id);
      if (audioButton == null) {
        break missingId;
      }

      id = R.id.channelInfoOverlay;
      LinearLayout channelInfoOverlay = ViewBindings.findChildViewById(rootView, id);
      if (channelInfoOverlay == null) {
        break missingId;
      }

      id = R.id.channelLogo;
      ImageView channelLogo = ViewBindings.findChildViewById(rootView, id);
      if (channelLogo == null) {
        break missingId;
      }

      id = R.id.channelName;
      TextView channelName = ViewBindings.findChildViewById(rootView, id);
      if (channelName == null) {
        break missingId;
      }

      id = R.id.channelNumber;
      TextView channelNumber = ViewBindings.findChildViewById(rootView, id);
      if (channelNumber == null) {
        break missingId;
      }

      id = R.id.closeMiniGuide;
      TextView closeMiniGuide = ViewBindings.findChildViewById(rootView, id);
      if (closeMiniGuide == null) {
        break missingId;
      }

      id = R.id.dismissNextEpisode;
      TextView dismissNextEpisode = ViewBindings.findChildViewById(rootView, id);
      if (dismissNextEpisode == null) {
        break missingId;
      }

      id = R.id.fullscreenLoading;
      ProgressBar fullscreenLoading = ViewBindings.findChildViewById(rootView, id);
      if (fullscreenLoading == null) {
        break missingId;
      }

      id = R.id.lastChannels;
      TextView lastChannels = ViewBindings.findChildViewById(rootView, id);
      if (lastChannels == null) {
        break missingId;
      }

      id = R.id.livePlayPause;
      TextView livePlayPause = ViewBindings.findChildViewById(rootView, id);
      if (livePlayPause == null) {
        break missingId;
      }

      id = R.id.miniGuideHint;
      TextView miniGuideHint = ViewBindings.findChildViewById(rootView, id);
      if (miniGuideHint == null) {
        break missingId;
      }

      id = R.id.miniGuideList;
      // Same check for a RecyclerView; the binding only finds the view and sets no adapter or
      // layout manager on it.
      RecyclerView miniGuideList = ViewBindings.findChildViewById(rootView, id);
      if (miniGuideList == null) {
        break missingId;
      }

      id = R.id.miniGuidePanel;
      LinearLayout miniGuidePanel = ViewBindings.findChildViewById(rootView, id);
      if (miniGuidePanel == null) {
        break missingId;
      }

      id = R.id.miniGuideTitle;
      TextView miniGuideTitle = ViewBindings.findChildViewById(rootView, id);
      if (miniGuideTitle == null) {
        break missingId;
      }

      id = R.id.nextEpisodeCard;
      LinearLayout nextEpisodeCard = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeCard == null) {
        break missingId;
      }

      id = R.id.nextEpisodeCountdown;
      TextView nextEpisodeCountdown = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeCountdown == null) {
        break missingId;
      }

      id = R.id.nextEpisodeTitle;
      TextView nextEpisodeTitle = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeTitle == null) {
        break missingId;
      }

      id = R.id.nextProgram;
      TextView nextProgram = ViewBindings.findChildViewById(rootView, id);
      if (nextProgram == null) {
        break missingId;
      }

      id = R.id.nowPlayingTitle;
      TextView nowPlayingTitle = ViewBindings.findChildViewById(rootView, id);
      if (nowPlayingTitle == null) {
        break missingId;
      }

      id = R.id.playNextEpisode;
      TextView playNextEpisode = ViewBindings.findChildViewById(rootView, id);
      if (playNextEpisode == null) {
        break missingId;
      }

      id = R.id.playbackDiagnostics;
      TextView playbackDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (playbackDiagnostics == null) {
        break missingId;
      }

      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.programTime;
      TextView programTime = ViewBindings.findChildViewById(rootView, id);
      if (programTime == null) {
        break missingId;
      }

      id = R.id.programTitle;
      TextView programTitle = ViewBindings.findChildViewById(rootView, id);
      if (programTitle == null) {
        break missingId;
      }

      id = R.id.skipIntroButton;
      TextView skipIntroButton = ViewBindings.findChildViewById(rootView, id);
      if (skipIntroButton == null) {
        break missingId;
      }

      id = R.id.subtitlesButton;
      TextView subtitlesButton = ViewBindings.findChildViewById(rootView, id);
      if (subtitlesButton == null) {
        break missingId;
      }

      id = R.id.vodAspectButton;
      TextView vodAspectButton = ViewBindings.findChildViewById(rootView, id);
      if (vodAspectButton == null) {
        break missingId;
      }

      id = R.id.vodControls;
      LinearLayout vodControls = ViewBindings.findChildViewById(rootView, id);
      if (vodControls == null) {
        break missingId;
      }

      id = R.id.vodDuration;
      TextView vodDuration = ViewBindings.findChildViewById(rootView, id);
      if (vodDuration == null) {
        break missingId;
      }

      id = R.id.vodForward;
      TextView vodForward = ViewBindings.findChildViewById(rootView, id);
      if (vodForward == null) {
        break missingId;
      }

      id = R.id.vodPlayPause;
      TextView vodPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (vodPlayPause == null) {
        break missingId;
      }

      id = R.id.vodPosition;
      TextView vodPosition = ViewBindings.findChildViewById(rootView, id);
      if (vodPosition == null) {
        break missingId;
      }

      // Checks run in the order the fields are declared and stop at the first miss, so only one
      // view is reported. If vodRewind and zapProgress were both absent, the message would name
      // vodRewind, whose check comes first.
      id = R.id.vodRewind;
      TextView vodRewind = ViewBindings.findChildViewById(rootView, id);
      if (vodRewind == null) {
        break missingId;
      }

      id = R.id.vodSeekBar;
      SeekBar vodSeekBar = ViewBindings.findChildViewById(rootView, id);
      if (vodSeekBar == null) {
        break missingId;
      }

      // Final check; getting past it means all 35 child lookups succeeded.
      id = R.id.zapProgress;
      ProgressBar zapProgress = ViewBindings.findChildViewById(rootView, id);
      if (zapProgress == null) {
        break missingId;
      }

      // The FrameLayout cast happens only after every lookup, so a tree whose root has another
      // type finds all children and then throws ClassCastException here, not the missing-view
      // error.
      return new ActivityPlayerBinding((FrameLayout) rootView, audioButton, channelInfoOverlay,
          channelLogo, channelName, channelNumber, closeMiniGuide, dismissNextEpisode,
          fullscreenLoading, lastChannels, livePlayPause, miniGuideHint, miniGuideList,
          miniGuidePanel, miniGuideTitle, nextEpisodeCard, nextEpisodeCountdown, nextEpisodeTitle,
          nextProgram, nowPlayingTitle, playNextEpisode, playbackDiagnostics, playerView,
          programTime, programTitle, skipIntroButton, subtitlesButton, vodAspectButton, vodControls,
          vodDuration, vodForward, vodPlayPause, vodPosition, vodRewind, vodSeekBar, zapProgress);
    }
    // Turns the numeric ID into a full resource name, for example
    // "com.alroro.dinotv:id/zapProgress", so the message names the view. If the ID is not a
    // known resource, getResourceName throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    // Reports a missing view as NullPointerException with its resource name rather than returning
    // null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
