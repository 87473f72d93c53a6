/*
 * Lazily created singleton that sets up the file sandbox for the process. Garsadex_a() reloads the
 * "file_operation" config and installs the activity-manager, storage-volume and
 * activity-thread-ext hooks when the config allows. It then passes the hooks to the two helper
 * classes that register method handlers, and creates the external cache directory. Garsadex_b()
 * later passes the current config to the crypto file manager after a policy update.
 */
package com.garsadex.sdk.sandbox.business.Garsadex_c;

import com.garsadex.sdk.sandbox.SandboxManager;
import com.garsadex.sdk.sandbox.business.ConfigManager;
import com.garsadex.sdk.sandbox.business.file.jni.CryptoFilesManager;
import com.garsadex.sdk.sandbox.receiver.MultiProcessExitReceiver;
import com.garsadex.sdk.utils.ProcessCompat;

import java.io.File;

public class Garsadex_b
        extends
        com.garsadex.sdk.sandbox.common.Garsadex_a {
    private static Garsadex_b instance;
    private com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_a.Garsadex_a activityManagerHook;
    private com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_g.Garsadex_a storageVolumeHook;
    private com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_e.Garsadex_a activityThreadExtHook;

    private com.garsadex.sdk.sandbox.config.Garsadex_c fileConfig;

    private Garsadex_b() {
    }

    /**
     * The check and the creation happen under the class lock, so concurrent first calls still
     * build only one instance.
     */
    public static Garsadex_b Garsadex_c() {
        synchronized (Garsadex_b.class) {
            if (instance == null) {
                instance = new Garsadex_b();
            }
        }
        return instance;
    }

    private void initHooks() {
        if (fileConfig == null) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b("FileBusiness",
                    "initHook failed.config is null");
            // Throwing here aborts Garsadex_a() before the helpers are built or the cache
            // directory is created.
            throw new RuntimeException("config is null");
        }
        if (!fileConfig.isHookEnabled()) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_d("FileBusiness",
                    "file sandbox hook invalid by config");
            // Returning here leaves every hook field null. The helpers built in Garsadex_a() then
            // register nothing.
            return;
        }
        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("FileBusiness",
                "file sandbox hook valid ,config " + fileConfig.toString());
        //hook ActivityManager
        activityManagerHook = com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_a.Garsadex_a
                .Garsadex_h();
        // The result only decides which message is logged. The field keeps the hook either way, so
        // the helpers still receive it after a failed install.
        if (Garsadex_a(activityManagerHook)) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(
                    "FileBusiness",
                    "hook PackageManager success in file business");
        } else {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b(
                    "FileBusiness",
                    "hook PackageManager failed in file business");
        }
        storageVolumeHook = com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_g.Garsadex_a.Garsadex_i();
        if (Garsadex_a(storageVolumeHook)) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(
                    "FileBusiness",
                    "hook StorageVolume success in file business");
        } else {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_b(
                    "FileBusiness",
                    "hook StorageVolume failed in file business");
        }

        // The crypto file hook needs both a non-isolated process and the file-space switch on.
        // Isolated processes never get it, whatever the config says.
        if (!ProcessCompat.isIsolated()) {
            if (fileConfig.isEnabled()) {
                installCryptoHook();
            }
        } else {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("FileBusiness",
                    "Isolated Process, can't Enable File Separate");
        }

        // The lookup may return null, so the null check comes before the install. The helper in
        // Garsadex_a then skips its handler.
        activityThreadExtHook = com.garsadex.sdk.sandbox.Garsadex_f.Garsadex_e.Garsadex_a.Garsadex_i();
        if (activityThreadExtHook != null && Garsadex_a(activityThreadExtHook)) {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("FileBusiness", "hook OplusActivityThreadExt success");
        } else {
            com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("FileBusiness", "hook OplusActivityThreadExt skipped or failed");
        }
    }

    private void installCryptoHook() {
        CryptoFilesManager.getInstance().installFileHook(SandboxManager.getContext(), fileConfig);
        if (!ProcessCompat.isIsolated()) {
            MultiProcessExitReceiver.Garsadex_a(SandboxManager.getContext());
        }
    }

    private void createCommonDir() {
        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("FileBusiness", "mkCommonDir");
        // The array holds a single entry. A null external cache dir, for example when external
        // storage is unavailable, is logged and skipped.
        File[] dirs = {
                SandboxManager.getContext().getExternalCacheDir()
        };

        for (File dir : dirs) {
            if (dir == null) {
                com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_a(
                        "FileBusiness",
                        "mkCommonDir error",
                        "dir is null,please check.");
                continue;
            }
            // mkdir creates only the last path segment. Its result is just logged, so a failure
            // does not stop setup.
            if (!dir.exists()) {
                com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c(
                        "FileBusiness",
                        "mkCommonDir mkdir cache succ:" + dir.mkdir());
            }
        }
    }

    @Override
    public void Garsadex_a() {
        // 尽早拿到最新的文件加密的配置
        fileConfig = (com.garsadex.sdk.sandbox.config.Garsadex_c) ConfigManager
                .getConfig("file_operation");
        initHooks();
        // Both helpers are built after initHooks() so they see the hook fields it set. Any field
        // left null there means that helper registers nothing on that hook.
        new Garsadex_a(activityManagerHook, activityThreadExtHook).Garsadex_a();
        new Garsadex_c(storageVolumeHook).Garsadex_a();
        createCommonDir();
    }

    @Override
    public void Garsadex_b() {
        // Requires Garsadex_a() to have run first. Otherwise fileConfig is null.
        com.garsadex.sdk.sandbox.Garsadex_c.Garsadex_b.Garsadex_c("FileBusiness",
                "will update file policy, config: " + fileConfig.toString());
        CryptoFilesManager.getInstance().onPolicyUpdated(fileConfig);
    }

}
