// Stand-in for the native core's module table: SFBridge dispatches reach the modules registered here, through the stand-in native library.
package com.garsadex.sdk.atrust;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeModules {

    /** One module of the core: answers a method call with a JSON result. */
    public interface Module {
        String call(long session, String method, String params) throws Exception;
    }

    private static final Map<String, Module> MODULES = new ConcurrentHashMap<>();

    private NativeModules() {
    }

    public static void register(String name, Module module) {
        MODULES.put(name, module);
    }

    /** Called by the native library for SFBridge.dispatch; the answer goes to the dispatch's callback. */
    static String dispatch(long session, String module, String method, String params) throws JSONException {
        Module target = MODULES.get(module);
        if (target == null) {
            return new JSONObject().put("code", -1).put("message", "no module " + module).toString();
        }
        try {
            return target.call(session, method, params);
        } catch (Exception e) {
            return new JSONObject().put("code", -2).put("message", String.valueOf(e)).toString();
        }
    }

    /** Hands a core message to every bridge that enabled subscription, through the native library. */
    public static native void publish(String topic, String msg);
}
