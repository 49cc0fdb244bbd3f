/*
 * Serves a local file or a chunked random-access file to the media player. Each constructor opens
 * its source, sets declaredLength and starts a LocalMediaServerThread, which calls the static
 * read, buildResponse and rewind helpers with this server. buildResponse parses the player's
 * request, chooses the total length, seeks the file to the requested start and hands the native
 * module the range; the thread then streams decrypted bytes from there. Only one of file and
 * chunkedFile is set, and seek, read and fileLength use whichever one is.
 */
package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVChunkedRandomAccessFile;
import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Locale;

public final class LocalMediaServer extends DataSource
{

	RandomAccessFile file; // RO file being read
	WVChunkedRandomAccessFile chunkedFile; // RO file being read
	
	private Thread serverThread;
	/**
	 * The total length given by the caller. It is used when the native module reports 0, and in
	 * the thread's end-of-file check.
	 */
	long declaredLength;

	/**
	 * The declared length stays 0 here, so the header length falls back to getLength() or the file length.
	 */
	public LocalMediaServer(DrmContext drmContext, WVChunkedRandomAccessFile chunkedFileIn)
	    throws DrmException
	{
		super(drmContext, "ChunkedRandomAccessFile");
		chunkedFile = chunkedFileIn;
		declaredLength = 0;
		// The thread starts last, after chunkedFile and declaredLength are set, because run() reads
		// them.
		serverThread = new LocalMediaServerThread(this, this);
		serverThread.start();
	}	
	public LocalMediaServer(DrmContext drmContext, String assetPathIn, long declaredLengthIn)
	    throws DrmException
	{
		super(drmContext, assetPathIn);
		try
		{
			String filepath = (assetPathIn.startsWith("file://")) ? assetPathIn.substring("file://".length()) : assetPathIn;
			file = new RandomAccessFile(filepath, "r");
		}
		catch (FileNotFoundException e)
		{
			// A missing file is reported as FileNotPresent, and no thread is started.
			throw new DrmException(WVStatus.FileNotPresent, e.getMessage());
		}
		declaredLength = declaredLengthIn;
		serverThread = new LocalMediaServerThread(this, this);
		serverThread.start();
	}

	// Reads the next chunk from whichever file backs this source
	static int read(LocalMediaServer server, byte[] mediaBuf)
		throws IOException
	{
		// Returns -1 at the end of a RandomAccessFile, and 0 when no file is set, so the thread
		// then sends nothing.
		return (server.file != null) ? server.file.read(mediaBuf) : (server.chunkedFile != null) ? server.chunkedFile.read(mediaBuf) : 0;
	}

	// Builds the HTTP response header for a local media player request, or null if the request is not for this asset
	static String buildResponse(LocalMediaServer server, byte[] mediaBuf, int read)
		throws IOException
	{
		String httpRequest = new String(mediaBuf, 0, read);
		String response = null;

		// Only GET and HEAD are answered. Any other request yields null, which the thread ignores.
		if (httpRequest.startsWith("GET") || httpRequest.startsWith("HEAD"))
		{
			boolean handle = httpRequest.contains("/" + server.path)
				&& httpRequest.contains("127.0.0.1");
			if (handle)
			{
				// The match is case-sensitive: "Connection: Close" matches, but "Connection:
				// close" does not.
				boolean closeConnection = httpRequest.contains("Close");

				// The total length is the first nonzero of getLength(), declaredLength, and the file
				// length.
				long limit = server.getLength();

				if (limit == 0)
					limit = server.declaredLength;

				if (limit == 0)
					limit = server.fileLength();

				// The inclusive end defaults to the whole length, so a length of 1000 gives 0-999.
				long[] range = new long[]
				{
					0, limit - 1
				};
				// Without a Range header, range stays {0, limit - 1} and the answer is 200 with
				// the full length.
				boolean partialContent = parseRange(httpRequest, range);

				// A range that starts at or past the end of the file is answered 416, with the file
				// left at its end so that nothing of it follows.
				if (partialContent && range[0] >= server.fileLength())
				{
					server.postEvent(WVEvent.Playing, WVStatus.OutOfRange, null, server.assetAttributes());
					server.seek(server.fileLength());
					return "HTTP/1.1 416 Requested Range Not Satisfiable\r\nContent-Range: bytes */" + limit
						+ "\r\nContent-Length: 0\r\n\r\n";
				}
				else
				{
					// Passed on with an exclusive end: 0-999 becomes 0, 1000. The file is then
					// seeked to the range start.
					long[] modifRange = new long[]
					{
						range[0], range[1] + 1
					};
					// For "bytes=100-" with limit 1000, range is {100, 999}. The native module
					// gets {100, 1000}, the file seeks to 100, and the header says Content-Length
					// 900 and Content-Range bytes 100-999/1000.
					server.setRange(modifRange);
					server.seek(modifRange[0]);
				}

				if (partialContent)
					response = "HTTP/1.1 206 Partial Content\r\n";
				else
					response = "HTTP/1.1 200 OK\r\n";

				Date currentDate = new Date();
				// The Date header is added only when the default locale's language is English, in
				// Date.toString's format.
				if (Locale.getDefault().getLanguage().equals("en"))
					response += "Date: " + currentDate.toString() + "\r\n";
				response += "Server: Localhost/1.0 (Android)\r\n";
				response += "Accept-Ranges: bytes\r\n";
				// Both ends count: bytes 100-199 give a length of 100.
				response += "Content-Length: " + (range[1] - range[0] + 1) + "\r\n";

				if (partialContent)
					response += "Content-Range: bytes " + range[0] + "-" + range[1] + "/" + limit
						+ "\r\n";

				if (closeConnection)
					response += "Connection: close\r\n";

				// The content type is always video/mp4, whatever the asset.
				response += "Content-Type: video/mp4\r\n\r\n";
			}
		}
		return response;
	}
	
	/**
	 * Does nothing when neither file is set.
	 */
	private void seek(long pos)
		throws IOException
	{
		if (file != null)
			file.seek(pos);
		else if (chunkedFile != null)
			chunkedFile.seek(pos);
	}	

	// Rewinds to the start of the file
	static void rewind(LocalMediaServer server)
		throws IOException
	{
		server.seek(0L);
	}
	
	final long fileLength()
		throws IOException
	{
		// Returns 0 when neither file is set.
		return (file != null) ? file.length() : (chunkedFile != null) ? chunkedFile.length() : 0;
	}	
	
	@Override
	public final void onError(WVStatus status, String errMsg)
	{
		// Closes only file after the superclass call. Close errors are printed, not thrown.
		super.onError(status, errMsg);
		try
		{
			if (file != null)
				file.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}		
}
