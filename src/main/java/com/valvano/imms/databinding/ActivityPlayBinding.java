/*
 * Binds the recording player's layout to thirteen typed view fields plus its root, so callers
 * reach each view without their own id lookups. Either inflate overload inflates the layout and
 * passes the root to bind, which finds each id in turn and hands all the views to the private
 * constructor. If any id is absent, bind throws a NullPointerException naming that view, and no
 * binding is made. An instance only holds final references and changes nothing on the views.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

/**
 * Holds the views of R.layout.activity_play, the recording player: textureView sits in a
 * RelativeLayout, and tools holds the seek bar and the play controls. No field is ever null.
 */
public final class ActivityPlayBinding implements ViewBinding {
  /**
   * Kept private and reached through getRoot; its type matches the cast in bind, so a root of any
   * other class never becomes a binding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView backward;

  @NonNull
  public final TextView forward;

  /**
   * The field and id both use the spelling fullSreen, so a rename must change the layout id too.
   */
  @NonNull
  public final ImageView fullSreen;

  @NonNull
  public final TextView noVideoTip;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final SeekBar seek;

  @NonNull
  public final TextView speedDown;

  @NonNull
  public final TextView speedTv;

  @NonNull
  public final TextView speedUp;

  @NonNull
  public final ImageView start;

  @NonNull
  public final TextureView textureView;

  @NonNull
  public final TextView time;

  @NonNull
  public final LinearLayout tools;

  /**
   * Only bind calls this, so every instance has passed all thirteen null checks before any field
   * is set.
   */
  private ActivityPlayBinding(@NonNull ConstraintLayout rootView, @NonNull TextView backward,
      @NonNull TextView forward, @NonNull ImageView fullSreen, @NonNull TextView noVideoTip,
      @NonNull ProgressBar progress, @NonNull SeekBar seek, @NonNull TextView speedDown,
      @NonNull TextView speedTv, @NonNull TextView speedUp, @NonNull ImageView start,
      @NonNull TextureView textureView, @NonNull TextView time, @NonNull LinearLayout tools) {
    this.rootView = rootView;
    this.backward = backward;
    this.forward = forward;
    this.fullSreen = fullSreen;
    this.noVideoTip = noVideoTip;
    this.progress = progress;
    this.seek = seek;
    this.speedDown = speedDown;
    this.speedTv = speedTv;
    this.speedUp = speedUp;
    this.start = start;
    this.textureView = textureView;
    this.time = time;
    this.tools = tools;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the same root on each call, the view a caller passes to setContentView or returns
    // from onCreateView.
    return rootView;
  }

  @NonNull
  public static ActivityPlayBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent the root gets no layout params from a parent, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater, so root is this layout's own top-level view.
    View root = inflater.inflate(R.layout.activity_play, parent, false);
    // attachToParent needs a non-null parent; a null one throws in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so if a view is missing, the root has already been added to
    // parent when the exception is thrown.
    return bind(root);
  }

  @NonNull
  public static ActivityPlayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups stop at the first missing view, and id then names that view.
    missingId: {
      // Lookups go in field order and stop at the first miss. For example, if the layout lacks
      // both seek and time, id still holds R.id.seek at the break, so only seek is named.
      id = R.id.backward;
      TextView backward = ViewBindings.findChildViewById(rootView, id);
      if (backward == null) {
        break missingId;
      }

      id = R.id.forward;
      TextView forward = ViewBindings.findChildViewById(rootView, id);
      if (forward == null) {
        break missingId;
      }

      id = R.id.fullSreen;
      ImageView fullSreen = ViewBindings.findChildViewById(rootView, id);
      if (fullSreen == null) {
        break missingId;
      }

      id = R.id.noVideoTip;
      TextView noVideoTip = ViewBindings.findChildViewById(rootView, id);
      if (noVideoTip == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.seek;
      SeekBar seek = ViewBindings.findChildViewById(rootView, id);
      if (seek == null) {
        break missingId;
      }

      id = R.id.speedDown;
      TextView speedDown = ViewBindings.findChildViewById(rootView, id);
      if (speedDown == null) {
        break missingId;
      }

      id = R.id.speedTv;
      TextView speedTv = ViewBindings.findChildViewById(rootView, id);
      if (speedTv == null) {
        break missingId;
      }

      id = R.id.speedUp;
      TextView speedUp = ViewBindings.findChildViewById(rootView, id);
      if (speedUp == null) {
        break missingId;
      }

      id = R.id.start;
      ImageView start = ViewBindings.findChildViewById(rootView, id);
      if (start == null) {
        break missingId;
      }

      id = R.id.textureView;
      // findChildViewById is generic, so a view under this id that is not a TextureView throws a
      // ClassCastException on this assignment instead of returning null.
      TextureView textureView = ViewBindings.findChildViewById(rootView, id);
      if (textureView == null) {
        break missingId;
      }

      id = R.id.time;
      TextView time = ViewBindings.findChildViewById(rootView, id);
      if (time == null) {
        break missingId;
      }

      id = R.id.tools;
      LinearLayout tools = ViewBindings.findChildViewById(rootView, id);
      if (tools == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout or this cast throws a ClassCastException.
      return new ActivityPlayBinding((ConstraintLayout) rootView, backward, forward, fullSreen,
          noVideoTip, progress, seek, speedDown, speedTv, speedUp, start, textureView, time, tools);
    }
    // getResourceName gives the full name with package, type and entry, which is clearer in a
    // crash log than the raw integer id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here keeps a partly bound object from ever reaching a caller.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
