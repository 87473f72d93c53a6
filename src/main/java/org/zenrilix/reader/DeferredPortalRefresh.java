/*
 * Keeps at most one pending private-refresh request for a profile and releases it only while that
 * profile is selected and no other refresh blocks it.
 */
package org.zenrilix.reader;

final class DeferredPortalRefresh {
    private String requestedProfile;

    void request(String profileId) { requestedProfile = profileId; }
    boolean hasRequest() { return requestedProfile != null; }

    boolean takeIfReady(
        String selectedProfile, boolean publicRefreshStarting, boolean privateRefreshActive,
        boolean canStartPrivateRefresh
    ) {
        // A request for another profile is dropped, but a blocked request for the selected one
        // stays pending. true is returned at most once per request.
        if (requestedProfile == null) return false;
        if (!requestedProfile.equals(selectedProfile)) {
            requestedProfile = null;
            return false;
        }
        if (publicRefreshStarting || privateRefreshActive || !canStartPrivateRefresh) return false;
        requestedProfile = null;
        return true;
    }
}
