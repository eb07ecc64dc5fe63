/*
 * Binds the views of the activity_rx_auto_switch layout into typed, non-null fields: two buttons,
 * a back image, two lists, a title and two linear containers. The inflate overloads inflate the
 * layout and hand the root to bind. bind checks the eight ids in field order and either builds the
 * binding or throws with the name of the first id it did not find. getRoot returns the
 * ConstraintLayout root.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

public final class ActivityRxAutoSwitchBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnAddTx;

    @NonNull
    public final Button btnSave;

    @NonNull
    public final ImageView ivBack;

    @NonNull
    public final LinearLayout mainContent;

    /**
     * One of two RecyclerViews; each displays nothing until code sets an adapter on it, so both
     * need setup after binding.
     */
    @NonNull
    public final RecyclerView rvRxList;

    @NonNull
    public final RecyclerView rvTxList;

    @NonNull
    public final TextView title;

    @NonNull
    public final LinearLayout titleBar;

    /**
     * Private and called only from bind after all eight lookups returned views, so no field of an
     * instance is ever null.
     */
    private ActivityRxAutoSwitchBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnAddTx,
            @NonNull Button btnSave, @NonNull ImageView ivBack, @NonNull LinearLayout mainContent,
            @NonNull RecyclerView rvRxList, @NonNull RecyclerView rvTxList, @NonNull TextView title,
            @NonNull LinearLayout titleBar) {
        this.rootView = rootView;
        this.btnAddTx = btnAddTx;
        this.btnSave = btnSave;
        this.ivBack = ivBack;
        this.mainContent = mainContent;
        this.rvRxList = rvRxList;
        this.rvTxList = rvTxList;
        this.title = title;
        this.titleBar = titleBar;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityRxAutoSwitchBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is given, so the root's layout_ attributes yield no layout params until the
        // view is added to a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRxAutoSwitchBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // false keeps the layout root as the result, since with true the inflater would return the
        // parent. Attaching is done by addView below, which throws if attachToParent is true and
        // parent is null.
        View root = inflater.inflate(R.layout.activity_rx_auto_switch, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityRxAutoSwitchBinding bind(@NonNull View rootView) {
        // Looks up every required child view; the first one missing is reported by its id.
        int id;
        // Each lookup that returns null breaks out with id still set, skipping the return and
        // reaching the throw. A view of the wrong class under an id instead throws
        // ClassCastException at the assignment.
        missingId: {
            id = R.id.btnAddTx;
            Button btnAddTx = ViewBindings.findChildViewById(rootView, id);
            if (btnAddTx == null) {
                break missingId;
            }

            id = R.id.btnSave;
            Button btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave == null) {
                break missingId;
            }

            id = R.id.ivBack;
            ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
            if (ivBack == null) {
                break missingId;
            }

            id = R.id.mainContent;
            LinearLayout mainContent = ViewBindings.findChildViewById(rootView, id);
            if (mainContent == null) {
                break missingId;
            }

            id = R.id.rvRxList;
            RecyclerView rvRxList = ViewBindings.findChildViewById(rootView, id);
            if (rvRxList == null) {
                break missingId;
            }

            id = R.id.rvTxList;
            RecyclerView rvTxList = ViewBindings.findChildViewById(rootView, id);
            if (rvTxList == null) {
                break missingId;
            }

            id = R.id.title;
            TextView title = ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = R.id.titleBar;
            LinearLayout titleBar = ViewBindings.findChildViewById(rootView, id);
            if (titleBar == null) {
                break missingId;
            }

            return new ActivityRxAutoSwitchBinding((ConstraintLayout) rootView, btnAddTx, btnSave,
                    ivBack, mainContent, rvRxList, rvTxList, title, titleBar);
        }
        // The numeric id becomes a name such as package:id/rvTxList when that list is absent, so
        // the message names the view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
