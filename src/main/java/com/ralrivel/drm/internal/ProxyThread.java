package com.ralrivel.drm.internal;

import android.net.Uri;

import com.ralrivel.drmapi.android.WVStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Serves one player connection at a time. It connects to the media server, accepts the player on
 * the proxy's server socket, forwards player requests and relays decrypted server responses. After
 * each dropped connection it reconnects, until proxy.running is cleared.
 */
final class ProxyThread
        extends Thread {

    private HttpProxy proxy;
    private RequestHandler listener;

    ProxyThread(final HttpProxy proxy, final RequestHandler handler) {
        super();

        this.proxy = proxy;
        this.listener = handler;
    }

    @Override
    public final void run() {
        int sleeps = 0;
        proxy.running = true;

        byte[] residual = null;
        boolean postInitComplete = false;
        int idleTime = 0;

        // The handler is registered before the session starts and removed only after the session
        // is stopped, so it receives events for the whole session.
        ListenerRegistry.getInstance().add(listener);

        // start session
        WVStatus status = proxy.start(proxy.session, Action.Play);
        // A failed start is reported, but the loop below still runs.
        if (status != WVStatus.OK) {
            // post error
            proxy.onError(status, proxy.getErrorMessage());
        }

        while (proxy.running) {
            proxy.paused = false;
            proxy.keyReceived = false;
            proxy.bytesSent = 0;
            proxy.rangeStart = 0;

            Socket remote = null;
            Socket source = null;

            try {
                //connect to media server
                source = new Socket();
                int port = proxy.contentUri.getPort();
                if (port == -1) {
                    port = 80;
                }

                // The media server is connected before the player is accepted. A missing port
                // defaults to 80, and the connect attempt gives up after 5 seconds.
                source.connect(new InetSocketAddress(proxy.contentUri.getHost(), port), 5000);
                remote = proxy.serverSocket.accept();

                InputStream in = remote.getInputStream();
                OutputStream out = remote.getOutputStream();
                InputStream inMediaServer = source.getInputStream();
                OutputStream outMediaServer = source.getOutputStream();

                // From here on, accepts wait with no timeout.
                proxy.serverSocket.setSoTimeout(0);

                byte b[] = new byte[65536];
                long[] range = new long[2];
                String headers;

                proxy.finished = false;
                postInitComplete = true;
                proxy.timeoutOffset = 0;

                boolean hasKey = proxy.isKeyReady();
                int startup = hasKey ? 0 : 1;

                // residual is a copy of the first block of body data, as it came from the media
                // server. It is handed to decrypt again at the start of each later connection.
                if (residual != null) {
                    //decrypt any pending data (DRM data), on a copy, as decrypt works in place
                    proxy.decrypt(residual.clone(), residual.length);
                }

                // set after a redirect to resend the last player request to the new server
                boolean resend = false;
                // Counts loop rounds since the media server last sent data, not requests.
                int requests = 0;
                byte[] lastRequest = null;

                while (proxy.running) {
                    //Check for key timeout - after startup period
                    if (!hasKey) {
                        hasKey = proxy.isKeyReady();
                        if (!hasKey) {
                            // When there is no key at first, startup begins at 1. The error is
                            // first reported in the sixth round without a key, and then in every
                            // round until a key is ready.
                            if (startup++ > 5) {
                                proxy.onError(WVStatus.TamperDetected, "serror (32)");
                            }
                        }
                    }

                    if (in.available() > 0 || resend) {
                        int s;
                        if (in.available() > 0) {
                            //extract local player request headers
                            s = in.read(b);
                        } else {
                            // resend is set only by a redirect, which follows a forwarded request,
                            // so lastRequest is already set here.
                            s = lastRequest.length;
                            System.arraycopy(lastRequest, 0, b, 0, s);
                        }

                        if (s == -1) {
                            break;
                        }

                        // A request split over several reads is not reassembled; each read is
                        // parsed on its own.
                        headers = new String(b, 0, s);

                        // Only GET or HEAD requests for this proxy's path on the loopback address
                        // are forwarded. Anything else is dropped without a reply.
                        if ((headers.startsWith("GET") || headers
                                .startsWith("HEAD"))
                                && headers.contains("/" + proxy.path)
                                && headers.contains("127.0.0.1")) {
                            long size = proxy.getLength();

                            if (size == 0) {
                                size = proxy.contentLength;
                            }

                            //Extract HTTP request range, if available
                            range[0] = 0;

                            // The default is the whole content: size 1000 gives {0, 999}, and an
                            // unknown size gives {0, 0}. parseRange may overwrite both ends.
                            if (size > 0) {
                                range[1] = size - 1;
                            } else {
                                range[1] = 0;
                            }

                            boolean hadrange = HttpProxy.parseRange(headers, range);

                            //update range after range hints
                            proxy.rangeStart = range[0];

                            //Note: HTTP response range differs from HTTP request range - end offset is exclusive
                            long[] newrange = new long[2];
                            newrange[0] = range[0];
                            // Example: "bytes=100-199" gives range {100, 199} and newrange {100,
                            // 200}.
                            newrange[1] = range[1] + 1;
                            proxy.setRange(newrange);

                            headers = proxy.rewriteRequest(headers, hadrange, newrange);
                        } else {
                            headers = null;
                        }

                        if (headers != null) {
                            // remember most recent request sent to media server
                            lastRequest = new byte[s];
                            System.arraycopy(b, 0, lastRequest, 0, s);

                            outMediaServer.write(headers.getBytes(), 0, headers.length());
                            resend = false;
                        }
                    }

                    // terminate connection with Media Player after a limited number of idle rounds
                    requests++;
                    // Data from the media server starts the count again, so the connection is
                    // dropped after 51 rounds without any. That is about 10 seconds at 200 ms
                    // sleeps, or about half a second at 10 ms. The IOException is caught below,
                    // and the outer loop reconnects.
                    if (requests > 50) {
                        throw new IOException("mediaserver HTTP request timeout");
                    }

                    if (!proxy.paused) {
                        if (inMediaServer.available() > 0) {
                            //get bytes from media server
                            idleTime = 0;
                            requests = 0;
                            int bytes = inMediaServer.read(b);

                            if (bytes > 0) {
                                //check for HTTP redirect response
                                int headerEnd = HttpProxy.findHeaderEnd(b, bytes);

                                if (headerEnd > 0) {
                                    String newURL = HttpProxy.extractRedirect(
                                            new String(b, 0, headerEnd));

                                    if (newURL != null) {
                                        inMediaServer.close();
                                        outMediaServer.close();

                                        try {
                                            source.close();
                                        } catch (IOException e) {
                                            //Ignore - about to replace anyway
                                        }

                                        // The old server connection is replaced. The port of the
                                        // new URL defaults to 80, and its scheme is not used.
                                        source = new Socket();

                                        // setup new content URL, kept only once it names a host
                                        Uri newUri = Uri.parse(newURL);

                                        String newHost = newUri.getHost();
                                        int newport = newUri.getPort();

                                        if (newHost == null) {
                                            proxy.onError(WVStatus.CantConnectToMediaServer,
                                                    "Invalid redirection: " + newURL);
                                            break;
                                        }
                                        proxy.contentUri = newUri;

                                        newport = (newport != -1) ? newport : 80;
                                        source.connect(new InetSocketAddress(
                                                newHost, newport), 5000);
                                        inMediaServer = source.getInputStream();
                                        outMediaServer = source.getOutputStream();
                                        // The last player request is replayed in the next round.
                                        // headerEnd and bytes are cleared so that nothing of the
                                        // redirect response reaches the player.
                                        resend = true;
                                        headerEnd = 0;
                                        bytes = 0;
                                    }
                                }

                                if (headerEnd > 0) {
                                    // split response headers from body
                                    headers = new String(b, 0, headerEnd);
                                    // Moves the body to the start of b so that it can be decrypted
                                    // in place.
                                    bytes -= headerEnd;
                                    System.arraycopy(b, headerEnd, b, 0, bytes);
                                } else {
                                    headers = null;
                                }

                                if (bytes > 0) {
                                    if (residual == null) {
                                        //remember first residual block
                                        residual = Arrays.copyOf(b, bytes);
                                    }

                                    //decrypt media server stream
                                    bytes = proxy.decrypt(b, bytes);
                                    // decrypt returns the number of bytes to send, which may
                                    // differ from the count passed in.
                                }

                                if (headers != null) {
                                    headers = proxy.rewriteResponse(headers,
                                            range);

                                    if (headers != null) {
                                        out.write(headers.getBytes(),
                                                0, headers.length());
                                        // bytesSent tracks the absolute offset within the content,
                                        // so it can be compared with the total length. Example: a
                                        // range starting at 100 plus 900 body bytes gives 1000,
                                        // which ends 1000-byte content.
                                        proxy.bytesSent = proxy.rangeStart;
                                    }
                                }

                                if (bytes > 0) {
                                    out.write(b, 0, bytes);
                                    proxy.bytesSent += bytes;
                                }
                            }
                        } else {
                            long length = proxy.getLength();

                            if (length == 0) {
                                length = proxy.contentLength;
                            }

                            if (length > 0) {
                                if (proxy.bytesSent >= length) {
                                    in.close();
                                    out.close();
                                    inMediaServer.close();
                                    outMediaServer.close();
                                    proxy.finished = true;
                                }
                            }

                            //report when the timeout expires
                            idleTime += 10;

                            // idleTime grows by 10 per idle round, matching the 10 ms sleep, and
                            // is reset only when server data arrives, not between connections.
                            // After 2,000 idle rounds, the error is reported in every further idle
                            // round.
                            if (idleTime > 20 * 1000) {
                                proxy.onError(WVStatus.LostConnection,
                                        "Media server connection timeout");
                            }
                        }
                    } else if (proxy.keyReceived) {
                        //decrypt pending data if license key received
                        int s = proxy.decrypt(b, 0);
                        // While paused, no server data is read. A zero-length decrypt call returns
                        // how many bytes of b are ready to send.

                        if (s > 0) {
                            out.write(b, 0, s);
                        }
                    }

                    // Rounds sleep 200 ms only while no key has been received and for the first
                    // 199 rounds overall. sleeps is never reset, so after that every round sleeps
                    // 10 ms.
                    if (!proxy.keyReceived && ++sleeps < 200) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                }

                in.close();
                out.close();
                inMediaServer.close();
                outMediaServer.close();
                postInitComplete = true;
            } catch (SocketTimeoutException e) {
                // A timeout is reported as a lost connection only before the player has first been
                // accepted. After that, it only adds the accept timeout to timeoutOffset.
                proxy.timeoutOffset += DataSource.ACCEPT_TIMEOUT;

                if (!postInitComplete) {
                    proxy.onError(WVStatus.LostConnection,
                            "Mediaplayer initial connection timeout");
                }
            } catch (ConnectException e) {
                // The media server refused the connection: report it, and try again after as
                // long as a connect attempt may take.
                proxy.onError(WVStatus.CantConnectToMediaServer, "Media server refused the connection");
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException ie) {
                }
            } catch (IOException e) {
                // connection dropped - reconnect on the next pass
            }

            // close sockets
            if (remote != null) {
                try {
                    remote.close();
                } catch (IOException e) {
                }
            }

            try {
                if (source != null) {
                    source.close();
                }
            } catch (IOException e) {
            }
        }

        // terminate session
        if (proxy.playPending) {
            // Stops the play session if it is still pending, then any pending reopen session,
            // clearing that flag first.
            proxy.stop(proxy.session, Action.Play);
        }

        if (proxy.reopenPending) {
            proxy.reopenPending = false;
            proxy.stop(proxy.pendingSession, proxy.pendingAction);
        }

        ListenerRegistry.getInstance().remove(listener);
    }
}
