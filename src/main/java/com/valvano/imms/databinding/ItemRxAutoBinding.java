/*
 * Binds the item_rx_auto layout, a LinearLayout root with one TextView, so that text view is
 * reached through the tvRxInfo field. inflate inflates the layout and calls bind. bind throws a
 * NullPointerException naming the tvRxInfo ID when that view is missing.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

public final class ItemRxAutoBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvRxInfo;

  private ItemRxAutoBinding(@NonNull LinearLayout rootView, @NonNull TextView tvRxInfo) {
    this.rootView = rootView;
    this.tvRxInfo = tvRxInfo;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRxAutoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing a parent with attachToParent false gives the root layout parameters from that parent
   * without adding it. Passing true also adds it, so the parent must then be non-null.
   */
  @NonNull
  public static ItemRxAutoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_rx_auto, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRxAutoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.tvRxInfo;
      TextView tvRxInfo = ViewBindings.findChildViewById(rootView, id);
      if (tvRxInfo == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout, and getRoot() returns it with that type.
      return new ItemRxAutoBinding((LinearLayout) rootView, tvRxInfo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
