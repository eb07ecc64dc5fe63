/*
 * Gives typed access to the views of the dialog_static_ip layout, whose root is a ScrollView, by
 * resolving each child once and keeping it in a public final field. inflate builds the view tree
 * and passes it to bind. bind looks up eight children in order and either returns a fully
 * populated instance or throws a NullPointerException naming the first ID not found.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

public final class DialogStaticIpBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final RelativeLayout cbClick1;

  @NonNull
  public final RelativeLayout cbClick2;

  @NonNull
  public final CheckBox cbDhcp;

  @NonNull
  public final CheckBox cbStatic;

  @NonNull
  public final TextView confirm;

  @NonNull
  public final EditText etIp;

  @NonNull
  public final LinearLayout layoutStaticInput;

  /**
   * Each field is assigned exactly once here, and instances are built only by bind after every
   * lookup has returned non-null.
   */
  private DialogStaticIpBinding(@NonNull ScrollView rootView, @NonNull TextView cancel,
      @NonNull RelativeLayout cbClick1, @NonNull RelativeLayout cbClick2, @NonNull CheckBox cbDhcp,
      @NonNull CheckBox cbStatic, @NonNull TextView confirm, @NonNull EditText etIp,
      @NonNull LinearLayout layoutStaticInput) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.cbClick1 = cbClick1;
    this.cbClick2 = cbClick2;
    this.cbDhcp = cbDhcp;
    this.cbStatic = cbStatic;
    this.confirm = confirm;
    this.etIp = etIp;
    this.layoutStaticInput = layoutStaticInput;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogStaticIpBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The parent only supplies layout parameters during inflation. Attachment happens through
   * addView, which needs a non-null parent when attachToParent is true.
   */
  @NonNull
  public static DialogStaticIpBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_static_ip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogStaticIpBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.cbClick1;
      RelativeLayout cbClick1 = ViewBindings.findChildViewById(rootView, id);
      if (cbClick1 == null) {
        break missingId;
      }

      id = R.id.cbClick2;
      RelativeLayout cbClick2 = ViewBindings.findChildViewById(rootView, id);
      if (cbClick2 == null) {
        break missingId;
      }

      // The resource ID is cb_dhcp while the field is cbDhcp, so a failure message reports the
      // underscore form, a name ending in id/cb_dhcp, rather than the field name.
      id = R.id.cb_dhcp;
      CheckBox cbDhcp = ViewBindings.findChildViewById(rootView, id);
      if (cbDhcp == null) {
        break missingId;
      }

      id = R.id.cb_static;
      CheckBox cbStatic = ViewBindings.findChildViewById(rootView, id);
      if (cbStatic == null) {
        break missingId;
      }

      id = R.id.confirm;
      TextView confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      // Same mapping as the check boxes: the resource is et_ip and the field is etIp.
      id = R.id.et_ip;
      EditText etIp = ViewBindings.findChildViewById(rootView, id);
      if (etIp == null) {
        break missingId;
      }

      id = R.id.layout_static_input;
      LinearLayout layoutStaticInput = ViewBindings.findChildViewById(rootView, id);
      if (layoutStaticInput == null) {
        break missingId;
      }

      // The root must be a ScrollView; any other root type fails this cast even though all eight
      // children were found.
      return new DialogStaticIpBinding((ScrollView) rootView, cancel, cbClick1, cbClick2, cbDhcp,
          cbStatic, confirm, etIp, layoutStaticInput);
    }
    // Reached only by a break above, so id is the last ID assigned, which is the first one in
    // lookup order whose view was missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
