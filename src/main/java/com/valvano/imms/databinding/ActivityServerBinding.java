/*
 * Binds the activity_server layout into one object with a public final field per view, so callers
 * read views without repeated lookups. Instances come only from bind, either called directly on an
 * already inflated tree or reached through inflate, which inflates the layout first. bind looks up
 * each required child by ID and throws a NullPointerException naming the first one it can't find.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

public final class ActivityServerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Guideline ipLine;

  @NonNull
  public final TextView ipSetting;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final ConstraintLayout server;

  @NonNull
  public final TextView systemIp;

  private ActivityServerBinding(@NonNull ConstraintLayout rootView, @NonNull Guideline ipLine,
      @NonNull TextView ipSetting, @NonNull ConstraintLayout main,
      @NonNull ConstraintLayout server, @NonNull TextView systemIp) {
    this.rootView = rootView;
    this.ipLine = ipLine;
    this.ipSetting = ipSetting;
    this.main = main;
    this.server = server;
    this.systemIp = systemIp;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityServerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent is passed to the inflater only so the root can get layout parameters from it.
   * Attaching happens separately through addView, so attachToParent true requires a non-null
   * parent.
   */
  @NonNull
  public static ActivityServerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_server, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityServerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is assigned before each lookup so that, after a break, it still holds the ID that was
      // not found. For example, with ipSetting absent, the message ends with the resource name of
      // R.id.ipSetting.
      id = R.id.ipLine;
      Guideline ipLine = ViewBindings.findChildViewById(rootView, id);
      if (ipLine == null) {
        break missingId;
      }

      id = R.id.ipSetting;
      TextView ipSetting = ViewBindings.findChildViewById(rootView, id);
      if (ipSetting == null) {
        break missingId;
      }

      // main is the root itself, not a looked-up child, so main and getRoot() return the same
      // object and need no null check.
      ConstraintLayout main = (ConstraintLayout) rootView;

      // server is a ConstraintLayout searched for among the root's descendants, so it is a
      // different object from the root that main refers to.
      id = R.id.server;
      ConstraintLayout server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.systemIp;
      TextView systemIp = ViewBindings.findChildViewById(rootView, id);
      if (systemIp == null) {
        break missingId;
      }

      return new ActivityServerBinding((ConstraintLayout) rootView, ipLine, ipSetting, main, server,
          systemIp);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
