package com.melrinia.autoclient.support;

import java.io.CharArrayWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.BitSet;

/**
 * Кодирует строку для передачи в URL в заданной кодировке. Без изменений остаются только
 * латинские буквы и цифры, остальные символы заменяются последовательностями <code>%XX</code>.
 */
class UrlEncoder {

    /**
     * Символы, не требующие кодирования.
     */
    static BitSet safeChars = new BitSet(256);

    // строчные и заглавные латинские буквы и цифры
    static {
        // Unlike java.net.URLEncoder, '.', '-', '*', '_' and space are not kept, and space becomes
        // %20 rather than '+'. Chars above 255 are never set, so they are always encoded.
        for (int i = 97; i <= 122; i++) {
            safeChars.set(i);
        }
        for (int i = 65; i <= 90; i++) {
            safeChars.set(i);
        }
        for (int i = 48; i <= 57; i++) {
            safeChars.set(i);
        }
    }

    /**
     * Encode the String
     *
     * @param s the string to be encoded
     * @param enc The name of a supported character encoding.
     *
     * @return the encoded string
     */
    static String encode(String s, String enc) throws UnsupportedEncodingException {

        boolean needToChange = false;
        StringBuffer out = new StringBuffer(s.length());
        Charset charset;
        CharArrayWriter charArrayWriter = new CharArrayWriter();

        // enc is checked before the charset lookup. A null s throws at s.length().
        if (enc == null) {
            throw new NullPointerException("charsetName");
        }

        try {
            // Both invalid and unknown names surface as the checked UnsupportedEncodingException.
            charset = Charset.forName(enc);
        } catch (IllegalCharsetNameException e) {
            throw new UnsupportedEncodingException(enc);
        } catch (UnsupportedCharsetException e) {
            throw new UnsupportedEncodingException(enc);
        }

        for (int i = 0; i < s.length();) {

            int c = s.charAt(i);
            if (safeChars.get(c)) {
                out.append((char) c);
                i++;
            } else {
                // convert to external encoding before hex conversion
                do {
                    // A whole run of unsafe chars is converted at once, so surrogate pairs and
                    // multibyte sequences stay intact.
                    charArrayWriter.write(c);
                    /*
                     * If this character represents the start of a Unicode
                     * surrogate pair, then pass in two characters.
                     */
                    if (c >= 0xD800 && c <= 0xDBFF) {
                        // A high surrogate without a following low one is written alone, and the
                        // charset then encodes it with its replacement bytes.
                        if ((i + 1) < s.length()) {
                            int d = s.charAt(i + 1);
                            if (d >= 0xDC00 && d <= 0xDFFF) {
                                charArrayWriter.write(d);
                                i++;
                            }
                        }
                    }
                    i++;
                } while (i < s.length() && !safeChars.get((c = s.charAt(i))));

                charArrayWriter.flush();
                String str = new String(charArrayWriter.toCharArray());
                // In UTF-8 "é" becomes bytes C3 A9, written as %C3%A9.
                byte[] ba = str.getBytes(charset);
                for (int j = 0; j < ba.length; j++) {
                    out.append('%');
                    char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
                    // converting to use uppercase letter as part of
                    // the hex value if ch is a letter.
                    if (Character.isLetter(ch)) {
                        // forDigit returns lowercase 'a'..'f', and subtracting 32 maps them to
                        // 'A'..'F'.
                        ch -= 32;
                    }
                    out.append(ch);
                    ch = Character.forDigit(ba[j] & 0xF, 16);
                    if (Character.isLetter(ch)) {
                        ch -= 32;
                    }
                    out.append(ch);
                }
                // Cleared so the next run does not repeat this run's chars.
                charArrayWriter.reset();
                needToChange = true;
            }
        }

        // When nothing was encoded, the same s instance is returned.
        return (needToChange ? out.toString() : s);
    }
}
