/*
 * Gives typed, final access to the required views of the item_tx_select layout, rooted at a
 * LinearLayout. inflate creates the hierarchy and delegates to bind. bind resolves each required
 * child in declaration order and constructs the binding only after all five are found.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

public final class ItemTxSelectBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox cbAll;

  /**
   * Typed as a RelativeLayout, not a CheckBox; a view of another type under R.id.cbClick fails
   * with ClassCastException when bind assigns it.
   */
  @NonNull
  public final RelativeLayout cbClick;

  @NonNull
  public final EditText etTime;

  @NonNull
  public final TextView tvTxId;

  @NonNull
  public final TextView tvTxName;

  private ItemTxSelectBinding(@NonNull LinearLayout rootView, @NonNull CheckBox cbAll,
      @NonNull RelativeLayout cbClick, @NonNull EditText etTime, @NonNull TextView tvTxId,
      @NonNull TextView tvTxName) {
    this.rootView = rootView;
    this.cbAll = cbAll;
    this.cbClick = cbClick;
    this.etTime = etTime;
    this.tvTxId = tvTxId;
    this.tvTxName = tvTxName;
  }

  /**
   * Returns the exact root instance captured when the binding was built; it is the view a caller
   * attaches or displays.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTxSelectBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTxSelectBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, when given, only informs layout params here; attaching happens below, so the
    // returned root is always the layout's own view.
    View root = inflater.inflate(R.layout.item_tx_select, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTxSelectBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // Lookups run in declaration order, so when two views are missing the earlier one is reported;
    // with cbAll and etTime both absent, the message names cbAll.
    missingId: {
      id = R.id.cbAll;
      CheckBox cbAll = ViewBindings.findChildViewById(rootView, id);
      if (cbAll == null) {
        break missingId;
      }

      id = R.id.cbClick;
      RelativeLayout cbClick = ViewBindings.findChildViewById(rootView, id);
      if (cbClick == null) {
        break missingId;
      }

      id = R.id.etTime;
      EditText etTime = ViewBindings.findChildViewById(rootView, id);
      if (etTime == null) {
        break missingId;
      }

      id = R.id.tvTxId;
      TextView tvTxId = ViewBindings.findChildViewById(rootView, id);
      if (tvTxId == null) {
        break missingId;
      }

      id = R.id.tvTxName;
      TextView tvTxName = ViewBindings.findChildViewById(rootView, id);
      if (tvTxName == null) {
        break missingId;
      }

      return new ItemTxSelectBinding((LinearLayout) rootView, cbAll, cbClick, etTime, tvTxId,
          tvTxName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
