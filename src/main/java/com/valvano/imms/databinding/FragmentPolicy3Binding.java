/*
 * Binds the fragment_policy3 layout into public final fields: a ConstraintLayout root with text
 * views, a Guideline, a plain View called line and a WebView. inflate inflates the layout and
 * passes the root to bind, and bind may also be used on a tree inflated elsewhere. bind looks up
 * every child in a fixed order and throws a NullPointerException naming the first ID it can't
 * find, so a returned instance never has a null field.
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

public final class FragmentPolicy3Binding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final Guideline guideLine;

  /**
   * Typed only as View, so callers must cast it before using any widget-specific methods.
   */
  @NonNull
  public final View line;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final TextView quickAcces;

  @NonNull
  public final TextView userGuide;

  @NonNull
  public final WebView web;

  private FragmentPolicy3Binding(@NonNull ConstraintLayout rootView, @NonNull TextView content,
      @NonNull Guideline guideLine, @NonNull View line, @NonNull ConstraintLayout main,
      @NonNull TextView quickAcces, @NonNull TextView userGuide, @NonNull WebView web) {
    this.rootView = rootView;
    this.content = content;
    this.guideLine = guideLine;
    this.line = line;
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

  /**
   * Same as the three-argument form with no parent and no attach, so the root gets no container
   * layout parameters.
   */
  @NonNull
  public static FragmentPolicy3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPolicy3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is left to addView below, which runs only when attachToParent is true and then
    // requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_policy3, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPolicy3Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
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

      id = R.id.line;
      // findChildViewById is generic, so the declared type decides the result type. A plain View
      // accepts whatever widget carries this ID.
      View line = ViewBindings.findChildViewById(rootView, id);
      if (line == null) {
        break missingId;
      }

      // The root doubles as main, so getRoot() and main return the same object.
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

      return new FragmentPolicy3Binding((ConstraintLayout) rootView, content, guideLine, line, main,
          quickAcces, userGuide, web);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
