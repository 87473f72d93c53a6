/*
 * Process-wide singleton that registers broadcast receivers on one stored Context and keeps them
 * in a list, so they can be removed one by one or all together. init must run first:
 * registerReceiver, unregisterReceiver and unregisterAllReceiver all throw while no context is
 * stored. Each caller's listener is wrapped in an inner receiver whose listener reference can be
 * dropped, so a receiver unregistered in bulk stops forwarding broadcasts.
 */
package com.garsadex.sdk.base.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garsadex.sdk.device.utils.RomUtils;
import com.garsadex.sdk.utils.SFLogN;

import java.util.ArrayList;
import java.util.List;

/**
 * 广播接收器管理类，请保证先调用init(Context context)方法，
 * 注册和反注册过程可以交叉，因为提供registerReceiver(IntentFilter filter, SFCommonReceiverListener listener)
 * 和unregisterReceiver(BroadcastReceiver receiver)
 */
public class SFCommonReceiverManager {
    private static final String TAG = "SFCommonReceiverManager";
    private Context mContext = null;
    /**
     * Set on the first init call even when the context passed is null; later init calls are then
     * ignored, so the context stays null and every register call throws.
     */
    private boolean mInit = false;
    /**
     * Holds every receiver registered through registerReceiver and not yet removed; it is created
     * in the private constructor, so it is never null.
     */
    private List<SFCommonReceiver> mGlobalReceiverList = null;

    public interface SFCommonReceiverListener {
        void onReceive(Context context, Intent intent);
    }

    public static SFCommonReceiverManager getInstance() {
        return SFCommonReceiverManagerHolder.INSTANCE;
    }


    /**
     * 初始化防止context为null，调用registerReceiver和unregisterReceiver空指针异常。
     * 此方法仅可调用一次，多次调用仅生效第一次。
     *
     * @param context 上下文环境
     */
    public void init(Context context) {
        SFLogN.info(TAG, "init call.");
        if (!mInit) {
            mInit = true;
            mContext = context;
        }
    }

    /**
     * 注册广播接收器，如果filter，listener为null，抛异常
     *
     * @param filter   Intent过滤条件
     * @param listener SFCommonReceiverListener接口
     * @return 返回注册的CommonReceiver
     */
    public BroadcastReceiver registerReceiver(IntentFilter filter, SFCommonReceiverListener listener) {
        // check params
        if (filter == null || listener == null) {
            throw new RuntimeException("params filter and listener cannot be null");
        }
        // check whether init
        if (mContext == null) {
            throw new RuntimeException("mContext is null, SFCommonReceiverManager may not init.");
        }

        SFCommonReceiver receiver = new SFCommonReceiver(listener);
        // When RomUtils reports a version above Android 10, the overload that takes a flag is used
        // with RECEIVER_EXPORTED, so the receiver can also get broadcasts sent by other apps.
        if (RomUtils.checkVersionAboveAndroid10()) {
            mContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(receiver, filter);
        }

        // Tracked only after the platform registration returns; if that call throws, the receiver
        // is not added to the list.
        mGlobalReceiverList.add(receiver);
        return receiver;
    }

    /**
     * 反注册已经注册过的广播接收器
     */
    public void unregisterAllReceiver() {
        // check whether init
        if (mContext == null) {
            throw new RuntimeException("mContext is null, SFCommonReceiverManager may not init.");
        }

        // destroy clears the listener before unregistering, so a broadcast that arrives meanwhile
        // is logged, not forwarded. A failure for one receiver is logged and the loop goes on, and
        // the list is cleared afterwards in every case.
        for (SFCommonReceiver receiver : mGlobalReceiverList) {
            try {
                receiver.destroy();
                mContext.unregisterReceiver(receiver);
            } catch (Exception e) {
                SFLogN.error2(TAG, "unregisterReceiver error", "", e);
            }
        }
        mGlobalReceiverList.clear();
    }

    /**
     * 反注册通过本类的registerReceiver注册的广播
     *
     * @param receiver 需要反注册的广播
     */
    public void unregisterReceiver(BroadcastReceiver receiver) {
        // check whether init
        if (mContext == null) {
            throw new RuntimeException("mContext is null, SFCommonReceiverManager may not init.");
        }

        // Unlike unregisterAllReceiver, the listener is not cleared here. If the receiver is not
        // registered on this context, Android throws IllegalArgumentException and the list is left
        // unchanged.
        mContext.unregisterReceiver(receiver);
        mGlobalReceiverList.remove(receiver);
    }

    private SFCommonReceiverManager() {
        mGlobalReceiverList = new ArrayList<SFCommonReceiver>();
    }

    /**
     * The JVM creates the single instance once, when this holder class is first used by
     * getInstance.
     */
    private static final class SFCommonReceiverManagerHolder {
        private static final SFCommonReceiverManager INSTANCE = new SFCommonReceiverManager();
    }

    /**
     * 通用的接受器，可以反注册listener，以此来控制上层的listener的生命周期，防止内存泄漏
     */
    private class SFCommonReceiver extends BroadcastReceiver {
        /**
         * The registered receiver's only link to the caller's listener; destroy sets it to null so
         * the listener can be collected even if the receiver object lives on.
         */
        private SFCommonReceiverListener mListener = null;


        public SFCommonReceiver(SFCommonReceiverListener listener) {
            mListener = listener;
        }

        public void destroy() {
            mListener = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            SFLogN.info(TAG, "SFCommonReceiver onReceive call, action: " + intent.getAction());
            if (mListener != null) {
                mListener.onReceive(context, intent);
            } else {
                SFLogN.warn2(TAG, "SFCommonReceiver onReceive call, can not call mListener.", "mListener is null");
            }
        }
    }

}
