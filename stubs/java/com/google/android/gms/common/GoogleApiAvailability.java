/*
 * Stand-in for Google Play services' GoogleApiAvailability (not served by any registry). By
 * default it answers as a phone without Google Play services (SERVICE_MISSING); the system
 * property "play.services=true" makes it answer as a phone with them (SUCCESS).
 */
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    /** System property that, when "true", makes Google Play services present. */
    public static final String PLAY_SERVICES_PROPERTY = "play.services";

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return Boolean.getBoolean(PLAY_SERVICES_PROPERTY)
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
