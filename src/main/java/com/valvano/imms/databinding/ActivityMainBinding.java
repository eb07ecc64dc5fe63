/*
 * Gives typed, non-null references to the views of the activity_main layout, so callers need no
 * findViewById calls or casts of their own. Both inflate overloads build the view tree and hand it
 * to bind, and bind also accepts a tree inflated elsewhere. bind resolves the required ids one
 * after another. It either constructs the binding with all of them or throws, naming the first id
 * it could not find. Apart from those references an instance keeps no state, and getRoot returns
 * the top-level ConstraintLayout of the tree.
 */
package com.valvano.imms.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.valvano.imms.R;
import com.valvano.matrix.ui.RxProBack;
import com.valvano.matrix.ui.RxProView;

/**
 * Every field is final and set once by the private constructor, so a binding never points at views
 * other than the ones bind found.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Kept private and exposed through getRoot; bind passes the same cast object for this and for
     * the public root field, so both refer to one view.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView addVideoWall;

    @NonNull
    public final ImageView back;

    @NonNull
    public final View bar;

    @NonNull
    public final LinearLayout controlLL;

    @NonNull
    public final TextView deviceManager;

    @NonNull
    public final TextView fullSreen;

    @NonNull
    public final TextView fullSreen4;

    /**
     * A ConstraintLayout Guideline only serves as an anchor for constraints and draws nothing, yet
     * bind still requires it to be present.
     */
    @NonNull
    public final Guideline guideline;

    @NonNull
    public final ImageView iv;

    @NonNull
    public final ImageView ivModeSet;

    @NonNull
    public final ImageView ivRefresh;

    @NonNull
    public final ImageView ivdeviceManager;

    @NonNull
    public final ImageView ivsetting;

    @NonNull
    public final ConstraintLayout layoutSet;

    @NonNull
    public final View line;

    @NonNull
    public final LinearLayout modeLL;

    @NonNull
    public final TextView modeSet;

    @NonNull
    public final TextView nine;

    @NonNull
    public final TextView nvr;

    @NonNull
    public final ConstraintLayout playerRoot;

    @NonNull
    public final ProgressBar progress;

    @NonNull
    public final TextView refresh;

    @NonNull
    public final LinearLayout refreshLL;

    /**
     * Not looked up by id: bind assigns the root view itself here, so this equals what getRoot
     * returns.
     */
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final View rxBack;

    @NonNull
    public final LinearLayout rxLL;

    @NonNull
    public final TextView rxName;

    @NonNull
    public final TextView rxPro;

    /**
     * Like the other RecyclerView fields, this displays nothing until code sets an adapter on it;
     * the binding supplies only the reference.
     */
    @NonNull
    public final RecyclerView rxProRecycle;

    /**
     * Custom view class; bind's lookup result is cast to this type, so the layout must declare
     * this id with RxProView or a subclass.
     */
    @NonNull
    public final RxProView rxProView;

    @NonNull
    public final RecyclerView rxTvRecycler;

    /**
     * Same rule as rxProView: the view under this id must be an RxProBack or a subclass, or bind
     * fails with a ClassCastException.
     */
    @NonNull
    public final RxProBack rxproBack;

    @NonNull
    public final ConstraintLayout rxproC;

    /**
     * Filled from the id seek_bar; bind maps snake-case ids such as seek_bar, title_back and
     * tv_title to camel-case field names.
     */
    @NonNull
    public final SeekBar seekBar;

    @NonNull
    public final TextView setting;

    @NonNull
    public final LinearLayout settingLL;

    @NonNull
    public final View titleBack;

    @NonNull
    public final TextView tvTitle;

    @NonNull
    public final LinearLayout txLL;

    @NonNull
    public final TextView txName;

    @NonNull
    public final RecyclerView txRecycler;

    @NonNull
    public final TextView user;

    @NonNull
    public final FrameLayout userGuide;

    @NonNull
    public final LinearLayout userLL;

    @NonNull
    public final FrameLayout videoWall;

    @NonNull
    public final ImageView volIv;

    /**
     * A ConstraintLayout Group: setting its visibility also sets the visibility of the views it
     * references, so the views it lists in the layout can be shown or hidden together through it.
     */
    @NonNull
    public final Group warnGroup;

    @NonNull
    public final ImageView warnIv;

    @NonNull
    public final TextView warnTv;

    @NonNull
    public final TextView warnTvTitle;

    /**
     * Private, so bind is the only way to build an instance, and bind calls it only after every
     * lookup returned a view; the parameters follow the field order exactly.
     */
    private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView addVideoWall,
            @NonNull ImageView back, @NonNull View bar, @NonNull LinearLayout controlLL,
            @NonNull TextView deviceManager, @NonNull TextView fullSreen,
            @NonNull TextView fullSreen4, @NonNull Guideline guideline, @NonNull ImageView iv,
            @NonNull ImageView ivModeSet, @NonNull ImageView ivRefresh,
            @NonNull ImageView ivdeviceManager, @NonNull ImageView ivsetting,
            @NonNull ConstraintLayout layoutSet, @NonNull View line, @NonNull LinearLayout modeLL,
            @NonNull TextView modeSet, @NonNull TextView nine, @NonNull TextView nvr,
            @NonNull ConstraintLayout playerRoot, @NonNull ProgressBar progress,
            @NonNull TextView refresh, @NonNull LinearLayout refreshLL, @NonNull ConstraintLayout root,
            @NonNull View rxBack, @NonNull LinearLayout rxLL, @NonNull TextView rxName,
            @NonNull TextView rxPro, @NonNull RecyclerView rxProRecycle,
            @NonNull RxProView rxProView, @NonNull RecyclerView rxTvRecycler,
            @NonNull RxProBack rxproBack, @NonNull ConstraintLayout rxproC, @NonNull SeekBar seekBar,
            @NonNull TextView setting, @NonNull LinearLayout settingLL, @NonNull View titleBack,
            @NonNull TextView tvTitle, @NonNull LinearLayout txLL, @NonNull TextView txName,
            @NonNull RecyclerView txRecycler, @NonNull TextView user, @NonNull FrameLayout userGuide,
            @NonNull LinearLayout userLL, @NonNull FrameLayout videoWall, @NonNull ImageView volIv,
            @NonNull Group warnGroup, @NonNull ImageView warnIv, @NonNull TextView warnTv,
            @NonNull TextView warnTvTitle) {
        // Plain reference assignments; no view is copied or changed, so the binding always
        // reflects the live state of the inflated tree.
        this.rootView = rootView;
        this.addVideoWall = addVideoWall;
        this.back = back;
        this.bar = bar;
        this.controlLL = controlLL;
        this.deviceManager = deviceManager;
        this.fullSreen = fullSreen;
        this.fullSreen4 = fullSreen4;
        this.guideline = guideline;
        this.iv = iv;
        this.ivModeSet = ivModeSet;
        this.ivRefresh = ivRefresh;
        this.ivdeviceManager = ivdeviceManager;
        this.ivsetting = ivsetting;
        this.layoutSet = layoutSet;
        this.line = line;
        this.modeLL = modeLL;
        this.modeSet = modeSet;
        this.nine = nine;
        this.nvr = nvr;
        this.playerRoot = playerRoot;
        this.progress = progress;
        this.refresh = refresh;
        this.refreshLL = refreshLL;
        this.root = root;
        this.rxBack = rxBack;
        this.rxLL = rxLL;
        this.rxName = rxName;
        this.rxPro = rxPro;
        this.rxProRecycle = rxProRecycle;
        this.rxProView = rxProView;
        this.rxTvRecycler = rxTvRecycler;
        this.rxproBack = rxproBack;
        this.rxproC = rxproC;
        this.seekBar = seekBar;
        this.setting = setting;
        this.settingLL = settingLL;
        this.titleBack = titleBack;
        this.tvTitle = tvTitle;
        this.txLL = txLL;
        this.txName = txName;
        this.txRecycler = txRecycler;
        this.user = user;
        this.userGuide = userGuide;
        this.userLL = userLL;
        this.videoWall = videoWall;
        this.volIv = volIv;
        this.warnGroup = warnGroup;
        this.warnIv = warnIv;
        this.warnTv = warnTv;
        this.warnTvTitle = warnTvTitle;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        // Returns the outermost view, which is also what the public root field holds.
        return rootView;
    }

    /**
     * Inflates without a parent, so the root element's layout_ attributes produce no layout params
     * until the view is added somewhere; nothing is attached.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and attachToParent false, so this overload can never reach the
        // addView call with a null parent.
        return inflate(inflater, null, false);
    }

    /**
     * The parent, when given, lets the inflater build the root's layout params from the layout's
     * layout_ attributes; attaching is done separately below.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false keeps the return value the layout's own root; with true the inflater would
        // return the parent, which bind cannot treat as this layout's root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // Reached only when attachToParent is true; with a null parent this call throws
            // NullPointerException, so callers that attach must supply a parent.
            parent.addView(root);
        }
        // The view is already in the parent at this point, so if bind throws, the parent keeps a
        // child that has no binding.
        return bind(root);
    }

    /**
     * Accepts any view tree built from activity_main, for example one inflated by the framework.
     * The root must be a ConstraintLayout, and each required id must resolve among its
     * descendants.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Looks up every required child view; the first one missing is reported by its id.
        int id;
        // Any failed lookup breaks out of this block with id still holding that lookup's resource
        // id. Only the final return leaves the block normally, so reaching the code after it
        // always means a view was missing.
        missingId: {
            id = R.id.addVideoWall;
            // The generic result is cast to the local's type, so a view of another class under
            // this id throws ClassCastException instead of the missing-view error; the same holds
            // for every lookup below.
            TextView addVideoWall = ViewBindings.findChildViewById(rootView, id);
            if (addVideoWall == null) {
                break missingId;
            }

            id = R.id.back;
            ImageView back = ViewBindings.findChildViewById(rootView, id);
            if (back == null) {
                break missingId;
            }

            id = R.id.bar;
            // Typed as plain View, like line, rxBack and titleBack, so any view class under this
            // id passes the cast.
            View bar = ViewBindings.findChildViewById(rootView, id);
            if (bar == null) {
                break missingId;
            }

            id = R.id.controlLL;
            LinearLayout controlLL = ViewBindings.findChildViewById(rootView, id);
            if (controlLL == null) {
                break missingId;
            }

            id = R.id.deviceManager;
            TextView deviceManager = ViewBindings.findChildViewById(rootView, id);
            if (deviceManager == null) {
                break missingId;
            }

            id = R.id.fullSreen;
            TextView fullSreen = ViewBindings.findChildViewById(rootView, id);
            if (fullSreen == null) {
                break missingId;
            }

            id = R.id.fullSreen4;
            TextView fullSreen4 = ViewBindings.findChildViewById(rootView, id);
            if (fullSreen4 == null) {
                break missingId;
            }

            id = R.id.guideline;
            Guideline guideline = ViewBindings.findChildViewById(rootView, id);
            if (guideline == null) {
                break missingId;
            }

            id = R.id.iv;
            ImageView iv = ViewBindings.findChildViewById(rootView, id);
            if (iv == null) {
                break missingId;
            }

            id = R.id.ivModeSet;
            ImageView ivModeSet = ViewBindings.findChildViewById(rootView, id);
            if (ivModeSet == null) {
                break missingId;
            }

            id = R.id.ivRefresh;
            ImageView ivRefresh = ViewBindings.findChildViewById(rootView, id);
            if (ivRefresh == null) {
                break missingId;
            }

            id = R.id.ivdeviceManager;
            ImageView ivdeviceManager = ViewBindings.findChildViewById(rootView, id);
            if (ivdeviceManager == null) {
                break missingId;
            }

            id = R.id.ivsetting;
            ImageView ivsetting = ViewBindings.findChildViewById(rootView, id);
            if (ivsetting == null) {
                break missingId;
            }

            id = R.id.layoutSet;
            ConstraintLayout layoutSet = ViewBindings.findChildViewById(rootView, id);
            if (layoutSet == null) {
                break missingId;
            }

            id = R.id.line;
            View line = ViewBindings.findChildViewById(rootView, id);
            if (line == null) {
                break missingId;
            }

            id = R.id.modeLL;
            LinearLayout modeLL = ViewBindings.findChildViewById(rootView, id);
            if (modeLL == null) {
                break missingId;
            }

            id = R.id.modeSet;
            TextView modeSet = ViewBindings.findChildViewById(rootView, id);
            if (modeSet == null) {
                break missingId;
            }

            id = R.id.nine;
            TextView nine = ViewBindings.findChildViewById(rootView, id);
            if (nine == null) {
                break missingId;
            }

            id = R.id.nvr;
            TextView nvr = ViewBindings.findChildViewById(rootView, id);
            if (nvr == null) {
                break missingId;
            }

            id = R.id.playerRoot;
            ConstraintLayout playerRoot = ViewBindings.findChildViewById(rootView, id);
            if (playerRoot == null) {
                break missingId;
            }

            id = R.id.progress;
            ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
            if (progress == null) {
                break missingId;
            }

            id = R.id.refresh;
            TextView refresh = ViewBindings.findChildViewById(rootView, id);
            if (refresh == null) {
                break missingId;
            }

            id = R.id.refreshLL;
            LinearLayout refreshLL = ViewBindings.findChildViewById(rootView, id);
            if (refreshLL == null) {
                break missingId;
            }

            // The root is cast rather than looked up, and id is left unchanged. A root that is not
            // a ConstraintLayout throws ClassCastException here, but only after the 23 lookups
            // above succeeded, so a missing id among them is reported first.
            ConstraintLayout root = (ConstraintLayout) rootView;

            id = R.id.rxBack;
            View rxBack = ViewBindings.findChildViewById(rootView, id);
            if (rxBack == null) {
                break missingId;
            }

            id = R.id.rxLL;
            LinearLayout rxLL = ViewBindings.findChildViewById(rootView, id);
            if (rxLL == null) {
                break missingId;
            }

            id = R.id.rxName;
            TextView rxName = ViewBindings.findChildViewById(rootView, id);
            if (rxName == null) {
                break missingId;
            }

            id = R.id.rxPro;
            TextView rxPro = ViewBindings.findChildViewById(rootView, id);
            if (rxPro == null) {
                break missingId;
            }

            id = R.id.rxProRecycle;
            RecyclerView rxProRecycle = ViewBindings.findChildViewById(rootView, id);
            if (rxProRecycle == null) {
                break missingId;
            }

            id = R.id.rxProView;
            RxProView rxProView = ViewBindings.findChildViewById(rootView, id);
            if (rxProView == null) {
                break missingId;
            }

            id = R.id.rxTvRecycler;
            RecyclerView rxTvRecycler = ViewBindings.findChildViewById(rootView, id);
            if (rxTvRecycler == null) {
                break missingId;
            }

            id = R.id.rxproBack;
            RxProBack rxproBack = ViewBindings.findChildViewById(rootView, id);
            if (rxproBack == null) {
                break missingId;
            }

            id = R.id.rxproC;
            ConstraintLayout rxproC = ViewBindings.findChildViewById(rootView, id);
            if (rxproC == null) {
                break missingId;
            }

            // The resource id is seek_bar while the local and the field are seekBar; renaming the
            // id in the layout means changing this reference too.
            id = R.id.seek_bar;
            SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
            if (seekBar == null) {
                break missingId;
            }

            id = R.id.setting;
            TextView setting = ViewBindings.findChildViewById(rootView, id);
            if (setting == null) {
                break missingId;
            }

            id = R.id.settingLL;
            LinearLayout settingLL = ViewBindings.findChildViewById(rootView, id);
            if (settingLL == null) {
                break missingId;
            }

            id = R.id.title_back;
            View titleBack = ViewBindings.findChildViewById(rootView, id);
            if (titleBack == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            id = R.id.txLL;
            LinearLayout txLL = ViewBindings.findChildViewById(rootView, id);
            if (txLL == null) {
                break missingId;
            }

            id = R.id.txName;
            TextView txName = ViewBindings.findChildViewById(rootView, id);
            if (txName == null) {
                break missingId;
            }

            id = R.id.txRecycler;
            RecyclerView txRecycler = ViewBindings.findChildViewById(rootView, id);
            if (txRecycler == null) {
                break missingId;
            }

            id = R.id.user;
            TextView user = ViewBindings.findChildViewById(rootView, id);
            if (user == null) {
                break missingId;
            }

            id = R.id.userGuide;
            FrameLayout userGuide = ViewBindings.findChildViewById(rootView, id);
            if (userGuide == null) {
                break missingId;
            }

            id = R.id.userLL;
            LinearLayout userLL = ViewBindings.findChildViewById(rootView, id);
            if (userLL == null) {
                break missingId;
            }

            id = R.id.videoWall;
            FrameLayout videoWall = ViewBindings.findChildViewById(rootView, id);
            if (videoWall == null) {
                break missingId;
            }

            id = R.id.volIv;
            ImageView volIv = ViewBindings.findChildViewById(rootView, id);
            if (volIv == null) {
                break missingId;
            }

            // The Group must be present as a view itself; finding the views it references is not
            // enough.
            id = R.id.warnGroup;
            Group warnGroup = ViewBindings.findChildViewById(rootView, id);
            if (warnGroup == null) {
                break missingId;
            }

            id = R.id.warnIv;
            ImageView warnIv = ViewBindings.findChildViewById(rootView, id);
            if (warnIv == null) {
                break missingId;
            }

            id = R.id.warnTv;
            TextView warnTv = ViewBindings.findChildViewById(rootView, id);
            if (warnTv == null) {
                break missingId;
            }

            // Last lookup; once it succeeds no break remains and the binding is built.
            id = R.id.warnTvTitle;
            TextView warnTvTitle = ViewBindings.findChildViewById(rootView, id);
            if (warnTvTitle == null) {
                break missingId;
            }

            // Reached only when all lookups succeeded, so every argument is non-null, matching the
            // constructor's @NonNull parameters.
            return new ActivityMainBinding((ConstraintLayout) rootView, addVideoWall, back, bar,
                    controlLL, deviceManager, fullSreen, fullSreen4, guideline, iv, ivModeSet,
                    ivRefresh, ivdeviceManager, ivsetting, layoutSet, line, modeLL, modeSet, nine,
                    nvr, playerRoot, progress, refresh, refreshLL, root, rxBack, rxLL, rxName, rxPro,
                    rxProRecycle, rxProView, rxTvRecycler, rxproBack, rxproC, seekBar, setting,
                    settingLL, titleBack, tvTitle, txLL, txName, txRecycler, user, userGuide, userLL,
                    videoWall, volIv, warnGroup, warnIv, warnTv, warnTvTitle);
        }
        // Turns the numeric id into its resource name, of the form package:id/entry, so the
        // message says which view is absent. For example, a layout without rxName fails at that
        // lookup and reports the rxName entry.
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException is the type thrown for every missing view, so callers catching a
        // failed bind must catch that rather than a resources exception.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
