/*
 * Holds direct references to the seven child views of the dialog_add_tx layout plus its
 * LinearLayout root, resolved once so callers skip repeated lookups. inflate creates the view tree
 * and hands it to bind, and bind can also be called on a tree inflated elsewhere. bind checks the
 * IDs in a fixed order and throws a NullPointerException naming the first missing one, so every
 * public field of a returned instance is non-null.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

public final class DialogAddTxBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCancel;

  @NonNull
  public final Button btnConfirmAdd;

  @NonNull
  public final CheckBox cbAll;

  @NonNull
  public final RelativeLayout cbClick;

  @NonNull
  public final ImageView ivClose;

  @NonNull
  public final RecyclerView rvTxSelect;

  @NonNull
  public final TextView tvDialogTitle;

  /**
   * Private, so instances come only from bind, which has already checked each argument for null.
   */
  private DialogAddTxBinding(@NonNull LinearLayout rootView, @NonNull Button btnCancel,
      @NonNull Button btnConfirmAdd, @NonNull CheckBox cbAll, @NonNull RelativeLayout cbClick,
      @NonNull ImageView ivClose, @NonNull RecyclerView rvTxSelect,
      @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.btnCancel = btnCancel;
    this.btnConfirmAdd = btnConfirmAdd;
    this.cbAll = cbAll;
    this.cbClick = cbClick;
    this.ivClose = ivClose;
    this.rvTxSelect = rvTxSelect;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout parameters from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static DialogAddTxBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddTxBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed here even when attachToParent is true, because the attach is done below with
    // addView. A true attachToParent with a null parent fails at that call.
    View root = inflater.inflate(R.layout.dialog_add_tx, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddTxBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The labelled block is a single exit for every failed lookup: each break skips the
    // constructor call and falls through to the error path, with id naming the view that was not
    // found.
    missingId: {
      id = R.id.btnCancel;
      Button btnCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCancel == null) {
        break missingId;
      }

      id = R.id.btnConfirmAdd;
      Button btnConfirmAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnConfirmAdd == null) {
        break missingId;
      }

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

      id = R.id.ivClose;
      ImageView ivClose = ViewBindings.findChildViewById(rootView, id);
      if (ivClose == null) {
        break missingId;
      }

      id = R.id.rvTxSelect;
      RecyclerView rvTxSelect = ViewBindings.findChildViewById(rootView, id);
      if (rvTxSelect == null) {
        break missingId;
      }

      id = R.id.tvDialogTitle;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      // The cast requires the layout's root to be a LinearLayout. Any other root type fails here
      // with a ClassCastException, even after all child lookups succeeded.
      return new DialogAddTxBinding((LinearLayout) rootView, btnCancel, btnConfirmAdd, cbAll,
          cbClick, ivClose, rvTxSelect, tvDialogTitle);
    }
    // getResourceName turns the numeric ID into its readable name. For example, a missing
    // rvTxSelect gives a message ending in id/rvTxSelect.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
