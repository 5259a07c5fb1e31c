package com.melrinia.mail;

import java.net.IDN;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.mail.Session;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Класс обёртка для работы с email-адресами. <br> Класс необходим для обеспечения совместимости java-mail c
 * EAI адресами
 */
@SuppressWarnings("nls")
public class MailAddresses {

    /*~--------------------------------------------------------------------------------------------------------*\
    |*							  Непубличная область - переменные 											   *|
    \*---------------------------------------------------------------------------------------------------------*/

    private static final Pattern cyrillicWordPattern = Pattern.compile("[А-Яа-яЁё]+");

    /*~--------------------------------------------------------------------------------------------------------*\
    |*							  Публичная часть - интерфейс 												   *|
    \*---------------------------------------------------------------------------------------------------------*/

    /**
     * Проверяем на корректность адреса(для EAI можно указать allowUtf8 как true)
     *
     * @param email      email для проверки
     * @param allowUtf8 true - разрешить EAI адреса
     * @return true - если адрес корректен
     */
    public static boolean isValidEmail(String email, boolean allowUtf8) {
        // First segment of the local part may contain '+', the dot-separated segments after it may
        // not. Dots cannot lead, trail or repeat. With allowUtf8, Cyrillic letters including Ё/ё
        // are also accepted.
        final String localPart = allowUtf8
                ? "[_АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюяA-Za-z0-9-\\+]+(\\.[_АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюяA-Za-z0-9-]+)*"
                : "[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*";
        // One domain label: letters or digits, with a hyphen allowed only between two runs.
        // "my-host" matches; "-host" and "host-" do not.
        final String domain = (allowUtf8 ? "[АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюяA-Za-z0-9]+"
                : "[A-Za-z0-9]+") + "(-"
                + (allowUtf8 ? "[АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюяA-Za-z0-9]+"
                : "[A-Za-z0-9]+") + ")*";
        final String regex =
                localPart + "@" + domain + "(\\." + domain + ")*" + (allowUtf8 ? "(\\.[АБВГДЕЁЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯабвгдеёжзийклмнопрстуфхцчшщъыьэюяA-Za-z]{2,})"
                : "(\\.[A-Za-z]{2,})");
        // String.matches must match the whole string, so surrounding spaces fail. A null email
        // throws NullPointerException.
        return email.matches(regex);
    }

    /**
     * Проверяем на корректность адреса email
     *
     * @param email email для проверки
     * @return true - если адрес корректен
     */
    public static boolean isValidEmail(String email) {
        // By default Cyrillic addresses are accepted.
        return isValidEmail(email, true);
    }

    /**
     * Парсим строку с адресами
     *
     * @param addresses адреса
     * @return массив распарсенных адресов
     * @throws AddressException ошибка парсинга адресов
     */
    public static InternetAddress[] parseAddresses(String addresses) throws AddressException {
        // Cyrillic headers are normalized first, so Cyrillic domains reach the parser in ASCII
        // form.
        return InternetAddress.parseHeader(normalizeHeader(addresses), false);
    }

    /**
     * Настраивает в сессии allow utf8 согласно режиму
     *
     * @param mode требуемый allow utf8
     * @param session сессия
     * @return session с настроенным allow utf8
     */
    public static Session applyUtf8Mode(AllowUtf8Mode mode, Session session) {
        // CONTAINS sets mail.mime.allowutf8 to "true". NOT_CONTAINS removes it. The same session
        // object is changed and returned.
        if (mode == AllowUtf8Mode.CONTAINS && !session.getProperties().contains("mail.mime.allowutf8")) {
            session.getProperties().put("mail.mime.allowutf8", "true");
        }
        if (mode == AllowUtf8Mode.NOT_CONTAINS) {
            session.getProperties().remove("mail.mime.allowutf8");
        }
        return session;
    }

    /**
     * Сгруппировать адреса по удовлетворяющему им allow utf8 mode
     *
     * @param addresses адреса
     * @return адреса.
     */
    public static Map<AllowUtf8Mode, InternetAddress[]> groupByMode(InternetAddress[] addresses) {
        List<InternetAddress> noCyrillic = new ArrayList<>();
        List<InternetAddress> withCyrillic = new ArrayList<>();

        for (InternetAddress addr : addresses) {
            // The local part is taken up to and including '@'; the domain never decides the mode.
            // Without '@', indexOf gives -1 and the slice is empty, so the address counts as
            // having no Cyrillic.
            String localPart = addr.getAddress().substring(0, addr.getAddress().indexOf("@") + 1);
            if (!containsCyrillic(localPart))
                noCyrillic.add(addr);
            else
                withCyrillic.add(addr);
        }
        // Only non-empty groups are put, so an empty input gives an empty map.
        Map<AllowUtf8Mode, InternetAddress[]> map = new HashMap<>();
        if (!noCyrillic.isEmpty())
            map.put(AllowUtf8Mode.NOT_CONTAINS, noCyrillic.toArray(new InternetAddress[0]));
        if (!withCyrillic.isEmpty())
            map.put(AllowUtf8Mode.CONTAINS, withCyrillic.toArray(new InternetAddress[0]));
        return map;
    }

    /**
     * Null or blank input, and input without Cyrillic, is returned unchanged. Otherwise addresses
     * failing isValidEmail are silently dropped. Display names are lost and the rest are joined
     * with ",". If every address fails, the result is an empty string.
     */
    static String normalizeHeader(String header) throws AddressException {
        if (header == null || header.trim().isEmpty()) {
            return header;
        }
        if (!containsCyrillic(header)) {
            return header;
        }
        return Arrays.stream(InternetAddress.parseHeader(header, false))
                .filter(i -> isValidEmail(i.getAddress()))
                .map(i -> encodeDomain(i.getAddress()))
                .collect(Collectors.joining(","));
    }

    /*~--------------------------------------------------------------------------------------------------------*\
    |*							  Не публичная часть - переменные и методы 									   *|
    \*---------------------------------------------------------------------------------------------------------*/

    private static String encodeDomain(String address) {
        // Only the part after '@' is converted to its ASCII IDN form. The local part is kept as
        // is.
        if(!containsCyrillic(address)) return address;
        int idxOfAt = address.indexOf("@");
        if (idxOfAt == -1 || !containsCyrillic(address.substring(idxOfAt + 1))) return address;
        String localPart = address.substring(0, idxOfAt + 1);
        String domain = address.substring(idxOfAt + 1);
        String asciiDomain = IDN.toASCII(domain);
        return localPart+asciiDomain;
    }

    /**
     * find() means a single Cyrillic letter anywhere is enough.
     */
    private static boolean containsCyrillic(String value) {
        return cyrillicWordPattern.matcher(value).find();
    }

}
