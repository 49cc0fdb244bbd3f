/*
 * Starts DRM sessions. run() gets a seed from a native call, checks two Verifier checksums, builds
 * a session id from them and passes it to initNative, which reads the settings map and calls the
 * native initializer. Every outcome becomes an event posted through postEvent, carrying the same
 * attributes map. generateSessionKey() is a shorter path that skips verification, uses a fully
 * random id and lets DrmException reach the caller. initNative() throws a DrmException when a
 * mandatory setting is missing or the native status is not OK.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.CRC32;

/**
 * Initialization class (for internal use)
 */
public final class DrmInitializer extends RequestHandler {

    /**
     * Read by initNative and run. Values must have the types those casts expect: String, or
     * Integer for the license type.
     */
    private HashMap<String, Object> settings;

    /**
     * Creates a DrmInitializer object with the specified manager instance and
     * settings.
     */
    public DrmInitializer(final DrmContext manager, final HashMap<String,
            Object> settings) {
        super(manager);
        this.settings = settings;
    }

    /**
     * Maps a number onto one of the 62 characters A-Z, a-z, 0-9.
     */
    private static char toAlphanumeric(final int i) {
        // Callers here pass only non-negative values, so t falls in 0..61.
        int t = i % 62;

        // The offsets map 0..25 to 'A'..'Z', 26..51 to 'a'..'z' and 52..61 to '0'..'9'. For
        // example, t=26 becomes 97 ('a') and t=52 becomes 48 ('0').
        t += t < 26 ? 65 : t < 52 ? 71 : -4;

        return (char) t;
    }

    /**
     * Runs the native initializer with the configured settings and the given session id.
     */
    private void initNative(final String sessionIDstr)
            throws DrmException {
        // Only WVPortalKey and WVDRMServer are required. Every other key falls back to an empty
        // string, or 0 for the license type.
        if (!settings.containsKey("WVPortalKey")) {
            throw new DrmException(WVStatus.MandatorySettingAbsent,
                    "WVPortalKey absent");
        }

        String portalkey = (String) settings.get("WVPortalKey");

        if (!settings.containsKey("WVDRMServer")) {
            throw new DrmException(WVStatus.MandatorySettingAbsent, "WVDRMServer absent");
        }

        String drmserver = (String) settings.get("WVDRMServer");
        String assetdbpath = (settings.containsKey("WVAssetDBPathKey")) ? (String)
                settings.get("WVAssetDBPathKey") : "";
        String CAUserData = (settings.containsKey("WVCAUserDataKey")) ? (String)
                settings.get("WVCAUserDataKey") : "";
        String deviceID = (settings.containsKey("WVDeviceIDKey")) ? (String)
                settings.get("WVDeviceIDKey") : "";
        String streamID = (settings.containsKey("WVStreamIDKey")) ? (String)
                settings.get("WVStreamIDKey") : "";
        // The value must be an Integer. Any other type fails the cast with a ClassCastException.
        int licenseType = (settings.containsKey("WVLicenseTypeKey")) ? ((Integer)
                settings.get("WVLicenseTypeKey")).intValue() : 0;

        String androidID = (settings.containsKey("WVAndroidIDKey")) ? (String)
                settings.get("WVAndroidIDKey") : "";
        String WifiMac = (settings.containsKey("WVWifiMacKey")) ? (String)
                settings.get("WVWifiMacKey") : "";
        String HWDevice = (settings.containsKey("WVHWDeviceKey")) ? (String)
                settings.get("WVHWDeviceKey") : "";
        String HWModel = (settings.containsKey("WVHWModelKey")) ? (String)
                settings.get("WVHWModelKey") : "";
        String UID = (settings.containsKey("WVUIDKey")) ? (String)
                settings.get("WVUIDKey") : "";

        //call native initializer (returns status code and msg)
        String[] resp = JNI.getInstance()
                .a(DeviceInfo.getDeviceId(), drmserver, assetdbpath,
                        portalkey, CAUserData, deviceID, streamID, licenseType,
                        androidID, WifiMac, HWDevice, HWModel, UID, sessionIDstr);

        // The native call must return at least a status code and a message. A shorter array is
        // reported as a system call error.
        if (resp.length < 2) {
            throw new DrmException(WVStatus.SystemCallError, "");
        }

        //interpret response code and info message
        WVStatus status = WVStatus.fromCode(Integer.parseInt(resp[0]));

        // The native status and message are passed on unchanged, so run() can post them as they
        // are.
        if (status != WVStatus.OK) {
            throw new DrmException(status, resp[1]);
        }
    }

    @Override
    protected final WVEvent getInitEvent(Action action,
                                         WVStatus status) {
        // Reports Initialized, whatever the action or status.
        return WVEvent.Initialized;
    }

    /**
     * Initializes with a random 14 character session id.
     */
    public final void generateSessionKey()
            throws DrmException {
        SecureRandom generator = new SecureRandom();

        StringBuffer sessionIDstr = new StringBuffer();
        // Each of the 14 characters comes from nextInt(62), so every character in 'A'..'Z',
        // 'a'..'z' and '0'..'9' is equally likely.
        for (int i = 0; i < 14; i++) {
            sessionIDstr.append(toAlphanumeric(generator.nextInt(62)));
        }

        initNative(sessionIDstr.toString());
    }

    @Override
    public final void run() {
        // The same map goes with every event posted below, on success and on failure.
        HashMap<String, Object> attributes = new HashMap<String, Object>();

        attributes.put("WVVersionKey", "5.0.0.12197");

        Verifier verifier = new Verifier();
        int checksum1;
        int checksum2;
        // When an Android ID is set, the Random is seeded from its CRC32. The value passed to the
        // native call is then repeatable for the same ID. Without one, it differs from run to run.
        Random generator = new Random();

        //set random seed based on ANDROID_ID if provided
        if (settings.containsKey("WVAndroidIDKey")) {
            byte[] b = ((String) settings.get("WVAndroidIDKey")).getBytes();
            CRC32 checksum = new CRC32();

            checksum.update(b, 0, b.length);
            generator.setSeed(checksum.getValue() & 0xFFFFFFFF);
        }

        // Both verify calls below take the returned value as their seed.
        int seed = JNI.getInstance()
                .a(DeviceInfo.getDeviceId(), generator.nextInt());

        try {
            checksum1 = verifier.verify(seed);

            // A zero checksum counts as failure. The codes tell the cases apart: 11 is a zero
            // first checksum, 12 an exception in the first check, 13 a zero second checksum, 14 an
            // exception in the second.
            if (checksum1 == 0x00000000) {
                int errcode = 11;
                String errinfo = "";

                postEvent(WVEvent.InitializeFailed,
                        WVStatus.TamperDetected, "serror (" + errcode + ") " + errinfo,
                        attributes);
                return;
            }
        } catch (Exception e) {
            int errcode = 12;
            String errinfo = e.getMessage();

            postEvent(WVEvent.InitializeFailed, WVStatus.TamperDetected,
                    "serror (" + errcode + ") " + errinfo, attributes);
            return;
        }

        try {
            // Runs only after the first check has passed, because every failure above returns
            // early.
            checksum2 = verifier.verify(seed, DeviceInfo.getSecret());

            if (checksum2 == 0x00000000) {
                int errcode = 13;
                String errinfo = "";

                postEvent(WVEvent.InitializeFailed,
                        WVStatus.TamperDetected, "serror (" + errcode + ") " + errinfo,
                        attributes);
                return;
            }
        } catch (Exception e) {
            int errcode = 14;
            String errinfo = e.getMessage();

            postEvent(WVEvent.InitializeFailed, WVStatus.TamperDetected,
                    "serror (" + errcode + ") " + errinfo, attributes);
            return;
        }

        SecureRandom sessionRandom = new SecureRandom();
        StringBuffer sessionIDstr = new StringBuffer();

        // The 14 characters are 4 random ones and 5 each from checksum1 and checksum2,
        // interleaved. Most masks give a nibble (0..15). The 0x3F00 masks give 6 bits (0..63), so
        // 63 wraps to 1, which is 'B'.
        sessionIDstr.append(toAlphanumeric(checksum2 & 0xF));
        sessionIDstr.append(toAlphanumeric(sessionRandom.nextInt(62)));
        sessionIDstr.append(toAlphanumeric(
                (checksum1 & 0xF000000) >>> 24));
        sessionIDstr
                .append(toAlphanumeric((checksum1 & 0xF0) >>> 4));
        sessionIDstr.append(toAlphanumeric(sessionRandom.nextInt(62)));
        sessionIDstr.append(toAlphanumeric(
                (checksum2 & 0xF000000) >>> 24));
        sessionIDstr.append(toAlphanumeric(
                (checksum1 & 0x3F00) >>> 8));
        sessionIDstr.append(toAlphanumeric(
                (checksum2 & 0xF0) >>> 4));
        sessionIDstr.append(toAlphanumeric(
                (checksum1 & 0xF0000000) >>> 28));
        sessionIDstr.append(toAlphanumeric(sessionRandom.nextInt(62)));
        sessionIDstr.append(toAlphanumeric(
                (checksum2 & 0x3F00) >>> 8));
        sessionIDstr.append(toAlphanumeric(checksum1 & 0xF));
        sessionIDstr.append(toAlphanumeric(
                (checksum2 & 0xF0000000) >>> 28));
        sessionIDstr.append(toAlphanumeric(sessionRandom.nextInt(62)));

        // A native failure becomes an InitializeFailed event carrying the exception's status and
        // message. Nothing is thrown from run().
        try {
            initNative(sessionIDstr.toString());
        } catch (DrmException e) {
            postEvent(WVEvent.InitializeFailed, e.status,
                    e.getMessage(), attributes);
            return;
        }

        // Called only on the success path; each failure above returns before reaching it.
        DeviceInfo.clear();

        postEvent(WVEvent.Initialized, WVStatus.OK, null,
                attributes);
    }
}
