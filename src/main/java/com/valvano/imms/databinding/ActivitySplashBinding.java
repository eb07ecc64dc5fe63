/*
 * Gives typed access to the views of the splash layout. Either inflate overload builds the view
 * tree and hands its root to bind. bind looks up each required child by id in a fixed order and
 * passes all ten views, with the root, to the private constructor, and getRoot then returns that
 * root. If the layout lacks any one of the ids, bind throws a NullPointerException naming it, so a
 * caller never receives a partly filled binding.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.valvano.imms.R;

/**
 * Holds the views of R.layout.activity_splash: the splash image iv and the first-start guide
 * (viewpager, title, descrip and the five indicators inside indicates). No field is ever null.
 */
public final class ActivitySplashBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot. bind casts the root it is given to
   * ConstraintLayout, so a root of any other type throws ClassCastException, and it does so only
   * after every id lookup has succeeded.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView descrip;

  /**
   * The five indicators are typed as plain View, so only View methods are available on them
   * without a cast.
   */
  @NonNull
  public final View indicate1;

  @NonNull
  public final View indicate2;

  @NonNull
  public final View indicate3;

  @NonNull
  public final View indicate4;

  @NonNull
  public final View indicate5;

  @NonNull
  public final LinearLayout indicates;

  @NonNull
  public final ImageView iv;

  @NonNull
  public final TextView title;

  @NonNull
  public final ViewPager viewpager;

  /**
   * Private, so an instance can only come from bind, called directly or through inflate. The
   * arguments arrive in the same order in which bind looks the views up.
   */
  private ActivitySplashBinding(@NonNull ConstraintLayout rootView, @NonNull TextView descrip,
      @NonNull View indicate1, @NonNull View indicate2, @NonNull View indicate3,
      @NonNull View indicate4, @NonNull View indicate5, @NonNull LinearLayout indicates,
      @NonNull ImageView iv, @NonNull TextView title, @NonNull ViewPager viewpager) {
    this.rootView = rootView;
    this.descrip = descrip;
    this.indicate1 = indicate1;
    this.indicate2 = indicate2;
    this.indicate3 = indicate3;
    this.indicate4 = indicate4;
    this.indicate5 = indicate5;
    this.indicates = indicates;
    this.iv = iv;
    this.title = title;
    this.viewpager = viewpager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the inflater has no parent from which to build LayoutParams. The root's
    // layout_ attributes therefore take no effect until a caller adds it to some parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySplashBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater, so root is this layout's own top-level view.
    View root = inflater.inflate(R.layout.activity_splash, parent, false);
    // attachToParent needs a non-null parent; a null one throws in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySplashBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups stop at the first missing view, and id then names that view.
    missingId: {
      // descrip is checked first, so when several ids are missing the exception names descrip.
      // Likewise a missing indicate3 is reported before a missing title.
      id = R.id.descrip;
      TextView descrip = ViewBindings.findChildViewById(rootView, id);
      if (descrip == null) {
        break missingId;
      }

      id = R.id.indicate1;
      View indicate1 = ViewBindings.findChildViewById(rootView, id);
      if (indicate1 == null) {
        break missingId;
      }

      id = R.id.indicate2;
      View indicate2 = ViewBindings.findChildViewById(rootView, id);
      if (indicate2 == null) {
        break missingId;
      }

      id = R.id.indicate3;
      View indicate3 = ViewBindings.findChildViewById(rootView, id);
      if (indicate3 == null) {
        break missingId;
      }

      id = R.id.indicate4;
      View indicate4 = ViewBindings.findChildViewById(rootView, id);
      if (indicate4 == null) {
        break missingId;
      }

      id = R.id.indicate5;
      View indicate5 = ViewBindings.findChildViewById(rootView, id);
      if (indicate5 == null) {
        break missingId;
      }

      id = R.id.indicates;
      LinearLayout indicates = ViewBindings.findChildViewById(rootView, id);
      if (indicates == null) {
        break missingId;
      }

      id = R.id.iv;
      ImageView iv = ViewBindings.findChildViewById(rootView, id);
      if (iv == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.viewpager;
      ViewPager viewpager = ViewBindings.findChildViewById(rootView, id);
      if (viewpager == null) {
        break missingId;
      }

      return new ActivitySplashBinding((ConstraintLayout) rootView, descrip, indicate1, indicate2,
          indicate3, indicate4, indicate5, indicates, iv, title, viewpager);
    }
    // getResourceName returns a package:type/entry string, so a missing title gives a message
    // ending in id/title.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
