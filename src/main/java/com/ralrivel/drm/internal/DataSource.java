/*
 * Serves one asset to a media player over HTTP on the loopback address. The constructor splits the
 * asset name into the path and query used by getUrl, and binds a server socket on a free port. A
 * serving thread then calls start to open the native session, calls isKeyReady, setRange and
 * decrypt while it serves, and calls stop at the end. The volatile flags are shared between the
 * caller's thread and that serving thread. close ends serving by clearing running and closing the
 * socket.
 */
package com.ralrivel.drm.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;

/**
 * Serves one asset to a media player over HTTP on 127.0.0.1. It holds the server socket, the
 * asset's session in the native module and the state that its serving thread shares with it.
 */
public abstract class DataSource extends RequestHandler {

    /**
     * How long accept() waits for the player, in milliseconds.
     */
    static final int ACCEPT_TIMEOUT = 5000;

    /**
     * Bound to port 0 so that the system picks a free port, with a backlog of 50 pending
     * connections.
     */
    final ServerSocket serverSocket;
    /**
     * The asset as the caller named it (URL or file path); its session in the native module.
     */
    final String session;
    /**
     * What the player asks for after the slash: the last part of the asset's name (of a URL's
     * path, without its query).
     */
    final String path;
    /**
     * A URL's query ("?..."), which the player sends and the proxy passes on; else "".
     */
    private final String query;
    boolean encrypted;
    volatile boolean running;
    volatile boolean keyReceived;
    volatile boolean paused;
    volatile boolean finished;
    /**
     * Grows by ACCEPT_TIMEOUT for each accept timeout and is reset to 0 when a player connects.
     */
    long timeoutOffset;
    /**
     * Set by a successful start and cleared by stop. The serving thread checks it on exit so that
     * an open session gets closed.
     */
    boolean playPending;
    /**
     * When set at the serving thread's end, the thread clears it and stops pendingSession with
     * pendingAction.
     */
    boolean reopenPending;
    String pendingSession;
    Action pendingAction;
    private long length;
    private String errorMessage;

    DataSource(DrmContext manager, String desc) throws DrmException {
        super(manager);
        session = desc;
        int queryStart = desc.startsWith("http://") || desc.startsWith("https://") ? desc.indexOf('?') : -1;
        query = queryStart < 0 ? "" : desc.substring(queryStart);
        String name = desc.substring(0, desc.length() - query.length());
        path = name.substring(name.lastIndexOf('/') + 1);
        try {
            // An IOException here becomes a DrmException with status SystemCallError.
            serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            serverSocket.setSoTimeout(ACCEPT_TIMEOUT);
        } catch (IOException e) {
            throw new DrmException(WVStatus.SystemCallError, e.getMessage());
        }
    }

    /**
     * The URL that the media player opens.
     */
    public final String getUrl() {
        return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/" + path + query;
    }

    /**
     * Ends serving: the serving thread stops its session and finishes.
     */
    public final void close() {
        running = false;
        try {
            // Closing the socket makes a blocked accept() throw, so the serving thread leaves
            // accept and finds running false.
            serverSocket.close();
        } catch (IOException e) {
            Logger.warn("close: " + e.getMessage());
        }
    }

    @Override
    protected WVEvent getInitEvent(Action action, WVStatus status) {
        return WVEvent.Playing;
    }

    /**
     * Opens the asset's session in the native module and, on success, posts the start event.
     */
    final WVStatus start(String session, Action action) {
        JNI nativeModule = JNI.getInstance();
        // The native result is an int code, mapped to a WVStatus.
        WVStatus status = WVStatus.fromCode(nativeModule.open(session));
        if (status == WVStatus.OK) {
            encrypted = nativeModule.isEncrypted(session);
            length = nativeModule.length(session);
            playPending = true;
            // On success the manager receives the init event with the asset path and the encrypted
            // flag.
            postEvent(getInitEvent(action, status), status, null, assetAttributes());
        } else {
            errorMessage = "Unable to open " + session;
        }
        return status;
    }

    final void stop(String session, Action action) {
        JNI.getInstance().close(session);
        playPending = false;
    }

    final boolean isKeyReady() {
        keyReceived = JNI.getInstance().isKeyReady(session);
        return keyReceived;
    }

    /**
     * Decrypts length bytes of buffer in place; returns how many bytes of buffer are ready to send.
     */
    final int decrypt(byte[] buffer, int length) {
        return JNI.getInstance().decrypt(session, buffer, length);
    }

    /**
     * The length of the content as the native module knows it, or 0 if it does not.
     */
    final long getLength() {
        return length;
    }

    /**
     * Tells the native module which part of the asset is served next: {start, end exclusive}.
     */
    final void setRange(long[] range) {
        JNI.getInstance().setRange(session, range[0], range[1]);
    }

    /**
     * Reads "Range: bytes=start-[end]" from request headers into range, leaving range[1] as it is
     * when no end is given. Returns false when there is no such header.
     */
    static boolean parseRange(String headers, long[] range) {
        // "Range: bytes=100-199" yields {100, 199}. "bytes=500-" sets only range[0] to 500,
        // because split with limit -1 keeps the empty end. If either number fails to parse, range
        // is left untouched. The header match is case-sensitive.
        int start = headers.indexOf("Range: bytes=");
        if (start < 0) {
            return false;
        }
        start += "Range: bytes=".length();
        int end = headers.indexOf('\r', start);
        String[] ends = headers.substring(start, end < 0 ? headers.length() : end).split("-", -1);
        try {
            long first = Long.parseLong(ends[0].trim());
            if (ends.length > 1 && ends[1].trim().length() > 0) {
                range[1] = Long.parseLong(ends[1].trim());
            }
            range[0] = first;
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Records the error and posts it to the manager with the play event.
     */
    public void onError(WVStatus status, String errorInfo) {
        errorMessage = errorInfo;
        // The error travels with the play init event, which for this class is always Playing.
        postEvent(getInitEvent(Action.Play, status), status, errorInfo, assetAttributes());
    }

    final String getErrorMessage() {
        return errorMessage;
    }

    final boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) manager.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo() returns null when no network is active, which counts as
        // unavailable.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    final HashMap<String, Object> assetAttributes() {
        HashMap<String, Object> attributes = new HashMap<String, Object>();
        attributes.put("WVAssetPathKey", session);
        attributes.put("WVIsEncryptedKey", encrypted);
        return attributes;
    }
}
