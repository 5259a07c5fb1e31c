package com.melrinia.util;

import java.util.Base64;

/**
 * Декодирование значений заголовков протокола (Base64).
 */
public class Decoder {

	public static byte[] decode(final String value) {
		return Base64.getDecoder().decode(value.trim());
	}
}
