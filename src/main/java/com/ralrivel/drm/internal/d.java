package com.ralrivel.drm.internal;

import com.ralrivel.drmapi.android.WVChunkedRandomAccessFile;
import com.ralrivel.drmapi.android.WVEvent;
import com.ralrivel.drmapi.android.WVStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public final class d extends DataSource
{

	RandomAccessFile o; // RO file being read
	WVChunkedRandomAccessFile p; // RO file being read
	
	private Thread q;
	long r;

	/**
	 * The declared length stays 0 here, so the header length falls back to getLength() or the file length.
	 */
	public d(DrmContext drmContext, WVChunkedRandomAccessFile chunkedFileIn)
	    throws DrmException
	{
		super(drmContext, "ChunkedRandomAccessFile");
		p = chunkedFileIn;
		r = 0;
		// The thread starts last, after p and r are set, because run() reads them.
		q = new e(this, this);
		q.start();
	}	
	public d(DrmContext drmContext, String assetPathIn, long declaredLengthIn)
	    throws DrmException
	{
		super(drmContext, assetPathIn);
		try
		{
			String filepath = (assetPathIn.startsWith("file://")) ? assetPathIn.substring("file://".length()) : assetPathIn;
			o = new RandomAccessFile(filepath, "r");
		}
		catch (FileNotFoundException e)
		{
			// A missing file is reported as FileNotPresent, and no thread is started.
			throw new DrmException(WVStatus.FileNotPresent, e.getMessage());
		}
		r = declaredLengthIn;
		q = new e(this, this);
		q.start();
	}

	// Reads the next chunk from whichever file backs this source
	static int access$4500(d server, byte[] mediaBuf)
		throws IOException
	{
		return (server.o != null) ? server.o.read(mediaBuf) : (server.p != null) ? server.p.read(mediaBuf) : 0;
	}

	// Builds the HTTP response header for a local media player request, or null if the request is not for this asset
	static String access$4800(d server, byte[] mediaBuf, int read)
		throws IOException
	{
		String httpRequest = new String(mediaBuf, 0, read);
		String log = "HTTP media player request:\n" + httpRequest;
		String response = null;

		if (httpRequest.startsWith("GET") || httpRequest.startsWith("HEAD"))
		{
			boolean handle = httpRequest.contains("/" + server.path)
				&& httpRequest.contains("127.0.0.1");
			if (handle)
			{
				boolean closeConnection = httpRequest.contains("Close");

				// The total length is the first nonzero of getLength(), r, and the file length.
				long limit = server.getLength();

				if (limit == 0)
					limit = server.r;

				if (limit == 0)
					limit = server.i();

				// The inclusive end defaults to the whole length, so a length of 1000 gives 0-999.
				long[] range = new long[]
				{
					0, limit - 1
				};
				boolean partialContent = parseRange(httpRequest, range);

				// A range that starts at or past the end of the file is answered 416, with the file
				// left at its end so that nothing of it follows.
				if (partialContent && range[0] >= server.i())
				{
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("WVAssetPathKey", server.session);
					map.put("WVIsEncryptedKey", server.encrypted);
					server.postEvent(WVEvent.Playing, WVStatus.OutOfRange, null, map);
					server.a(server.i());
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
					server.setRange(modifRange);
					server.a(modifRange[0]);
				}

				if (partialContent)
					response = "HTTP/1.1 206 Partial Content\r\n";
				else
					response = "HTTP/1.1 200 OK\r\n";

				Date currentDate = new Date();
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

				response += "Content-Type: video/mp4\r\n\r\n";
			}
		}
		return response;
	}
	
	private void a(long pos)
		throws IOException
	{
		if (o != null)
			o.seek(pos);
		else if (p != null)
			p.seek(pos);
	}	

	// Rewinds to the start of the file
	static void access$5000(d server)
		throws IOException
	{
		server.a(0L);
	}
	
	final long i()
		throws IOException
	{
		// Returns 0 when neither file is set.
		return (o != null) ? o.length() : (p != null) ? p.length() : 0;
	}	
	
	@Override
	public final void onError(WVStatus status, String errMsg)
	{
		// Closes only o after the superclass call. Close errors are printed, not thrown.
		super.onError(status, errMsg);
		try
		{
			if (o != null)
				o.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}		
}
