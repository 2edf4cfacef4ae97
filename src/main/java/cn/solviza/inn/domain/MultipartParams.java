/*
 * Builds a multipart/form-data body in a byte buffer as parts are added, and hands it to the HTTP
 * client as an HttpEntity. Each part opens with a 30-character random boundary. The closing
 * boundary is written once, by a file part with isLast or by the first of getContentLength,
 * getContent or writeTo. Because the body only grows, all parts should be added before the client
 * reads it.
 */
package cn.solviza.inn.domain;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Random;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * A multipart/form-data request body: text fields and file parts, kept in memory.
 */
public class MultipartParams implements HttpEntity {

	private static final String TAG = MultipartParams.class.getSimpleName();
	private static final char[] BOUNDARY_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.toCharArray();
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Picked at construction from BOUNDARY_CHARS with java.util.Random; the same value separates
	 * the parts and goes into the Content-Type header.
	 */
	private final String boundary;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Makes close idempotent, so repeated calls for length and content add the closing boundary
	 * only once.
	 */
	private boolean closed = false;

	public MultipartParams() {
		StringBuilder builder = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < 30; i++) {
			builder.append(BOUNDARY_CHARS[random.nextInt(BOUNDARY_CHARS.length)]);
		}
		boundary = builder.toString();
	}

	/** A text field; a null value is left out. */
	public void addPart(String key, String value) {
		if (value == null) {
			return;
		}
		// Parts are appended in call order, so the server sees fields in the order they were
		// added.
		write("--" + boundary + "\r\n");
		write("Content-Disposition: form-data; name=\"" + key + "\"\r\n");
		write("Content-Type: text/plain; charset=UTF-8\r\n\r\n");
		write(value);
		write("\r\n");
	}

	/** A file part read from the stream (which is closed); isLast ends the body after it. A read error is thrown. */
	public void addPart(String key, String fileName, InputStream in, String type, boolean isLast) throws IOException {
		write("--" + boundary + "\r\n");
		write("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + fileName + "\"\r\n");
		write("Content-Type: " + type + "\r\n");
		write("Content-Transfer-Encoding: binary\r\n\r\n");
		try {
			byte[] buffer = new byte[4096];
			int count;
			// The file's bytes are copied whole into the buffer, so the entire file is held in
			// memory.
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			Log.e(TAG, "reading " + fileName, e);
			// Rethrown after logging so the caller sees the read failure; the finally block still
			// closes the stream.
			throw e;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				Log.e(TAG, "closing " + fileName, e);
			}
		}
		write("\r\n");
		if (isLast) {
			close();
		}
	}

	private void write(String text) {
		byte[] bytes = text.getBytes(UTF_8);
		out.write(bytes, 0, bytes.length);
	}

	private void close() {
		if (!closed) {
			write("--" + boundary + "--\r\n");
			closed = true;
		}
	}

	@Override
	public boolean isRepeatable() {
		// The body is a byte array, so the client can send it again, for example on a retry.
		return true;
	}

	@Override
	public boolean isChunked() {
		return false;
	}

	@Override
	public long getContentLength() {
		// Closing first makes the length include the closing boundary.
		close();
		return out.size();
	}

	@Override
	public Header getContentType() {
		return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
	}

	@Override
	public Header getContentEncoding() {
		return null;
	}

	@Override
	public InputStream getContent() {
		close();
		// Each call returns a new stream over a copy of the bytes.
		return new ByteArrayInputStream(out.toByteArray());
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		close();
		out.writeTo(outstream);
	}

	@Override
	public boolean isStreaming() {
		return false;
	}

	@Override
	public void consumeContent() {
	}
}
