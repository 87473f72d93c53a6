/*
 * Holds one in-memory credential hand-off for one owner, valid for 60 seconds of elapsed realtime.
 * put replaces any earlier entry. take hands the credentials out at most once and wipes everything
 * on an owner mismatch or expiry.
 */
package org.zenrilix.reader;

import android.os.SystemClock;

final class PortalLoginLaunch {
    private static String owner = "";
    private static PortalCredentialStore.Credentials value;
    private static boolean remember;
    private static long expires;

    static synchronized void put(String ownerId, String account, String password,
                                 boolean save) {
        clear();
        owner = ownerId;
        value = new PortalCredentialStore.Credentials(account, password, "");
        remember = save;
        // elapsedRealtime does not change when the wall clock is changed, so the 60-second window
        // cannot be stretched that way.
        expires = SystemClock.elapsedRealtime() + 60_000L;
    }

    static synchronized PortalCredentialStore.Credentials take(String ownerId) {
        if (!owner.equals(ownerId) || SystemClock.elapsedRealtime() > expires) {
            clear();
            return null;
        }
        PortalCredentialStore.Credentials result = value;
        // Only the credentials are dropped; owner and remember stay, so remembers still answers
        // after the take.
        value = null;
        return result;
    }

    static synchronized boolean remembers(String ownerId) {
        return owner.equals(ownerId) && remember;
    }

    static synchronized void clear() {
        value = null;
        owner = "";
        remember = false;
        expires = 0L;
    }
}
