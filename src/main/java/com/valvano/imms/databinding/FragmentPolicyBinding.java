/*
 * Binds the fragment_policy layout, a ConstraintLayout root with a TextView, an ImageView and a
 * WebView, into fields on one object. inflate inflates the layout and calls bind. bind checks
 * content, iv and web in that order and throws a NullPointerException naming the first missing ID;
 * main is the root itself.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

public final class FragmentPolicyBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView content;

  @NonNull
  public final ImageView iv;

  @NonNull
  public final ConstraintLayout main;

  @NonNull
  public final WebView web;

  private FragmentPolicyBinding(@NonNull ConstraintLayout rootView, @NonNull TextView content,
      @NonNull ImageView iv, @NonNull ConstraintLayout main, @NonNull WebView web) {
    this.rootView = rootView;
    this.content = content;
    this.iv = iv;
    this.main = main;
    this.web = web;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater gets the parent only for layout parameters and never attaches the root. addView
   * does that when attachToParent is true, which then needs a non-null parent.
   */
  @NonNull
  public static FragmentPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_policy, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPolicyBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.content;
      TextView content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.iv;
      ImageView iv = ViewBindings.findChildViewById(rootView, id);
      if (iv == null) {
        break missingId;
      }

      // No lookup here: main is the root view, so it can't be missing. id keeps R.id.iv until the
      // lookup for web reassigns it.
      ConstraintLayout main = (ConstraintLayout) rootView;

      id = R.id.web;
      WebView web = ViewBindings.findChildViewById(rootView, id);
      if (web == null) {
        break missingId;
      }

      return new FragmentPolicyBinding((ConstraintLayout) rootView, content, iv, main, web);
    }
    // For example, a layout without web reaches here with id equal to R.id.web, and
    // getResourceName gives the name that ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
