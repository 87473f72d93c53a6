// Stand-in for the SDK's encrypted-file manager: the stand-in keeps no encrypted files, so there is no data to convert or migrate.
package com.garsadex.sdk.sandbox.business.file.jni;

import android.content.Context;

public class CryptoFilesManager {

    private static final CryptoFilesManager INSTANCE = new CryptoFilesManager();

    public static CryptoFilesManager getInstance() {
        return INSTANCE;
    }

    private volatile com.garsadex.sdk.sandbox.config.Garsadex_c mFileConfig;

    /** The native file hook is not there: the stand-in keeps the file policy it would encrypt by. */
    public void installFileHook(Context context, com.garsadex.sdk.sandbox.config.Garsadex_c fileConfig) {
        mFileConfig = fileConfig;
    }

    public void onPolicyUpdated(com.garsadex.sdk.sandbox.config.Garsadex_c fileConfig) {
        mFileConfig = fileConfig;
    }

    /** Whether any migration has finished (or none was needed). */
    public boolean waitingMigratingIfNeed(boolean wait) {
        return true;
    }

    public void doConVersionDataAndMigrate(Context context) {
    }

    public boolean isNeedConversionDataOnAndroid11(Context context) {
        return false;
    }
}
