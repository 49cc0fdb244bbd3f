package com.ralrivel.drm.internal;

import android.net.Uri;

import com.ralrivel.drmapi.android.WVStatus;

import java.io.IOException;

/**
 * Local HTTP proxy that relays remote content to the media player and decrypts it on the way.
 */
public final class HttpProxy extends DataSource {

    private Thread serverThread;
    Uri contentUri;
    long contentLength = 0;
    long bytesSent = 0;
    long rangeStart = 0;

    /**
     * @param desc
     *            URL of the remote content
     */
    public HttpProxy(DrmContext drmContext, String desc)
            throws DrmException {
        super(drmContext, desc);

        contentUri = Uri.parse(desc);

        // Check network access
        if (!isNetworkAvailable()) {
        	Logger.warn("Unable to connect to remote server. Device is offline");
            throw new DrmException(WVStatus.CantConnectToMediaServer, "Network inaccessible (hrp:hrp)"
            		);
        }

        // Check URL validity
        String host = contentUri.getHost();
        if (host == null) {
        	Logger.warn("Invalid host in content url: " + desc);
            throw new DrmException(WVStatus.CantConnectToMediaServer, "Invalid host in content url: " + desc + " (hrp:hrp)");
        }

        // The thread is started only after both checks have passed, so a failed construction never
        // leaves a thread running. This object serves as both the proxy and the request handler.
        serverThread = new ProxyThread(this, this);
        serverThread.start();
    }

    @Override
    public final void onError(WVStatus status, String errorInfo) {
        super.onError(status, errorInfo);
    }

    /**
     * Returns the offset just past the header terminator of an HTTP response, or 0 if there is none.
     */
    public static int findHeaderEnd(final byte[] buf, int len) {
        // The data must start with the ASCII "HTTP", and the scan looks for the blank line (CR LF
        // CR LF) that ends the header block. The first four bytes are read whatever len is, so buf
        // must hold at least four. If the terminator is not within the first len bytes, the result
        // is 0 and the block counts as body. Example: "HTTP/1.1 200 OK\r\n\r\n" (19 bytes) returns
        // 19.
        if (buf[0] == 'H' && buf[1] == 'T' && buf[2] == 'T' && buf[3] == 'P') {
            for (int i = 4; i < len - 3; i++) {
                if (buf[i] == '\r' && buf[i + 1] == '\n' && buf[i + 2] == '\r' && buf[i + 3] == '\n') {
                    return i + 4;
                }
            }
        }
        return 0;
    }

    /**
     * Rewrites the Content-Length and Content-Range headers of a remote server response
     * to match the range requested by the media player.
     */
    final String rewriteResponse(String headers, final long[] range) throws IOException {
        int start = indexOfIgnoreCase(headers, "Content-Length: ");
        if (start != -1) {
            start += 16;
            int end = headers.indexOf('\r', start);
            if (end != -1) {
                // The total size is taken only from the first response that carries
                // Content-Length, and is kept for later ones.
                if (contentLength == 0) {
                    contentLength = Long.parseLong(headers.substring(start, end));
                }

                // range is inclusive at both ends, so {100, 199} gives 100. When the range is {0,
                // 0} (size unknown), the length falls back to getLength(). If that is also 0, the
                // header is left unchanged.
                long length = range[1] - range[0] + 1;
                if (length <= 1) {
                    length = getLength();
                }

                if (length != 0) {
                    headers = headers.substring(0, start) + length + headers.substring(end, headers.length());
                }
            }
        }

        start = indexOfIgnoreCase(headers, "Content-Range: bytes ");
        if (start != -1) {
            start += 21;
            int end = headers.indexOf('\r', start);
            // Example: range {100, 199} with getLength() 1000 gives "Content-Range: bytes
            // 100-199/1000". While the total length is unknown, the header is left as is.
            if (end != -1 && getLength() != 0) {
                headers = headers.substring(0, start) + range[0] + "-" + range[1] + "/" + getLength()
                        + headers.substring(end, headers.length());
            }
        }

        return headers;
    }

    /**
     * Where name first stands in headers, whatever its case (header names are case-insensitive),
     * or -1.
     */
    private static int indexOfIgnoreCase(String headers, String name) {
        for (int i = 0; i + name.length() <= headers.length(); i++) {
            if (headers.regionMatches(true, i, name, 0, name.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Extracts redirection URL from response headers
     *
     * @return Redirection URL, or null if the response is no redirect
     */
    public static String extractRedirect(String headers) {
        String location = null;

        int status = headers.indexOf("\r\n");
        if (status != -1) {
            String statusline = headers.substring(0, status);

            // Only a 3xx status line counts as a redirect. Headers without any CRLF also give
            // null.
            if (statusline.matches(".*HTTP/\\d.\\d\\s30\\d.*")) {
                int start = headers.indexOf("Location:");
                if (start != -1) {
                    start += "Location:".length();

                    while (headers.charAt(start) == ' ') {
                        start += 1;
                    }

                    // The URL ends at the first space, at CR, or at the end of the text, whichever
                    // comes first.
                    int end = headers.indexOf(" ", start);
                    int e2 = headers.indexOf('\r', start);
                    if (e2 != -1 && (end == -1 || e2 < end)) {
                        end = e2;
                    }

                    if (end == -1) {
                        end = headers.length();
                    }

                    location = headers.substring(start, end);
                }
            }
        }

        return location;
    }

    /**
     * Rewrites a media player request so it can be sent to the remote server.
     */
    final String rewriteRequest(final String headers, final boolean hadrange,
                                final long[] range) {
        String localAddress = "127.0.0.1";

        // the local port number is replaced along with the address
        int start = headers.indexOf("127.0.0.1");

        if (start >= 0) {
            int pos = start + "127.0.0.1".length();

            if (headers.length() > pos && headers.charAt(pos) == ':') {
                pos++;

                int more = 1;

                for (int i = 0; i < 5 && more != 0; i++) {
                    if (headers.length() > pos && Character.isDigit(headers.charAt(pos))) {
                        pos++;
                    } else {
                        more = 0;
                    }
                }

                localAddress = headers.substring(start, pos);
            }
        }

        // HEAD requests are forwarded as GET.
        String rewritten = headers.replaceFirst("HEAD", "GET");

        rewritten = rewritten.replace("/" + path, contentUri.getPath());
        rewritten = rewritten.replace(localAddress, contentUri.getHost());

        String endString = "";

        // The end offset here is exclusive. An end of 0 or 1 is taken as unknown, and the range is
        // then written open-ended, e.g. "100-".
        if (range[1] > 1) {
            endString = String.valueOf(range[1]);
        }

        if (hadrange) {
            int rangePos = rewritten.indexOf("Range: bytes=");
            if (rangePos != -1) {
                rangePos += "Range: bytes=".length();

                int end = rewritten.indexOf('\r', rangePos);

                if (end != -1) {
                    rewritten = rewritten.substring(0, rangePos) + range[0] + "-"
                            + endString + rewritten.substring(end, rewritten.length());
                }
            } else {
            	Logger.warn("HTTP server header malformed - missing termination");
            }
        } else if (range[0] != 0) {
            // add a range header for a non-zero start offset
            int end = rewritten.lastIndexOf("\r\n");
            // lastIndexOf finds the CRLF of the blank line that ends the headers, so the new Range
            // line becomes the last header.
            if (end >= 0) {
                rewritten = rewritten.substring(0, end) + "Range: bytes="
                        + range[0] + "-" + endString
                        + "\r\n" + rewritten.substring(end);
            }
        }

        return rewritten;
    }
}
