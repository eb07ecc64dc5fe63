/*
 * Gives typed access to the fourteen views of the add/edit key dialog layout. inflate builds the
 * view tree and passes its root to bind. bind looks up every id in a fixed order under that root
 * and stops at the first absent one with a NullPointerException naming it. Once all are found, the
 * views and the root go into the private constructor, and getRoot returns the root. No view is
 * looked up again after bind returns.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

/**
 * Holds the views of R.layout.layout_add_key3, the add/edit key dialog. uartGroup is a
 * ConstraintLayout Group over rate, format and rs232. No field is ever null.
 */
public final class LayoutAddKey3Binding implements ViewBinding {
  /**
   * Reached through getRoot. bind casts the root to ConstraintLayout only after all fourteen
   * lookups succeed, so a root of another type throws ClassCastException at that point.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final TextView deviceId;

  @NonNull
  public final TextView deviceName;

  /**
   * format, rate and typeSpinner are Spinners, and nameEt and rs232 are EditTexts. bind assigns
   * each lookup result to these types, so an id whose view has a different class throws
   * ClassCastException rather than the missing-view exception.
   */
  @NonNull
  public final Spinner format;

  @NonNull
  public final RecyclerView ioRecycler;

  @NonNull
  public final TextView learn;

  @NonNull
  public final TextView learnTip;

  @NonNull
  public final EditText nameEt;

  @NonNull
  public final TextView ok;

  @NonNull
  public final Spinner rate;

  @NonNull
  public final EditText rs232;

  @NonNull
  public final TextView test;

  @NonNull
  public final Spinner typeSpinner;

  /**
   * Group extends View, so bind finds it by id like any other child. It must sit below the root to
   * be found.
   */
  @NonNull
  public final Group uartGroup;

  /**
   * Private, so instances only come from bind. Its fourteen view parameters follow bind's lookup
   * order.
   */
  private LayoutAddKey3Binding(@NonNull ConstraintLayout rootView, @NonNull TextView cancel,
      @NonNull TextView deviceId, @NonNull TextView deviceName, @NonNull Spinner format,
      @NonNull RecyclerView ioRecycler, @NonNull TextView learn, @NonNull TextView learnTip,
      @NonNull EditText nameEt, @NonNull TextView ok, @NonNull Spinner rate,
      @NonNull EditText rs232, @NonNull TextView test, @NonNull Spinner typeSpinner,
      @NonNull Group uartGroup) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.deviceId = deviceId;
    this.deviceName = deviceName;
    this.format = format;
    this.ioRecycler = ioRecycler;
    this.learn = learn;
    this.learnTip = learnTip;
    this.nameEt = nameEt;
    this.ok = ok;
    this.rate = rate;
    this.rs232 = rs232;
    this.test = test;
    this.typeSpinner = typeSpinner;
    this.uartGroup = uartGroup;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutAddKey3Binding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is supplied it is handed to inflate with attachment off, so the root's
   * LayoutParams are built from that parent before the optional addView.
   */
  @NonNull
  public static LayoutAddKey3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater, so root is this layout's own top-level view.
    View root = inflater.inflate(R.layout.layout_add_key3, parent, false);
    // attachToParent needs a non-null parent; a null one throws in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutAddKey3Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups stop at the first missing view, and id then names that view.
    missingId: {
      // cancel is searched first and uartGroup last. A missing uartGroup is therefore reported
      // only after the thirteen views before it were all found.
      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.deviceId;
      TextView deviceId = ViewBindings.findChildViewById(rootView, id);
      if (deviceId == null) {
        break missingId;
      }

      id = R.id.deviceName;
      TextView deviceName = ViewBindings.findChildViewById(rootView, id);
      if (deviceName == null) {
        break missingId;
      }

      id = R.id.format;
      Spinner format = ViewBindings.findChildViewById(rootView, id);
      if (format == null) {
        break missingId;
      }

      id = R.id.ioRecycler;
      RecyclerView ioRecycler = ViewBindings.findChildViewById(rootView, id);
      if (ioRecycler == null) {
        break missingId;
      }

      id = R.id.learn;
      TextView learn = ViewBindings.findChildViewById(rootView, id);
      if (learn == null) {
        break missingId;
      }

      id = R.id.learnTip;
      TextView learnTip = ViewBindings.findChildViewById(rootView, id);
      if (learnTip == null) {
        break missingId;
      }

      id = R.id.nameEt;
      EditText nameEt = ViewBindings.findChildViewById(rootView, id);
      if (nameEt == null) {
        break missingId;
      }

      id = R.id.ok;
      TextView ok = ViewBindings.findChildViewById(rootView, id);
      if (ok == null) {
        break missingId;
      }

      id = R.id.rate;
      Spinner rate = ViewBindings.findChildViewById(rootView, id);
      if (rate == null) {
        break missingId;
      }

      id = R.id.rs232;
      EditText rs232 = ViewBindings.findChildViewById(rootView, id);
      if (rs232 == null) {
        break missingId;
      }

      id = R.id.test;
      TextView test = ViewBindings.findChildViewById(rootView, id);
      if (test == null) {
        break missingId;
      }

      id = R.id.typeSpinner;
      Spinner typeSpinner = ViewBindings.findChildViewById(rootView, id);
      if (typeSpinner == null) {
        break missingId;
      }

      id = R.id.uartGroup;
      Group uartGroup = ViewBindings.findChildViewById(rootView, id);
      if (uartGroup == null) {
        break missingId;
      }

      return new LayoutAddKey3Binding((ConstraintLayout) rootView, cancel, deviceId, deviceName,
          format, ioRecycler, learn, learnTip, nameEt, ok, rate, rs232, test, typeSpinner,
          uartGroup);
    }
    // getResourceName yields a package:type/entry string, so a missing uartGroup gives a message
    // ending in id/uartGroup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
