package net.talveren.gamelib.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What this device shows of itself (signs of root, an emulator, a debuggable build, the installer,
 * package, app and OS versions) and the result code the API server gave it.
 */
public class DeviceVerifyResult {
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sd/xbin/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/system/app/Superuser.apk",
    };

    /**
     * Set from the API server's answer; -1 until then.
     */
    public int mVerifyResultCode = -1;
    /**
     * The verdicts in the API server's answer; null when it gives none.
     */
    public IntegrityResult mIntegrityResult;
    private final boolean mCompromised;
    private final boolean mEmulator;
    private final boolean mDebug;
    private final String mInstaller;
    private final String mPackageName;
    private final String mAppVersion;
    private final String mOsVersion;

    /**
     * Examines this device.
     */
    public DeviceVerifyResult(Context context) {
        boolean su = false;
        for (String path : SU_PATHS) {
            su |= new File(path).exists();
        }
        mCompromised = su || (Build.TAGS != null && Build.TAGS.contains("test-keys"));
        mEmulator = Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
        mDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        mPackageName = context.getPackageName();
        PackageManager manager = context.getPackageManager();
        String installer = null;
        String version = null;
        try {
            installer = manager.getInstallerPackageName(mPackageName);
            version = manager.getPackageInfo(mPackageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException ignore) {}
        mInstaller = (installer == null) ? "" : installer;
        mAppVersion = (version == null) ? "" : version;
        mOsVersion = Build.VERSION.RELEASE;
    }

    public int getVerifyResultCode() {
        return mVerifyResultCode;
    }

    /**
     * Signs of root: a su binary or a build signed with test keys.
     */
    public boolean isCompromised() {
        return mCompromised;
    }

    public boolean isEmulator() {
        return mEmulator;
    }

    public boolean isDebug() {
        return mDebug;
    }

    /**
     * The package that installed the app, "" when installed by hand.
     */
    public String getInstaller() {
        return mInstaller;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    /**
     * Play Integrity's verdicts as the API server gave them; null when its answer has none.
     */
    public IntegrityResult getIntegrityResult() {
        return mIntegrityResult;
    }

    /**
     * Play Integrity's verdicts on the device, the app and its licence.
     */
    public static class IntegrityResult {
        private int mVerifyResultCode;
        private String mDeviceRecognitionVerdict;
        private String mAppRecognitionVerdict;
        private String mAppLicensingVerdict;

        /**
         * Reads the server's integrity_entry; a verdict it leaves out is "".
         */
        public IntegrityResult(JSONObject entry) throws JSONException {
            mVerifyResultCode = entry.getInt("verify_result_code");
            mDeviceRecognitionVerdict = entry.optString("device_recognition_verdict");
            mAppRecognitionVerdict = entry.optString("app_recognition_verdict");
            mAppLicensingVerdict = entry.optString("app_licensing_verdict");
        }

        public int getVerifyResultCode() {
            return mVerifyResultCode;
        }

        public String getDeviceRecognitionVerdict() {
            return mDeviceRecognitionVerdict;
        }

        public String getAppRecognitionVerdict() {
            return mAppRecognitionVerdict;
        }

        public String getAppLicensingVerdict() {
            return mAppLicensingVerdict;
        }
    }
}
