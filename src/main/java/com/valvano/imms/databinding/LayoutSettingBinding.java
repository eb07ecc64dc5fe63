/*
 * Maps the layout_setting layout to thirteen typed TextView fields under a ConstraintLayout root.
 * Callers get an instance through inflate, which builds and optionally attaches the tree, or
 * through bind for an existing view. bind checks every required id in order and fails fast on the
 * first missing one. The fields are final, so a binding always reflects the hierarchy it was
 * created from, and a new root needs a new bind call.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

public final class LayoutSettingBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView admin;

  @NonNull
  public final TextView autoSwitch;

  @NonNull
  public final TextView control;

  @NonNull
  public final TextView deviceManager;

  @NonNull
  public final TextView feedback;

  @NonNull
  public final TextView hlepCenter;

  @NonNull
  public final TextView keyStaus;

  @NonNull
  public final TextView kvmStaus;

  @NonNull
  public final TextView language;

  @NonNull
  public final TextView login;

  @NonNull
  public final TextView policy;

  @NonNull
  public final TextView quit;

  @NonNull
  public final TextView version;

  /**
   * Private, so instances come only from bind, which passes a non-null view for each of the
   * thirteen arguments.
   */
  private LayoutSettingBinding(@NonNull ConstraintLayout rootView, @NonNull TextView admin,
      @NonNull TextView autoSwitch, @NonNull TextView control, @NonNull TextView deviceManager,
      @NonNull TextView feedback, @NonNull TextView hlepCenter, @NonNull TextView keyStaus,
      @NonNull TextView kvmStaus, @NonNull TextView language, @NonNull TextView login,
      @NonNull TextView policy, @NonNull TextView quit, @NonNull TextView version) {
    this.rootView = rootView;
    this.admin = admin;
    this.autoSwitch = autoSwitch;
    this.control = control;
    this.deviceManager = deviceManager;
    this.feedback = feedback;
    this.hlepCenter = hlepCenter;
    this.keyStaus = keyStaus;
    this.kvmStaus = kvmStaus;
    this.language = language;
    this.login = login;
    this.policy = policy;
    this.quit = quit;
    this.version = version;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutSettingBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): no layout params from a parent and no
    // attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutSettingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false returns the new root instead of parent, and the optional
    // addView below then attaches it; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.layout_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutSettingBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Thirteen lookups share one id variable, and each assignment comes before its lookup, so a
    // break always leaves id naming the view that was not found. For example, a layout that lacks
    // quit but holds the eleven views checked before it reports quit.
    missingId: {
      id = R.id.admin;
      TextView admin = ViewBindings.findChildViewById(rootView, id);
      if (admin == null) {
        break missingId;
      }

      id = R.id.autoSwitch;
      TextView autoSwitch = ViewBindings.findChildViewById(rootView, id);
      if (autoSwitch == null) {
        break missingId;
      }

      id = R.id.control;
      TextView control = ViewBindings.findChildViewById(rootView, id);
      if (control == null) {
        break missingId;
      }

      id = R.id.deviceManager;
      TextView deviceManager = ViewBindings.findChildViewById(rootView, id);
      if (deviceManager == null) {
        break missingId;
      }

      id = R.id.feedback;
      TextView feedback = ViewBindings.findChildViewById(rootView, id);
      if (feedback == null) {
        break missingId;
      }

      id = R.id.hlepCenter;
      TextView hlepCenter = ViewBindings.findChildViewById(rootView, id);
      if (hlepCenter == null) {
        break missingId;
      }

      id = R.id.keyStaus;
      TextView keyStaus = ViewBindings.findChildViewById(rootView, id);
      if (keyStaus == null) {
        break missingId;
      }

      id = R.id.kvmStaus;
      TextView kvmStaus = ViewBindings.findChildViewById(rootView, id);
      if (kvmStaus == null) {
        break missingId;
      }

      id = R.id.language;
      TextView language = ViewBindings.findChildViewById(rootView, id);
      if (language == null) {
        break missingId;
      }

      id = R.id.login;
      TextView login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      id = R.id.policy;
      TextView policy = ViewBindings.findChildViewById(rootView, id);
      if (policy == null) {
        break missingId;
      }

      id = R.id.quit;
      TextView quit = ViewBindings.findChildViewById(rootView, id);
      if (quit == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // All thirteen lookups have succeeded by this point; the cast ties the binding to a
      // ConstraintLayout root and throws ClassCastException for any other root type.
      return new LayoutSettingBinding((ConstraintLayout) rootView, admin, autoSwitch, control,
          deviceManager, feedback, hlepCenter, keyStaus, kvmStaus, language, login, policy, quit,
          version);
    }
    // The message carries the package-qualified resource name from getResources rather than the
    // bare integer id, so the missing view can be read directly from the error.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
