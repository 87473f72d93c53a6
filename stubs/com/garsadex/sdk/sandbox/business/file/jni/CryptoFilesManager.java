// Stand-in for the SDK's encrypted-file manager: the stand-in keeps no encrypted files, so there is no data to convert or migrate.
package com.garsadex.sdk.sandbox.business.file.jni;

import android.content.Context;

public class CryptoFilesManager {

    private static final CryptoFilesManager INSTANCE = new CryptoFilesManager();

    public static CryptoFilesManager getInstance() {
        return INSTANCE;
    }

    /** The native file hook is not there: the file policy stays in the sandbox's config, and nothing is encrypted. */
    public void installFileHook(Context context, com.garsadex.sdk.sandbox.config.Garsadex_c fileConfig) {
    }

    public void onPolicyUpdated(com.garsadex.sdk.sandbox.config.Garsadex_c fileConfig) {
        // The config object is the sandbox's own; there is nothing to re-encrypt.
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
