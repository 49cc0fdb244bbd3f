/*
 * Runs a LocalMediaServer's serving loop. It registers the handler and opens the native session,
 * then accepts one player connection at a time and serves it until the connection ends or running
 * is cleared. For each connection it checks key readiness, polls the socket for requests that
 * buildResponse answers, and after the first answered request streams file chunks through decrypt,
 * pausing or ending as the server's flags say. When running goes false, it stops any pending
 * sessions and unregisters the handler. All state shared with the caller lives in the server's
 * fields.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class LocalMediaServerThread extends Thread
{

    /**
     * Both constructors pass the same LocalMediaServer as server and handler. handler is the
     * RequestHandler view of it that goes to the registry.
     */
    private LocalMediaServer server;
    private RequestHandler handler;

    LocalMediaServerThread(LocalMediaServer mediaServer, RequestHandler handlerIn)
    {
        server = mediaServer;
        handler = handlerIn;
    }

    @Override
    public final void run()
    {

        // Both loops run only while server.running stays true.
        server.running = true;

        // Counts slow polls made while no key has arrived, across all connections and never reset.
        // After 199 such sleeps of 200 ms, every poll sleeps 10 ms.
        int sleeps = 0;

        server.keyReceived = false;

        boolean socketConnected = false;

        ListenerRegistry.getInstance().add(handler);

        // A failed open is reported through onError, but the thread still enters the accept loop.
        WVStatus openStatus = server.start(server.session, Action.Play);
        if (openStatus != WVStatus.OK)
        {
            server.onError(openStatus, server.getErrorMessage());
        }

        while (server.running)
        {

            // Idle passes are counted afresh for each connection.
            int requestWaitCount = 0;
            Socket socket = null;
            boolean emptyRead;
            InputStream in;
            OutputStream out;
            byte mediaBuf[] = null;

            try
            {

                // The 5 s timeout set below applies to later accept() calls.
                socket = server.serverSocket.accept();
                in = socket.getInputStream();
                out = socket.getOutputStream();

                // The timeout is set again on every connection, so each later accept waits at most
                // 5 s.
                server.serverSocket.setSoTimeout(DataSource.ACCEPT_TIMEOUT);

                // One 64 KiB buffer holds both request bytes and media bytes.
                mediaBuf = new byte[1024 * 64];
                emptyRead = true;
                // A new connection clears finished and timeoutOffset, so both describe only the
                // current connection.
                server.finished = false;
                socketConnected = true;
                server.timeoutOffset = 0;

                int tampered = 0;
                // A failed first check starts the tamper count at 1.
                boolean integrityChecksOk = server.isKeyReady();
                if (integrityChecksOk == false)
                {
                    tampered++;
                }

                // Before any request, the file is rewound and the first chunk is passed to
                // server.decrypt.
                LocalMediaServer.rewind(server);
                // This decrypted chunk is never written to the player. The first answered request
                // seeks the file to its range start before streaming begins.
                int bytesRead = LocalMediaServer.read(server, mediaBuf);
                if (bytesRead > 0)
                {
                    server.decrypt(mediaBuf, bytesRead);
                }

                while (server.running)
                {

                    if (integrityChecksOk == false)
                    {
                        integrityChecksOk = server.isKeyReady();
                        if (integrityChecksOk == false)
                        {
                            // TamperDetected is raised on the sixth failed re-check and on each
                            // one after. A passing check stops the re-checks.
                            if (tampered++ > 5)
                            {
                                // For a plain file, onError also closes the file, so the next read
                                // throws and ends this connection.
                                server.onError(WVStatus.TamperDetected, "serror (42)");
                            }
                        }
                    }

                    // available() avoids blocking, so the loop keeps polling and counting idle
                    // passes.
                    if (in.available() > 0)
                    {
                        int read = in.read(mediaBuf);
                        // -1 means the player closed its side. Breaking out leads to closing in
                        // and out and then accepting the next connection.
                        if (read == -1)
                        {
                            break;
                        }
                        else if (read > 0)
                        {
                            String response = LocalMediaServer.buildResponse(server, mediaBuf, read);

                            if (response != null)
                            {
                                // After the first answered request, emptyRead stays false for the
                                // rest of the connection, so each later pass streams media.
                                emptyRead = false;
                                // The header is ASCII, so its character count equals its byte
                                // count.
                                out.write(response.getBytes(), 0, response.length());
                            }
                        }

                    }

                    if (emptyRead)
                    {
                        // With no request answered, 50 idle passes end the connection. That takes
                        // 0.5 to 10 s, depending on the sleep below.
                        if (++requestWaitCount > 50)
                            throw new IOException("mediaserver HTTP request timeout");
                    }
                    else
                    {
                        int read = 0;
                        // While paused, no file bytes are read. Once a key has arrived, decrypt
                        // with length 0 returns whatever bytes the native module still has ready.
                        if (server.paused == false)
                        {
                            read = LocalMediaServer.read(server, mediaBuf);
                            if (read < 0)
                            {
                                // End of file counts only when the file length exceeds
                                // getLength(), or reaches declaredLength when getLength() is not
                                // positive. Then out is closed and no more media is written.
                                boolean ended = false;
                                long limit = server.getLength();
                                // For example, with getLength() 0 and declaredLength 8000, a
                                // 6000-byte file is not finished. Reads keep returning -1, and
                                // nothing is sent until the file grows.
                                if (limit > 0)
                                {
                                    if (server.fileLength() > limit)
                                        ended = true;
                                }
                                else if (server.fileLength() >= server.declaredLength)
                                    ended = true;

                                if (ended)
                                {
                                    // finished tells the caller that the whole asset was sent.
                                    // Setting emptyRead back to true stops media writes on this
                                    // connection.
                                    server.finished = true;
                                    out.close();
                                    emptyRead = true;
                                    read = 0;
                                }
                            }
                            else
                            {
                                // decrypt may return a count different from the bytes read; only
                                // the count it returns is sent.
                                read = server.decrypt(mediaBuf, read);
                            }
                        }
                        else if (server.keyReceived)
                        {
                            read = server.decrypt(mediaBuf, 0);
                        }

                        if (read > 0)
                            out.write(mediaBuf, 0, read);
                    }

                    try
                    {
                        // poll slowly while the stream is not ready yet
                        if (server.keyReceived == false && (++sleeps < 200))
                            sleep(200);
                        else
                            sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                // Reached when running is cleared or when the player closes the connection.
                in.close();

                out.close();

            }
            catch (SocketTimeoutException e)
            {
                // socketConnected is never reset, so LostConnection is reported only if no player
                // ever connected.
                server.timeoutOffset += DataSource.ACCEPT_TIMEOUT;
                if (socketConnected == false)
                {
                    server.onError(WVStatus.LostConnection, "Mediaplayer initial connection timeout");
                }
            }
            catch (IOException e)
            {
                // connection dropped; wait for the next one
            }

            // The socket is closed on every path, including those that threw before in and out
            // were closed.
            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    Logger.warn(getClass().getName() + ": " + e.getMessage());
                }
            }
        }
        // stop runs only if start succeeded, because only start sets playPending.
        if (server.playPending)
        {
            server.stop(server.session, Action.Play);
        }

        if (server.reopenPending)
        {
            // The flag is cleared before stop, so the pending session is stopped once.
            server.reopenPending = false;
            server.stop(server.pendingSession, server.pendingAction);
        }

        // Pairs with the ListenerRegistry add call at the start of run().
        ListenerRegistry.getInstance().remove(handler);

    }
}
