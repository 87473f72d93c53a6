/*
 * Routes calls from Java into native modules on one dedicated HandlerThread and delivers topic
 * messages to a single listener. The constructor only stores a native session pointer. init must
 * run once before dispatch: it creates the work thread, hands the pointer to initBridgeNative and
 * enables subscriptions. dispatch posts dispatchNative to that thread and blocks on mLock until
 * the call finishes, so calls run one at a time in post order. dispatchCallback casts an object
 * received from C++ to SFCallback and invokes it with a result string; subscribleMessageCallback
 * forwards topic messages.
 */
package com.garsadex.sdk.atrust;

import android.os.Handler;
import android.os.HandlerThread;

import com.garsadex.sdk.base.SFCallback;
import com.garsadex.sdk.base.SFSubscribleMessageListener;
import com.garsadex.sdk.utils.SFLogN;

/**
 * Java 与 native 之间的模块调用分发及消息订阅桥
 *
 */
public class SFBridge {

    private static final String TAG = "SFBridge";

    /**
     * Public names for the module and method arguments of dispatch; this class does not read them
     * itself.
     */
    public static final String LAUNCH_MODULE = "LaunchService";
    public static final String LAUNCH_ON_APP_LAUNCHED = "onAppLaunched";

    /**
     * Session handle received from the constructor and used only by init, which passes it to
     * initBridgeNative.
     */
    private long mSessionNativePtr = 0;
    /**
     * Set only after all init steps have returned, so an exception during init leaves it false.
     */
    private boolean mInit = false;
    /**
     * Monitor shared by every dispatch call and its posted task; it orders waiting callers and
     * carries the completion notification.
     */
    private final Object mLock = new Object();
    private HandlerThread mHandlerThread = null;
    private Handler mWorkHandler = null;
    private SFSubscribleMessageListener mSFSubscribleMessageListener = null;

    public SFBridge(long nativePtr) {
        mSessionNativePtr = nativePtr;
    }

    /**
     * A null callback is logged and skipped. Any Throwable from invoke, including a
     * ClassCastException when the object is not an SFCallback, is caught and logged, so it does
     * not propagate back to the native caller.
     */
    private void dispatchCallback(String result, Object nativeFun) {
        if (nativeFun == null) {
            SFLogN.error2(TAG,
                    "callback from C++ but it is empty!", "callback is null");
            return;
        }

        try {
            ((SFCallback) nativeFun).invoke(result);
        } catch (Throwable e) {
            SFLogN.error2(TAG, "callback invoke failed!", "callback error", e);
        }
    }

    private void initWorkHandler() {
        SFLogN.info(TAG, "initWorkHandler called");
        // getLooper blocks until the started thread has created its looper, so the Handler is
        // ready when this returns and runs every posted task on that one thread.
        mHandlerThread = new HandlerThread("dispathThread");
        mHandlerThread.start();
        mWorkHandler = new Handler(mHandlerThread.getLooper());

    }

    /**
     * Runs on the thread that calls it. With no listener set, the message is logged as a warning
     * and dropped.
     */
    private void subscribleMessageCallback(final String topic, String msg) {
        if (mSFSubscribleMessageListener != null) {
            SFLogN.info(TAG, "will onMessageCallback, topic: " + topic);
            mSFSubscribleMessageListener.onMessageCallback(topic, msg);
        }else {
            SFLogN.warn2(TAG, "subscribleMessageCallback can not onMessageCallback, topic: " + topic, "mSFSubscribleMessageListener is null");

        }
    }

    /**
     * Blocks the caller until the work thread has finished this call's dispatchNative. wait()
     * releases mLock, which lets the posted task enter its synchronized block, mark its call done
     * and notifyAll; a caller woken for another call waits on. init must run first:
     * otherwise mWorkHandler is null, the NullPointerException is caught and logged, and nothing
     * is dispatched. Calling this from the dispatch thread would block it for good, because the
     * posted task needs that same thread.
     */
    public void dispatch(final String module, final String method, final String params, final SFCallback callback) {
        // One-element array, so the anonymous Runnable can set a flag the caller reads; both sides
        // read and write it only while holding mLock.
        final boolean[] done = {false};
        synchronized (mLock) {
            try {
                SFLogN.info(TAG, "dispatch called, module: " + module + "  method: " + method);
                mWorkHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        SFLogN.info(TAG, "Runnable called, method=" + method);
                        dispatchNative(module, method, params, callback);
                        SFLogN.info(TAG, "Runnable called completed! method=" + method);
                        synchronized (mLock) {
                            try {
                                SFLogN.info(TAG, "mLock notifyAll, method=" + method);
                                done[0] = true;
                                mLock.notifyAll();
                            } catch (Throwable e) {
                                SFLogN.error2(TAG, "synchronized lock notify failed!", "notifyAll error", e);
                            }
                        }
                    }
                });

                // The loop re-checks the flag after each wakeup, because wait() can return
                // spuriously.
                while (!done[0]) {
                    mLock.wait();
                }
                SFLogN.info(TAG, "mLock wait over, method=" + method);
            } catch (Throwable e) {
                // Restores the interrupt status for the caller. The posted task is not removed and
                // will still run dispatchNative later.
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                SFLogN.error2(TAG, "synchronized lock wait failed!", "synchronized lock wait error", e);
            }
        }
    }

    public void init() {

        SFLogN.info(TAG, "init called");

        // A repeated call is only logged. The order below is work thread, then native bridge with
        // the session pointer, then subscriptions.
        if (mInit) {
            SFLogN.warn2(TAG,"You have initialized this object and cannot be initialized twice, this time will be ignored!", "");
            return;
        }

        initWorkHandler();
        initBridgeNative(mSessionNativePtr);
        enableSubscribeMessageNative();
        mInit = true;
    }

    /**
     * Replaces any earlier listener. null is accepted, and later messages are then logged and
     * dropped.
     */
    public void setSFSubscribleMessageListener(SFSubscribleMessageListener listener) {
        SFLogN.info(TAG, "setSFSubscribleMessageListener called");
        mSFSubscribleMessageListener = listener;
    }

    /**
     * SFBridge 初始化
     */
    private native void initBridgeNative(long sessionNativePtr);

    private native void enableSubscribeMessageNative();

    private native void dispatchNative(String module, String method, String params, Object nativeFun);
}
