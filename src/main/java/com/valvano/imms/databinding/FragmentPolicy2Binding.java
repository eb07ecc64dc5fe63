/*
 * Collects the views of the fragment_policy2 layout, four TextViews, a Guideline and a WebView,
 * into public final fields on one object. Callers get an instance from inflate, which inflates the
 * layout and hands the root to bind, or from bind directly on an existing tree. bind resolves the
 * children in a fixed order and stops at the first missing one with a NullPointerException naming
 * its ID.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

public final class FragmentPolicy2Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView back;

  @NonNull
  public final TextView content;

  @NonNull
  public final Guideline guideLine;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final TextView quickAcces;

  @NonNull
  public final TextView userGuide;

  @NonNull
  public final WebView web;

  /**
   * Only bind calls this, after each child lookup returned non-null, so every field of an instance
   * is set and non-null.
   */
  private FragmentPolicy2Binding(@NonNull ConstraintLayout rootView, @NonNull TextView back,
      @NonNull TextView content, @NonNull Guideline guideLine, @NonNull ConstraintLayout main,
      @NonNull TextView quickAcces, @NonNull TextView userGuide, @NonNull WebView web) {
    this.rootView = rootView;
    this.back = back;
    this.content = content;
    this.guideLine = guideLine;
    this.main = main;
    this.quickAcces = quickAcces;
    this.userGuide = userGuide;
    this.web = web;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPolicy2Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent true, parent must be non-null, since addView is called on it; the inflater
   * itself never attaches.
   */
  @NonNull
  public static FragmentPolicy2Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_policy2, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPolicy2Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.back;
      TextView back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.guideLine;
      Guideline guideLine = ViewBindings.findChildViewById(rootView, id);
      if (guideLine == null) {
        break missingId;
      }

      // main is the root itself, cast to ConstraintLayout, with no lookup or null check. id is
      // left unchanged here, and the next lookup reassigns it before any break can happen.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.quickAcces;
      TextView quickAcces = ViewBindings.findChildViewById(rootView, id);
      if (quickAcces == null) {
        break missingId;
      }

      id = R.id.userGuide;
      TextView userGuide = ViewBindings.findChildViewById(rootView, id);
      if (userGuide == null) {
        break missingId;
      }

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      return new FragmentPolicy2Binding((ConstraintLayout) rootView, back, content, guideLine, main,
          quickAcces, userGuide, web);
    }
    // For example, if the layout lacks userGuide, id is R.id.userGuide at this point and the
    // message ends with its resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
