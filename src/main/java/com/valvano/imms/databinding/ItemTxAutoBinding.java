/*
 * Binds the views of the item_tx_auto layout to typed final fields under a LinearLayout root. Both
 * inflate overloads build the view tree and pass its root to bind. bind looks up six required
 * children in a fixed order, then either calls the private constructor or throws when one is
 * missing.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

public final class ItemTxAutoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etTime;

  @NonNull
  public final ImageView ivDelete;

  @NonNull
  public final TextView t;

  @NonNull
  public final TextView tvOrder;

  @NonNull
  public final TextView tvTxId;

  @NonNull
  public final TextView tvTxName;

  private ItemTxAutoBinding(@NonNull LinearLayout rootView, @NonNull EditText etTime,
      @NonNull ImageView ivDelete, @NonNull TextView t, @NonNull TextView tvOrder,
      @NonNull TextView tvTxId, @NonNull TextView tvTxName) {
    this.rootView = rootView;
    this.etTime = etTime;
    this.ivDelete = ivDelete;
    this.t = t;
    this.tvOrder = tvOrder;
    this.tvTxId = tvTxId;
    this.tvTxName = tvTxName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static ItemTxAutoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTxAutoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes the inflater return the layout's own root rather than the parent, while
    // a non-null parent still supplies layout params; attachToParent true therefore requires a
    // non-null parent for addView.
    View root = inflater.inflate(R.layout.item_tx_auto, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTxAutoBinding bind(@NonNull View rootView) {
    // Each lookup records its id so that a missing view can be reported by name.
    int id;
    // A failed lookup breaks out here with id still holding the view just searched; if etTime is
    // found but ivDelete is not, id is R.id.ivDelete and the message names it.
    missingId: {
      id = R.id.etTime;
      EditText etTime = ViewBindings.findChildViewById(rootView, id);
      if (etTime == null) {
        break missingId;
      }

      id = R.id.ivDelete;
      ImageView ivDelete = ViewBindings.findChildViewById(rootView, id);
      if (ivDelete == null) {
        break missingId;
      }

      id = R.id.t;
      TextView t = ViewBindings.findChildViewById(rootView, id);
      if (t == null) {
        break missingId;
      }

      id = R.id.tvOrder;
      TextView tvOrder = ViewBindings.findChildViewById(rootView, id);
      if (tvOrder == null) {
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

      // The cast requires rootView to be a LinearLayout; any other view type throws
      // ClassCastException.
      return new ItemTxAutoBinding((LinearLayout) rootView, etTime, ivDelete, t, tvOrder, tvTxId,
          tvTxName);
    }
    // getResourceName turns the integer id into its full package-qualified resource name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
