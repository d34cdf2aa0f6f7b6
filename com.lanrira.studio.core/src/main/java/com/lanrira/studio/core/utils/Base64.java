package com.lanrira.studio.core.utils;

import java.io.IOException;

/**
 * Base64 coding: hands on to the public-domain net.iharder Base64 2.3 (same option bits:
 * ENCODE 1, DECODE 0, GZIP 2, DONT_GUNZIP 4, DO_BREAK_LINES 8, URL_SAFE 16, ORDERED 32).
 */
public final class Base64 {

	private Base64() {
	}

	public static String encodeBytes(byte[] source, int options) throws IOException {
		return net.iharder.Base64.encodeBytes(source, options);
	}

	public static byte[] decode(String s, int options) throws IOException {
		return net.iharder.Base64.decode(s, options);
	}

	/**
	 * Encodes (option ENCODE) or decodes (DECODE) what is written through it.
	 */
	public static class OutputStream extends net.iharder.Base64.OutputStream {

		public OutputStream(java.io.OutputStream out, int options) {
			super(out, options);
		}
	}

	/**
	 * Decodes (option DECODE) or encodes (ENCODE) what is read through it.
	 */
	public static class InputStream extends net.iharder.Base64.InputStream {

		public InputStream(java.io.InputStream in, int options) {
			super(in, options);
		}
	}
}
