/*
 * Streams an HTTP response into toFile with ".part" appended, reading 8 KB at a time after
 * checking the status code and the content type. The part file is renamed over toFile only when
 * the whole body was read. An optional ProgressListener sets the reporting chunk size, learns the
 * expected length, and can stop the download from any progress call.
 */
package com.alvaza.scporiginalvoice.donate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL to a file through a ".part" file that is renamed when the download completes.
 */
public class HttpDownloader
{
	public interface ProgressListener
	{
		/**
		 * The number of bytes to receive between two onProgress calls.
		 */
		int getChunkSize();

		/**
		 * @return true to stop the download
		 */
		boolean onProgress(long dlBytes);

		void setTotalBytes(long bytes);
	}

	/**
	 * Throws IOException for a non-2xx answer or a content type in unacceptableMimeTypes. When the
	 * listener asks to stop, the part file is removed and toFile is left untouched.
	 */
	public static void download(String uri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try
		{
			if(acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			// getResponseCode sends the request, so the Accept header must be set before this
			// line.
			int code = connection.getResponseCode();
			if(code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			String type = connection.getContentType();
			if(type != null && unacceptableMimeTypes != null)
			{
				// Parameters after the first semicolon are dropped before comparing; for example,
				// "text/html; charset=utf-8" becomes "text/html".
				String mimeType = type.split(";")[0].trim();
				for(String unacceptable : unacceptableMimeTypes)
				{
					if(unacceptable.equalsIgnoreCase(mimeType))
						throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
				}
			}
			if(listener != null)
				listener.setTotalBytes(connection.getContentLength());
			File partFile = new File(toFile.getPath() + ".part");
			File parent = partFile.getParentFile();
			if(parent != null)
				parent.mkdirs();
			boolean stopped = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			try
			{
				byte[] buffer = new byte[8192];
				long total = 0;
				long reported = 0;
				int read;
				while(!stopped && (read = in.read(buffer)) != -1)
				{
					out.write(buffer, 0, read);
					total += read;
					// Example: with a chunk size of 20000 and full 8192-byte reads, the first
					// report comes at 24576 bytes, because total must reach the chunk size before
					// onProgress is called.
					if(listener != null && total - reported >= listener.getChunkSize())
					{
						reported = total;
						stopped = listener.onProgress(total);
					}
				}
				// One last report is sent with the final total unless the listener has already
				// stopped the download, so a short body is reported at least once.
				if(!stopped && listener != null)
					stopped = listener.onProgress(total);
			} finally
			{
				out.close();
				in.close();
			}
			if(stopped)
			{
				partFile.delete();
				return;
			}
			// && binds tighter than ||, so an existing target that cannot be deleted throws before
			// any rename. Otherwise a failed rename throws.
			if(toFile.exists() && !toFile.delete() || !partFile.renameTo(toFile))
				throw new IOException("Unable to write " + toFile.getAbsolutePath());
		} finally
		{
			// The connection is released in every case, including when one of the IOExceptions
			// above is thrown.
			connection.disconnect();
		}
	}
}
