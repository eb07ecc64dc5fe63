/*
 * Gives typed access to the nine views of the recordings-browser layout. inflate builds the view
 * tree and passes its root to bind. bind resolves each id in turn and stops at the first one it
 * cannot find, throwing a NullPointerException that names it. When all nine are found, they go
 * with the root into the private constructor, and getRoot later returns that root.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;
import com.valvano.nvr.view.ScaleView;

/**
 * Holds the views of R.layout.activity_videos, the recordings browser. container (the player
 * fragment) is a direct child of the root ConstraintLayout and is constrained to back_right and
 * scaleView. No field is ever null.
 */
public final class ActivityVideosBinding implements ViewBinding {
  /**
   * Reached only through getRoot. bind casts its argument to ConstraintLayout after all nine
   * lookups succeed, so a root of another type fails there with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The id back_right becomes the field backRight. It is typed as plain View, so only View methods
   * are reachable without a cast.
   */
  @NonNull
  public final View backRight;

  @NonNull
  public final FrameLayout container;

  @NonNull
  public final TextView picker;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final RecyclerView recyclerTx;

  /**
   * ScaleView comes from com.valvano.nvr.view, outside this package. bind assigns the lookup
   * result to this type, so a view of another class under this id throws ClassCastException
   * instead of the missing-view exception.
   */
  @NonNull
  public final ScaleView scaleView;

  @NonNull
  public final TextView time;

  @NonNull
  public final TextView titleTv;

  /**
   * Private, so instances come only from bind. Parameters follow the lookup order in bind.
   */
  private ActivityVideosBinding(@NonNull ConstraintLayout rootView, @NonNull View backRight,
      @NonNull FrameLayout container, @NonNull TextView picker, @NonNull ProgressBar progress,
      @NonNull RecyclerView recycler, @NonNull RecyclerView recyclerTx,
      @NonNull ScaleView scaleView, @NonNull TextView time, @NonNull TextView titleTv) {
    this.rootView = rootView;
    this.backRight = backRight;
    this.container = container;
    this.picker = picker;
    this.progress = progress;
    this.recycler = recycler;
    this.recyclerTx = recyclerTx;
    this.scaleView = scaleView;
    this.time = time;
    this.titleTv = titleTv;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A given parent is passed to inflate even though attachment is deferred, so the root gets
   * LayoutParams built from that parent before any addView.
   */
  @NonNull
  public static ActivityVideosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater, so root is this layout's own top-level view.
    View root = inflater.inflate(R.layout.activity_videos, parent, false);
    // attachToParent needs a non-null parent; a null one throws in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideosBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups stop at the first missing view, and id then names that view.
    missingId: {
      // back_right is looked up first. If both back_right and titleTv are missing, the message
      // names back_right and titleTv is never searched for.
      id = R.id.back_right;
      View backRight = ViewBindings.findChildViewById(rootView, id);
      if (backRight == null) {
        break missingId;
      }

      id = R.id.container;
      FrameLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.picker;
      TextView picker = ViewBindings.findChildViewById(rootView, id);
      if (picker == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.recyclerTx;
      RecyclerView recyclerTx = ViewBindings.findChildViewById(rootView, id);
      if (recyclerTx == null) {
        break missingId;
      }

      id = R.id.scaleView;
      ScaleView scaleView = ViewBindings.findChildViewById(rootView, id);
      if (scaleView == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.titleTv;
      TextView titleTv = ViewBindings.findChildViewById(rootView, id);
      if (titleTv == null) {
        break missingId;
      }

      return new ActivityVideosBinding((ConstraintLayout) rootView, backRight, container, picker,
          progress, recycler, recyclerTx, scaleView, time, titleTv);
    }
    // The name is in package:type/entry form, for example ending in id/back_right when backRight
    // was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
