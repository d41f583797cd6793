/*
 * Stand-in for Google Play services' GoogleApiClient (not served by any registry): built as the
 * app builds it (Builder(Context).addApi(Api).build()); connect() and disconnect() do nothing,
 * since no Play services are reached.
 */
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public void connect() {
    }

    public void disconnect() {
    }

    public static final class Builder {

        public Builder(Context context) {
        }

        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
