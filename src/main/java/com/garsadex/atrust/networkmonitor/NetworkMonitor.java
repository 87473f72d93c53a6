/*
 * Tracks which non-VPN network with internet access the device is using and tells registered
 * listeners when that changes. A single instance registers a ConnectivityManager callback once
 * startMonitor supplies a Context. Each callback posts a message to a private HandlerThread. After
 * any message other than MSG_notify, the handler schedules one MSG_notify 5 ms later, so a burst
 * of callbacks produces a single notification. On MSG_notify it rescans all networks, stores the
 * first suitable one as the current network, and calls every listener while holding the listener
 * set's lock.
 */
package com.garsadex.atrust.networkmonitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.garsadex.atrust.SdpLog.Log;
import com.garsadex.sdk.utils.PrivacyUtil;
import com.garsadex.sdk.utils.SFLogN;

import java.util.HashSet;
import java.util.Set;

/**
 * 监控wifi或移动数据的状态变化
 */
public class NetworkMonitor
{

    private static final String TAG = "NetworkMonitor";
    /**
     * Matched to TRANSPORT_TYPES by index in printNetworkCapabilities; since TRANSPORT_TYPES has
     * five entries, only the first five names are ever printed.
     */
    private final static String[] TRANSPORT_NAMES = {"CELLULAR", "WIFI", "BLUETOOTH", "ETHERNET", "VPN", "WIFI_AWARE", "LOWPAN"};
    private static final int[] TRANSPORT_TYPES = {
        NetworkCapabilities.TRANSPORT_CELLULAR,
        NetworkCapabilities.TRANSPORT_WIFI,
        NetworkCapabilities.TRANSPORT_BLUETOOTH,
        NetworkCapabilities.TRANSPORT_ETHERNET,
        NetworkCapabilities.TRANSPORT_VPN,
    };

    /**
     * Only codes 0 and 1 change the handler's network set; codes 2, 3 and 4 only arm a delayed
     * MSG_notify.
     */
    public static final int MSG_onAvailable = 0;
    public static final int MSG_onLost = 1;
    public static final int MSG_onCapabilitiesChanged = 2;
    public static final int MSG_onLinkPropertiesChanged = 3;
    public static final int MSG_onBlockedStatusChanged = 4;
    public static final int MSG_notify = 14;

    private HandlerThread handlerThread = null;
    private Handler handler = null;
    private boolean isConnected = false;//当前是否有有效网络连接
    private boolean isWifiConnected = false;
    private ConnectivityManager connectivityManager;
    /**
     * Written only by the MSG_notify step on the handler thread; it stays null until the first
     * notification, or when no network qualifies.
     */
    private Network m_curNetwork = null;
    private Context mAppContext;
    /**
     * Guarded by its own monitor in register, unregister and notification, so listeners added or
     * removed from other threads cannot disturb an iteration in progress.
     */
    private final Set<NetworkListener> mNetworkListenerSet = new HashSet<>();

    private static class SingletonHolder
    {
        /**
         * Class initialization of the holder creates exactly one instance on the first getInstance
         * call, and with it the handler thread.
         */
        private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    }

    public static NetworkMonitor getInstance()
    {
        return NetworkMonitor.SingletonHolder.INSTANCE;
    }

    private NetworkMonitor()
    {
        // The thread must be started before getLooper, which waits for the looper to exist.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper())
        {
            // Touched only inside handleMessage on the handler thread, so it needs no lock; it is
            // used only for the log line, not to choose the network.
            private final Set<Network> networks = new HashSet<>();
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                // Debounce: if onAvailable and onLinkPropertiesChanged arrive 1 ms apart, the
                // first arms MSG_notify at +5 ms and the second finds it pending and adds nothing,
                // so listeners hear once. MSG_notify is excluded so it does not reschedule itself.
                if (msg.what != MSG_notify && !hasMessages(MSG_notify)) {
                    sendEmptyMessageDelayed(MSG_notify, 5);
                }
                switch (msg.what) {
                    case MSG_onAvailable:
                        networks.add((Network) msg.obj);
                        break;
                    case MSG_onLost:
                        networks.remove((Network) msg.obj);
                        break;
                    case MSG_notify:
                        // Recomputed from the system's current network list rather than from the
                        // tracked set, so the result reflects state at notify time.
                        final Network network = getActiveNetwork(connectivityManager);
                        m_curNetwork = network;
                        Log.i(TAG, "onNetworkChanged network:" + network + " isConnect:" + (network != null) + " networks:" + networks);
                        synchronized (mNetworkListenerSet) {
                            for (NetworkListener listener : mNetworkListenerSet) {
                                // isConnect is simply whether a network was found.
                                listener.onNetworkChanged(network, network != null);
                            }

                            Log.i(TAG, "onNameserverChanged");
                            // 仅在有可用网络时通知nameserver变化
                            if (network != null) {
                                for (NetworkListener listener : mNetworkListenerSet) {
                                    listener.onNameserverChanged();
                                }
                            }
                        }
                        break;
                }
            }
        };
    }

    /**
     * 监听当前网络的变化
     */
    public void startMonitor(Context context)
    {
        Log.i(TAG, "startMonitor");
        // connectivityManager must be set before the callback is registered, because the
        // MSG_notify step reads it. Each call to startMonitor registers another callback.
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mAppContext = context.getApplicationContext();
        initMonitor(mAppContext);
    }

    private void initMonitor(Context context)
    {
        final MyNetworkCallback callback = new MyNetworkCallback();
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        //设置请求网络的网络能力
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        // Together with removeTransportType, this limits callbacks to non-VPN networks that offer
        // internet access.
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.removeTransportType(NetworkCapabilities.TRANSPORT_VPN);
        connectivityManager.registerNetworkCallback(builder.build(), callback);
    }

    boolean isCellularConnected(NetworkCapabilities networkCapabilities)
    {
        // Reports transport only; the caller must check NET_CAPABILITY_INTERNET separately.
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    boolean isOtherTransportConnected(NetworkCapabilities networkCapabilities)
    {
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
                || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }

    /**
     * wifi是否已连接
     * @return 是否已连接
     */
    boolean isWifiConnected(NetworkCapabilities networkCapabilities) {
        return networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    /**
     * Returns the first network in getAllNetworks order that has internet and is not VPN, over
     * Wi-Fi, cellular, Bluetooth or Ethernet. Wi-Fi is therefore preferred only when it comes
     * first in the array. Networks with null capabilities are skipped, and it returns null when
     * nothing matches.
     */
    private Network getActiveNetwork(ConnectivityManager connectivityManager){
        Network[] networks = connectivityManager.getAllNetworks();

        if (networks == null) {
            Log.i(TAG, "getAllNetworks ret null");
            return null;
        }

        for (Network network : networks) {
            if (network == null) {
                Log.i(TAG, "getActiveNetwork getActiveNetwork:null");
                continue;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if(networkCapabilities==null){
                Log.w(TAG,"getActiveNetwork: networkCapabilities is null");
            }else if(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)){
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    // Network is vpn,ignore
                    Log.i(TAG, "getActiveNetwork network:" + network + " is vpn,ignore.");
                }else{
                    // Within one network, Wi-Fi is tested before cellular, then the others; a
                    // network with none of these transports falls through and the loop continues.
                    if (isWifiConnected(networkCapabilities)) {
                        Log.i(TAG, "getActiveNetwork 正在通过WIFI上网");
                        return network;
                    }
                    else if (isCellularConnected(networkCapabilities)) {
                        Log.i(TAG, "getActiveNetwork 正在通过数据流量上网");
                        return network;
                    }
                    else if (isOtherTransportConnected(networkCapabilities)) {
                        Log.i(TAG, "getActiveNetwork 正在通过其他方式上网");
                        return network;
                    }
                }
            }
        }
        return null;
    }

    public Network getCurNetwork()
    {
        return m_curNetwork;
    }


    /**
     * 网络接口，暴露网络变化
     */
    public interface NetworkListener
    {
        /**
         * @param network
         * @param isConnect 网络是否连通
         */
        void onNetworkChanged(Network network, boolean isConnect);

        void onNameserverChanged();
    }

    /**
     * Does not exclude VPN; callers filter VPN first. For example, null gives false, and Wi-Fi
     * without NET_CAPABILITY_INTERNET gives false.
     */
    boolean isNetworkCapabilitiesConnected(NetworkCapabilities capabilities){
        if (capabilities == null) {
            return false;
        }
        if(!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)){
            return false;
        }
        return isWifiConnected(capabilities) || isCellularConnected(capabilities) || isOtherTransportConnected(capabilities);
    }

    /**
     * 当前是否有有效的网络连接
     * @return 当前是否有有效的网络连接
     */
    public boolean isNetworkConnected(Context context) {
        // Uses a ConnectivityManager from the given context, so it works even before startMonitor.
        // It applies the same selection as getActiveNetwork but returns only whether a match
        // exists.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] allNetworks = manager.getAllNetworks();
        if (allNetworks == null) {
            Log.i(TAG, "isNetworkConnected getAllNetworks:null");
            return false;
        }
        // getActiveNetworkInfo is used only for logging; the result depends solely on the loop
        // below.
        Log.i(TAG, "isNetworkConnected getActiveNetworkInfo:" + manager.getActiveNetworkInfo());
        for (Network network : allNetworks) {
            if (network == null) {
                Log.i(TAG, "isNetworkConnected getActiveNetwork:null");
                continue;
            }
            NetworkCapabilities networkCapabilities = manager.getNetworkCapabilities(network);
            Log.i(TAG, "isNetworkConnected getActiveNetwork:" + network + " NetworkCapabilities:" + networkCapabilities);
            if (networkCapabilities == null) {
                continue;
            }
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                Log.i(TAG, "isNetworkConnected this network is vpn,ignore.");
                continue;
            }
            if (isNetworkCapabilitiesConnected(networkCapabilities)) {
                Log.i(TAG, "isNetworkConnected 当前网络" + (isConnected ? "已连接" : "已断开"));
                return true;
            }
        }
        return false;
    }

    /**
     * 注册网络切换回调
     * @param listener 自己添加到回调list里的方法，用于在网络切换时，调用自己的方法
     * @return 注册成功返回真并且listener不能是null
     */
    public boolean registerNetworkMonitorListener(NetworkListener listener) {
        synchronized (mNetworkListenerSet) {
            // A null listener returns false without touching the set; HashSet.add returns false
            // for a listener that is already registered, so each listener is called once per
            // notification.
            return listener != null && mNetworkListenerSet.add(listener);
        }
    }

    /**
     * 注销一项网络状态回调
     * @param listener 自己添加到回调list里的方法
     * @return 注销成功返回真并且listener不能是null
     */
    public boolean unRegisterNetworkMonitorListener(NetworkListener listener) {
        synchronized (mNetworkListenerSet) {
            // Returns false for a listener that was never registered.
            return listener != null && mNetworkListenerSet.remove(listener);
        }
    }

    /**
     * Relies on the connectivityManager set by startMonitor. A network with several transports
     * logs one line for each.
     */
    void printNetworkCapabilities(Network network) {
        NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
        if(networkCapabilities!=null&&networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            for(int i = 0;i<TRANSPORT_TYPES.length;i++){
                if(networkCapabilities.hasTransport(TRANSPORT_TYPES[i])) {
                    Log.i(TAG, "printNetworkCapabilities 通过" + TRANSPORT_NAMES[i] + "上网");
                }
            }
        }
    }

    class MyNetworkCallback extends ConnectivityManager.NetworkCallback {
        //当网络创建且连接建立时会调用
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // Before the privacy policy is agreed, the event is dropped and no notification is
            // armed; onLost has no such gate, so a lost network still triggers a notify.
            if (PrivacyUtil.getInstance().interceptNotAgreePrivacyPolicyIfNeed()) {
                SFLogN.info(TAG, "app not agreed privacy");
                return;
            }
            Log.i(TAG, "onAvailable() called with: network = [" + network + "]");
            // obtainMessage takes a message from the pool already targeted at this handler, so
            // sendMessage delivers it to the monitor thread.
            Message message = handler.obtainMessage();
            message.what = MSG_onAvailable;
            message.obj = network;
            handler.sendMessage(message);
        }

        //当网络失去连接时会调用
        @Override
        public void onLost(Network network) {
            super.onLost(network);
            Log.i(TAG, "onLost() called with: network = [" + network + "]");
            // The lost network is passed along so the handler can remove it from its tracked set.
            Message message = handler.obtainMessage();
            message.what = MSG_onLost;
            message.obj = network;
            handler.sendMessage(message);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            if (PrivacyUtil.getInstance().interceptNotAgreePrivacyPolicyIfNeed()) {
                SFLogN.info(TAG, "app not agreed privacy");
                return;
            }
            Log.i(TAG, "onCapabilitiesChanged() called with: network = [" + network + "], networkCapabilities = [" + networkCapabilities + "]");
            // Capability changes on VPN networks are ignored so they do not trigger a
            // notification; a matching change only arms the debounced notify.
            if(networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    && !networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                handler.sendEmptyMessage(MSG_onCapabilitiesChanged);
            }else{
                Log.i(TAG, "onCapabilitiesChanged ignore curnetwork:"+network);
            }
        }

        @Override
        public void onBlockedStatusChanged(Network network, boolean blocked) {
            super.onBlockedStatusChanged(network, blocked);
            if (PrivacyUtil.getInstance().interceptNotAgreePrivacyPolicyIfNeed()) {
                SFLogN.info(TAG, "app not agreed privacy");
                return;
            }
            Log.i(TAG, "onBlockedStatusChanged() called with: network = [" + network + "], blocked = [" + blocked + "]");
            // The blocked flag is not passed along; the notify step recomputes the network from
            // scratch.
            handler.sendEmptyMessage(MSG_onBlockedStatusChanged);
        }

        @Override
        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties);
            if (PrivacyUtil.getInstance().interceptNotAgreePrivacyPolicyIfNeed()) {
                SFLogN.info(TAG, "app not agreed privacy");
                return;
            }
            Log.i(TAG, "onLinkPropertiesChanged() called with: network = [" + network + "], linkProperties = [" + linkProperties + "]");
            // Link changes such as DNS updates reach listeners through onNameserverChanged, which
            // is called only when a network is present.
            handler.sendEmptyMessage(MSG_onLinkPropertiesChanged);
        }
    }
}
