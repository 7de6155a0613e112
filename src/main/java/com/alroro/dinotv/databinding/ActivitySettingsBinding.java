/*
 * Binds the settings layout to typed view references, so callers reach each row, switch, label and
 * progress bar through a field rather than through repeated id lookups. Both inflate overloads
 * turn R.layout.activity_settings into a view tree and hand its root to bind. bind resolves every
 * required id below that root in a fixed order and builds the object only when all of them are
 * present. If any lookup comes back null, bind throws a NullPointerException naming the first
 * absent id, so no binding is ever returned with a null field. After construction, none of the
 * references change.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

/**
 * Holds one final reference for each view id the settings layout must contain, plus the ScrollView
 * root. Field names match the id names used in bind, so aboutApp comes from R.id.aboutApp.
 * Instances come only from bind, whether directly or through inflate, so code holding a binding
 * may read any field without a null check.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Root of the inflated tree. It is typed as ScrollView because bind casts the view it receives,
   * and it is exposed through getRoot rather than as a public field, unlike the child views.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The child references below are public and final. Callers may change each view's own state, but
   * they cannot point a field at a different view once the binding exists.
   */
  @NonNull
  public final LinearLayout aboutApp;

  @NonNull
  public final LinearLayout autoRefreshGuide;

  @NonNull
  public final LinearLayout backToGuide;

  /**
   * Typed SwitchCompat, so in bind the result of the lookup for this id is cast to SwitchCompat at
   * the assignment. If the layout holds a view of another class under this id, bind throws
   * ClassCastException there instead of NullPointerException; the same holds for every field whose
   * type is narrower than View.
   */
  @NonNull
  public final SwitchCompat channelChangeHaptics;

  @NonNull
  public final LinearLayout clearGuideCache;

  @NonNull
  public final LinearLayout clearImageCache;

  @NonNull
  public final LinearLayout clearRecent;

  /**
   * One of the ProgressBar references. Like every other field it is required by bind, so the
   * element must stay in the layout even when its visibility is GONE; only removing it, or
   * changing its id, makes bind fail.
   */
  @NonNull
  public final ProgressBar cloudBackupProgress;

  @NonNull
  public final LinearLayout cloudBackupRow;

  @NonNull
  public final LinearLayout cloudLinkRow;

  @NonNull
  public final ProgressBar cloudRestoreProgress;

  @NonNull
  public final LinearLayout cloudRestoreRow;

  @NonNull
  public final LinearLayout cloudSignInRow;

  @NonNull
  public final TextView cloudSignInText;

  @NonNull
  public final TextView cloudSyncStatus;

  @NonNull
  public final SwitchCompat compactSearchSwitch;

  @NonNull
  public final SwitchCompat debugLogging;

  @NonNull
  public final LinearLayout developerSectionCard;

  @NonNull
  public final TextView developerSectionTitle;

  @NonNull
  public final LinearLayout deviceMode;

  @NonNull
  public final TextView deviceModeSubtitle;

  @NonNull
  public final TextView deviceModeValue;

  @NonNull
  public final SwitchCompat enforceDeviceLimit;

  @NonNull
  public final TextView epgAutoRefreshValue;

  @NonNull
  public final LinearLayout epgDiagnostics;

  @NonNull
  public final LinearLayout exitApp;

  @NonNull
  public final SwitchCompat forceLockedSwitch;

  @NonNull
  public final SwitchCompat fpsCounter;

  @NonNull
  public final SwitchCompat groupedFavorites;

  @NonNull
  public final LinearLayout guideFontSize;

  /**
   * Declared as plain View, so bind accepts a view of any class under R.id.guideFontSizeDivider.
   * The layout element's type can change without touching this class, which is not true of the
   * typed fields.
   */
  @NonNull
  public final View guideFontSizeDivider;

  @NonNull
  public final LinearLayout guideOptions;

  @NonNull
  public final SwitchCompat hideMultiviewSwitch;

  @NonNull
  public final SwitchCompat hideMyMediaSwitch;

  @NonNull
  public final SwitchCompat hideNavLabelsSwitch;

  @NonNull
  public final SwitchCompat hideVodSwitch;

  @NonNull
  public final TextView lastRefresh;

  @NonNull
  public final LinearLayout logOut;

  @NonNull
  public final LinearLayout manageDevices;

  @NonNull
  public final LinearLayout manageLockRow;

  @NonNull
  public final TextView manageLockSubtitle;

  @NonNull
  public final SwitchCompat manageLockSwitch;

  @NonNull
  public final LinearLayout manageProviders;

  @NonNull
  public final LinearLayout navBarSectionCard;

  @NonNull
  public final TextView navBarSectionTitle;

  @NonNull
  public final SwitchCompat networkStatistics;

  @NonNull
  public final LinearLayout openMultiview;

  @NonNull
  public final LinearLayout parentalControls;

  @NonNull
  public final TextView parentalControlsSubtitle;

  @NonNull
  public final SwitchCompat paywallSwitch;

  @NonNull
  public final LinearLayout playbackMode;

  @NonNull
  public final LinearLayout proStatusBanner;

  @NonNull
  public final TextView proStatusChevron;

  @NonNull
  public final TextView proStatusText;

  @NonNull
  public final LinearLayout refreshPlaylistEpg;

  @NonNull
  public final View resumeDivider;

  @NonNull
  public final SwitchCompat resumeLastChannel;

  @NonNull
  public final ProgressBar settingsLoading;

  @NonNull
  public final TextView supportIdCopy;

  @NonNull
  public final LinearLayout supportIdRow;

  @NonNull
  public final TextView supportIdValue;

  @NonNull
  public final LinearLayout swipeChannelSensitivity;

  @NonNull
  public final TextView swipeChannelSensitivityValue;

  @NonNull
  public final LinearLayout testCrashlytics;

  @NonNull
  public final LinearLayout themePicker;

  @NonNull
  public final TextView themeValue;

  @NonNull
  public final SwitchCompat trialSwitch;

  /**
   * Private, so bind is the only way to create an instance, and every argument has therefore
   * passed a null check. Parameters are positional and many share a type, with long runs of
   * LinearLayout and TextView slots. An argument out of order in the call at the end of bind would
   * still compile and would silently wire a field to the wrong view.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout aboutApp,
      @NonNull LinearLayout autoRefreshGuide, @NonNull LinearLayout backToGuide,
      @NonNull SwitchCompat channelChangeHaptics, @NonNull LinearLayout clearGuideCache,
      @NonNull LinearLayout clearImageCache, @NonNull LinearLayout clearRecent,
      @NonNull ProgressBar cloudBackupProgress, @NonNull LinearLayout cloudBackupRow,
      @NonNull LinearLayout cloudLinkRow, @NonNull ProgressBar cloudRestoreProgress,
      @NonNull LinearLayout cloudRestoreRow, @NonNull LinearLayout cloudSignInRow,
      @NonNull TextView cloudSignInText, @NonNull TextView cloudSyncStatus,
      @NonNull SwitchCompat compactSearchSwitch, @NonNull SwitchCompat debugLogging,
      @NonNull LinearLayout developerSectionCard, @NonNull TextView developerSectionTitle,
      @NonNull LinearLayout deviceMode, @NonNull TextView deviceModeSubtitle,
      @NonNull TextView deviceModeValue, @NonNull SwitchCompat enforceDeviceLimit,
      @NonNull TextView epgAutoRefreshValue, @NonNull LinearLayout epgDiagnostics,
      @NonNull LinearLayout exitApp, @NonNull SwitchCompat forceLockedSwitch,
      @NonNull SwitchCompat fpsCounter, @NonNull SwitchCompat groupedFavorites,
      @NonNull LinearLayout guideFontSize, @NonNull View guideFontSizeDivider,
      @NonNull LinearLayout guideOptions, @NonNull SwitchCompat hideMultiviewSwitch,
      @NonNull SwitchCompat hideMyMediaSwitch, @NonNull SwitchCompat hideNavLabelsSwitch,
      @NonNull SwitchCompat hideVodSwitch, @NonNull TextView lastRefresh,
      @NonNull LinearLayout logOut, @NonNull LinearLayout manageDevices,
      @NonNull LinearLayout manageLockRow, @NonNull TextView manageLockSubtitle,
      @NonNull SwitchCompat manageLockSwitch, @NonNull LinearLayout manageProviders,
      @NonNull LinearLayout navBarSectionCard, @NonNull TextView navBarSectionTitle,
      @NonNull SwitchCompat networkStatistics, @NonNull LinearLayout openMultiview,
      @NonNull LinearLayout parentalControls, @NonNull TextView parentalControlsSubtitle,
      @NonNull SwitchCompat paywallSwitch, @NonNull LinearLayout playbackMode,
      @NonNull LinearLayout proStatusBanner, @NonNull TextView proStatusChevron,
      @NonNull TextView proStatusText, @NonNull LinearLayout refreshPlaylistEpg,
      @NonNull View resumeDivider, @NonNull SwitchCompat resumeLastChannel,
      @NonNull ProgressBar settingsLoading, @NonNull TextView supportIdCopy,
      @NonNull LinearLayout supportIdRow, @NonNull TextView supportIdValue,
      @NonNull LinearLayout swipeChannelSensitivity, @NonNull TextView swipeChannelSensitivityValue,
      @NonNull LinearLayout testCrashlytics, @NonNull LinearLayout themePicker,
      @NonNull TextView themeValue, @NonNull SwitchCompat trialSwitch) {
    // Each parameter goes to the field of the same name. Adding a view means adding a field, a
    // parameter, an assignment here, a lookup in bind and an argument in bind's constructor call,
    // all kept in the same relative position.
    this.rootView = rootView;
    this.aboutApp = aboutApp;
    this.autoRefreshGuide = autoRefreshGuide;
    this.backToGuide = backToGuide;
    this.channelChangeHaptics = channelChangeHaptics;
    this.clearGuideCache = clearGuideCache;
    this.clearImageCache = clearImageCache;
    this.clearRecent = clearRecent;
    this.cloudBackupProgress = cloudBackupProgress;
    this.cloudBackupRow = cloudBackupRow;
    this.cloudLinkRow = cloudLinkRow;
    this.cloudRestoreProgress = cloudRestoreProgress;
    this.cloudRestoreRow = cloudRestoreRow;
    this.cloudSignInRow = cloudSignInRow;
    this.cloudSignInText = cloudSignInText;
    this.cloudSyncStatus = cloudSyncStatus;
    this.compactSearchSwitch = compactSearchSwitch;
    this.debugLogging = debugLogging;
    this.developerSectionCard = developerSectionCard;
    this.developerSectionTitle = developerSectionTitle;
    this.deviceMode = deviceMode;
    this.deviceModeSubtitle = deviceModeSubtitle;
    this.deviceModeValue = deviceModeValue;
    this.enforceDeviceLimit = enforceDeviceLimit;
    this.epgAutoRefreshValue = epgAutoRefreshValue;
    this.epgDiagnostics = epgDiagnostics;
    this.exitApp = exitApp;
    this.forceLockedSwitch = forceLockedSwitch;
    this.fpsCounter = fpsCounter;
    this.groupedFavorites = groupedFavorites;
    this.guideFontSize = guideFontSize;
    this.guideFontSizeDivider = guideFontSizeDivider;
    this.guideOptions = guideOptions;
    this.hideMultiviewSwitch = hideMultiviewSwitch;
    this.hideMyMediaSwitch = hideMyMediaSwitch;
    this.hideNavLabelsSwitch = hideNavLabelsSwitch;
    this.hideVodSwitch = hideVodSwitch;
    this.lastRefresh = lastRefresh;
    this.logOut = logOut;
    this.manageDevices = manageDevices;
    this.manageLockRow = manageLockRow;
    this.manageLockSubtitle = manageLockSubtitle;
    this.manageLockSwitch = manageLockSwitch;
    this.manageProviders = manageProviders;
    this.navBarSectionCard = navBarSectionCard;
    this.navBarSectionTitle = navBarSectionTitle;
    this.networkStatistics = networkStatistics;
    this.openMultiview = openMultiview;
    this.parentalControls = parentalControls;
    this.parentalControlsSubtitle = parentalControlsSubtitle;
    this.paywallSwitch = paywallSwitch;
    this.playbackMode = playbackMode;
    this.proStatusBanner = proStatusBanner;
    this.proStatusChevron = proStatusChevron;
    this.proStatusText = proStatusText;
    this.refreshPlaylistEpg = refreshPlaylistEpg;
    this.resumeDivider = resumeDivider;
    this.resumeLastChannel = resumeLastChannel;
    this.settingsLoading = settingsLoading;
    this.supportIdCopy = supportIdCopy;
    this.supportIdRow = supportIdRow;
    this.supportIdValue = supportIdValue;
    this.swipeChannelSensitivity = swipeChannelSensitivity;
    this.swipeChannelSensitivityValue = swipeChannelSensitivityValue;
    this.testCrashlytics = testCrashlytics;
    this.themePicker = themePicker;
    this.themeValue = themeValue;
    this.trialSwitch = trialSwitch;
  }

  /**
   * Satisfies ViewBinding.getRoot with the narrower ScrollView return type, so callers get the
   * scroll container without a cast. It is the top of the tree that every field lives under.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, then binds. With a null parent, LayoutInflater does
   * not build LayoutParams for the root from its layout attributes, so whoever later adds the root
   * to a container supplies them.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here even when attachToParent is true. When LayoutInflater attaches,
    // it returns the parent rather than the inflated view, and bind needs the inflated root.
    // Passing parent still lets the inflater build the root's LayoutParams to suit that parent.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // When attachment is requested, the inflated root is added as the parent's last child before
    // bind runs. If bind then throws, the view has already been added and stays in the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Works on a tree that is already inflated, not only on one from inflate. rootView must be a
   * ScrollView and must contain every id looked up below. The call either returns a fully
   * populated binding or throws; there is no partial result.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Looks up each required view in turn; the first missing one leaves the block
    // with its id kept for the error message.
    int id;
    // A labeled block stands in for early throws. Each failed check breaks to the single throw
    // after the block, and the only normal way out of the block is the return at its end. Reaching
    // the code after the block therefore always means that one lookup returned null.
    missingId: {
      // Trace: with aboutApp present and autoRefreshGuide absent, the second check breaks while id
      // equals R.id.autoRefreshGuide. None of the later ids are looked up, so only that name
      // reaches the message even if other views are also absent.
      id = R.id.aboutApp;
      // Each lookup is a separate search of rootView's subtree, so the cost of bind grows with the
      // number of ids times the size of the tree. That cost is paid once, at bind time, and not on
      // later field reads.
      LinearLayout aboutApp = ViewBindings.findChildViewById(rootView, id);
      if (aboutApp == null) {
        break missingId;
      }

      id = R.id.autoRefreshGuide;
      LinearLayout autoRefreshGuide = ViewBindings.findChildViewById(rootView, id);
      if (autoRefreshGuide == null) {
        break missingId;
      }

      id = R.id.backToGuide;
      LinearLayout backToGuide = ViewBindings.findChildViewById(rootView, id);
      if (backToGuide == null) {
        break missingId;
      }

      id = R.id.channelChangeHaptics;
      SwitchCompat channelChangeHaptics = ViewBindings.findChildViewById(rootView, id);
      if (channelChangeHaptics == null) {
        break missingId;
      }

      id = R.id.clearGuideCache;
      LinearLayout clearGuideCache = ViewBindings.findChildViewById(rootView, id);
      if (clearGuideCache == null) {
        break missingId;
      }

      id = R.id.clearImageCache;
      LinearLayout clearImageCache = ViewBindings.findChildViewById(rootView, id);
      if (clearImageCache == null) {
        break missingId;
      }

      id = R.id.clearRecent;
      LinearLayout clearRecent = ViewBindings.findChildViewById(rootView, id);
      if (clearRecent == null) {
        break missingId;
      }

      id = R.id.cloudBackupProgress;
      ProgressBar cloudBackupProgress = ViewBindings.findChildViewById(rootView, id);
      if (cloudBackupProgress == null) {
        break missingId;
      }

      id = R.id.cloudBackupRow;
      LinearLayout cloudBackupRow = ViewBindings.findChildViewById(rootView, id);
      if (cloudBackupRow == null) {
        break missingId;
      }

      id = R.id.cloudLinkRow;
      LinearLayout cloudLinkRow = ViewBindings.findChildViewById(rootView, id);
      if (cloudLinkRow == null) {
        break missingId;
      }

      id = R.id.cloudRestoreProgress;
      ProgressBar cloudRestoreProgress = ViewBindings.findChildViewById(rootView, id);
      if (cloudRestoreProgress == null) {
        break missingId;
      }

      id = R.id.cloudRestoreRow;
      LinearLayout cloudRestoreRow = ViewBindings.findChildViewById(rootView, id);
      if (cloudRestoreRow == null) {
        break missingId;
      }

      id = R.id.cloudSignInRow;
      LinearLayout cloudSignInRow = ViewBindings.findChildViewById(rootView, id);
      if (cloudSignInRow == null) {
        break missingId;
      }

      id = R.id.cloudSignInText;
      TextView cloudSignInText = ViewBindings.findChildViewById(rootView, id);
      if (cloudSignInText == null) {
        break missingId;
      }

      id = R.id.cloudSyncStatus;
      TextView cloudSyncStatus = ViewBindings.findChildViewById(rootView, id);
      if (cloudSyncStatus == null) {
        break missingId;
      }

      id = R.id.compactSearchSwitch;
      SwitchCompat compactSearchSwitch = ViewBindings.findChildViewById(rootView, id);
      if (compactSearchSwitch == null) {
        break missingId;
      }

      id = R.id.debugLogging;
      SwitchCompat debugLogging = ViewBindings.findChildViewById(rootView, id);
      if (debugLogging == null) {
        break missingId;
      }

      id = R.id.developerSectionCard;
      LinearLayout developerSectionCard = ViewBindings.findChildViewById(rootView, id);
      if (developerSectionCard == null) {
        break missingId;
      }

      id = R.id.developerSectionTitle;
      TextView developerSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (developerSectionTitle == null) {
        break missingId;
      }

      id = R.id.deviceMode;
      LinearLayout deviceMode = ViewBindings.findChildViewById(rootView, id);
      if (deviceMode == null) {
        break missingId;
      }

      id = R.id.deviceModeSubtitle;
      TextView deviceModeSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (deviceModeSubtitle == null) {
        break missingId;
      }

      id = R.id.deviceModeValue;
      TextView deviceModeValue = ViewBindings.findChildViewById(rootView, id);
      if (deviceModeValue == null) {
        break missingId;
      }

      id = R.id.enforceDeviceLimit;
      SwitchCompat enforceDeviceLimit = ViewBindings.findChildViewById(rootView, id);
      if (enforceDeviceLimit == null) {
        break missingId;
      }

      id = R.id.epgAutoRefreshValue;
      TextView epgAutoRefreshValue = ViewBindings.findChildViewById(rootView, id);
      if (epgAutoRefreshValue == null) {
        break missingId;
      }

      id = R.id.epgDiagnostics;
      LinearLayout epgDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (epgDiagnostics == null) {
        break missingId;
      }

      id = R.id.exitApp;
      LinearLayout exitApp = ViewBindings.findChildViewById(rootView, id);
      if (exitApp == null) {
        break missingId;
      }

      id = R.id.forceLockedSwitch;
      SwitchCompat forceLockedSwitch = ViewBindings.findChildViewById(rootView, id);
      if (forceLockedSwitch == null) {
        break missingId;
      }

      id = R.id.fpsCounter;
      SwitchCompat fpsCounter = ViewBindings.findChildViewById(rootView, id);
      if (fpsCounter == null) {
        break missingId;
      }

      id = R.id.groupedFavorites;
      SwitchCompat groupedFavorites = ViewBindings.findChildViewById(rootView, id);
      if (groupedFavorites == null) {
        break missingId;
      }

      id = R.id.guideFontSize;
      LinearLayout guideFontSize = ViewBindings.findChildViewById(rootView, id);
      if (guideFontSize == null) {
        break missingId;
      }

      // The target type here is View, so no narrowing cast follows the lookup. Only an absent view
      // can make this step fail.
      id = R.id.guideFontSizeDivider;
      View guideFontSizeDivider = ViewBindings.findChildViewById(rootView, id);
      if (guideFontSizeDivider == null) {
        break missingId;
      }

      id = R.id.guideOptions;
      LinearLayout guideOptions = ViewBindings.findChildViewById(rootView, id);
      if (guideOptions == null) {
        break missingId;
      }

      id = R.id.hideMultiviewSwitch;
      SwitchCompat hideMultiviewSwitch = ViewBindings.findChildViewById(rootView, id);
      if (hideMultiviewSwitch == null) {
        break missingId;
      }

      id = R.id.hideMyMediaSwitch;
      SwitchCompat hideMyMediaSwitch = ViewBindings.findChildViewById(rootView, id);
      if (hideMyMediaSwitch == null) {
        break missingId;
      }

      id = R.id.hideNavLabelsSwitch;
      SwitchCompat hideNavLabelsSwitch = ViewBindings.findChildViewById(rootView, id);
      if (hideNavLabelsSwitch == null) {
        break missingId;
      }

      id = R.id.hideVodSwitch;
      SwitchCompat hideVodSwitch = ViewBindings.findChildViewById(rootView, id);
      if (hideVodSwitch == null) {
        break missingId;
      }

      id = R.id.lastRefresh;
      TextView lastRefresh = ViewBindings.findChildViewById(rootView, id);
      if (lastRefresh == null) {
        break missingId;
      }

      id = R.id.logOut;
      LinearLayout logOut = ViewBindings.findChildViewById(rootView, id);
      if (logOut == null) {
        break missingId;
      }

      id = R.id.manageDevices;
      LinearLayout manageDevices = ViewBindings.findChildViewById(rootView, id);
      if (manageDevices == null) {
        break missingId;
      }

      id = R.id.manageLockRow;
      LinearLayout manageLockRow = ViewBindings.findChildViewById(rootView, id);
      if (manageLockRow == null) {
        break missingId;
      }

      id = R.id.manageLockSubtitle;
      TextView manageLockSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (manageLockSubtitle == null) {
        break missingId;
      }

      id = R.id.manageLockSwitch;
      SwitchCompat manageLockSwitch = ViewBindings.findChildViewById(rootView, id);
      if (manageLockSwitch == null) {
        break missingId;
      }

      id = R.id.manageProviders;
      LinearLayout manageProviders = ViewBindings.findChildViewById(rootView, id);
      if (manageProviders == null) {
        break missingId;
      }

      id = R.id.navBarSectionCard;
      LinearLayout navBarSectionCard = ViewBindings.findChildViewById(rootView, id);
      if (navBarSectionCard == null) {
        break missingId;
      }

      id = R.id.navBarSectionTitle;
      TextView navBarSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (navBarSectionTitle == null) {
        break missingId;
      }

      id = R.id.networkStatistics;
      SwitchCompat networkStatistics = ViewBindings.findChildViewById(rootView, id);
      if (networkStatistics == null) {
        break missingId;
      }

      id = R.id.openMultiview;
      LinearLayout openMultiview = ViewBindings.findChildViewById(rootView, id);
      if (openMultiview == null) {
        break missingId;
      }

      id = R.id.parentalControls;
      LinearLayout parentalControls = ViewBindings.findChildViewById(rootView, id);
      if (parentalControls == null) {
        break missingId;
      }

      id = R.id.parentalControlsSubtitle;
      TextView parentalControlsSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (parentalControlsSubtitle == null) {
        break missingId;
      }

      id = R.id.paywallSwitch;
      SwitchCompat paywallSwitch = ViewBindings.findChildViewById(rootView, id);
      if (paywallSwitch == null) {
        break missingId;
      }

      id = R.id.playbackMode;
      LinearLayout playbackMode = ViewBindings.findChildViewById(rootView, id);
      if (playbackMode == null) {
        break missingId;
      }

      id = R.id.proStatusBanner;
      LinearLayout proStatusBanner = ViewBindings.findChildViewById(rootView, id);
      if (proStatusBanner == null) {
        break missingId;
      }

      id = R.id.proStatusChevron;
      TextView proStatusChevron = ViewBindings.findChildViewById(rootView, id);
      if (proStatusChevron == null) {
        break missingId;
      }

      id = R.id.proStatusText;
      TextView proStatusText = ViewBindings.findChildViewById(rootView, id);
      if (proStatusText == null) {
        break missingId;
      }

      id = R.id.refreshPlaylistEpg;
      LinearLayout refreshPlaylistEpg = ViewBindings.findChildViewById(rootView, id);
      if (refreshPlaylistEpg == null) {
        break missingId;
      }

      // Another lookup into a plain View, so any element class under this id passes. The null
      // check below is the only way this step can leave the block.
      id = R.id.resumeDivider;
      View resumeDivider = ViewBindings.findChildViewById(rootView, id);
      if (resumeDivider == null) {
        break missingId;
      }

      id = R.id.resumeLastChannel;
      SwitchCompat resumeLastChannel = ViewBindings.findChildViewById(rootView, id);
      if (resumeLastChannel == null) {
        break missingId;
      }

      id = R.id.settingsLoading;
      ProgressBar settingsLoading = ViewBindings.findChildViewById(rootView, id);
      if (settingsLoading == null) {
        break missingId;
      }

      id = R.id.supportIdCopy;
      TextView supportIdCopy = ViewBindings.findChildViewById(rootView, id);
      if (supportIdCopy == null) {
        break missingId;
      }

      id = R.id.supportIdRow;
      LinearLayout supportIdRow = ViewBindings.findChildViewById(rootView, id);
      if (supportIdRow == null) {
        break missingId;
      }

      id = R.id.supportIdValue;
      TextView supportIdValue = ViewBindings.findChildViewById(rootView, id);
      if (supportIdValue == null) {
        break missingId;
      }

      id = R.id.swipeChannelSensitivity;
      LinearLayout swipeChannelSensitivity = ViewBindings.findChildViewById(rootView, id);
      if (swipeChannelSensitivity == null) {
        break missingId;
      }

      id = R.id.swipeChannelSensitivityValue;
      TextView swipeChannelSensitivityValue = ViewBindings.findChildViewById(rootView, id);
      if (swipeChannelSensitivityValue == null) {
        break missingId;
      }

      id = R.id.testCrashlytics;
      LinearLayout testCrashlytics = ViewBindings.findChildViewById(rootView, id);
      if (testCrashlytics == null) {
        break missingId;
      }

      id = R.id.themePicker;
      LinearLayout themePicker = ViewBindings.findChildViewById(rootView, id);
      if (themePicker == null) {
        break missingId;
      }

      id = R.id.themeValue;
      TextView themeValue = ViewBindings.findChildViewById(rootView, id);
      if (themeValue == null) {
        break missingId;
      }

      // Last lookup. The lookups follow the alphabetical order of the id names, which decides
      // which id is reported when several are absent. The fields and the constructor parameters
      // use the same order.
      id = R.id.trialSwitch;
      SwitchCompat trialSwitch = ViewBindings.findChildViewById(rootView, id);
      if (trialSwitch == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The ScrollView cast throws ClassCastException if
      // rootView is some other view class. That check comes after all the lookups, so a missing id
      // is reported before a wrong root type.
      return new ActivitySettingsBinding((ScrollView) rootView, aboutApp, autoRefreshGuide,
          backToGuide, channelChangeHaptics, clearGuideCache, clearImageCache, clearRecent,
          cloudBackupProgress, cloudBackupRow, cloudLinkRow, cloudRestoreProgress, cloudRestoreRow,
          cloudSignInRow, cloudSignInText, cloudSyncStatus, compactSearchSwitch, debugLogging,
          developerSectionCard, developerSectionTitle, deviceMode, deviceModeSubtitle,
          deviceModeValue, enforceDeviceLimit, epgAutoRefreshValue, epgDiagnostics, exitApp,
          forceLockedSwitch, fpsCounter, groupedFavorites, guideFontSize, guideFontSizeDivider,
          guideOptions, hideMultiviewSwitch, hideMyMediaSwitch, hideNavLabelsSwitch,
          hideVodSwitch, lastRefresh, logOut, manageDevices, manageLockRow, manageLockSubtitle,
          manageLockSwitch, manageProviders, navBarSectionCard, navBarSectionTitle, networkStatistics,
          openMultiview, parentalControls, parentalControlsSubtitle, paywallSwitch, playbackMode,
          proStatusBanner, proStatusChevron, proStatusText, refreshPlaylistEpg, resumeDivider,
          resumeLastChannel, settingsLoading, supportIdCopy, supportIdRow, supportIdValue,
          swipeChannelSensitivity, swipeChannelSensitivityValue, testCrashlytics, themePicker,
          themeValue, trialSwitch);
    }
    // Turns the failing id back into its resource name, in the package:type/entry form. In the
    // trace above it gives com.alroro.dinotv:id/autoRefreshGuide.
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so neither inflate nor bind declares it. For the trace
    // above the message reads "Missing required view with ID:
    // com.alroro.dinotv:id/autoRefreshGuide", and no binding object exists after the throw.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
