/*
 * A content provider that delays the superclass setup until a call arrives after the app is
 * configured, consent is given and the SDK is initialized. Until then calls return an empty
 * Bundle, and the data methods never do anything.
 */
package org.zenrilix.auth;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garsadex.sdk.storageipc.provider.HSProvider;

/** Prevents Garsadex's provider from initializing or serving before consent. */
public final class ConsentStorageProvider extends HSProvider {
    private boolean vendorCreated;

    /**
     * Returning true without calling super lets the provider register at startup without running
     * the superclass setup.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public synchronized Bundle call(String method, String arg, Bundle extras) {
        if (!CampusConfiguration.isConfigured() || !CampusConfiguration.hasConsent()
                || !CampusSdk.isInitialized()) return Bundle.EMPTY;
        // The superclass onCreate runs lazily under this method's lock and is retried on each call
        // until it returns true.
        if (!vendorCreated) vendorCreated = super.onCreate();
        if (!vendorCreated) return Bundle.EMPTY;
        return super.call(method, arg, extras);
    }
    /**
     * The query, insert, update, delete and getType methods return null or zero.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection,
                                String[] selectionArgs) { return 0; }
}
