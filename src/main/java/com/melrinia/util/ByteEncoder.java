package com.melrinia.util;

import java.util.Base64;

/**
 * Кодирование двоичных данных для передачи в заголовках протокола (Base64).
 */
public class ByteEncoder {

	public static String encode(final byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
