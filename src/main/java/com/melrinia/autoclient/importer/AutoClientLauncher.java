/*
 * Starts the automatic client and keeps its settings. start opens the signer session and then runs
 * a fixed chain. It registers a table named init, fills it from ibank.root, conf/autoclient.xml
 * and the server's property list, sets up logging and hands the session to the transport. Each
 * settings group is a PagedMap in that table, written by putSetting and read by static getters
 * through TableRegistry, so other code needs no launcher instance. Later steps read what earlier
 * ones stored, and failures are rethrown unchanged through sneakyThrow.
 */
package com.melrinia.autoclient.importer;

import com.melrinia.autoclient.support.AppLogger;
import com.melrinia.autoclient.support.MessageBundle;
import com.melrinia.autoclient.transport.ResponseParser;
import com.melrinia.autoclient.transport.ServiceApi;
import com.melrinia.autoclient.transport.TransportManager;
import com.melrinia.cache.NamedTable;
import com.melrinia.cache.PagedMap;
import com.melrinia.cache.TableRegistry;
import com.melrinia.content.ObjectContent;
import com.melrinia.signer.MelriniaSigner;
import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.util.Cp866PrintStream;
import com.melrinia.xml.XmlNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class AutoClientLauncher {

    private NamedTable initContext;
    private MelriniaSignerSession signerSession;

    /**
     * Makes a ru_RU bundle built from the autoclient resource base the current one as soon as the
     * launcher is created.
     */
    public AutoClientLauncher() {
        MessageBundle mb = new MessageBundle(
                new Locale("ru", "RU"),
                new String[]{"com.melrinia.autoclient.rc.autoclient"}
        );
        mb.setCurrent();
    }

    public void start() {
        // Installed before the first println, so the Russian console messages below go through the
        // CP866 stream.
        Cp866PrintStream.install();

        System.out.println("Запуск автоматического клиента");
        MelriniaSigner melriniaSigner = MelriniaSigner.getInstance();
        System.out.println("Используется библиотека MelriniaSigner jni (ver. " + melriniaSigner.getVersion() + ")");

        // The holder also keeps this session in a static field; registerSession later gives the
        // same session to the transport.
        signerSession = SignerSessionHolder.openSession();

        // initContextObject must come first, because every putSetting dereferences initContext.
        // loadConfigXml needs root/directory, initLogging needs log and root, and checkClientRoot
        // needs clientroot/path.
        initContextObject();
        loadRootSettings();
        loadConfigXml();
        initLogging();
        checkClientRoot();
        registerSession();
        loadSystemProperties();
        ClientKeystoreLoader.loadCryptoTypes();
    }

    public MelriniaSignerSession getSignerSession() {
        return signerSession;
    }

    /**
     * Регистрация контекстного объекта "init", в котором хранятся
     * все настройки клиента.
     */
    private void initContextObject() {
        TableRegistry registry = TableRegistry.getInstance();
        // Each call builds a fresh table; registering it under the name init is what lets
        // getSetting find it.
        initContext = new NamedTable("init");
        registry.register(initContext);
    }

    /**
     * Проверяется существование указанной в параметре 'ibank.root' корневой
     * директории, путь к которой далее будет использоваться для нахождения
     * других настроечных файлов.
     *
     * @exception java.lang.Throwable если параметр не задан или
     *      корневая директория не найдена.
     */
    private void loadRootSettings() {
        try {
            String ibankRootDir = System.getProperty("ibank.root");
            if (ibankRootDir == null || ibankRootDir.length() == 0) {
                throw new Exception("Не задан параметр 'ibank.root'");
            }

            // Forward slashes become the platform separator before the check. The canonical path
            // is stored, so paths later built from root/directory are absolute.
            File ibankRootFile = new File(ibankRootDir.replace('/', File.separatorChar));
            if (!ibankRootFile.exists() || !ibankRootFile.isDirectory()) {
                throw new FileNotFoundException("Не найдена корневая директория: " + ibankRootFile.getAbsolutePath());
            }
            putSetting("root", "directory", ibankRootFile.getCanonicalPath());
            // Stored as given, which is null when the alias property is absent.
            putSetting("alias", "name", System.getProperty("alias"));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Загрузка настроек из conf/autoclient.xml: файл и уровень лога, путь
     * к клиентским каталогам обмена, параметры транспорта, импорта, выписок
     * и т.д.
     */
    private void loadConfigXml() {
        try {
            String root = getSetting("root", "directory");
            String confDir = root + File.separator + "conf" + File.separator;
            String fileName = confDir + "autoclient.xml";

            File config = new File(fileName);
            if (!config.exists() || !config.isFile()) {
                throw new FileNotFoundException("Не найден файл с настройками программы: " + fileName);
            } else {
                /**
                 * Каждый дочерний узел задаёт группу настроек с именем узла,
                 * а его атрибуты сохраняются в этой группе как пары ключ-значение.
                 */
                XmlNode settings = (XmlNode) parseFile(fileName, "xml");
                Enumeration childs = settings.children();
                while (childs.hasMoreElements()) {
                    XmlNode child = (XmlNode) childs.nextElement();

                    // Only the listed tag names are read and any other child is skipped. A
                    // repeated tag overwrites the earlier values in its group.
                    String tagName = child.getName();
                    if (tagName.equals("log")) {
                        // Missing attributes fall back to empty strings, which initLogging treats
                        // as no log file.
                        putSetting(tagName, "file", child.getAttribute("file", ""));
                        putSetting(tagName, "level", child.getAttribute("level", ""));
                    } else if (tagName.equals("clientroot")) {
                        // This attribute has no default, so a blank path is rejected, and the
                        // directory must already exist.
                        String crPath = child.getAttribute("path");
                        if (crPath == null || crPath.trim().length() == 0) {
                            throw new IllegalArgumentException("Не указан путь к клиентским каталогам обмена " +
                                    "(параметр 'clientroot\\path')");
                        }
                        File crDir = new File(crPath);
                        if (!crDir.exists() || !crDir.isDirectory()) {
                            throw new FileNotFoundException("Не найдена директория с клиентскими каталогами обмена: " + crPath);
                        }
                        putSetting(tagName, "path", crDir.getCanonicalPath());
                        putBooleanSetting(child, tagName, "mapping", false);
                    } else if (tagName.equals("transport")) {
                        putSetting(tagName, "url", child.getAttribute("url", "").trim());
                        putSetting(tagName, "cert", child.getAttribute("cert", "").trim());

                        putSetting(tagName, "proxy_host", child.getAttribute("proxy_host", "").trim());
                        putSetting(tagName, "proxy_port", child.getAttribute("proxy_port", "").trim());
                        // User and password are kept untrimmed, unlike host and port.
                        putSetting(tagName, "proxy_user", child.getAttribute("proxy_user", ""));
                        putSetting(tagName, "proxy_password", child.getAttribute("proxy_password", ""));
                    } else if (tagName.equals("import")) {
                        putBooleanSetting(child, tagName, "enable_sign", true);
                        putBooleanSetting(child, tagName, "confirm_sign", false);
                        putBooleanSetting(child, tagName, "save_as_draft", false);
                        // The default batch size is the text 50; it is stored as a string and not
                        // parsed here.
                        putSetting(tagName, "sign_batch_size", child.getAttribute("sign_batch_size", "50").trim());
                    } else if (tagName.equals("statement")) {
                        // Only format is trimmed and lowercased. The other statement flags keep
                        // their raw text, falling back to the defaults shown when absent.
                        putSetting(tagName, "format", child.getAttribute("format", "").trim().toLowerCase());
                        putSetting(tagName, "export_one_file_1c", child.getAttribute("export_one_file_1c", "false"));
                        putSetting(tagName, "export_with_doc_pdf", child.getAttribute("export_with_doc_pdf", "true"));
                        putSetting(tagName, "ignore_empty_overturns", child.getAttribute("ignore_empty_overturns", "false"));
                        putSetting(tagName, "form_type_pdf", child.getAttribute("form_type_pdf", "standard"));
                    } else if (tagName.equals("letter")) {
                        putSetting(tagName, "format", child.getAttribute("format", "").trim().toLowerCase());
                    } else if (tagName.equals("verify")) {
                        putBooleanSetting(child, tagName, "nonresident_rcpt_inn_required", false);
                    } else if (tagName.equals("mail")) {
                        putSetting(tagName, "smtp_host", child.getAttribute("smtp_host", "").trim());
                        putSetting(tagName, "smtp_port", child.getAttribute("smtp_port", "").trim());
                        putSetting(tagName, "username", child.getAttribute("username", ""));
                        putSetting(tagName, "password", child.getAttribute("password", ""));
                        putSetting(tagName, "sender", child.getAttribute("sender", ""));
                        putSetting(tagName, "recipients", child.getAttribute("recipients", "").trim());
                    } else if (tagName.equals("ui")) {
                        putBooleanSetting(child, tagName, "showProgress", true);
                    }
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void initLogging() {
        String logFile = getSetting("log", "file");
        String logLevel = getSetting("log", "level");
        String rootDir = getSetting("root", "directory");

        String fn = null;
        // An empty or missing file name leaves fn null, and null is passed to the logger as is.
        // Otherwise the file goes under root/log, and missing parent directories are created,
        // including subfolders given in the name.
        if (logFile != null && !logFile.equals("")) {
            fn = rootDir + File.separator + "log" + File.separator + logFile;
            File logF = new File(fn);
            if (!logF.getParentFile().exists()) logF.getParentFile().mkdirs();
        }

        //Logging
        AppLogger logger = AppLogger.getInstance();
        logger.init(fn, logLevel);
        // readVersion can throw here, after the logger has already been initialised.
        logger.logInfo("Начало работы автоматического клиента версии: " + readVersion(), false);
    }

    /**
     * Получение значения атрибута 'Version' из манифеста сборки автоматического
     * клиента 'autoclient.jar'.
     */
    private String readVersion() {
        try {
            JarFile autoclient = null;
            try {
                // The jar folder comes from the ibank.jars.path system property. A missing
                // property, jar, manifest or autoclient section ends in an exception that leaves
                // start.
                autoclient = new JarFile(System.getProperty("ibank.jars.path").replace(
                        '/', File.separatorChar) + File.separatorChar + "autoclient.jar");
                Manifest am = autoclient.getManifest();

                // Version is read from the manifest's per-entry section named autoclient, not from
                // the main attributes.
                return am.getEntries().get("autoclient").getValue("Version");
            } finally {
                if (autoclient != null) autoclient.close();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void checkClientRoot() {
        try {
            String crPath = getSetting("clientroot", "path");
            File crDir = new File(crPath);
            // Checked again after loading: loadConfigXml only tested existence, while this also
            // requires read access.
            if (!(crDir.isDirectory() && crDir.canRead())) {
                throw new FileNotFoundException("Клиентская директория не найдена: " + crDir.getAbsolutePath());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void registerSession() {
        TransportManager transportManager = TransportManager.getInstance();
        transportManager.setSigner(signerSession);
        transportManager.setClientType("0");
    }

    private void loadSystemProperties() {
        XmlNode properties = ServiceApi.getProperties();
        // Each properties/property node becomes a name/value pair in the sysprops group; for a
        // repeated name, the last value is kept.
        for (Enumeration en = properties.getNodes("properties/property"); en.hasMoreElements(); ) {
            XmlNode node = (XmlNode) en.nextElement();
            putSetting("sysprops", node.getAttribute("name"), node.getAttribute("value"));
        }
        putSetting("docTypesAttachSupported", "docTypes", properties.getChild("docTypesAttachSupported").getText());
    }

    /**
     * Получение директории клиентского каталога на файловой системе.
     * @param clientName имя клиентского каталога или, при включённом
     * мэппинге, имя из файла conf/mapping.txt.
     */
    public File resolveClientDirectory(String clientName) {
        try {
            // Without mapping, the given name is matched directly against the folders in
            // clientroot.
            if (!getBooleanSetting("clientroot", "mapping")) {
                return findClientDirectory(clientName);
            } else {
                File mappingFile;
                String root = getSetting("root", "directory");
                String fileName = root + File.separatorChar + "conf" + File.separatorChar + "mapping.txt";

                if ((mappingFile = new File(fileName)).exists() && !mappingFile.isDirectory()) {
                    String directory = null;
                    BufferedReader in = new BufferedReader(new FileReader(mappingFile));
                    try {
                        String inLine;
                        while ((inLine = in.readLine()) != null) {
                            // Lines are trimmed as a whole, so the key must equal clientName
                            // exactly up to the first '=', with no spaces around it. Lines without
                            // '=' are ignored.
                            inLine = inLine.trim();

                            int pos = inLine.indexOf('=');
                            // The loop does not stop at a match, so the last matching line wins:
                            // with k=d1 and then k=d2, d2 is used.
                            if (pos != -1 && clientName.equals(inLine.substring(0, pos))) {
                                directory = inLine.substring(pos + 1);
                            }
                        }
                    } finally {
                        in.close();
                    }

                    if (directory == null) {
                        throw new Exception("Заданное имя '" + clientName + "' не найдено в файле мэппинга");
                    }
                    // The mapped value goes through the same case-insensitive folder lookup as an
                    // unmapped name.
                    return findClientDirectory(directory);
                } else {
                    throw new FileNotFoundException("Не найден файл мэппинга: " + fileName);
                }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private File findClientDirectory(String clientName) {
        try {
            String clientsPath = getSetting("clientroot", "path");

            File[] clientsDir = new File(clientsPath).listFiles();
            // Returns the first listed directory whose name equals clientName ignoring case; plain
            // files with that name are skipped.
            for (int i = 0; i < clientsDir.length; i++) {
                if (clientsDir[i].isDirectory() && clientName.equalsIgnoreCase(clientsDir[i].getName())) {
                    return clientsDir[i];
                }
            }
            throw new Exception("Заданная папка клиента " + clientName + " не найдена в рабочем каталоге " + clientsPath);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Завершение работы автоматического клиента: остановка транспорта,
     * закрытие сессии подписи и логгера.
     */
    public void stop() {
        TransportManager.getInstance().shutdown();
        initContext = null;

        try {
            // Any Exception from closing the signer session is swallowed, so the logger is still
            // shut down.
            SignerSessionHolder.closeSession();
        } catch (Exception ex) {
            // ошибка закрытия сессии подписи не мешает завершению
        }

        final AppLogger logger = AppLogger.getInstance();
        logger.info("Завершение работы автоматического клиента");
        logger.shutdown();
    }

    /**
     * Разбор файла с данными указанного типа.
     */
    private static Object parseFile(String file, String dataType) {
        try {
            // The stream is closed whether parsing succeeds or not. An IOException is wrapped in a
            // RuntimeException instead of going through sneakyThrow.
            InputStream in = new FileInputStream(file);
            try {
                return ResponseParser.parse(dataType, in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void putBooleanSetting(XmlNode node, String group, String name, boolean defaultValue) {
        // Only true or false are kept, after trimming and lowercasing. TRUE gives true, while yes
        // or an absent attribute gives the default.
        String value = node.getAttribute(name, "").trim().toLowerCase();
        if (!("true".equals(value) || "false".equals(value))) {
            value = String.valueOf(defaultValue);
        }

        putSetting(group, name, value);
    }

    public void putSetting(String group, String property, String value) {
        putTypedSetting(group, property, value, "text/plain");
    }

    /**
     * Creates the group map on first use of a group. Any value type can be stored, but getSetting
     * casts what it reads to String.
     */
    public void putTypedSetting(String group, String property, Object value, String type) {
        PagedMap settings = initContext.getEntry(group);
        if (settings == null) {
            settings = new PagedMap(group, new ObjectContent());
            initContext.addEntry(settings);
        }

        settings.putValue(property, value, type);
    }

    /**
     * Looks the table up by name, so it works only after initContextObject has registered it.
     * Returns null for an unknown group or property.
     */
    public static String getSetting(String group, String property) {
        NamedTable nt = TableRegistry.getInstance().getTable("init");
        PagedMap settings = nt.getEntry(group);
        if (settings == null) return null;

        return (String) settings.getValue(property);
    }

    public static String getSettingOrDefault(String group, String property, String defaultValue) {
        String result = getSetting(group, property);
        // Only null falls back to the default; an empty stored string is returned as is.
        return result == null ? defaultValue : result;
    }

    public static boolean getBooleanSetting(String group, String property) {
        // Boolean.valueOf turns null, and anything other than true ignoring case, into false.
        return Boolean.valueOf(getSetting(group, property)).booleanValue();
    }

    /**
     * Пробрасывает проверяемое исключение без объявления в сигнатуре.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
