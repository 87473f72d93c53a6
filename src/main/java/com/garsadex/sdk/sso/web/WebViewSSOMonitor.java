/*
 * Replaces, by reflection, the platform's WebView factory provider with a dynamic proxy, so that
 * each WebView created afterwards gets its own WebViewProvider proxy and a PageCache entry in the
 * singleton monitor. At init, the per-view proxy adds a JavaScript bridge and wrapper clients. It
 * then relays page start and finish, scale, console and bridge events back into the monitor. The
 * monitor holds the run mode and SSO items given to updateSsoState, turns them into a Garsadex_h
 * state for each page, and pushes that state into the page by evaluating scripts; applyControl
 * later drives single elements by clicking, setting a value or selecting. installWebViewHook has
 * to succeed before a WebView is constructed for that view to be tracked, and state pushed through
 * setState only takes effect once the page has finished loading.
 */
package com.garsadex.sdk.sso.web;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.garsadex.sdk.sso.SSOInfoManager;
import com.garsadex.sdk.sso.SSOMonitor;
import com.garsadex.sdk.sso.adapter.ISsoDataProvider;
import com.garsadex.sdk.utils.SFLogN;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class WebViewSSOMonitor
{
    private static ExecutorService executor;
    /**
     * Becomes true only when hookWebViewFactory succeeds. It is read and written inside the
     * synchronized installWebViewHook, so the factory is proxied at most once.
     */
    private boolean hookInstalled;
    /**
     * Fixed at construction from the data provider, and false when there is none. While it is
     * false, no hook object exists and installWebViewHook refuses to run.
     */
    private final boolean webViewSsoEnabled;
    /**
     * Holds one of the SSOMonitor.RUN_MODE_* values. Page callbacks and polling threads read it
     * while updateSsoState writes it.
     */
    private final AtomicInteger ssoMode;
    /**
     * Replaced as a whole by updateSsoState. updateCustomData copies the reference into a local
     * first, so one call sees a single list throughout.
     */
    private ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c> ssoItems;
    /**
     * Maps each item's non-empty Garsadex_c() key to the item, and is looked up with the page id
     * that Garsadex_m.Garsadex_c.Garsadex_a derives from the WebView's activity. Only non-record
     * updates rebuild it.
     */
    private final Hashtable<String, com.garsadex.sdk.sso.Garsadex_m.Garsadex_c> ssoItemsByPageId;
    /**
     * Null when WebView SSO is disabled or there is no data provider. getSsoHook exposes it under
     * the type com.garsadex.sdk.sso.Garsadex_c.
     */
    private final com.garsadex.sdk.sso.web.Garsadex_i ssoHook;
    /**
     * Holds one PageCache per proxied WebView. The weak keys let a collected WebView drop out even
     * if destroy is never called. All access goes through the synchronized helpers below or the
     * synchronized snapshot in updateSsoState, which share the instance lock.
     */
    private final WeakHashMap<WebView, PageCache> pageCaches;

    /**
     * Runs exactly once, through SingletonHolder, so the data provider is read only at first use;
     * a provider registered later does not enable WebView SSO for this instance.
     */
    private WebViewSSOMonitor()
    {
        this.hookInstalled = false;
        this.ssoMode = new AtomicInteger(SSOMonitor.RUN_MODE_NONE);
        this.ssoItemsByPageId = new Hashtable<String, com.garsadex.sdk.sso.Garsadex_m.Garsadex_c>();
        this.pageCaches = new WeakHashMap<WebView, PageCache>(2);
        final ISsoDataProvider dataProvider = SSOInfoManager.getInstance().getDataProvider();
        // Both final fields must still be assigned on this early-return path, which is why they
        // are set here before returning.
        if (dataProvider == null) {
            SFLogN.warn2("SSO-WebViewSSOMonitor", "WebViewSSOMonitor called failed", "dataProvider is null");
            this.webViewSsoEnabled = false;
            this.ssoHook = null;
            return;
        }
        // The assignment inside the log expression is what initialises the final webViewSsoEnabled
        // field, so it must stay ahead of the check below.
        SFLogN.info("SSO-WebViewSSOMonitor", "mWebViewSsoEnabled: " + (this.webViewSsoEnabled = dataProvider.webViewSsoEnabled()));
        if (this.webViewSsoEnabled) {
            this.ssoHook = new com.garsadex.sdk.sso.web.Garsadex_i(this);
        }
        else {
            this.ssoHook = null;
        }
    }

    /**
     * The JVM initialises SingletonHolder on the first call and only once, so no explicit locking
     * is needed here.
     */
    public static WebViewSSOMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public com.garsadex.sdk.sso.Garsadex_c getSsoHook() {
        return this.ssoHook;
    }

    private synchronized PageCache getViewCache(final WebView webView) {
        return this.pageCaches.get(webView);
    }

    /**
     * Null views or caches are ignored. A second put for the same view replaces its cache and
     * drops any parsed hierarchy and state it held.
     */
    private synchronized void putViewCache(final WebView webView, final PageCache cache) {
        if (webView == null || cache == null) {
            return;
        }
        this.pageCaches.put(webView, cache);
    }

    /**
     * Called from the destroy hook before the provider's real destroy runs, so later callbacks for
     * that view find no cache and return early.
     */
    private synchronized void removeViewCache(final WebView webView) {
        if (webView == null) {
            return;
        }
        this.pageCaches.remove(webView);
    }

    /**
     * The bridge calls this when the page reports that its structure changed. Clearing pageInfo
     * makes element lookups in updateCustomData and onPageStarted stop until a fresh hierarchy is
     * parsed.
     */
    private void onHtmlHierarchyChange(final WebView webView) {
        SFLogN.debug("SSO-WebViewSSOMonitor", "onHtmlHierarchyChange...webView:" + webView);
        final PageCache pageCache = this.getViewCache(webView);
        if (pageCache == null) {
            return;
        }
        pageCache.resetHierarchy();
    }

    /**
     * The bridge calls this with the fully reassembled HTML. Parsing runs on the caller's thread,
     * and the SSOMonitor notification is posted to its handler. initial is true only for the
     * "init" token and selects Garsadex_g.OTHER rather than HIERARCHY. The notification is posted
     * even when parsing leaves pageInfo null.
     */
    private void onHtmlHierarchy(final WebView webView, final String html, final float scale, final boolean initial) {
        SFLogN.debug("SSO-WebViewSSOMonitor", "onHtmlHierarchy...webView:" + webView);
        final PageCache pageCache = this.getViewCache(webView);
        if (pageCache == null) {
            return;
        }
        pageCache.parseHierarchy(html, scale);
        final SSOMonitor monitor = SSOMonitor.getInstance();
        monitor.runOnHandler(new Runnable() {
            @Override
            public void run() {
                monitor.onWebContentChanged(pageCache.getUrl(), initial ? com.garsadex.sdk.sso.Garsadex_j.Garsadex_g.OTHER : com.garsadex.sdk.sso.Garsadex_j.Garsadex_g.HIERARCHY);
            }
        });
    }

    /**
     * The bridge calls this with a value the page reports for one element. Each guard returns
     * early with a log entry: a null value, no SSO items, an untracked view, or no parsed page.
     * The element is looked up by codeId, key and id in the parsed page and then matched to a
     * control among ssoItems for the page's Garsadex_a. The value is stored only when it differs
     * from the one cached under the control's toString() key.
     */
    private void updateCustomData(final WebView webView, final String codeId, final String key, final String id, final String tag, final String extra, final String value) {
        SFLogN.debug("SSO-WebViewSSOMonitor", "custom...codeId:" + codeId + " id:" + id + " tag:" + tag);
        if (value == null) {
            SFLogN.info("SSO-WebViewSSOMonitor", "value is null no need update custom data!");
            return;
        }
        final ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c> ssoItems = this.ssoItems;
        if (ssoItems == null || ssoItems.isEmpty()) {
            SFLogN.info("SSO-WebViewSSOMonitor", "sso info is empty,no need recode user data");
            return;
        }
        final PageCache viewCache = this.getViewCache(webView);
        if (viewCache == null) {
            SFLogN.warn("SSO-WebViewSSOMonitor", "webView is not inject.could not recode! webView=" + webView);
            return;
        }
        final Garsadex_e pageInfo = viewCache.getPageInfo();
        if (pageInfo == null) {
            SFLogN.warn("SSO-WebViewSSOMonitor", "cache invalid,no need recode");
            return;
        }
        final com.garsadex.sdk.sso.web.Garsadex_d webElementByCodeId = pageInfo.Garsadex_a(codeId, key, id);
        if (webElementByCodeId == null) {
            SFLogN.info("SSO-WebViewSSOMonitor", "coded Web Element not found!no need recode");
            return;
        }
        final com.garsadex.sdk.sso.Garsadex_f customControl = com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_a(ssoItems, webElementByCodeId, pageInfo.Garsadex_a);
        if (customControl == null) {
            SFLogN.warn("SSO-WebViewSSOMonitor", "custom control not found!no need recode.currentPage:" + pageInfo + ",webElement=" + webElementByCodeId);
            return;
        }
        final String controlKey = customControl.toString();
        // equals returns false when nothing is cached yet, so the first report for a control is
        // always stored. For example, if "alice" is cached, a report of "alice" is skipped, while
        // "bob" calls Garsadex_f("bob") and recaches it.
        if (!value.equals(com.garsadex.sdk.sso.Garsadex_b.Garsadex_c().Garsadex_a(controlKey))) {
            SFLogN.info("SSO-WebViewSSOMonitor", "update custom--->" + controlKey);
            customControl.Garsadex_f(value);
            com.garsadex.sdk.sso.Garsadex_b.Garsadex_c().Garsadex_b(controlKey, value);
            return;
        }
        SFLogN.info("SSO-WebViewSSOMonitor", "custom data has cached!no need update --->" + controlKey);
    }

    /**
     * oldScale is only logged. The cache applies newScale to the parsed page, and views with no
     * cache are ignored.
     */
    private void onScaleChanged(final WebView webView, final float oldScale, final float newScale) {
        SFLogN.debug("SSO-WebViewSSOMonitor", "onScaleChanged...webView:" + webView + " oldScale:" + oldScale + " newScale:" + newScale);
        final PageCache viewCache = this.getViewCache(webView);
        if (viewCache == null) {
            return;
        }
        viewCache.onScaleChanged(oldScale, newScale);
    }

    /**
     * Calls to Garsadex_a and Garsadex_e are made only when the new url does not match the current
     * parsed page according to Garsadex_o.Garsadex_c.Garsadex_b and Garsadex_d() reports true. The
     * logged intent is to save pending custom values before navigation.
     */
    private void onPageStarted(final WebView webView, final String url) {
        SFLogN.debug("SSO-WebViewSSOMonitor", "onPageStarted...webView:" + webView + " url:" + url);
        final PageCache viewCache = this.getViewCache(webView);
        if (viewCache == null) {
            return;
        }
        final Garsadex_e pageInfo = viewCache.getPageInfo();
        // When no hierarchy has been parsed, this returns before pageStarted, so the cached url
        // and finished flag keep their previous values.
        if (pageInfo == null) {
            return;
        }
        if (!com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_b(url, pageInfo.Garsadex_a)) {
            final com.garsadex.sdk.sso.Garsadex_b customData = com.garsadex.sdk.sso.Garsadex_b.Garsadex_c();
            if (customData.Garsadex_d()) {
                SFLogN.info("SSO-WebViewSSOMonitor", "page change save custom value!!");
                customData.Garsadex_a();
                customData.Garsadex_e();
            }
        }
        viewCache.pageStarted(url);
    }

    /**
     * Returns null for an untracked view, and for a tracked view that has no parsed hierarchy yet.
     */
    public Garsadex_e getPageInfo(final WebView webView) {
        final PageCache viewCache = this.getViewCache(webView);
        if (viewCache != null) {
            return viewCache.getPageInfo();
        }
        return null;
    }

    /**
     * Keeps input order and skips views with no page info. A null or empty list gives an empty
     * result, never null.
     */
    public ArrayList<Garsadex_e> getPageInfos(final ArrayList<WebView> webViews) {
        final ArrayList<Garsadex_e> pageInfos = new ArrayList<Garsadex_e>();
        if (webViews == null || webViews.size() == 0) {
            return pageInfos;
        }
        final Iterator<WebView> iterator = webViews.iterator();
        while (iterator.hasNext()) {
            final Garsadex_e pageInfo = this.getPageInfo(iterator.next());
            if (pageInfo != null) {
                pageInfos.add(pageInfo);
            }
        }
        return pageInfos;
    }

    /**
     * Picks the state to push into a page. A null view or an unknown mode gives the fallback
     * Garsadex_h.Garsadex_a. Record mode gives (true, false, null) for any page. Login mode
     * resolves the hosting activity, finds the SSO item for its page id, and asks that item for a
     * control string for this view and url. An empty string falls back; otherwise the result is
     * (true, true, controls).
     */
    private com.garsadex.sdk.sso.web.Garsadex_h checkWebViewState(final WebView webView, final String url) {
        if (webView == null) {
            return com.garsadex.sdk.sso.web.Garsadex_h.Garsadex_a;
        }
        switch (this.ssoMode.get()) {
            default: {
                return com.garsadex.sdk.sso.web.Garsadex_h.Garsadex_a;
            }
            case SSOMonitor.RUN_MODE_RECORD: {
                return new com.garsadex.sdk.sso.web.Garsadex_h(true, false, null);
            }
            case SSOMonitor.RUN_MODE_LOGIN: {
                final Activity activity = com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_a(webView);
                if (activity == null) {
                    SFLogN.error("SSO-WebViewSSOMonitor", "getActivityOfView failed, webView=" + webView);
                    return com.garsadex.sdk.sso.web.Garsadex_h.Garsadex_a;
                }
                // The null second argument matches the call in PageCache.currentPageId, so both
                // paths compute the same page id for an activity.
                final com.garsadex.sdk.sso.Garsadex_m.Garsadex_c ssoItem = this.ssoItemsByPageId.get(com.garsadex.sdk.sso.Garsadex_m.Garsadex_c.Garsadex_a(activity, null));
                if (ssoItem == null) {
                    return com.garsadex.sdk.sso.web.Garsadex_h.Garsadex_a;
                }
                final String ssoControls = ssoItem.Garsadex_a(webView, url);
                SFLogN.info("SSO-WebViewSSOMonitor", "WebView=" + webView + ", url=" + url + ", ssoControls=" + ssoControls);
                if (TextUtils.isEmpty(ssoControls)) {
                    return com.garsadex.sdk.sso.web.Garsadex_h.Garsadex_a;
                }
                return new com.garsadex.sdk.sso.web.Garsadex_h(true, true, ssoControls);
            }
        }
    }

    /**
     * Invokes the hidden static WebViewFactory.getProvider by reflection, so the platform creates
     * its provider if needed and sProviderInstance has a value when hookWebViewFactory reads it.
     * Any reflection failure is logged and yields null.
     */
    private Object getWebViewProvider() {
        Object provider = null;
        try {
            final Method declaredMethod = Class.forName("android.webkit.WebViewFactory").getDeclaredMethod("getProvider", com.garsadex.sdk.sso.Garsadex_k.Garsadex_a.Garsadex_a);
            declaredMethod.setAccessible(true);
            provider = declaredMethod.invoke(null, (Object[])null);
            SFLogN.debug("SSO-WebViewSSOMonitor", "WebViewFactoryProvider is :" + provider);
        }
        catch (Exception ex) {
            SFLogN.error("SSO-WebViewSSOMonitor", "ensureProviderCreated failed!!", ex);
        }
        return provider;
    }

    /**
     * Returns true only when a provider exists and the field read, proxy creation and field write
     * all succeed. Only WebView providers created by the factory after the write go through
     * ProviderHandler.
     */
    private boolean hookWebViewFactory() {
        final Object webViewProvider = this.getWebViewProvider();
        if (webViewProvider != null) {
            try {
                final Field providerField = Class.forName("android.webkit.WebViewFactory").getDeclaredField("sProviderInstance");
                providerField.setAccessible(true);
                // Reads the field rather than reusing webViewProvider, so the proxy wraps whatever
                // instance is currently stored.
                final Object originalProvider = providerField.get(null);
                final Class<?>[] interfaces = { Class.forName("android.webkit.WebViewFactoryProvider") };
                final ProviderHandler invocationHandler = new ProviderHandler(originalProvider, this);
                // The proxy uses the interface's own class loader so it can implement the hidden
                // WebViewFactoryProvider type.
                providerField.set(null, Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, invocationHandler));
                SFLogN.info("SSO-WebViewSSOMonitor", "hooked WebViewFactoryProvider is :" + webViewProvider);
                return true;
            }
            catch (Exception ex) {
                SFLogN.error("SSO-WebViewSSOMonitor", "ensureProviderCreated failed!!", ex);
            }
        }
        return false;
    }

    public boolean isWebViewSsoEnabled() {
        return this.webViewSsoEnabled;
    }

    /**
     * synchronized so that two callers cannot both wrap the factory, which would put a proxy
     * around a proxy. It returns true right away once installed. After a failure hookInstalled
     * stays false, so a later call tries again.
     */
    public synchronized boolean installWebViewHook() {
        if (!this.webViewSsoEnabled) {
            SFLogN.warn2("SSO-WebViewSSOMonitor", "installWebViewHook call, can not install webview hook.", "webview sso enable is false.");
            return false;
        }
        if (this.hookInstalled) {
            SFLogN.warn2("SSO-WebViewSSOMonitor", "installWebViewHook call, can not reinstall webview hook.", "webview hook complete.");
            return true;
        }
        SFLogN.info("SSO-WebViewSSOMonitor", "skd version:" + Build.VERSION.SDK_INT);
        this.hookInstalled = this.hookWebViewFactory();
        if (this.hookInstalled) {
            SFLogN.info("SSO-WebViewSSOMonitor", "installWebViewHook success!!");
        }
        return this.hookInstalled;
    }

    /**
     * Mode and items are published before any page is touched, so states computed concurrently by
     * finished pages already use the new values. Caches are copied under the lock, and each
     * setState then runs outside it.
     */
    public void updateSsoState(final int mode, final ArrayList<com.garsadex.sdk.sso.Garsadex_m.Garsadex_c> ssoItems) {
        this.ssoMode.set(mode);
        this.ssoItems = ssoItems;
        final ArrayList<PageCache> cacheSnapshot;
        synchronized (this) {
            cacheSnapshot = new ArrayList<PageCache>(this.pageCaches.values());
        }
        // In record mode every cached page gets (true, false, null), whatever its activity.
        // ssoItemsByPageId is left as it was, because this branch returns before the rebuild.
        if (mode == SSOMonitor.RUN_MODE_RECORD) {
            final com.garsadex.sdk.sso.web.Garsadex_h state = new com.garsadex.sdk.sso.web.Garsadex_h(true, false, null);
            final Iterator<PageCache> iterator = cacheSnapshot.iterator();
            while (iterator.hasNext()) {
                iterator.next().setState(state);
            }
            return;
        }
        // The index is rebuilt from scratch. Items with an empty key are skipped, and if two items
        // share a key the later one in the list wins.
        this.ssoItemsByPageId.clear();
        if (ssoItems != null) {
            for (final com.garsadex.sdk.sso.Garsadex_m.Garsadex_c ssoItem : ssoItems) {
                if (!TextUtils.isEmpty(ssoItem.Garsadex_c())) {
                    this.ssoItemsByPageId.put(ssoItem.Garsadex_c(), ssoItem);
                }
            }
        }
        // Pages whose view has been collected, or whose activity cannot be resolved, are skipped
        // and keep their previous state.
        for (final PageCache pageCache : cacheSnapshot) {
            final WebView webView = pageCache.getWebView();
            if (webView == null) {
                continue;
            }
            final String currentPageId = pageCache.currentPageId();
            if (currentPageId == null) {
                continue;
            }
            // Passes the cached url through Garsadex_o.Garsadex_c.Garsadex_c before asking the
            // item. checkWebViewState, by contrast, receives the url unchanged.
            final String url = com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_c(pageCache.getUrl());
            final com.garsadex.sdk.sso.Garsadex_m.Garsadex_c ssoItem = this.ssoItemsByPageId.get(currentPageId);
            String ssoControls = null;
            if (ssoItem != null) {
                ssoControls = ssoItem.Garsadex_a(webView, url);
            }
            SFLogN.info("SSO-WebViewSSOMonitor", "ssoControls=" + ssoControls);
            // setState ignores pages that have not finished loading. Such a page picks up its
            // state in the page-finished listener instead.
            if (TextUtils.isEmpty(ssoControls)) {
                pageCache.setState(com.garsadex.sdk.sso.web.Garsadex_h.Garsadex_a);
            }
            else {
                pageCache.setState(new com.garsadex.sdk.sso.web.Garsadex_h(true, true, ssoControls));
            }
        }
    }

    /**
     * Dispatches on the element's type string. A button takes its action from Garsadex_g(),
     * defaulting to "click", written into element.Garsadex_o. An edittext takes Garsadex_e() and a
     * listview takes Garsadex_d(), each passed through Garsadex_o.Garsadex_c.Garsadex_b. A
     * checkbox or radiobutton is selected per Garsadex_a(). Null arguments, an empty type and
     * unknown types return false.
     */
    public boolean applyControl(final com.garsadex.sdk.sso.Garsadex_f control, final WebView webView, final com.garsadex.sdk.sso.web.Garsadex_d element) {
        if (control == null || webView == null || element == null) {
            return false;
        }
        final String type = element.Garsadex_b();
        if (TextUtils.isEmpty(type)) {
            SFLogN.error("SSO-WebViewSSOMonitor", "web control type is empty!");
            return false;
        }
        if (type.equals("button")) {
            final String action = control.Garsadex_g();
            if (TextUtils.isEmpty(action)) {
                element.Garsadex_o = "click";
            }
            else {
                element.Garsadex_o = action;
            }
            return this.clickWebElement(webView, element);
        }
        if (type.equals("edittext")) {
            return this.setWebElementValue(webView, element, com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_b(control.Garsadex_e()));
        }
        if (type.equals("checkbox")) {
            return this.selectWebElement(webView, element, control.Garsadex_a());
        }
        if (type.equals("radiobutton")) {
            return this.selectWebElement(webView, element, control.Garsadex_a());
        }
        if (type.equals("listview")) {
            return this.setWebElementValue(webView, element, com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_b(control.Garsadex_d()));
        }
        SFLogN.error("SSO-WebViewSSOMonitor", "unknown control type:" + type);
        return false;
    }

    /**
     * The script is wrapped by Garsadex_a.Garsadex_a before evaluation, and the run is handed to
     * the Garsadex_o.Garsadex_c.Garsadex_a helper. Its boolean is returned unchanged.
     */
    public boolean evaluateJs(final WebView webView, final String script, final ValueCallback<String> valueCallback) {
        return com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_a(webView, new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(com.garsadex.sdk.sso.web.Garsadex_a.Garsadex_a(script), valueCallback);
            }
        });
    }

    /**
     * Focus is requested on the calling thread before the script is handed to the helper. The
     * boolean returned is the helper's, so a failed id lookup or script result inside the runnable
     * is only logged.
     */
    private boolean clickWebElement(final WebView webView, final com.garsadex.sdk.sso.web.Garsadex_d element) {
        SFLogN.info("SSO-WebViewSSOMonitor", "clickWebElement s for:" + element);
        webView.requestFocus();
        return com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_a(webView, new Runnable() {
            @Override
            public void run() {
                // The one-element arrays act as out-parameters: Garsadex_a fills in the id and its
                // type and returns false when it cannot.
                final String[] ids = { null };
                final int[] idTypes = { 0 };
                if (!element.Garsadex_a(ids, idTypes)) {
                    SFLogN.error("SSO-WebViewSSOMonitor", "getIdAndIdType failed: " + String.valueOf(element));
                    return;
                }
                // element.Garsadex_o carries the action that applyControl stored just before this
                // call.
                final String script = com.garsadex.sdk.sso.web.Garsadex_a.Garsadex_a(ids[0], idTypes[0], element.Garsadex_o);
                final ValueCallback<String> valueCallback = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(final String result) {
                        SFLogN.info("SSO-WebViewSSOMonitor", "clickWebElement over for:" + String.valueOf(element) + " result:" + result);
                    }
                };
                webView.evaluateJavascript(script, valueCallback);
            }
        });
    }

    /**
     * Follows the same pattern as clickWebElement, but builds the script with
     * Garsadex_a.Garsadex_b from the id, the id type and the value to write.
     */
    private boolean setWebElementValue(final WebView webView, final com.garsadex.sdk.sso.web.Garsadex_d element, final String value) {
        SFLogN.info("SSO-WebViewSSOMonitor", "setWebElementValue s for:" + element);
        webView.requestFocus();
        return com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_a(webView, new Runnable() {
            @Override
            public void run() {
                final String[] ids = { null };
                final int[] idTypes = { 0 };
                if (!element.Garsadex_a(ids, idTypes)) {
                    SFLogN.error("SSO-WebViewSSOMonitor", "getIdAndIdType failed: " + String.valueOf(element));
                    return;
                }
                final String script = com.garsadex.sdk.sso.web.Garsadex_a.Garsadex_b(ids[0], idTypes[0], value);
                final ValueCallback<String> valueCallback = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(final String result) {
                        SFLogN.info("SSO-WebViewSSOMonitor", "setWebElementValue over for:" + String.valueOf(element) + " result:" + result);
                    }
                };
                webView.evaluateJavascript(script, valueCallback);
            }
        });
    }

    /**
     * Follows the same pattern as clickWebElement, but passes the selected flag to the script
     * builder. checkbox and radiobutton both come here.
     */
    private boolean selectWebElement(final WebView webView, final com.garsadex.sdk.sso.web.Garsadex_d element, final boolean selected) {
        SFLogN.info("SSO-WebViewSSOMonitor", "selectWebElement s for:" + element + " select:" + selected);
        webView.requestFocus();
        return com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_a(webView, new Runnable() {
            @Override
            public void run() {
                final String[] ids = { null };
                final int[] idTypes = { 0 };
                if (!element.Garsadex_a(ids, idTypes)) {
                    SFLogN.error("SSO-WebViewSSOMonitor", "getIdAndIdType failed: " + String.valueOf(element));
                    return;
                }
                final String script = com.garsadex.sdk.sso.web.Garsadex_a.Garsadex_a(ids[0], idTypes[0], selected);
                final ValueCallback<String> valueCallback = new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(final String result) {
                        SFLogN.info("SSO-WebViewSSOMonitor", "selectWebElement over for:" + String.valueOf(element) + " result:" + result);
                    }
                };
                webView.evaluateJavascript(script, valueCallback);
            }
        });
    }

    /**
     * Holds per-view page state. It refers to its WebView only weakly, because a WeakHashMap value
     * that held its own key strongly would keep the entry from ever being removed.
     */
    private static class PageCache
    {
        private final WeakReference<WebView> webViewRef;
        /**
         * The url last reported by pageStarted or pageFinished. It is read for notifications and
         * state recomputation.
         */
        private String url;
        /**
         * The parsed hierarchy. It is null from each navigation until the bridge delivers and
         * parseHierarchy accepts new HTML.
         */
        private Garsadex_e pageInfo;
        /**
         * The base that setState compares against. computeState also overwrites it with each
         * freshly computed state.
         */
        private com.garsadex.sdk.sso.web.Garsadex_h lastState;
        /**
         * The gate for setState. pageStarted sets it false and pageFinished sets it true.
         */
        private final AtomicBoolean pageFinished;

        PageCache(final WebView webView) {
            this.lastState = com.garsadex.sdk.sso.web.Garsadex_h.Garsadex_a;
            this.pageFinished = new AtomicBoolean(false);
            this.webViewRef = new WeakReference<WebView>(webView);
            this.pageInfo = null;
        }

        Garsadex_e getPageInfo() {
            return this.pageInfo;
        }

        String getUrl() {
            return this.url;
        }

        WebView getWebView() {
            return this.webViewRef.get();
        }

        void resetHierarchy() {
            this.pageInfo = null;
        }

        /**
         * Records the computed state as lastState, so a later setState with the same state
         * produces no transition scripts.
         */
        private com.garsadex.sdk.sso.web.Garsadex_h computeState(final String url) {
            return this.lastState = WebViewSSOMonitor.getInstance().checkWebViewState(this.webViewRef.get(), url);
        }

        /**
         * Returns null when the view has been collected or no activity can be found for it.
         * updateSsoState skips such pages.
         */
        String currentPageId() {
            final WebView webView = this.webViewRef.get();
            if (webView == null) {
                return null;
            }
            final Activity activity = com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_a(webView);
            if (activity == null) {
                return null;
            }
            return com.garsadex.sdk.sso.Garsadex_m.Garsadex_c.Garsadex_a(activity, null);
        }

        /**
         * Drops the parsed hierarchy, because it belongs to the previous document; the page must
         * send a new one.
         */
        public void pageStarted(final String url) {
            this.url = url;
            this.pageInfo = null;
            this.pageFinished.set(false);
        }

        /**
         * Clears pageInfo again, since a hierarchy parsed during loading may not match the
         * finished document.
         */
        public void pageFinished(final String url) {
            this.url = url;
            this.pageInfo = null;
            this.pageFinished.set(true);
        }

        /**
         * A null parse result replaces any previous hierarchy and is logged. On success the scale
         * and the view reference are attached to the new page object.
         */
        void parseHierarchy(final String html, final float scale) {
            this.pageInfo = Garsadex_e.Garsadex_a(html);
            if (this.pageInfo == null) {
                SFLogN.warn("SSO-WebViewSSOMonitor", "parse html hierarchy failed!");
                return;
            }
            this.pageInfo.Garsadex_a(scale);
            this.pageInfo.Garsadex_a(this.webViewRef);
            SFLogN.info("SSO-WebViewSSOMonitor", "update html hierarchy cache");
        }

        /**
         * Only the new scale matters, and it is dropped when no hierarchy is cached.
         */
        void onScaleChanged(final float oldScale, final float scale) {
            final Garsadex_e pageInfo = this.pageInfo;
            if (null == pageInfo) {
                return;
            }
            pageInfo.Garsadex_a(scale);
        }

        /**
         * Before the page finishes, the call is dropped and lastState is left unchanged. After
         * that, the diff from the previous lastState is applied.
         */
        public void setState(final com.garsadex.sdk.sso.web.Garsadex_h newState) {
            if (!this.pageFinished.get()) {
                SFLogN.warn("SSO-WebViewSSOMonitor", "Page not load finished");
                return;
            }
            final com.garsadex.sdk.sso.web.Garsadex_h oldState = this.lastState;
            this.lastState = newState;
            this.applyStateChange(oldState, newState);
        }

        /**
         * Pushes only transitions. When Garsadex_b turns on, the Garsadex_c() script runs; if
         * Garsadex_b is off in both states, nothing runs. When Garsadex_c turns on or off, the
         * matching script runs. A non-empty Garsadex_d is sent with "init" on every call. For
         * example, going from (true, false, null) to (true, true, "x") runs only
         * Garsadex_a.Garsadex_a() and the "init" script for "x".
         */
        void applyStateChange(final com.garsadex.sdk.sso.web.Garsadex_h oldState, final com.garsadex.sdk.sso.web.Garsadex_h newState) {
            final WebView webView = this.webViewRef.get();
            if (webView == null) {
                SFLogN.warn("SSO-WebViewSSOMonitor", "WebView has been gc");
                return;
            }
            // Going from true to false in Garsadex_b does not return here, so the Garsadex_c and
            // Garsadex_d steps still run for that transition.
            if (newState.Garsadex_b) {
                if (!oldState.Garsadex_b) {
                    webView.evaluateJavascript(com.garsadex.sdk.sso.web.Garsadex_a.Garsadex_c(), null);
                }
            }
            else if (!oldState.Garsadex_b) {
                return;
            }
            if (newState.Garsadex_c) {
                if (!oldState.Garsadex_c) {
                    webView.evaluateJavascript(com.garsadex.sdk.sso.web.Garsadex_a.Garsadex_a(), null);
                }
            }
            else if (oldState.Garsadex_c) {
                webView.evaluateJavascript(com.garsadex.sdk.sso.web.Garsadex_a.Garsadex_b(), null);
            }
            if (!TextUtils.isEmpty(newState.Garsadex_d)) {
                // "init" is also the token that the bridge listener treats as the initial
                // hierarchy transfer.
                webView.evaluateJavascript(com.garsadex.sdk.sso.web.Garsadex_a.Garsadex_a(newState.Garsadex_d, "init"), null);
            }
        }
    }

    /**
     * Invocation handler for the proxied factory provider. Every call is forwarded to the real
     * provider first, and only the WebViewProvider returned from createWebView is swapped for a
     * per-view proxy.
     */
    private static class ProviderHandler implements InvocationHandler
    {
        private Object originalProvider;
        private final WebViewSSOMonitor monitor;

        ProviderHandler(final Object originalProvider, final WebViewSSOMonitor monitor) {
            this.originalProvider = originalProvider;
            this.monitor = monitor;
        }

        /**
         * The proxy is enabled before it is handed out, and the view is registered only after the
         * proxy instance exists. When this returns null, the caller falls back to the unwrapped
         * provider and the view stays untracked.
         */
        private Object createProxy(final Object provider, final WebView webView) {
            try {
                final Class<?>[] interfaces = { Class.forName("android.webkit.WebViewProvider") };
                final ProviderProxy invocationHandler = new ProviderProxy(provider, webView, this.monitor);
                invocationHandler.setEnabled(true);
                final Object proxyInstance = Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, invocationHandler);
                this.monitor.putViewCache(webView, new PageCache(webView));
                return proxyInstance;
            }
            catch (Exception ex) {
                SFLogN.warn("SSO-WebViewSSOMonitor", "proxyWebViewProvider failed!!", ex);
                return null;
            }
        }

        @Override
        public Object invoke(final Object factoryProxy, final Method method, final Object[] args) throws Throwable {
            SFLogN.debug("SSO-WebViewSSOMonitor", "invoke WebViewFactoryProvider:" + method.getName());
            final Object result = com.garsadex.sdk.sso.Garsadex_n.Garsadex_b.Garsadex_a(this.originalProvider, method, args);
            // For createWebView the first argument is the WebView being constructed, so its cache
            // exists before the provider's init is called.
            if ("createWebView".equals(method.getName())) {
                final WebView webView = (WebView)args[0];
                SFLogN.debug("SSO-WebViewSSOMonitor", "try proxy:" + result + " webView is:" + webView);
                final Object proxy = this.createProxy(result, webView);
                if (proxy != null) {
                    SFLogN.debug("SSO-WebViewSSOMonitor", "proxy:" + result + " to:" + proxy + " webView is:" + webView);
                    return proxy;
                }
            }
            return result;
        }

        /**
         * Invocation handler for a single view's WebViewProvider. It passes calls through
         * unchanged unless they are one of the intercepted method names, and it owns the
         * listeners, wrapper clients and bridge added to that view.
         */
        private static class ProviderProxy implements InvocationHandler
        {
            private Object originalProvider;
            /**
             * Held weakly so that this handler, which the provider proxy keeps alive, does not
             * also keep the WebView alive.
             */
            private WeakReference<WebView> webViewRef;
            /**
             * While false, every call is a plain pass-through to the original provider.
             */
            private boolean enabled;
            private final WebViewSSOMonitor monitor;
            private com.garsadex.sdk.sso.web.Garsadex_g pageListener;
            private Garsadex_c consoleListener;
            private SSOJavaScriptBridge.Garsadex_a bridgeListener;
            private Garsadex_f viewClientWrapper;
            private Garsadex_b chromeClientWrapper;
            private SSOJavaScriptBridge bridge;

            ProviderProxy(final Object originalProvider, final WebView webView, final WebViewSSOMonitor monitor) {
                this.originalProvider = originalProvider;
                this.webViewRef = new WeakReference<WebView>(webView);
                this.monitor = monitor;
                // Page lifecycle listener. Its Garsadex_b override runs on page finish,
                // Garsadex_a(view, url) forwards page start, and Garsadex_a(view, old, new)
                // forwards scale changes.
                this.pageListener = new com.garsadex.sdk.sso.web.Garsadex_g() {
                    @Override
                    public void Garsadex_b(final WebView webView, final String url) {
                        final PageCache viewCache = ProviderProxy.this.monitor.getViewCache(webView);
                        SFLogN.debug("SSO-WebViewSSOMonitor", "onPageFinished...view:" + webView + " url:" + url);
                        if (viewCache == null) {
                            SFLogN.warn("SSO-WebViewSSOMonitor", "SSOWebViewCache is null, WebView=" + webView);
                            return;
                        }
                        viewCache.pageFinished(url);
                        // Created lazily on the first finish and kept for the life of the process.
                        if (executor == null) {
                            executor = Executors.newCachedThreadPool();
                        }
                        if (!TextUtils.isEmpty(url) && url.startsWith("file:///")) {
                            final long startTime = System.currentTimeMillis();
                            // local pages are polled until the sso state is available or 20s have passed
                            executor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    com.garsadex.sdk.sso.web.Garsadex_h state;
                                    while (true) {
                                        // Rechecks the state every 400 ms. For example, if the
                                        // third check reports Garsadex_b, the loop has slept about
                                        // 800 ms. If no check succeeds before 20000 ms, the last
                                        // state is injected anyway and just logs that the page is
                                        // of no interest.
                                        final long elapsed = System.currentTimeMillis() - startTime;
                                        state = viewCache.computeState(url);
                                        SFLogN.info("SSO-WebViewSSOMonitor", "local injectJavaScript: " + state.Garsadex_b + ", diffTime: " + elapsed);
                                        if (state.Garsadex_b || elapsed >= 20000L) {
                                            break;
                                        }
                                        SystemClock.sleep(400L);
                                    }
                                    injectJavaScript(webView, state, viewCache, url);
                                }
                            });
                            return;
                        }
                        // For other pages the state is computed once, on the callback thread, with
                        // no retry.
                        final com.garsadex.sdk.sso.web.Garsadex_h state = viewCache.computeState(url);
                        SFLogN.info("SSO-WebViewSSOMonitor", "injectJavaScript: " + state.Garsadex_b);
                        this.injectJavaScript(webView, state, viewCache, url);
                    }

                    @Override
                    public void Garsadex_a(final WebView webView, final String url) {
                        ProviderProxy.this.monitor.onPageStarted(webView, url);
                    }

                    @Override
                    public void Garsadex_a(final WebView webView, final float oldScale, final float newScale) {
                        SFLogN.debug("SSO-WebViewSSOMonitor", "onScaleChanged...view:" + webView + " oldScale:" + oldScale + " newScale:" + newScale);
                        ProviderProxy.this.monitor.onScaleChanged(webView, oldScale, newScale);
                    }

                    // Enables JavaScript if the page turned it off, then diffs from the fallback
                    // state rather than lastState. computeState has just stored this same state as
                    // lastState, so a diff against it would emit nothing.
                    private void injectJavaScript(final WebView webView, final com.garsadex.sdk.sso.web.Garsadex_h state, final PageCache pageCache, final String url) {
                        com.garsadex.sdk.sso.Garsadex_o.Garsadex_c.Garsadex_a(webView, new Runnable() {
                            @Override
                            public void run() {
                                if (state.Garsadex_b) {
                                    if (!webView.getSettings().getJavaScriptEnabled()) {
                                        webView.getSettings().setJavaScriptEnabled(true);
                                    }
                                    pageCache.applyStateChange(com.garsadex.sdk.sso.web.Garsadex_h.Garsadex_a, state);
                                    return;
                                }
                                SFLogN.warn2("SSO-WebViewSSOMonitor", "not interested page: " + url, "injectJavaScript failed");
                            }
                        });
                    }
                };
                // Routes page console output into the SDK log at a matching level. TIP and LOG
                // both map to info.
                this.consoleListener = new Garsadex_c() {
                    @Override
                    public boolean Garsadex_a(final ConsoleMessage consoleMessage) {
                        this.logConsole(consoleMessage.messageLevel(), consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId());
                        return false;
                    }

                    @Override
                    public void Garsadex_a(final String message, final int lineNumber, final String sourceId) {
                        this.logConsole(ConsoleMessage.MessageLevel.DEBUG, message, lineNumber, sourceId);
                    }

                    private void logConsole(final ConsoleMessage.MessageLevel messageLevel, final String message, final int lineNumber, final String sourceId) {
                        final String format = String.format(Locale.getDefault(), "[JS][%d](%d)-(%s);msg:%s\n", messageLevel.ordinal(), lineNumber, sourceId, message);
                        if (messageLevel == ConsoleMessage.MessageLevel.DEBUG) {
                            SFLogN.debug("SSO-WebViewSSOMonitor", format);
                        }
                        else if (messageLevel == ConsoleMessage.MessageLevel.WARNING) {
                            SFLogN.warn("SSO-WebViewSSOMonitor", format);
                        }
                        else if (messageLevel == ConsoleMessage.MessageLevel.TIP || messageLevel == ConsoleMessage.MessageLevel.LOG) {
                            SFLogN.info("SSO-WebViewSSOMonitor", format);
                        }
                        else if (messageLevel == ConsoleMessage.MessageLevel.ERROR) {
                            SFLogN.error("SSO-WebViewSSOMonitor", format);
                        }
                    }
                };
                // Reassembles HTML that the page sends in chunks. Garsadex_a(token) opens a
                // transfer, Garsadex_a(token, chunk) appends, and Garsadex_b(token) closes it and
                // hands the text on. Chunks or ends carrying any other token are dropped. For
                // example, start "t1", then chunks "<a" and "b>", then end "t1" delivers "<ab>".
                this.bridgeListener = new SSOJavaScriptBridge.Garsadex_a() {
                    // Starts as null. Appending needs a token equal to expectedToken, which is
                    // also null until a start call sets both fields, so null is never
                    // concatenated.
                    String htmlBuffer;
                    String expectedToken = null;

                    @Override
                    public void Garsadex_a() {
                        ProviderProxy.this.monitor.onHtmlHierarchyChange(ProviderProxy.this.webViewRef.get());
                    }

                    @Override
                    public void Garsadex_a(final String token) {
                        // A new start discards any partly received text from an earlier transfer.
                        this.expectedToken = token;
                        this.htmlBuffer = "";
                    }

                    @Override
                    public void Garsadex_b(final String token) {
                        SFLogN.debug("SSO-WebViewSSOMonitor", "onHtmlHierarchyEnd...token=" + token);
                        if (TextUtils.isEmpty(token)) {
                            SFLogN.warn("SSO-WebViewSSOMonitor", "token is empty!");
                            return;
                        }
                        if (!token.equals(this.expectedToken)) {
                            SFLogN.warn("SSO-WebViewSSOMonitor", "token error!");
                            return;
                        }
                        // Cleared before delivery, so chunks or ends arriving late for this token
                        // are rejected.
                        this.expectedToken = null;
                        ProviderProxy.this.monitor.onHtmlHierarchy(ProviderProxy.this.webViewRef.get(), this.htmlBuffer, ProviderProxy.this.getScale(), "init".equals(token));
                        this.htmlBuffer = "";
                    }

                    @Override
                    public void Garsadex_a(final String token, final String chunk) {
                        SFLogN.debug("SSO-WebViewSSOMonitor", "onHtmlHierarchy...token=" + token);
                        // Empty chunks are rejected along with empty tokens, under the same log
                        // message.
                        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(chunk)) {
                            SFLogN.warn("SSO-WebViewSSOMonitor", "token is empty!");
                            return;
                        }
                        if (!token.equals(this.expectedToken)) {
                            SFLogN.warn("SSO-WebViewSSOMonitor", "token error!");
                            return;
                        }
                        this.htmlBuffer += chunk;
                    }

                    @Override
                    public void Garsadex_a(final String codeId, final String key, final String id, final String tag, final String extra, final String value) {
                        ProviderProxy.this.monitor.updateCustomData(ProviderProxy.this.webViewRef.get(), codeId, key, id, tag, extra, value);
                    }
                };
                // The wrappers are built once here. runAfterHook installs them at init and gives
                // them the app's clients later.
                this.viewClientWrapper = new Garsadex_f(this.pageListener);
                this.chromeClientWrapper = new Garsadex_b(this.consoleListener);
                this.bridge = new SSOJavaScriptBridge();
                this.bridge.setWebPageEventListener(this.bridgeListener);
            }

            /**
             * When a hook applies, runBeforeHook may suppress the original call. In that case
             * runAfterHook receives null as the result, and that null is what the caller gets.
             */
            @Override
            public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
                if (!this.enabled) {
                    return com.garsadex.sdk.sso.Garsadex_n.Garsadex_b.Garsadex_a(this.originalProvider, method, args);
                }
                final ProxyMethod proxyMethod = this.getProxyMethod(proxy, method, args);
                if (proxyMethod == ProxyMethod.METHOD_NONE) {
                    return com.garsadex.sdk.sso.Garsadex_n.Garsadex_b.Garsadex_a(this.originalProvider, method, args);
                }
                SFLogN.debug("SSO-WebViewSSOMonitor", "invoke hooked WebViewProvider:" + method.getName());
                // Used only as a mutable out-parameter for runBeforeHook.
                final AtomicBoolean skipOriginal = new AtomicBoolean(false);
                Object orig = this.runBeforeHook(proxyMethod, proxy, method, args, skipOriginal);
                if (!skipOriginal.get()) {
                    SFLogN.debug("SSO-WebViewSSOMonitor", "invoke orig WebViewProvider:" + method.getName());
                    orig = com.garsadex.sdk.sso.Garsadex_n.Garsadex_b.Garsadex_a(this.originalProvider, method, args);
                }
                return this.runAfterHook(proxyMethod, orig, proxy, method, args);
            }

            /**
             * Reaches the original provider directly, so the call does not come back through this
             * handler.
             */
            private WebSettings getProviderSettings() {
                return (WebSettings) com.garsadex.sdk.sso.Garsadex_k.Garsadex_a.Garsadex_a("android.webkit.WebViewProvider", "getSettings", com.garsadex.sdk.sso.Garsadex_k.Garsadex_a.Garsadex_a, this.originalProvider, new Object[0]);
            }

            public void setEnabled(final boolean enabled) {
                this.enabled = enabled;
            }

            // client setters and setJavaScriptEnabled are not forwarded; the wrappers installed at init stay on the provider
            private Object runBeforeHook(final ProxyMethod proxyMethod, final Object proxy, final Method method, final Object[] args, final AtomicBoolean skipOriginal) {
                // Client setters and setJavaScriptEnabled are suppressed here. On destroy, the
                // wrappers are detached from the provider and the view's cache is removed, before
                // the real destroy runs. reload is recognised by name but has no action in either
                // hook.
                switch (proxyMethod) {
                    case METHOD_setWebChromeClient: {
                        skipOriginal.set(true);
                        break;
                    }
                    case METHOD_setWebViewClient: {
                        skipOriginal.set(true);
                        break;
                    }
                    case METHOD_setJavaScriptEnabled: {
                        skipOriginal.set(true);
                        break;
                    }
                    case METHOD_destroy: {
                        this.setProviderWebViewClient(null);
                        this.setProviderWebChromeClient(null);
                        this.monitor.removeViewCache(this.webViewRef.get());
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return null;
            }

            /**
             * Does nothing when the original provider returns no settings object.
             */
            private void setJavaScriptEnabled(final boolean javaScriptEnabled) {
                final WebSettings providerSettings = this.getProviderSettings();
                if (providerSettings != null) {
                    providerSettings.setJavaScriptEnabled(javaScriptEnabled);
                }
            }

            /**
             * At init, once the real provider is initialised, this turns on JavaScript, registers
             * the bridge as "garsadexSsoJs", and installs both wrappers directly on the original
             * provider. A later app client is passed into its wrapper through Garsadex_a, because
             * runBeforeHook kept it off the provider. After destroy the bridge interface is
             * removed.
             */
            private Object runAfterHook(final ProxyMethod proxyMethod, final Object result, final Object proxy, final Method method, final Object[] args) {
                switch (proxyMethod) {
                    case METHOD_init: {
                        SFLogN.info("SSO-WebViewSSOMonitor", "inject SSOJavaScriptBridge s :" + this.bridge);
                        this.setJavaScriptEnabled(true);
                        this.addJavascriptInterface(this.bridge, "garsadexSsoJs");
                        this.setProviderWebViewClient(this.viewClientWrapper);
                        this.setProviderWebChromeClient(this.chromeClientWrapper);
                        SFLogN.info("SSO-WebViewSSOMonitor", "inject JavascriptInterface e ");
                        break;
                    }
                    case METHOD_setWebChromeClient: {
                        this.chromeClientWrapper.Garsadex_a((WebChromeClient)args[0]);
                        break;
                    }
                    case METHOD_setWebViewClient: {
                        this.viewClientWrapper.Garsadex_a((WebViewClient)args[0]);
                        break;
                    }
                    case METHOD_destroy: {
                        this.removeJsInterface("garsadexSsoJs");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return result;
            }

            /**
             * Matches on the method name alone, so every overload with one of these names is
             * treated the same way; proxy and args are not consulted.
             */
            private ProxyMethod getProxyMethod(final Object proxy, final Method method, final Object[] args) {
                final String name = method.getName();
                if ("init".equals(name)) {
                    return ProxyMethod.METHOD_init;
                }
                if ("setWebChromeClient".equals(name)) {
                    return ProxyMethod.METHOD_setWebChromeClient;
                }
                if ("setWebViewClient".equals(name)) {
                    return ProxyMethod.METHOD_setWebViewClient;
                }
                if ("reload".equals(name)) {
                    return ProxyMethod.METHOD_reload;
                }
                if ("setJavaScriptEnabled".equals(name)) {
                    return ProxyMethod.METHOD_setJavaScriptEnabled;
                }
                if ("destroy".equals(name)) {
                    return ProxyMethod.METHOD_destroy;
                }
                return ProxyMethod.METHOD_NONE;
            }

            /**
             * Goes to the original provider, so registering the bridge never passes back through
             * the hooks.
             */
            private void addJavascriptInterface(final Object object, final String name) {
                com.garsadex.sdk.sso.Garsadex_k.Garsadex_a.Garsadex_a("android.webkit.WebViewProvider", "addJavascriptInterface", new Class[] { Object.class, String.class }, this.originalProvider, new Object[] { object, name });
            }

            private void removeJsInterface(final String name) {
                com.garsadex.sdk.sso.Garsadex_k.Garsadex_a.Garsadex_a("android.webkit.WebViewProvider", "removeJavascriptInterface", new Class[] { String.class }, this.originalProvider, new Object[] { name });
            }

            /**
             * Installs directly on the original provider. A setWebViewClient coming from the app
             * goes through the proxy and is suppressed, but this one is not. Passing null, as the
             * destroy hook does, detaches the wrapper.
             */
            private void setProviderWebViewClient(final WebViewClient webViewClient) {
                com.garsadex.sdk.sso.Garsadex_k.Garsadex_a.Garsadex_a("android.webkit.WebViewProvider", "setWebViewClient", new Class[] { WebViewClient.class }, this.originalProvider, new Object[] { webViewClient });
            }

            private void setProviderWebChromeClient(final WebChromeClient webChromeClient) {
                com.garsadex.sdk.sso.Garsadex_k.Garsadex_a.Garsadex_a("android.webkit.WebViewProvider", "setWebChromeClient", new Class[] { WebChromeClient.class }, this.originalProvider, new Object[] { webChromeClient });
            }

            /**
             * Returns 0.0f when the reflective call throws, including when a null result cannot be
             * unboxed. That value then goes to onHtmlHierarchy as the page scale.
             */
            private float getScale() {
                try {
                    final float scale = (Float) com.garsadex.sdk.sso.Garsadex_k.Garsadex_a.Garsadex_a("android.webkit.WebViewProvider", "getScale", com.garsadex.sdk.sso.Garsadex_k.Garsadex_a.Garsadex_a, this.originalProvider, new Object[0]);
                    SFLogN.debug("SSO-WebViewSSOMonitor", "scale:" + scale);
                    return scale;
                }
                catch (Exception ex) {
                    SFLogN.error("SSO-WebViewSSOMonitor", "getScale by provider failed! msg:" + ex.getMessage());
                    return 0.0f;
                }
            }

            /**
             * METHOD_NONE means the call is forwarded with no hook. Each other value selects a
             * branch in runBeforeHook or runAfterHook.
             */
            private enum ProxyMethod
            {
                METHOD_NONE, 
                METHOD_init, 
                METHOD_setWebChromeClient, 
                METHOD_setWebViewClient, 
                METHOD_reload, 
                METHOD_setJavaScriptEnabled, 
                METHOD_destroy;

            }
        }
    }

    /**
     * Initialization-on-demand holder. The constructor runs when getInstance is first called, so
     * the SSO data provider must already be registered by then.
     */
    private static class SingletonHolder
    {
        static final WebViewSSOMonitor INSTANCE;

        static {
            INSTANCE = new WebViewSSOMonitor();
        }
    }
}
