/*
 * Permission name constants for configuring and using SIP, accessed as Manifest.permission fields.
 */
package net.pellevan;

public final class Manifest {
    public static final class permission {
        public static final String CONFIGURE_SIP = "android.permission.CONFIGURE_SIP";
        public static final String USE_SIP = "android.permission.USE_SIP";
    }
}
