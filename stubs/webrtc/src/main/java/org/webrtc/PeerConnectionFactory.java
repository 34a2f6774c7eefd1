/*
 * STAND-IN for org.webrtc.PeerConnectionFactory (stream-webrtc-android), whose native library is
 * Android-only and cannot load on this JVM. Only the one-time library initialisation that the call
 * path runs is here: it keeps the options it was given and reports itself initialised; no native
 * code is loaded and no media stack exists.
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {

    private static volatile InitializationOptions initializedWith;

    /** Initialises the library once per process; a later call replaces the kept options. */
    public static void initialize(InitializationOptions options) {
        if (options == null) {
            throw new IllegalArgumentException("InitializationOptions must not be null");
        }
        initializedWith = options;
    }

    /** True once {@link #initialize} has run in this process. */
    public static boolean isInitialized() {
        return initializedWith != null;
    }

    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableInternalTracer;

        private InitializationOptions(Context applicationContext, boolean enableInternalTracer) {
            this.applicationContext = applicationContext;
            this.enableInternalTracer = enableInternalTracer;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableInternalTracer);
            }
        }
    }
}
