package com.melrinia.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Класс для работы с текстом.
 */
@SuppressWarnings("nls")
public class TextUtils {

	/**
	 * Keys are one-character Strings, so look them up with String, not char.
	 */
	private static final Map cyrillicFolding = new HashMap();

	private static final Map punctuationMap = new HashMap();

	private static final Set allowedChars = new HashSet();

	private static final Random random = new Random();

	private static final AtomicInteger counter = new AtomicInteger(0);

	static {
		cyrillicFolding.put("№", "N");
		cyrillicFolding.put("Ё", "Е");
		cyrillicFolding.put("ё", "е");

		punctuationMap.put("«", "\"");
		punctuationMap.put("»", "\"");

		punctuationMap.put("—", "-");
		punctuationMap.put("–", "-");

		// Holds Integer code points, so membership must be checked with an int, not a Character.
		// Коды символов: \n, \r, пробел, ', (, ), +, запятая, -, ., /, :, ?
		allowedChars.addAll(Arrays.asList(new Integer[] { 10, 13, 32, 39, 40, 41, 43, 44, 45, 46, 47, 58,
		                                               63 }));

		// Латинские буквы и цифры 0-9
		for (int i = '0'; i <= 'z'; i++) {
			// The range '0'..'z' also covers punctuation between digits and letters; this test
			// keeps only digits and Latin letters.
			if (i >= '0' && i <= '9' || i >= 'A' && i <= 'Z' || i >= 'a' && i <= 'z') {
				allowedChars.add(i);
			}
		}
	}

	/**
	 * Перевод двоичных данных в шестнадцатеричный вид
	 *
	 * @param byteData двоичные данные
	 * @return шестнадцатеричный вид данных
	 */
	public static String toHex(final byte[] byteData) {
		if (byteData == null)
			return null;
		// Two hex digits per byte, uppercase; 0xFF & removes sign extension. Byte -1 gives "FF",
		// byte 10 gives "0A". Null input returns null, and an empty array returns "".
		final StringBuffer sb = new StringBuffer(byteData.length << 1);
		for (int i = 0; i < byteData.length; i++) {
			final String hex = Integer.toHexString(0xFF & byteData[i]);
			if (hex.length() == 1)
				sb.append('0');
			sb.append(hex);
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * Сравнение без NPE
	 *
	 * @param lst первый объект
	 * @param rst второй объект
	 * @return true - если объекты равны с учётом значения null
	 */
	public static boolean safeEquals(final Object lst, final Object rst) {
		// True when both are null. Equality is tried in both directions, so an equals that holds
		// one way is enough.
		return lst == rst || (lst != null && lst.equals(rst)) || (rst != null && rst.equals(lst));
	}
}
