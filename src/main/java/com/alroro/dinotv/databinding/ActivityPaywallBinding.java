/*
 * Holds typed references to the paywall layout's feature table and four text views, plus its
 * scrolling root. inflate builds the layout from its resource and passes the root to bind, which
 * can also wrap an existing hierarchy. bind looks up each view in a fixed order and throws a
 * NullPointerException naming the first absent one, so an instance exists only when all five views
 * are found and the root is a ScrollView.
 */
package com.alroro.dinotv.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.alroro.dinotv.R;

public final class ActivityPaywallBinding implements ViewBinding {
  /**
   * Typed as ScrollView because bind casts its argument to that class, a cast that runs only after
   * all five child lookups succeed.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout featureTable;

  @NonNull
  public final TextView paywallClose;

  @NonNull
  public final TextView paywallCta;

  @NonNull
  public final TextView paywallFooter;

  @NonNull
  public final TextView paywallRestore;

  private ActivityPaywallBinding(@NonNull ScrollView rootView,
      @NonNull LinearLayout featureTable, @NonNull TextView paywallClose,
      @NonNull TextView paywallCta, @NonNull TextView paywallFooter,
      @NonNull TextView paywallRestore) {
    this.rootView = rootView;
    this.featureTable = featureTable;
    this.paywallClose = paywallClose;
    this.paywallCta = paywallCta;
    this.paywallFooter = paywallFooter;
    this.paywallRestore = paywallRestore;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPaywallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPaywallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates without attaching, so the returned view is the layout root and not the
    // parent; parent, when given, only shapes layout parameters until addView attaches it, which
    // requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_paywall, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPaywallBinding bind(@NonNull View rootView) {
    // Stops at the first missing view; id then holds the ID to report.
    int id;
    // Lookups run featureTable, paywallClose, paywallCta, paywallFooter, paywallRestore; if
    // paywallCta and paywallRestore are both absent, id stops at R.id.paywallCta and only that
    // name appears in the exception.
    missingId: {
      id = R.id.featureTable;
      LinearLayout featureTable = ViewBindings.findChildViewById(rootView, id);
      if (featureTable == null) {
        break missingId;
      }

      id = R.id.paywallClose;
      TextView paywallClose = ViewBindings.findChildViewById(rootView, id);
      if (paywallClose == null) {
        break missingId;
      }

      id = R.id.paywallCta;
      TextView paywallCta = ViewBindings.findChildViewById(rootView, id);
      if (paywallCta == null) {
        break missingId;
      }

      id = R.id.paywallFooter;
      TextView paywallFooter = ViewBindings.findChildViewById(rootView, id);
      if (paywallFooter == null) {
        break missingId;
      }

      id = R.id.paywallRestore;
      TextView paywallRestore = ViewBindings.findChildViewById(rootView, id);
      if (paywallRestore == null) {
        break missingId;
      }

      // Reached only when every lookup returned non-null; a root of another class fails here with
      // ClassCastException.
      return new ActivityPaywallBinding((ScrollView) rootView, featureTable, paywallClose,
          paywallCta, paywallFooter, paywallRestore);
    }
    // Reached only through a break, so id names the missing view; getResourceName throws
    // Resources.NotFoundException if the ID has no resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
