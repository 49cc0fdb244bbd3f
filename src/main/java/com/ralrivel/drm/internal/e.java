package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

final class e extends Thread
{

    private d b;
    private RequestHandler a_2;

    e(d mediaServer, RequestHandler handlerIn)
    {
        b = mediaServer;
        a_2 = handlerIn;
    }

    @Override
    public final void run()
    {

        // Both loops run only while b.running stays true.
        b.running = true;

        int threadSleeptCount = 0;

        b.keyReceived = false;

        boolean socketConnected = false;

        ListenerRegistry.getInstance().add(a_2);

        WVStatus openStatus = b.start(b.session, Action.Play);
        if (openStatus != WVStatus.OK)
        {
            b.onError(openStatus, b.getErrorMessage());
        }

        while (b.running)
        {

            int requestWaitCount = 0;
            Socket socket = null;
            boolean emptyRead;
            InputStream in;
            OutputStream out;
            byte mediaBuf[] = null;

            try
            {

                // The 5 s timeout set below applies to later accept() calls.
                socket = b.serverSocket.accept();
                in = socket.getInputStream();
                out = socket.getOutputStream();

                b.serverSocket.setSoTimeout(5000);

                // One 64 KiB buffer holds both request bytes and media bytes.
                mediaBuf = new byte[1024 * 64];
                emptyRead = true;
                b.finished = false;
                socketConnected = true;
                String log;
                b.timeoutOffset = 0;

                int tampered = 0;
                // A failed first check starts the tamper count at 1.
                boolean integrityChecksOk = b.isKeyReady();
                if (integrityChecksOk == false)
                {
                    tampered++;
                }

                // Before any request, the file is rewound and the first chunk is passed to b.decrypt.
                d.access$5000(b);
                int bytesRead = d.access$4500(b, mediaBuf);
                if (bytesRead > 0)
                {
                    b.decrypt(mediaBuf, bytesRead);
                }

                while (b.running)
                {

                    if (integrityChecksOk == false)
                    {
                        integrityChecksOk = b.isKeyReady();
                        if (integrityChecksOk == false)
                        {
                            // TamperDetected is raised on the sixth failed re-check and on each
                            // one after. A passing check stops the re-checks.
                            if (tampered++ > 5)
                            {
                                b.onError(WVStatus.TamperDetected, "serror (42)");
                            }
                        }
                    }

                    // available() avoids blocking, so the loop keeps polling and counting idle
                    // passes.
                    if (in.available() > 0)
                    {
                        int read = in.read(mediaBuf);
                        if (read == -1)
                        {
                            break;
                        }
                        else if (read > 0)
                        {
                            String response = d.access$4800(b, mediaBuf, read);

                            if (response != null)
                            {
                                emptyRead = false;
                                // The header is ASCII, so its character count equals its byte
                                // count.
                                out.write(response.getBytes(), 0, response.length());
                                log = "HTTP media player response:\n" + response;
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
                        if (b.paused == false)
                        {
                            read = d.access$4500(b, mediaBuf);
                            if (read < 0)
                            {
                                // End of file counts only when the file length exceeds
                                // getLength(), or reaches r when getLength() is not positive.
                                // Then out is closed and no more media is written.
                                boolean ended = false;
                                long limit = b.getLength();
                                if (limit > 0)
                                {
                                    if (b.i() > limit)
                                        ended = true;
                                }
                                else if (b.i() >= b.r)
                                    ended = true;

                                if (ended)
                                {
                                    b.finished = true;
                                    out.close();
                                    emptyRead = true;
                                    read = 0;
                                }
                            }
                            else
                            {
                                read = b.decrypt(mediaBuf, read);
                                log = "decrypt1: " + Integer.toString(read);
                            }
                        }
                        else if (b.keyReceived)
                        {
                            read = b.decrypt(mediaBuf, 0);
                            log = "decrypt2: " + Integer.toString(read);
                        }

                        if (read > 0)
                            out.write(mediaBuf, 0, read);
                    }

                    try
                    {
                        // poll slowly while the stream is not ready yet
                        if (b.keyReceived == false && (++threadSleeptCount < 200))
                            sleep(200);
                        else
                            sleep(10);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }

                in.close();

                out.close();

            }
            catch (SocketTimeoutException e)
            {
                // socketConnected is never reset, so LostConnection is reported only if no player
                // ever connected.
                b.timeoutOffset += 5000;
                if (socketConnected == false)
                {
                    b.onError(WVStatus.LostConnection, "Mediaplayer initial connection timeout");
                }
            }
            catch (IOException e)
            {
                // connection dropped; wait for the next one
            }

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
        if (b.playPending)
        {
            b.stop(b.session, Action.Play);
        }

        if (b.reopenPending)
        {
            b.reopenPending = false;
            b.stop(b.pendingSession, b.pendingAction);
        }

        // Pairs with the ListenerRegistry add call at the start of run().
        ListenerRegistry.getInstance().remove(a_2);

    }
}
