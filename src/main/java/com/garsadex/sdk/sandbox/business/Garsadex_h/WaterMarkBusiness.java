/*
 * Adds a watermark on top of the process's windows by intercepting window-session calls. Each
 * intercepted add call hands its first argument to addWatermarkToViewRoot, which reaches the
 * window's root view by reflection. A FrameLayout root gets a Garsadex_e child that a hierarchy
 * listener keeps as its last child; any other root gets a Garsadex_d drawable kept at the end of
 * its overlay list by HookedList. Created views and roots are tracked through weak references, so
 * configuration refreshes on foregrounding or through Garsadex_b() can invalidate them, and
 * getInstance must build the singleton before Garsadex_a() registers handlers.
 */
package com.garsadex.sdk.sandbox.business.Garsadex_h;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;

import com.garsadex.atrust.JNIBridge.JniTool;
import com.garsadex.sdk.Internal.GarsadexCore;
import com.garsadex.sdk.appadapter.SFSpecificAppAdapter;
import com.garsadex.sdk.lifecyclemonitor.Foreground;
import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b;
import com.garsadex.sdk.sandbox.business.ConfigManager;
import com.garsadex.sdk.sandbox.common.utils.ReflectHelper;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 水印业务：hook WindowSession 的 add 系列方法，为窗口的根视图添加水印
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class WaterMarkBusiness extends com.garsadex.sdk.sandbox.common.Garsadex_a {
    // Created lazily by getInstance under a class lock with a private constructor, so the
    // constructor's hook setup and foreground listener registration happen for one instance only.
    private static WaterMarkBusiness instance;
    // Passed to every Garsadex_e and Garsadex_d built here; refreshConfig may replace it or set it
    // to null, and objects created afterwards receive whatever it holds at that moment.
    private Garsadex_a watermarkHelper;
    private com.garsadex.sdk.sandbox.config.WatermarkConfig waterMarkConfig;
    // Stays null when the config disables the hook, which turns Garsadex_a() into a no-op.
    private com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_h.Garsadex_a windowSessionHook;
    /**
     * 避免递归调用
     */
    private AtomicBoolean addingWatermark = new AtomicBoolean(false);

    /**
     * watermark views （使用弱引用）
     */
    private Set<WeakReference<View>> watermarkViews = new HashSet<>();

    /**
     * 构造方法
     */
    private WaterMarkBusiness() {
        waterMarkConfig = (com.garsadex.sdk.sandbox.config.WatermarkConfig) ConfigManager.getConfig("water_mark");
        com.garsadex.sdk.sandbox.common.Garsadex_e.Garsadex_a(waterMarkConfig);
        // With the hook disabled the constructor returns before the helper, the session hook and
        // the foreground listener are set up, so none of the watermark paths below ever run.
        if (!waterMarkConfig.isHookEnabled()) {
            Garsadex_b.Garsadex_d("WaterMarkBusiness", "watermark hook invalid by config");
            return;
        }
        Garsadex_b.Garsadex_c("WaterMarkBusiness", "watermark hook valid in config");

        // The helper exists before refreshConfig runs, so refreshConfig either calls Garsadex_e on
        // it right away or drops it again when the config flag is off.
        watermarkHelper = new Garsadex_a(SandboxManager.getContext());
        refreshConfig();
        windowSessionHook = com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_h.Garsadex_a.Garsadex_i();
        // The inherited Garsadex_a receives the hook object; its boolean result is only logged and
        // construction continues either way.
        if (Garsadex_a(windowSessionHook)) {
            Garsadex_b.Garsadex_c("WaterMarkBusiness", "hook window session watermark success");
        } else {
            Garsadex_b.Garsadex_b("WaterMarkBusiness", "hook window session watermark failed");
        }
        // Only onBecameForeground does work: it clears high-contrast text again, prunes dead
        // references, reloads the config and only then invalidates tracked views, so the redraw
        // happens after the helper has been refreshed.
        Foreground.get().addListener(new Foreground.Listener() {
            @Override
            public void onWillBecameBackground() {
                Garsadex_b.Garsadex_c("WaterMarkBusiness", "onWillBecameBackground");
            }

            @Override
            public void onDidBecameForeground() {
                Garsadex_b.Garsadex_c("WaterMarkBusiness", "onDidBecameForeground");
            }

            @Override
            public void onBecameForeground() {
                // 关闭高对比度文字模式
                compatibleHighContrastText();
                removeDeadViews();
                refreshConfig();
                refreshWaterMark();
                Garsadex_b.Garsadex_c("WaterMarkBusiness", "onBecomeForeground");
            }

            @Override
            public void onBecameBackground() {
                Garsadex_b.Garsadex_c("WaterMarkBusiness", "onBecomeBackground");
            }

        });
    }

    /**
     * 移除已经回收的view
     */
    private void removeDeadViews() {
        // Collected references are gathered first and removed after the loop, because removing
        // from the HashSet inside the for-each would throw ConcurrentModificationException.
        if (!watermarkViews.isEmpty()) {
            Set<WeakReference<View>> deadViews = new HashSet<>();
            for (WeakReference<View> wkView : watermarkViews) {
                View view = wkView.get();
                if (view == null) {
                    deadViews.add(wkView);
                }
            }
            if (deadViews.size() > 0) {
                watermarkViews.removeAll(deadViews);
            }
        }
    }

    // Registers one handler per window-session method name. Each of the add variants reports
    // waterMarkConfig.isMethodEnable for its own name through Garsadex_b(), and addToDisplayAsUser
    // is registered only from Android 11. Nothing is registered when the constructor left
    // windowSessionHook null.
    @Override
    public void Garsadex_a() {
        if (windowSessionHook != null) {
            windowSessionHook
                    .Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {

                        @Override
                        public String Garsadex_a() {
                            return "add";
                        }

                        @Override
                        public boolean Garsadex_b() {
                            return waterMarkConfig.isMethodEnable(Garsadex_a());
                        }

                        @Override
                        public Object Garsadex_b(Object proxy, Method method, Object... args) {
                            // The watermark work runs before the real call is forwarded;
                            // reflection errors inside it are caught and logged, so the call is
                            // still forwarded.
                            hookWatermark(args);
                            return super.Garsadex_b(proxy, method, args);
                        }
                    });

            windowSessionHook
                    .Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {

                        @Override
                        public String Garsadex_a() {
                            return "addToDisplay";
                        }

                        @Override
                        public boolean Garsadex_b() {
                            return waterMarkConfig.isMethodEnable(Garsadex_a());
                        }

                        @Override
                        public Object Garsadex_b(Object proxy, Method method, Object... args) {
                            hookWatermark(args);
                            return super.Garsadex_b(proxy, method, args);
                        }
                    });

            // 兼容android 11 添加watermark
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                windowSessionHook
                        .Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {

                            @Override
                            public String Garsadex_a() {
                                return "addToDisplayAsUser";
                            }

                            @Override
                            public boolean Garsadex_b() {
                                return waterMarkConfig.isMethodEnable(Garsadex_a());
                            }

                            @Override
                            public Object Garsadex_b(Object proxy, Method method, Object... args) {
                                hookWatermark(args);
                                return super.Garsadex_b(proxy, method, args);
                            }
                        });
            }

            windowSessionHook
                    .Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {

                        @Override
                        public String Garsadex_a() {
                            return "addToDisplayForTranslate";
                        }

                        @Override
                        public boolean Garsadex_b() {
                            return waterMarkConfig.isMethodEnable(Garsadex_a());
                        }

                        @Override
                        public Object Garsadex_b(Object proxy, Method method, Object... args) {
                            hookWatermark(args);
                            return super.Garsadex_b(proxy, method, args);
                        }
                    });

        // This handler always reports enabled; on HarmonyOS it returns null without calling super,
        // so the drag call is not forwarded, while elsewhere it forwards unchanged.
        windowSessionHook.Garsadex_a(new com.garsadex.sdk.sandbox.Garsadex_a.Garsadex_d.Garsadex_a() {
            @Override
            public String Garsadex_a() {
                return "performDrag";
            }

            @Override
            public boolean Garsadex_b() {
                return true;
            }

            @Override
            public Object Garsadex_b(Object proxy, Method method, Object... args) {
                // 鸿蒙系统上拦截拖拽
                if (JniTool.isHarmonyOs()) {
                    Garsadex_b.Garsadex_c("WaterMarkBusiness", "is harmonyos block");
                    return null;
                }
                return super.Garsadex_b(proxy, method, args);
            }
        });
        }
    }

    // Reloads the config and invalidates tracked watermark views; the explicit prune used on
    // foregrounding is skipped, but refreshWaterMark drops cleared references itself.
    @Override
    public void Garsadex_b() {
        refreshConfig();
        refreshWaterMark();
    }

    /**
     * 针对添加view的方法，拦截并做额外处理
     *
     * @param args all parameters
     */
    private void hookWatermark(Object... args) {
        // The first LayoutParams among the arguments is picked if there is one, otherwise null;
        // args[0] is always treated as the window object handed on to addWatermarkToViewRoot.
        Log.i("WaterMarkBusiness", "hookWatermark start...");
        WindowManager.LayoutParams layoutParams = null;
        for (Object arg : args) {
            if (arg instanceof WindowManager.LayoutParams) {
                layoutParams = (WindowManager.LayoutParams) arg;
                break;
            }
        }
        addWatermarkToViewRoot(args[0], layoutParams);
    }

    // Follows two reflected fields: mViewAncestor on the given object holds a WeakReference whose
    // target carries the root view in mView. A cleared reference ends the call with a log, and any
    // reflection or cast failure is caught and logged, so the session call proceeds without a
    // watermark.
    private void addWatermarkToViewRoot(Object viewRootImpl, WindowManager.LayoutParams layoutParams) {
        if (viewRootImpl == null) {
            return;
        }

        try {
            // High-contrast text is switched off before every attempt, not only on foregrounding.
            compatibleHighContrastText();
            Field mViewAncestor = ReflectHelper.findField(viewRootImpl, "mViewAncestor");
            WeakReference<Object> wmViewAncestor =
                    (WeakReference<Object>) mViewAncestor.get(viewRootImpl);
            Object rawViewAncestor = wmViewAncestor.get();
            if (rawViewAncestor == null) {
                Garsadex_b.Garsadex_b("WaterMarkBusiness", "ViewRootImpl is null");
                return;
            }
            Field mView = ReflectHelper.findField(rawViewAncestor, "mView");
            View view = (View) mView.get(rawViewAncestor);
            addWatermarkToRootView(view, layoutParams);
        } catch (Exception e) {
            Garsadex_b.Garsadex_a("WaterMarkBusiness", "add Watermark failed", e);
        }
    }

    private void addWatermarkToRootView(View rootView, WindowManager.LayoutParams layoutParams) {
        Garsadex_b.Garsadex_c("WaterMarkBusiness", "rootView=" + rootView);
        if (rootView == null) {
            Garsadex_b.Garsadex_d("WaterMarkBusiness", "view is null");
            return;
        }

        Garsadex_b.Garsadex_a("WaterMarkBusiness",
                "sdk build version " + Build.VERSION.SDK_INT);
        // A FrameLayout root gets a child watermark view unless SFSpecificAppAdapter's check here
        // is true; every other root falls back to the overlay drawable.
        if (!SFSpecificAppAdapter.getInstance().isShinemoApp()
                && rootView instanceof FrameLayout) {

            FrameLayout frameLayoutRoot = (FrameLayout) rootView;
            // Setting this listener replaces any listener the root already had. Every child add or
            // removal re-runs the check, including the removeViewAt and addView calls made by
            // addWatermarkView itself, which addWatermark's reentrancy flag stops.
            frameLayoutRoot
                    .setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                        @Override
                        public void onChildViewAdded(View parent, View child) {
                            handleHierarchyChange(parent, frameLayoutRoot);
                        }

                        private void handleHierarchyChange(View parent, FrameLayout frameLayoutRoot) {
                            // 只剩水印视图时清空，否则重新添加水印
                            if (parent instanceof ViewGroup) {
                                // When the watermark is the only child left, the root is emptied
                                // instead of re-adding it; with any other children the watermark
                                // is moved back to the end through addWatermark.
                                if (((ViewGroup) parent).getChildCount() == 1
                                        && (((ViewGroup) parent)
                                        .getChildAt(0) instanceof Garsadex_e)) {
                                    frameLayoutRoot.removeAllViewsInLayout();
                                } else {
                                    addWatermark(frameLayoutRoot);
                                }
                            }
                        }

                        @Override
                        public void onChildViewRemoved(View parent, View child) {
                            handleHierarchyChange(parent, frameLayoutRoot);
                        }
                    });
            // 针对第一次设置contentview的情况，手动调用下add watermark
            addWatermark(frameLayoutRoot);
        } else {
            addWatermarkToOverlay(rootView);
        }
    }

    /**
     * 添加水印视图（防止重入）
     *
     * @param frameLayoutRoot frameLayoutRoot
     */
    private void addWatermark(FrameLayout frameLayoutRoot) {
        // The flag is true only while addWatermarkView runs, so hierarchy callbacks fired by its
        // own view changes return here instead of recursing.
        if (addingWatermark.get()) {
            Garsadex_b.Garsadex_d("WaterMarkBusiness", "mAddingWatermark = " + addingWatermark.get());
            return;
        }
        addingWatermark.set(true);
        addWatermarkView(frameLayoutRoot);
        addingWatermark.set(false);
    }

    /**
     * 关闭系统的高对比度文字设置
     */
    private void compatibleHighContrastText() {
        try {
            Garsadex_b.Garsadex_a("WaterMarkBusiness", "compatibleHighContrastText called");
            // The mirror field mIsHighTextContrastEnabled is written to false on the process's
            // AccessibilityManager instance; any failure, such as a missing field, is logged and
            // ignored.
            AccessibilityManager accessibilityManager =
                    (AccessibilityManager) GarsadexCore.getContext()
                            .getSystemService(Context.ACCESSIBILITY_SERVICE);
            com.garsadex.sdk.sandbox.base.mirror.AccessibilityManager.mIsHighTextContrastEnabled
                    .set(accessibilityManager, false);
        } catch (Exception e) {
            Garsadex_b.Garsadex_b("WaterMarkBusiness", "compatibleHighContrastText failed",
                    "exception happens", e);
        }
    }

    /**
     * single instance
     *
     * @return instance
     */
    public static WaterMarkBusiness getInstance() {
        // The null check and creation share one class lock, so concurrent first callers end up
        // with a single instance.
        synchronized (WaterMarkBusiness.class) {
            if (instance == null) {
                instance = new WaterMarkBusiness();
            }
        }
        return instance;
    }

    /**
     * refresh all the waterMark
     */
    private void refreshWaterMark() {
        // Live entries get postInvalidate, which schedules a redraw on the UI thread from any
        // calling thread; cleared entries are collected and removed after the loop.
        Set<WeakReference<View>> deadReferences = new HashSet<>();
        for (WeakReference<View> view : watermarkViews) {
            View watermarkView = view.get();
            if (watermarkView != null) {
                watermarkView.postInvalidate();
                Garsadex_b.Garsadex_c("WaterMarkBusiness", "refreshWaterMark,call view postInvalidate");
                continue;
            }
            deadReferences.add(view);
        }
        if (deadReferences.size() > 0) {
            watermarkViews.removeAll(deadReferences);
        }
    }

    /**
     * 刷新配置
     */
    private void refreshConfig() {

        // 动态设置执行策略
        com.garsadex.sdk.sandbox.config.WatermarkConfig newConfig =
                (com.garsadex.sdk.sandbox.config.WatermarkConfig) ConfigManager.getConfig("water_mark");
        // A missing config keeps the current helper and calls Garsadex_e on it.
        if (null == newConfig) {
            Garsadex_b.Garsadex_d("WaterMarkBusiness", "WatermarkConfig is null, change nothing");
            if (watermarkHelper != null) {
                watermarkHelper.Garsadex_e();
            }
            return;
        }

        Garsadex_b.Garsadex_c("WaterMarkBusiness", "WatermarkConfig=" + newConfig);

        // With the flag off the helper is dropped, so watermarks created after this point receive
        // a null helper.
        if (!newConfig.hasWaterMarkFlag()) {
            // 设置的是禁止使用水印，此时置缓存水印为null
            watermarkHelper = null;
            return;
        }
        // A helper dropped by an earlier refresh, or never made with the hook off, is made again.
        if (watermarkHelper == null) {
            watermarkHelper = new Garsadex_a(SandboxManager.getContext());
            return;
        }
        // An existing helper has Garsadex_e called on it; a helper just built in the branch above
        // returns without that call.
        watermarkHelper.Garsadex_e();
    }

    /**
     * hook overlay
     *
     * @param rootView rootView
     */
    private void addWatermarkToOverlay(View rootView) {
        // The assert only fires with assertions enabled; the one caller reaches here after its own
        // null check.
        assert (rootView != null);
        Garsadex_b.Garsadex_c("WaterMarkBusiness", "addWatermarkToOverlay above android 18");

        ViewOverlay overlay = rootView.getOverlay();
        if (overlay == null) {
            Garsadex_b.Garsadex_d("WaterMarkBusiness", "water mark view ViewOverlay unsupport above android 18");
            return;
        }
        // The root view, not the drawable, is tracked, so refreshWaterMark's postInvalidate
        // redraws the overlay that holds the watermark.
        watermarkViews.add(new WeakReference<View>(rootView));
        Garsadex_b.Garsadex_c("WaterMarkBusiness", "water mark view added above android 18");
        Garsadex_d wmDrawable = new Garsadex_d(watermarkHelper, rootView);
        try {
            // Reflection reaches the overlay's internal mOverlayViewGroup and its mDrawables list;
            // a list that is already a HookedList means this overlay was wrapped earlier, and
            // nothing more is added.
            Field mOverlayViewGroup = ReflectHelper.findField(overlay, "mOverlayViewGroup");
            Object oOverlay = mOverlayViewGroup.get(overlay);
            Field mDrawables = ReflectHelper.findField(oOverlay, "mDrawables");
            ArrayList<Object> drawables = (ArrayList) mDrawables.get(oOverlay);
            if (drawables instanceof HookedList) {
                Garsadex_b.Garsadex_d("WaterMarkBusiness", "this overlay has hooked before");
                return;
            }
            // The drawable is added through the public API first, then the list is swapped for a
            // HookedList with the same items and wmDrawable last. Example: [A] becomes [A, W]
            // after add, and the wrapper copies it unchanged because W is already last.
            overlay.add(wmDrawable);
            mDrawables.set(oOverlay, new HookedList(4, drawables, wmDrawable));
        } catch (Exception e) {
            Garsadex_b.Garsadex_b("WaterMarkBusiness", "hook overlay failed", e);
        }
    }

    /**
     * 添加自己绘制的Garsadex_e，添加前如果已经存在Garsadex_e，则删除旧的
     *
     * @param frameLayoutRoot 根布局
     * @return 是否添加了水印
     */
    private boolean addWatermarkView(FrameLayout frameLayoutRoot) {
        // Example: children [content, W, dialog] with W a Garsadex_e; the last child is not a
        // watermark, W is found at index 1, removed and added again, giving [content, dialog, W].
        // An empty root, or one already ending in a watermark, returns false without changes.
        assert frameLayoutRoot != null;
        int childCount = frameLayoutRoot.getChildCount();
        // 如果已经是末尾元素已经是水印
        if (childCount > 0 && frameLayoutRoot.getChildAt(childCount - 1) instanceof Garsadex_e) {
            return false;
        }
        // 如果是一个空的view hierchy
        if (childCount == 0) {
            return false;
        }
        // 元素个数必大于0，找出水印元素
        int index = -1;
        Garsadex_e watermark = null;
        for (int i = 0; i < childCount; i++) {
            View childAt = frameLayoutRoot.getChildAt(i);
            if (childAt instanceof Garsadex_e) {
                index = i;
                watermark = (Garsadex_e) childAt;
                break;
            }
        }
        if (index >= 0) {
            // 存在水印元素,移除水印元素
            frameLayoutRoot.removeViewAt(index);
        }
        // Only the first Garsadex_e found is moved; reusing it means a new one is built only when
        // the root has none.
        if (watermark == null) {
            // 不存在水印对象，新建一个
            watermark = new Garsadex_e(frameLayoutRoot.getContext(), watermarkHelper);

        }
        // 记录当前水印元素，
        watermarkViews.add(new WeakReference<>(watermark));
        // 添加水印元素到尾部.即保证水印元素在最上层
        frameLayoutRoot.addView(watermark);
        return true;
    }

    // ArrayList that keeps one chosen element at its end: plain add inserts just before it and
    // clear puts it back, so items added later come before the watermark drawable in drawing
    // order. Other mutators such as remove or add(int, E) keep plain ArrayList behaviour.
    private static final class HookedList<E> extends ArrayList<E> {

        /**
         * The capacity of 4 is only a starting size. The list is copied when non-null and the
         * element is appended unless it is already last, so [A, W] stays [A, W] and [A] becomes
         * [A, W].
         */
        public HookedList(int initialCapacity, ArrayList<E> list,
                          E elementAddAtLast) {
            super(initialCapacity);
            if (list != null) {
                super.addAll(list);
            }
            int size = super.size();
            if (size > 0) {
                if (super.get(size - 1) == elementAddAtLast) {
                    // ignore
                } else {
                    // assume add element method is "add"
                    super.add(elementAddAtLast);
                }
            } else {
                super.add(elementAddAtLast);
            }
            lastElement = elementAddAtLast;
        }

        private final E lastElement;

        @Override
        public boolean add(E element) {
            // Example: [A, W] with add(B) becomes [A, B, W]; on an empty list the element is
            // simply appended.
            int size = super.size();
            if (size > 0) {
                super.add(size - 1, element);
                return true;
            }
            return super.add(element);
        }

        @Override
        public void clear() {
            // After clear the list holds only the kept element, so it is never left empty.
            super.clear();
            super.add(lastElement);
        }
    }
}
