/*
 * Helpers for closing streams quietly, reading a fixed number of bytes, and reading or writing
 * files in app-private storage. The file helpers get their Context from AppContext.getInstance,
 * which throws if no AppContext exists yet, and each one closes the stream it opens in a finally
 * block.
 */
package biz.calnenex.team.android;

import android.content.Context;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

@SuppressWarnings({"ResultOfMethodCallIgnored", "unused", "WeakerAccess", "SameParameterValue"})
public class IoUtils
{
	public static void closeQuietly(Closeable closeable)
	{
		// A null closeable is ignored, and an IOException from close is swallowed.
		if (null == closeable) {
			return;
		}

		try {
			closeable.close();
		}
		catch (IOException ignored) {
		}
	}

	public static byte[] readFully(InputStream inputStream, int dataLength) throws IOException {

		// Reads until dataLength bytes arrive or the stream ends. Asking for 10 bytes from a
		// stream holding 6 returns a 6-byte array.
		byte[] data = new byte[dataLength];

		int offset = 0;
		int bytesRead = 0;

		while (offset < dataLength)
		{
			bytesRead = inputStream.read(data, offset, data.length - offset);

			if (bytesRead == -1)
			{
				break;
			}

			offset += bytesRead;
		}

		if (offset < dataLength)
		{
			// получили не достаточно данных
			byte[] temp = new byte[offset];

			System.arraycopy(data, 0, temp, 0, offset);

			data = temp;
		}

		return data;
	}

	public static String readInternalText(String file) throws IOException {

		FileInputStream fi = null;

		StringBuffer s = new StringBuffer();

		try {
			try {
				AppContext context = AppContext.getInstance();
				fi = context.openFileInput(file);
				char[] buf = new char[1024];
				Reader ir = new InputStreamReader(fi, "utf8");
				while (true) {
					int sz = ir.read(buf);
					if (-1 == sz) break;
					s.append(buf, 0, sz);
				}
			} finally {
				IoUtils.closeQuietly(fi);
			}
		} catch (FileNotFoundException nf) {
			throw nf;
		} catch (UnsupportedEncodingException ue) {
			throw ue;
		}

		return s.toString();
	}

	public static void writeInternalStream(InputStream inputStream, String destFile) throws IOException {

		FileOutputStream fo = null;

		try {
			AppContext context = AppContext.getInstance();
			// MODE_PRIVATE replaces any existing file. inputStream is read to its end but is not
			// closed here.
			fo = context.openFileOutput(destFile, Context.MODE_PRIVATE);
			byte[] buf = new byte[1024];
			while (true) {
				int sz = inputStream.read(buf);
				if (-1 == sz) {
					break;
				}
				fo.write(buf, 0, sz);
			}
		} finally {
			IoUtils.closeQuietly(fo);
		}
	}

	public static void writeInternalText(String text, String destFile) {

		FileOutputStream fo = null;

		try {
			try {
				AppContext context = AppContext.getInstance();
				fo = context.openFileOutput(destFile, Context.MODE_PRIVATE);
				OutputStreamWriter ow = new OutputStreamWriter(fo, "utf8");
				ow.write(text);
				// Closing the writer flushes its buffered chars into fo before fo is closed again
				// quietly.
				ow.close();
			} finally {
				IoUtils.closeQuietly(fo);
			}
		} catch (Throwable thrown) {
			// Any failure, checked IOExceptions included, leaves this method undeclared.
			throw sneakyThrow(thrown);
		}
	}

	// rethrows any exception, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
