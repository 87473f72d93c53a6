/*
 * Wipes the app's own stored data, both fixed directories on shared storage and its private
 * internal storage, by running "rm -rf" as child processes and by asking ActivityManager to clear
 * user data. clearSecureData is the entry point. It removes the external directories, then
 * clearUserData tries the system-level wipe. If that call returns false or the service is
 * unavailable, it deletes the files, cache, databases and shared_prefs directories one by one
 * instead. Each deletion waits for its process to end before the next one starts.
 */
package com.garsadex.sdk.Garsadex_d.Garsadex_a;

import android.app.ActivityManager;
import android.content.Context;

import com.garsadex.sdk.utils.SFLogN;

import java.io.File;
import java.io.IOException;

/**
 * 安全清理应用私有数据类
 */
public class SecureDataCleaner {

    private Context context;

    public SecureDataCleaner(Context context) {
        // Keeping the application context avoids holding on to whichever Activity or Service was
        // passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * <p>
     * 功能描述：清空特定目录的文件
     * </p>
     */
    @SuppressWarnings("SdCardPath")
    private void removeFile(String rootPath, String dirPath) {
        try {
            // Runs "rm -rf root/dir" as a separate process and waits for it; only a failure to
            // start or wait for the process is logged.
            String path = String.format("%s/%s", rootPath, dirPath);
            Runtime.getRuntime().exec(new String[]{"rm", "-rf", path}).waitFor();
        } catch (Exception e) {
            e.printStackTrace();
            SFLogN.error2("SecureDataClear", "cleanData throw exception", "", e);
        }
    }

    private void clearDatabases() {
        // The databases directory sits beside the files directory, so its path is built from the
        // parent of getFilesDir().
        File databasesFile = new File(context.getFilesDir().getParent() + File.separator + "databases");
        try {
            Runtime.getRuntime().exec(new String[]{"rm", "-rf", databasesFile.getAbsolutePath()}).waitFor();
        } catch (IOException | InterruptedException e) {
        }
    }

    private void clearFilesDir() {
        try {
            Runtime.getRuntime().exec(new String[]{"rm", "-rf", context.getFilesDir().getAbsolutePath()}).waitFor();
        } catch (IOException | InterruptedException e) {
        }
    }

    private void clearAppData() {
        // No step depends on another; each removes one directory and swallows its own errors, so a
        // failure in one does not stop the rest.
        clearFilesDir();
        clearCacheDir();
        clearDatabases();
        clearSharedPrefs();
    }

    /**
     * <p>
     * 功能描述：清空sd卡中的特定目录
     * </p>
     */
    private void clearExternalData() {
        // The same relative directory is removed under each candidate root; a root that does not
        // exist on a device just gives an rm that finds nothing.
        String[] roots = {"/storage/emulated/0", "/storage/sdcard0", "/storage/sdcard1", "/sdcard"};
        for (int i = 0; i < roots.length; i++) {
            removeFile(roots[i], ".garsadex/isofs");
        }
    }

    private void clearUserData() {
        /* 清理外部数据 */
        clearExternalData();

        /* 清理内部数据 */
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            boolean clearResult = activityManager.clearApplicationUserData();
            SFLogN.warn2("SecureDataClear", "AM Clear application user data failed!", "result:" + clearResult);
            // Manual deletion runs only when the system refuses the wipe; on true nothing more is
            // done here.
            if (clearResult == false) {
                clearAppData();
            }
        } else {
            clearAppData();
        }
    }

    private void clearSharedPrefs() {
        File sharedPrefsFile = new File(context.getFilesDir().getParent() + File.separator + "shared_prefs");
        try {
            Runtime.getRuntime().exec(new String[]{"rm", "-rf", sharedPrefsFile.getAbsolutePath()}).waitFor();
        } catch (IOException | InterruptedException e) {
        }
    }

    /**
     * Public entry point; it logs the start and end around the external and internal cleanup.
     */
    public void clearSecureData() {
        SFLogN.info("SecureDataClear", "### clear secure data begin ###");
        clearExternalData();
        clearUserData();
        SFLogN.info("SecureDataClear", "### clear secure data success ###");
    }

    private void clearCacheDir() {
        File cacheDir = context.getCacheDir();
        try {
            Runtime.getRuntime().exec(new String[]{"rm", "-rf", cacheDir.getAbsolutePath()}).waitFor();
        } catch (IOException | InterruptedException e) {
        }
    }


}
