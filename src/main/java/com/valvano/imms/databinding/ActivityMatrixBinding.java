/*
 * Binds the views of the activity_matrix layout to typed final fields so that callers reach them
 * directly instead of looking each one up. The inflate overloads build the view tree from the
 * layout resource, optionally add it to a parent, and then pass the tree's root to bind. bind
 * looks up every required id beneath that root in a fixed sequence. It then either builds the
 * binding through the private constructor or throws, naming the first id it could not find. Once
 * built, a binding never changes: every field is final and is set exactly once in the constructor.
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
 * Implements ViewBinding so that code written against that interface can call getRoot without
 * knowing this layout. Instances come only from bind, because the constructor is private, so each
 * field holds a view that bind confirmed exists.
 */
public final class ActivityMatrixBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView addVideoWall;

  @NonNull
  public final LinearLayout cancelVideoWall;

  @NonNull
  public final ConstraintLayout container;

  @NonNull
  public final TextView deviceManager;

  /**
   * Declared as a plain View, so only View members are reachable without a cast; the actual class
   * in the layout may be more specific.
   */
  @NonNull
  public final View deviceManagerClick;

  @NonNull
  public final TextView fullSreen;

  @NonNull
  public final TextView fullSreen4;

  /**
   * A Guideline is a ConstraintLayout helper that other views are constrained to; it is not drawn,
   * so changing its position, not its content, is what has a visible effect.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final Guideline guideline2;

  @NonNull
  public final Guideline guideline3;

  @NonNull
  public final Guideline guidelineTitle;

  @NonNull
  public final Guideline guidelineTitle1;

  @NonNull
  public final ImageView help;

  /**
   * A ConstraintLayout Group; changing its visibility or elevation is applied to every view it
   * references, so those views should not be toggled one by one against it.
   */
  @NonNull
  public final Group highGroup;

  @NonNull
  public final Guideline ipLine;

  @NonNull
  public final TextView ipSetting;

  @NonNull
  public final FrameLayout ir;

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
  public final LinearLayout layoutVideoWall;

  @NonNull
  public final LinearLayout llSource;

  @NonNull
  public final TextView managerDevice;

  @NonNull
  public final TextView modeSet;

  @NonNull
  public final View modeSetClick;

  @NonNull
  public final TextView nine;

  @NonNull
  public final TextView nvr;

  @NonNull
  public final TextView nvrTip;

  /**
   * Typed as ConstraintLayout, so a layout change to another container class would make the
   * checked cast in bind fail.
   */
  @NonNull
  public final ConstraintLayout playerRoot;

  @NonNull
  public final ProgressBar progress;

  /**
   * The binding only finds this RecyclerView; it sets no adapter or layout manager, so callers
   * must supply both before it shows anything.
   */
  @NonNull
  public final RecyclerView recycler;

  @NonNull
  public final RecyclerView recyclerNvr;

  @NonNull
  public final TextView refresh;

  @NonNull
  public final View refreshClick;

  /**
   * Same instance as rootView: bind casts the root once and passes it as both arguments, so no
   * separate lookup or null check exists for it.
   */
  @NonNull
  public final ConstraintLayout root;

  @NonNull
  public final TextView rxName;

  @NonNull
  public final RecyclerView rxProRecycle;

  @NonNull
  public final TextView rxProTv;

  /**
   * Found and typed like the framework views, so bind fails with a ClassCastException if the
   * layout declares another class under this id.
   */
  @NonNull
  public final RxProBack rxproBack;

  @NonNull
  public final RxProView rxproView;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final ConstraintLayout server;

  @NonNull
  public final TextView setting;

  @NonNull
  public final View settingClick;

  @NonNull
  public final TextView systemIp;

  @NonNull
  public final View titleBack;

  @NonNull
  public final TextView tv;

  @NonNull
  public final TextView tvSource;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final RecyclerView txRecycler;

  @NonNull
  public final TextView type22;

  @NonNull
  public final TextView type33;

  @NonNull
  public final TextView type44;

  @NonNull
  public final TextView typeMore;

  @NonNull
  public final TextView user;

  @NonNull
  public final View userClick;

  @NonNull
  public final FrameLayout userGuide;

  @NonNull
  public final View v2;

  @NonNull
  public final FrameLayout videoWall;

  @NonNull
  public final View videoWallback;

  @NonNull
  public final ImageView volIv;

  /**
   * Another Group, whose visibility controls the views it references as a unit.
   */
  @NonNull
  public final Group warnGroup;

  @NonNull
  public final ImageView warnIv;

  @NonNull
  public final Guideline warnIvGuide;

  @NonNull
  public final TextView warnTv;

  @NonNull
  public final TextView warnTvTitle;

  private ActivityMatrixBinding(@NonNull ConstraintLayout rootView, @NonNull TextView addVideoWall,
      @NonNull LinearLayout cancelVideoWall, @NonNull ConstraintLayout container,
      @NonNull TextView deviceManager, @NonNull View deviceManagerClick,
      @NonNull TextView fullSreen, @NonNull TextView fullSreen4, @NonNull Guideline guideline,
      @NonNull Guideline guideline2, @NonNull Guideline guideline3,
      @NonNull Guideline guidelineTitle, @NonNull Guideline guidelineTitle1,
      @NonNull ImageView help, @NonNull Group highGroup, @NonNull Guideline ipLine,
      @NonNull TextView ipSetting, @NonNull FrameLayout ir, @NonNull ImageView iv,
      @NonNull ImageView ivModeSet, @NonNull ImageView ivRefresh, @NonNull ImageView ivdeviceManager,
      @NonNull ImageView ivsetting, @NonNull ConstraintLayout layoutSet,
      @NonNull LinearLayout layoutVideoWall, @NonNull LinearLayout llSource,
      @NonNull TextView managerDevice, @NonNull TextView modeSet, @NonNull View modeSetClick,
      @NonNull TextView nine, @NonNull TextView nvr, @NonNull TextView nvrTip,
      @NonNull ConstraintLayout playerRoot, @NonNull ProgressBar progress,
      @NonNull RecyclerView recycler, @NonNull RecyclerView recyclerNvr, @NonNull TextView refresh,
      @NonNull View refreshClick, @NonNull ConstraintLayout root, @NonNull TextView rxName,
      @NonNull RecyclerView rxProRecycle, @NonNull TextView rxProTv,
      @NonNull RxProBack rxproBack, @NonNull RxProView rxproView, @NonNull SeekBar seekBar,
      @NonNull ConstraintLayout server, @NonNull TextView setting, @NonNull View settingClick,
      @NonNull TextView systemIp, @NonNull View titleBack, @NonNull TextView tv,
      @NonNull TextView tvSource, @NonNull TextView tvTitle, @NonNull RecyclerView txRecycler,
      @NonNull TextView type22, @NonNull TextView type33, @NonNull TextView type44,
      @NonNull TextView typeMore, @NonNull TextView user, @NonNull View userClick,
      @NonNull FrameLayout userGuide, @NonNull View v2, @NonNull FrameLayout videoWall,
      @NonNull View videoWallback, @NonNull ImageView volIv, @NonNull Group warnGroup,
      @NonNull ImageView warnIv, @NonNull Guideline warnIvGuide, @NonNull TextView warnTv,
      @NonNull TextView warnTvTitle) {
    // Plain assignments with no dependency between them, so their order has no effect.
    this.rootView = rootView;
    this.addVideoWall = addVideoWall;
    this.cancelVideoWall = cancelVideoWall;
    this.container = container;
    this.deviceManager = deviceManager;
    this.deviceManagerClick = deviceManagerClick;
    this.fullSreen = fullSreen;
    this.fullSreen4 = fullSreen4;
    this.guideline = guideline;
    this.guideline2 = guideline2;
    this.guideline3 = guideline3;
    this.guidelineTitle = guidelineTitle;
    this.guidelineTitle1 = guidelineTitle1;
    this.help = help;
    this.highGroup = highGroup;
    this.ipLine = ipLine;
    this.ipSetting = ipSetting;
    this.ir = ir;
    this.iv = iv;
    this.ivModeSet = ivModeSet;
    this.ivRefresh = ivRefresh;
    this.ivdeviceManager = ivdeviceManager;
    this.ivsetting = ivsetting;
    this.layoutSet = layoutSet;
    this.layoutVideoWall = layoutVideoWall;
    this.llSource = llSource;
    this.managerDevice = managerDevice;
    this.modeSet = modeSet;
    this.modeSetClick = modeSetClick;
    this.nine = nine;
    this.nvr = nvr;
    this.nvrTip = nvrTip;
    this.playerRoot = playerRoot;
    this.progress = progress;
    this.recycler = recycler;
    this.recyclerNvr = recyclerNvr;
    this.refresh = refresh;
    this.refreshClick = refreshClick;
    this.root = root;
    this.rxName = rxName;
    this.rxProRecycle = rxProRecycle;
    this.rxProTv = rxProTv;
    this.rxproBack = rxproBack;
    this.rxproView = rxproView;
    this.seekBar = seekBar;
    this.server = server;
    this.setting = setting;
    this.settingClick = settingClick;
    this.systemIp = systemIp;
    this.titleBack = titleBack;
    this.tv = tv;
    this.tvSource = tvSource;
    this.tvTitle = tvTitle;
    this.txRecycler = txRecycler;
    this.type22 = type22;
    this.type33 = type33;
    this.type44 = type44;
    this.typeMore = typeMore;
    this.user = user;
    this.userClick = userClick;
    this.userGuide = userGuide;
    this.v2 = v2;
    this.videoWall = videoWall;
    this.videoWallback = videoWallback;
    this.volIv = volIv;
    this.warnGroup = warnGroup;
    this.warnIv = warnIv;
    this.warnIvGuide = warnIvGuide;
    this.warnTv = warnTv;
    this.warnTvTitle = warnTvTitle;
  }

  /**
   * Returns the layout's top view, which callers pass to setContentView or add to a container; it
   * is the same object stored in the root field.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and without attaching, so the returned root gets no LayoutParams from
   * a parent until a caller adds it somewhere.
   */
  @NonNull
  public static ActivityMatrixBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When a parent is given, it is used to build the root's LayoutParams even when attachToParent
   * is false; when attachToParent is true, a non-null parent is required, because addView is
   * called on it.
   */
  @NonNull
  public static ActivityMatrixBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false for attachToRoot and adds the view separately, because LayoutInflater
    // returns the parent rather than the inflated view when it attaches; bind needs the layout's
    // own top view, not the parent.
    View root = inflater.inflate(R.layout.activity_matrix, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding after the optional attach means the view is already in the parent if bind then
    // throws for a missing id.
    return bind(root);
  }

  /**
   * Accepts an already inflated tree, for example one set through setContentView, and finds every
   * field by id beneath rootView. rootView must be a ConstraintLayout, and each required id must
   * resolve to a view of the declared class. Otherwise the call throws instead of returning a
   * partial binding.
   */
  @NonNull
  public static ActivityMatrixBinding bind(@NonNull View rootView) {
    // Stops at the first view that is not found and reports its id.
    int id;
    // A labeled block: each break skips the return and falls through to the error path. id is
    // assigned before every lookup so that, when a break happens, it still holds the id that
    // failed. For example, if R.id.nine is absent, the earlier lookups succeed, id equals
    // R.id.nine at the break, and the message names that id.
    missingId: {
      // The sequence of lookups decides which id gets reported when several are missing, because
      // only the first failure is reported.
      id = R.id.addVideoWall;
      // The generic return type is taken from the declared variable, so a view that exists under
      // this id but has another class throws ClassCastException here instead of taking the null
      // path.
      TextView addVideoWall = ViewBindings.findChildViewById(rootView, id);
      if (addVideoWall == null) {
        break missingId;
      }

      id = R.id.cancelVideoWall;
      LinearLayout cancelVideoWall = ViewBindings.findChildViewById(rootView, id);
      if (cancelVideoWall == null) {
        break missingId;
      }

      id = R.id.container;
      ConstraintLayout container = ViewBindings.findChildViewById(rootView, id);
      if (container == null) {
        break missingId;
      }

      id = R.id.deviceManager;
      TextView deviceManager = ViewBindings.findChildViewById(rootView, id);
      if (deviceManager == null) {
        break missingId;
      }

      id = R.id.deviceManagerClick;
      View deviceManagerClick = ViewBindings.findChildViewById(rootView, id);
      if (deviceManagerClick == null) {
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

      // Guidelines and Groups are views in the tree, so they are looked up and null-checked like
      // any widget.
      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.guideline2;
      Guideline guideline2 = ViewBindings.findChildViewById(rootView, id);
      if (guideline2 == null) {
        break missingId;
      }

      id = R.id.guideline3;
      Guideline guideline3 = ViewBindings.findChildViewById(rootView, id);
      if (guideline3 == null) {
        break missingId;
      }

      id = R.id.guidelineTitle;
      Guideline guidelineTitle = ViewBindings.findChildViewById(rootView, id);
      if (guidelineTitle == null) {
        break missingId;
      }

      id = R.id.guidelineTitle1;
      Guideline guidelineTitle1 = ViewBindings.findChildViewById(rootView, id);
      if (guidelineTitle1 == null) {
        break missingId;
      }

      id = R.id.help;
      ImageView help = ViewBindings.findChildViewById(rootView, id);
      if (help == null) {
        break missingId;
      }

      id = R.id.highGroup;
      Group highGroup = ViewBindings.findChildViewById(rootView, id);
      if (highGroup == null) {
        break missingId;
      }

      id = R.id.ipLine;
      Guideline ipLine = ViewBindings.findChildViewById(rootView, id);
      if (ipLine == null) {
        break missingId;
      }

      id = R.id.ipSetting;
      TextView ipSetting = ViewBindings.findChildViewById(rootView, id);
      if (ipSetting == null) {
        break missingId;
      }

      id = R.id.ir;
      FrameLayout ir = ViewBindings.findChildViewById(rootView, id);
      if (ir == null) {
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

      id = R.id.layoutVideoWall;
      LinearLayout layoutVideoWall = ViewBindings.findChildViewById(rootView, id);
      if (layoutVideoWall == null) {
        break missingId;
      }

      // Resource ids with underscores, such as ll_source, are stored under camel-case field names,
      // so searching for the field name alone will not find the id in the layout.
      id = R.id.ll_source;
      LinearLayout llSource = ViewBindings.findChildViewById(rootView, id);
      if (llSource == null) {
        break missingId;
      }

      id = R.id.managerDevice;
      TextView managerDevice = ViewBindings.findChildViewById(rootView, id);
      if (managerDevice == null) {
        break missingId;
      }

      id = R.id.modeSet;
      TextView modeSet = ViewBindings.findChildViewById(rootView, id);
      if (modeSet == null) {
        break missingId;
      }

      id = R.id.modeSetClick;
      View modeSetClick = ViewBindings.findChildViewById(rootView, id);
      if (modeSetClick == null) {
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

      id = R.id.nvrTip;
      TextView nvrTip = ViewBindings.findChildViewById(rootView, id);
      if (nvrTip == null) {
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

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      id = R.id.recyclerNvr;
      RecyclerView recyclerNvr = ViewBindings.findChildViewById(rootView, id);
      if (recyclerNvr == null) {
        break missingId;
      }

      id = R.id.refresh;
      TextView refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.refreshClick;
      View refreshClick = ViewBindings.findChildViewById(rootView, id);
      if (refreshClick == null) {
        break missingId;
      }

      // The root is cast instead of looked up. A tree whose top view is not a ConstraintLayout
      // fails here with ClassCastException, after all the earlier lookups have already run.
      ConstraintLayout root = (ConstraintLayout) rootView;

      id = R.id.rxName;
      TextView rxName = ViewBindings.findChildViewById(rootView, id);
      if (rxName == null) {
        break missingId;
      }

      id = R.id.rxProRecycle;
      RecyclerView rxProRecycle = ViewBindings.findChildViewById(rootView, id);
      if (rxProRecycle == null) {
        break missingId;
      }

      id = R.id.rxProTv;
      TextView rxProTv = ViewBindings.findChildViewById(rootView, id);
      if (rxProTv == null) {
        break missingId;
      }

      id = R.id.rxproBack;
      // RxProBack and RxProView are located by the same generic lookup; their own classes decide
      // how they behave once bound.
      RxProBack rxproBack = ViewBindings.findChildViewById(rootView, id);
      if (rxproBack == null) {
        break missingId;
      }

      id = R.id.rxproView;
      RxProView rxproView = ViewBindings.findChildViewById(rootView, id);
      if (rxproView == null) {
        break missingId;
      }

      // seek_bar becomes seekBar, following the same underscore to camel-case mapping.
      id = R.id.seek_bar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.server;
      ConstraintLayout server = ViewBindings.findChildViewById(rootView, id);
      if (server == null) {
        break missingId;
      }

      id = R.id.setting;
      TextView setting = ViewBindings.findChildViewById(rootView, id);
      if (setting == null) {
        break missingId;
      }

      id = R.id.settingClick;
      View settingClick = ViewBindings.findChildViewById(rootView, id);
      if (settingClick == null) {
        break missingId;
      }

      id = R.id.systemIp;
      TextView systemIp = ViewBindings.findChildViewById(rootView, id);
      if (systemIp == null) {
        break missingId;
      }

      id = R.id.titleBack;
      View titleBack = ViewBindings.findChildViewById(rootView, id);
      if (titleBack == null) {
        break missingId;
      }

      id = R.id.tv;
      TextView tv = ViewBindings.findChildViewById(rootView, id);
      if (tv == null) {
        break missingId;
      }

      // The tv_source and tv_title ids map to tvSource and tvTitle.
      id = R.id.tv_source;
      TextView tvSource = ViewBindings.findChildViewById(rootView, id);
      if (tvSource == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      id = R.id.txRecycler;
      RecyclerView txRecycler = ViewBindings.findChildViewById(rootView, id);
      if (txRecycler == null) {
        break missingId;
      }

      // type2_2 drops its underscore and becomes type22; type3_3 and type4_4 below follow the same
      // rule.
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

      id = R.id.type4_4;
      TextView type44 = ViewBindings.findChildViewById(rootView, id);
      if (type44 == null) {
        break missingId;
      }

      id = R.id.typeMore;
      TextView typeMore = ViewBindings.findChildViewById(rootView, id);
      if (typeMore == null) {
        break missingId;
      }

      id = R.id.user;
      TextView user = ViewBindings.findChildViewById(rootView, id);
      if (user == null) {
        break missingId;
      }

      id = R.id.userClick;
      View userClick = ViewBindings.findChildViewById(rootView, id);
      if (userClick == null) {
        break missingId;
      }

      id = R.id.userGuide;
      FrameLayout userGuide = ViewBindings.findChildViewById(rootView, id);
      if (userGuide == null) {
        break missingId;
      }

      // Every lookup, including this bare View, has its own null check, so every id listed in bind
      // is required.
      id = R.id.v2;
      View v2 = ViewBindings.findChildViewById(rootView, id);
      if (v2 == null) {
        break missingId;
      }

      id = R.id.videoWall;
      FrameLayout videoWall = ViewBindings.findChildViewById(rootView, id);
      if (videoWall == null) {
        break missingId;
      }

      id = R.id.videoWallback;
      View videoWallback = ViewBindings.findChildViewById(rootView, id);
      if (videoWallback == null) {
        break missingId;
      }

      id = R.id.volIv;
      ImageView volIv = ViewBindings.findChildViewById(rootView, id);
      if (volIv == null) {
        break missingId;
      }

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

      id = R.id.warnIvGuide;
      Guideline warnIvGuide = ViewBindings.findChildViewById(rootView, id);
      if (warnIvGuide == null) {
        break missingId;
      }

      id = R.id.warnTv;
      TextView warnTv = ViewBindings.findChildViewById(rootView, id);
      if (warnTv == null) {
        break missingId;
      }

      // The last check; getting past it means every lookup returned a view.
      id = R.id.warnTvTitle;
      TextView warnTvTitle = ViewBindings.findChildViewById(rootView, id);
      if (warnTvTitle == null) {
        break missingId;
      }

      // Arguments must match the constructor's parameter sequence exactly. Several share a type,
      // such as the many TextViews, so swapping two of them would still compile but bind each view
      // to the wrong field.
      return new ActivityMatrixBinding((ConstraintLayout) rootView, addVideoWall, cancelVideoWall,
          container, deviceManager, deviceManagerClick, fullSreen, fullSreen4, guideline, guideline2,
          guideline3, guidelineTitle, guidelineTitle1, help, highGroup, ipLine, ipSetting, ir, iv,
          ivModeSet, ivRefresh, ivdeviceManager, ivsetting, layoutSet, layoutVideoWall, llSource,
          managerDevice, modeSet, modeSetClick, nine, nvr, nvrTip, playerRoot, progress, recycler,
          recyclerNvr, refresh, refreshClick, root, rxName, rxProRecycle, rxProTv, rxproBack,
          rxproView, seekBar, server, setting, settingClick, systemIp, titleBack, tv, tvSource,
          tvTitle, txRecycler, type22, type33, type44, typeMore, user, userClick, userGuide, v2,
          videoWall, videoWallback, volIv, warnGroup, warnIv, warnIvGuide, warnTv, warnTvTitle);
    }
    // Reached only through a break. getResourceName turns the numeric id into its full
    // package:type/name form, so the message shows a readable id rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException, so callers see the absent view as a null failure at bind
    // time rather than later, at the first field access.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
