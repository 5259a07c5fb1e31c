package com.melrinia.autoclient.support;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import com.melrinia.content.DefaultContent;

/**
 * Each char of content is written as one Cp1251 byte, and characters Cp1251 cannot map become '?'.
 */
public class TextUtil {

    /**
     * Преобразовывает текст с двухбайтными символами в текстовый поток с однобайтной (1251) кодировкой.
     *
     * @param content текст с двухбайтными символами в кодировке <code>UTF-16</code>.
     *
     * @return текстовый поток, прочитанный из однобайтных символов в кодировке <code>1251</code>.
     *
     * @throws IOException если возникла проблема при кодировании или декодировании исходного текста.
     */
    public static DefaultContent parseDocument(String content) throws IOException {
        final byte[] initialBytes = content.getBytes("Cp1251"); // пропускаем по 1251
        final ByteArrayInputStream is = new ByteArrayInputStream(initialBytes);

        final StringBuffer text = new StringBuffer();
        int b1;
        int b2;
        // Bytes are read in pairs, the first one as the high byte, so 0x04 and 0x10 give char
        // 0x0410. With an odd count the last byte is dropped, and an empty string gives empty
        // content.
        while ((b1 = is.read()) != -1 && (b2 = is.read()) != -1) {
            int fullSymbol = (b1 << 8) | b2;
            text.append((char)fullSymbol);
        }
        // The rebuilt chars are encoded to Cp1251 again, so any the charset lacks turn into '?'.
        return new DefaultContent(new ByteArrayInputStream(text.toString().getBytes("Cp1251")), "Cp1251");
    }
    
    /**
     * Проверяет строку на отсутствие в ней содержимого (<code>null</code>, либо пустая строка).
     *
     * @param s проверяемая строка.
     *
     * @return <code>true</code>, если строка отсутствует (а точнее это равносильно отсутствию строки), либо <code>false</code>.
     */
    public static boolean isBlank(final String s) {
        return s == null || s.trim().isEmpty();
    }
    
    /**
     * Записывает сообщение с уровнем логирования <code>ERROR</code>, формируемое на основе
     * переданного в параметрах исключения, и полной трассировки стека при этом исключении.
     *
     * @param message дополнительное сообщение, которое будет выведено на консоль.
     *
     * @param e исключение, трассировка и сообщение которого будет записана в лог.
     */
    public static void logError(final String message, final Throwable e) {
        // e must not be null. The console line is skipped for a blank message, but the log entry
        // is still written once the logger is initialised.
        if (!isBlank(e.getMessage())) {
            System.out.println(message + " " + e.getMessage());
        }
        AppLogger.getInstance().error(message, e);
    }
}
