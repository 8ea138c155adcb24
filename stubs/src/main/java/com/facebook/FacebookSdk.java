/*
 * Stand-in for Facebook's Android SDK (FacebookSdk): auto-init and the SDK's request codes.
 */
package com.facebook;

public final class FacebookSdk {
    public static final int REQUEST_CODE_OFFSET = 0xface;
    private static boolean sAutoInitEnabled = true;

    public static boolean getAutoInitEnabled() {
        return sAutoInitEnabled;
    }

    public static void setAutoInitEnabled(boolean flag) {
        sAutoInitEnabled = flag;
    }

    /**
     * Does nothing, unlike the SDK, which initializes itself here.
     */
    public static void fullyInitialize() {
    }

    public static boolean isFacebookRequestCode(int requestCode) {
        return requestCode >= REQUEST_CODE_OFFSET && requestCode < REQUEST_CODE_OFFSET + 100;
    }
}
