/*
 * Parses site JSON and saves it through CampusConfiguration, calling beginChange only when the
 * profile differs from the one already saved.
 */
package org.zenrilix.auth;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.zenrilix.config.CampusConfigImport;
import org.zenrilix.config.CampusSite;

/** Imports a campus-reader-site JSON and saves it as CampusConfigActivity does after its preview. */
public final class StandInSiteImport {
    private StandInSiteImport() {}

    public static void install(Context context, byte[] json) throws IOException {
        CampusSite.Profile profile = CampusConfigImport.read(new ByteArrayInputStream(json));
        // Returns early for an identical profile, so re-importing the same site neither starts a
        // change nor rewrites the saved configuration.
        if (CampusConfiguration.isUnchanged(profile)) return;
        CampusConfiguration.beginChange(context);
        CampusConfiguration.save(context, profile, true);
    }
}
