package com.melrinia.autoclient.support;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class MessageBundle {

    /**
     * Ссылка на текущий ресурс сообщений.
     */
    private static MessageBundle current;

    /**
     * The order of baseNames sets lookup priority: the first bundle that contains a key wins.
     */
    private ResourceBundle[] bundles;
    private Locale locale;

    /**
     * Конструирует набор сообщений - <code>ResourceBundle</code> для заданной локали и
     * массива базовых имен.
     *
     * @param locale локаль, для которой следует брать набор сообщений.
     * @param baseNames базовые имена бандлов (без расширения, языка и локали). Если
     * бандл не найден, то он игнорируется.
     */
    public MessageBundle(Locale locale, String[] baseNames) {
        this.locale = locale;

        final List<ResourceBundle> rb = new ArrayList<ResourceBundle>();
        for (int i = 0; i < baseNames.length; i++) {
            String name = baseNames[i];
            try {
                // A missing bundle is skipped after printing its trace. If none loads, every
                // lookup throws.
                rb.add(java.util.ResourceBundle.getBundle(name, locale));
            } catch (MissingResourceException ex) {
                ex.printStackTrace();
            }
        }
        bundles = rb.toArray(new ResourceBundle[rb.size()]);
    }

    /**
     * Устанавливает текущий набор сообщений.
     */
    public void setCurrent() {
        // current is static and stays null until some instance calls this, so the static accessors
        // throw NullPointerException before then.
        current = this;
    }

    /**
     * Ищет ключ в списке бандлов, начиная с первого.
     *
     * @param key ключ.
     *
     * @return найденное значение.
     *
     * @throws RuntimeException если ни один из бандлов не содержит запрошенного ключа.
     */
    private String lookup(String key) {
        for (int i = 0; i < bundles.length; i++) {
            ResourceBundle b = bundles[i];
            try {
                return b.getString(key);
            } catch (MissingResourceException ex) {
                // ignore
            }
        }
        throw new RuntimeException("Cannot find resource for key: " + key);
    }

    /**
     * Возвращает текущий набор сообщений.
     *
     * @return набор сообщений.
     */
    public static MessageBundle getCurrent() {
        return current;
    }

    /**
     * Возвращает сообщение из набора сообщений.
     *
     * @param key имя сообщения.
     *
     * @return текущее сообщение.
     */
    public static String getMessage(String key) {
        return getCurrent().lookup(key);
    }

    /**
     * Возвращает сообщение из набора сообщений с подстановкой аргумента.
     *
     * @param key имя сообщения.
     * @param arg единственный аргумент.
     *
     * @return текущее сообщение с подстановкой аргументов.
     */
    public static String getMessageWithArg(String key, String arg) {
        return formatMessage(key, new String[] { arg });
    }

    /**
     * Возвращает форматированный <code>MessageFormat</code> ответ с
     * заменой локальных аргументов в шаблоне сообщения в кодировке сообщения.
     *
     * @param key имя сообщения.
     * @param args локальные аргументы шаблона.
     *
     * @return сообщение с подставленными аргументами.
     */
    public static String formatMessage(String key, String[] args) {
        // MessageFormat rules apply: {0} takes args[0] and single quotes escape, so a literal
        // apostrophe must be doubled. "File {0}" with "a.txt" gives "File a.txt".
        return MessageFormat.format(MessageBundle.getCurrent().lookup(key), args);
    }
}
