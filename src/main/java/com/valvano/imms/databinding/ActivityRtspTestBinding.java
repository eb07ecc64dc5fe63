/*
 * Binds the two views of the activity_rtsp_test layout, an ImageView and a TextureView, under a
 * ConstraintLayout root. The inflate overloads inflate the layout and pass it to bind. bind looks
 * up both ids and either constructs the binding or throws, naming the absent id.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;

public final class ActivityRtspTestBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final ImageView iv;

    /**
     * A TextureView can be drawn to only once its surface texture is available, which a listener
     * on this view reports; the binding itself sets none.
     */
    @NonNull
    public final TextureView textureView;

    private ActivityRtspTestBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView iv,
            @NonNull TextureView textureView) {
        this.rootView = rootView;
        this.iv = iv;
        this.textureView = textureView;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityRtspTestBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityRtspTestBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false keeps the returned view the layout root; a true
        // attachToParent with a null parent throws at addView.
        View root = inflater.inflate(R.layout.activity_rtsp_test, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityRtspTestBinding bind(@NonNull View rootView) {
        // Looks up every required child view; the first one missing is reported by its id.
        int id;
        missingId: {
            id = R.id.iv;
            ImageView iv = ViewBindings.findChildViewById(rootView, id);
            if (iv == null) {
                break missingId;
            }

            id = R.id.textureView;
            TextureView textureView = ViewBindings.findChildViewById(rootView, id);
            if (textureView == null) {
                break missingId;
            }

            // A root that is not a ConstraintLayout throws ClassCastException here, after both
            // lookups succeeded.
            return new ActivityRtspTestBinding((ConstraintLayout) rootView, iv, textureView);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
