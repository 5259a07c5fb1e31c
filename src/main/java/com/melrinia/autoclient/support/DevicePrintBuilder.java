/*
 * Collects facts about the local Java runtime, operating system, locale, time zone and screen and
 * packs them into one text value to send to a server. buildRequestDocument assembles an XML tree
 * of named parameters. One of them is a URL-encoded, ampersand-separated list that
 * buildPrintParams builds from the other helpers and from a ScreenInfo probe. getDevicePrint then
 * serialises the tree gzip-compressed in Cp1251 and encodes the bytes with ByteEncoder. Each call
 * re-reads the environment and the current time, so two calls can give different strings; only the
 * runtime name is read once per class.
 */
package com.melrinia.autoclient.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import com.melrinia.autoclient.importer.AutoClientLauncher;
import com.melrinia.util.ByteEncoder;
import com.melrinia.xml.XmlNode;

/**
 * Построитель строки информации о клиенте. Собирает данные об окружении и формирует из них строку.
 */
public class DevicePrintBuilder {

    /**
     * Read once when the class loads and reused in several parameters; getSystemProperty turns a
     * missing property into an empty string.
     */
    private static final String runtimeName = getSystemProperty("java.runtime.name");

    /**
     * Строит и возвращает строку с данными о клиенте.
     *
     * @return закодированная сжатая XML-строка с информацией о клиенте.
     */
    public String getDevicePrint() {
        // The steps run in this order: build the XML, gzip it into bytes, then turn the bytes into
        // text.
        return ByteEncoder.encode(serializeCompressed(buildRequestDocument()));
    }

    private XmlNode buildRequestDocument() {
        XmlNode headerMain = new XmlNode("RSA");
        // These header values are fixed; only the language, user agent, print and event time
        // depend on the running machine.
        headerMain.addChild(createParam("HTTP_ACCEPT", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"));
        headerMain.addChild(createParam("HTTP_ACCEPT_CHARS", "utf-8,*;q=0.7"));
        headerMain.addChild(createParam("HTTP_ACCEPT_ENCODING", "gzip, deflate"));
        headerMain.addChild(createParam("HTTP_ACCEPT_LANGUAGE", buildAcceptLanguage()));
        headerMain.addChild(createParam("HTTP_REFERER", ""));
        headerMain.addChild(createParam("USER_AGENT", buildUserAgent()));
        // The print is URL-encoded before it becomes XML text, so its '=', '&' and '|' separators
        // reach the server as %3D, %26 and %7C.
        headerMain.addChild(createParam("DEVICE_PRINT", urlEncode(buildPrintParams())));
        // Local time in the default time zone with millisecond precision; a new formatter is
        // created on each call.
        headerMain.addChild(createParam("EVENT_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date())));
        headerMain.addChild(createParam("PAGE_ID", ""));
        return headerMain;
    }

    private XmlNode createParam(String name, String value) {
        XmlNode node = new XmlNode(name);
        node.setText(value);
        return node;
    }

    private byte[] serializeCompressed(XmlNode node) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(1024);
        try {
            // The GZIP stream sits beneath the writer, so characters are encoded to Cp1251 first
            // and then compressed. Closing the writer flushes the encoder and writes the gzip
            // trailer, so the byte array is complete only after close.
            OutputStreamWriter writer = new OutputStreamWriter(new GZIPOutputStream(stream), "Cp1251");
            node.writeTo(writer);
            writer.close();
        } catch (IOException e) {
            // The IOException is wrapped in an unchecked exception so that getDevicePrint declares
            // no checked exceptions.
            throw new RuntimeException("Невозможно конвертировать XML в байты из-за ошибок ввода-вывода", e);
        }
        return stream.toByteArray();
    }

    private String buildAcceptLanguage() {
        Locale locale = Locale.getDefault();
        StringBuilder b = new StringBuilder(15);
        // A default locale of ru_RU gives "ru-RU,ru;q=0.8"; with no country set, the first part
        // becomes "ru-".
        b.append(locale.getLanguage()).append('-').append(locale.getCountry()).append(',');
        b.append(locale.getLanguage()).append(";q=0.8");
        return b.toString();
    }

    /**
     * Every pair, including the last, ends with '&', so the result has a trailing ampersand;
     * several keys are sent with fixed or empty values.
     */
    private String buildPrintParams() {
        StringBuilder b = new StringBuilder(1024);
        b.append("version").append('=').append(
                AutoClientLauncher.getSettingOrDefault("sysprops", "rsa.provider.version", "3.0.0.0_5")).append('&');
        b.append("pm_fpua").append('=').append(buildPlatformInfo()).append('&');
        // One probe feeds both pm_fpsc and the separate screen fields below; if the toolkit fails,
        // probe returns an all-zero record and those fields become 0 or false.
        ScreenInfo screen = new ScreenInfo().probe();
        b.append("pm_fpsc").append('=').append(buildScreenInfo(screen)).append('&');
        b.append("pm_fpsw").append('=').append("").append('&');
        // Integer division drops fractional hours and ignores daylight saving, so +05:30 gives 5
        // and -03:30 gives -3.
        int tz = TimeZone.getDefault().getRawOffset() / (60 * 60 * 1000);
        b.append("pm_fptz").append('=').append(tz).append('&');
        b.append("pm_fpln").append('=').append(buildLanguageInfo()).append('&');
        b.append("pm_fpjv").append('=').append("1").append('&');
        b.append("pm_fpco").append('=').append("1").append('&');
        b.append("pm_fpasw").append('=').append("").append('&');
        b.append("pm_fpan").append('=').append(runtimeName).append('&');
        b.append("pm_fpacn").append('=').append(runtimeName).append('&');
        b.append("pm_fpol").append('=').append("true").append('&');
        b.append("pm_fposp").append('=').append("").append('&');
        b.append("pm_fpup").append('=').append("").append('&');
        b.append("pm_fpsaw").append('=').append(screen.usableWidth).append('&');
        b.append("pm_fpspd").append('=').append(screen.pixelDepth).append('&');
        b.append("pm_fpsbd").append('=').append(screen.bitDepth).append('&');
        b.append("pm_fpsdx").append('=').append(screen.dpiX).append('&');
        b.append("pm_fpsdy").append('=').append(screen.dpiY).append('&');
        b.append("pm_fpslx").append('=').append(screen.fontDpiX).append('&');
        b.append("pm_fpsly").append('=').append(screen.fontDpiY).append('&');
        b.append("pm_fpsfse").append('=').append(screen.hasFontHints).append('&');
        b.append("pm_fpsui").append('=').append(screen.uiScale).append('&');
        b.append("pm_os").append('=').append(getSystemProperty("os.name")).append('&');
        b.append("pm_brmjv").append('=').append(javaMajorVersion()).append('&');
        b.append("pm_br").append('=').append(runtimeName).append('&');
        b.append("pm_inpt").append('=').append("").append('&');
        b.append("pm_expt").append('=').append("").append('&');
        return b.toString();
    }

    private String buildUserAgent() {
        StringBuilder b = new StringBuilder(150);
        // The result is the runtime name, a '/', and the digit-only number from javaMajorVersion.
        b.append(runtimeName).append("/").append(javaMajorVersion());
        return b.toString();
    }

    /**
     * Производит кодирование URL для возвращаемой информации о клиенте.
     *
     * @param nonEncoded строка, требующая URI-кодирования.
     *
     * @return URI-строка с информацией о клиенте.
     */
    private String urlEncode(final String nonEncoded) {
        try {
            // UrlEncoder leaves only ASCII letters and digits unchanged, so spaces, dots and
            // separators are all percent-escaped.
            return UrlEncoder.encode(nonEncoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Не возможно преобразовать значение " + nonEncoded + " из-за отстутствия поддержки кодировки UTF-8", e);
        }
    }

    private String buildPlatformInfo() {
        StringBuilder b = new StringBuilder(200);
        // Three fields joined by '|': the user agent, the runtime version, and the OS name
        // followed by the architecture.
        b.append(buildUserAgent()).append('|');
        b.append(getSystemProperty("java.runtime.version")).append('|');
        b.append(getSystemProperty("os.name")).append(" ").append(getSystemProperty("os.arch"));
        return b.toString();
    }

    private String buildScreenInfo(ScreenInfo info) {
        StringBuilder b = new StringBuilder(20);
        // The fields run colour depth, width, height, usable height, for example
        // 32|1920|1080|1040.
        b.append(info.colorDepth).append('|');
        b.append(info.screenWidth).append('|');
        b.append(info.screenHeight).append('|');
        b.append(info.usableHeight);
        return b.toString();
    }

    private String buildLanguageInfo() {
        StringBuilder b = new StringBuilder(35);
        Locale locale = Locale.getDefault();
        // Every entry ends with '|', including the last.
        b.append("lang").append('=').append(locale.getLanguage()).append('-').append(locale.getCountry()).append('|');
        b.append("syslang").append('=').append(locale.getLanguage()).append('|');
        b.append("userlang").append('=').append(locale.getLanguage()).append('|');
        return b.toString();
    }

    /**
     * Возвращает версию Java в виде числа, составленного из всех цифр свойства <code>java.version</code>.
     *
     * @return версия Java числом.
     */
    private int javaMajorVersion() {
        // Every non-digit is stripped, not just the part after the major number: "1.8.0_292" gives
        // 180292 and "17.0.2" gives 1702. A version with no digits leaves an empty string, and
        // parseInt then throws NumberFormatException.
        return Integer.parseInt(getSystemProperty("java.version").replaceAll("[\\D]", ""));
    }

    /**
     * Возвращает запрашиваемое значение свойства, либо, в случае его отсутствия, пустую строку.
     *
     * @param name имя свойства.
     *
     * @return значение свойства или пустая строка.
     */
    private static String getSystemProperty(String name){
        // The property is read twice; a null value becomes "" so callers can append the result
        // without null checks.
        return System.getProperty(name) != null ? System.getProperty(name) : "";
    }
}
