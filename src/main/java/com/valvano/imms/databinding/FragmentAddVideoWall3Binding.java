/*
 * Gives typed access to the ten views of the video-wall editor layout. inflate builds the tree and
 * calls bind, which finds each id in a fixed order under the root. The first missing id ends the
 * search with a NullPointerException naming it. Otherwise, all ten views and the root pass to the
 * private constructor, and getRoot returns that root.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

/**
 * Holds the views of R.layout.fragment_add_video_wall3, the video-wall editor: the size tabs
 * type1_1 … type1_4 (fields type11 … type14), the wall grid, the RX list and the buttons. No field
 * is ever null.
 */
public final class FragmentAddVideoWall3Binding implements ViewBinding {
  /**
   * Unlike the ConstraintLayout roots of the other screens, this root is a LinearLayout. bind
   * casts to it only after all ten lookups succeed, so a mismatched root fails late with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView cancel;

  @NonNull
  public final TextView delete;

  @NonNull
  public final TextView descrip;

  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final RecyclerView rxRecycler;

  @NonNull
  public final TextView save;

  /**
   * Field names drop the underscore of their ids: type1_1 becomes type11, type2_2 becomes type22
   * and type3_3 becomes type33.
   */
  @NonNull
  public final TextView type11;

  @NonNull
  public final TextView type14;

  @NonNull
  public final TextView type22;

  @NonNull
  public final TextView type33;

  /**
   * Private, so instances come only from bind. Argument order matches the lookup order there.
   */
  private FragmentAddVideoWall3Binding(@NonNull LinearLayout rootView, @NonNull TextView cancel,
      @NonNull TextView delete, @NonNull TextView descrip, @NonNull RecyclerView recycler,
      @NonNull RecyclerView rxRecycler, @NonNull TextView save, @NonNull TextView type11,
      @NonNull TextView type14, @NonNull TextView type22, @NonNull TextView type33) {
    this.rootView = rootView;
    this.cancel = cancel;
    this.delete = delete;
    this.descrip = descrip;
    this.recycler = recycler;
    this.rxRecycler = rxRecycler;
    this.save = save;
    this.type11 = type11;
    this.type14 = type14;
    this.type22 = type22;
    this.type33 = type33;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAddVideoWall3Binding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment. The root therefore has no LayoutParams from
    // a parent until a caller adds it to one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAddVideoWall3Binding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attached by the inflater, so root is this layout's own top-level view.
    View root = inflater.inflate(R.layout.fragment_add_video_wall3, parent, false);
    // attachToParent needs a non-null parent; a null one throws in addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAddVideoWall3Binding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups stop at the first missing view, and id then names that view.
    missingId: {
      id = R.id.cancel;
      TextView cancel = ViewBindings.findChildViewById(rootView, id);
      if (cancel == null) {
        break missingId;
      }

      id = R.id.delete;
      TextView delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.descrip;
      TextView descrip = ViewBindings.findChildViewById(rootView, id);
      if (descrip == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.rxRecycler;
      RecyclerView rxRecycler = ViewBindings.findChildViewById(rootView, id);
      if (rxRecycler == null) {
        break missingId;
      }

      id = R.id.save;
      TextView save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      // The size tabs are looked up after save. If type1_1 and type3_3 are both missing, the
      // message names type1_1, because the search stops there.
      id = R.id.type1_1;
      TextView type11 = ViewBindings.findChildViewById(rootView, id);
      if (type11 == null) {
        break missingId;
      }

      id = R.id.type1_4;
      TextView type14 = ViewBindings.findChildViewById(rootView, id);
      if (type14 == null) {
        break missingId;
      }

      id = R.id.type2_2;
      TextView type22 = ViewBindings.findChildViewById(rootView, id);
      if (type22 == null) {
        break missingId;
      }

      id = R.id.type3_3;
      TextView type33 = ViewBindings.findChildViewById(rootView, id);
      if (type33 == null) {
        break missingId;
      }

      return new FragmentAddVideoWall3Binding((LinearLayout) rootView, cancel, delete, descrip,
          recycler, rxRecycler, save, type11, type14, type22, type33);
    }
    // getResourceName gives a package:type/entry string, for example ending in id/type1_4 for a
    // missing type14.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
