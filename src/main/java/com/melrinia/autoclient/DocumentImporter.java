package com.melrinia.autoclient;

import com.melrinia.autoclient.importer.AutoClientLauncher;
import com.melrinia.autoclient.importer.ClientConfig;
import com.melrinia.autoclient.importer.ClientKeystoreLoader;
import com.melrinia.autoclient.importer.SignKey;
import com.melrinia.autoclient.support.AppLogger;
import com.melrinia.autoclient.support.MessageBundle;
import com.melrinia.autoclient.support.SafeExecutor;
import com.melrinia.autoclient.support.SingleInstanceLock;
import com.melrinia.autoclient.support.TextUtil;
import com.melrinia.content.NamedContent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Импорт документов из текстовых файлов клиентских директорий.
 */
public class DocumentImporter {
    /**
     * Сеанс работы Автоклиента, содержащий настройки клиента.
     */
    private AutoClientLauncher session = new AutoClientLauncher();

    /**
     * Основной метод приложения, который, кроме основной работы, проверяет запущена ли копия Автоклиента.
     *
     * @param args Аргументы из командной строки
     * @throws IOException ошибки ввода-вывода
     */
    public static void main(String[] args) throws IOException {
        SingleInstanceLock instanceLock = new SingleInstanceLock();
        if (!instanceLock.acquire()) {
            System.out.println("Запущено более одной копии Автоклиента");
            System.out.println("Дальнейшая работа невозможна");
            return;
        }
        try {
            new DocumentImporter().runImport(args);
        } finally {
            instanceLock.release();
        }
    }

    /**
     * Главный метод класса. Если запрошена справка, она выводится и Автоклиент завершает работу
     * (@link #printHelpIfRequested).
     * В противном случае:
     * 1) Запускается сеанс работы Автоклиента.
     * 2) Задается настройка удаления файлов по окончании загрузки (@link #setDeleteFiles)
     * 3) Запускается процесс загрузки документов всех клиентов (@link #importAll).
     * 4) В конце сеанс работы Автоклиента останавливается.
     *
     * @param args Аргументы из командной строки
     */
    private void runImport(String[] args) {
        printHelpIfRequested(args);
        try {
            session.start();
            setDeleteFiles(args);
            importAll();
        } catch (Exception e) {
            TextUtil.logError(MessageBundle.getMessage("autoclient_runtime_error"), e);
        } finally {
            session.stop();
        }
    }

    /**
     * Если в первом аргументе запрошена справка, выводит ее и завершает работу Автоклиента.
     *
     * @param args Аргументы из командной строки
     */
    private void printHelpIfRequested(String[] args) {
        if (args.length != 0) {
            String param = args[0].toLowerCase();
            if (param.contains("?") || param.contains("help")) {
                System.out.println("Usage: import [-options]");
                System.out.println();
                System.out.println("where options include:");
                System.out.println("    -d               to delete source files after import");
                System.out.println("    -? -help         print this help message");
                System.exit(-1);
            }
        }
    }

    /**
     * Задает в настройках Автоклиента информацию об удалении файлов по окончании импорта. Данная информация считывается
     * из параметров командной строки.
     *
     * @param args Аргументы из командной строки
     */
    private void setDeleteFiles(String[] args) {
        boolean deleteFiles = args.length != 0 && args[0].toLowerCase().contains("-d");
        session.putSetting("import", "delete_files", deleteFiles ? "true" : "false");
    }

    /**
     * Главный метод импорта. Есть два подметода, которые отвечают за данный процесс
     * (@link #importClientRoots, @link #importDirectory).
     */
    private void importAll() {
        String commonMessage = " импорта документов.";
        log("Начало" + commonMessage);
        String clientName = AutoClientLauncher.getSetting("alias", "name");
        if (clientName == null || clientName.isEmpty()) { // имя клиента не задано - импорт всех клиентов
            importClientRoots();
        } else {
            File clientDir = session.resolveClientDirectory(clientName);
            importDirectory(clientDir);
        }
        log("Конец" + commonMessage);
    }

    private void importClientRoots() {
        File clientroot = new File(AutoClientLauncher.getSetting("clientroot", "path"));
        File[] clients = clientroot.listFiles();
        for (File clientDir : clients) {
            if (clientDir.isDirectory()) {
                importDirectory(clientDir);
            }
        }
    }

    /**
     * Загрузка документов клиентской директории.
     * Шаг 1: Проверяется, существует ли папка "in".
     * Шаг 2: Отбираются файлы с допустимыми расширениями; для файлов, чьи атрибуты Content-Type
     * поддерживают вложения, собираются файлы вложений.
     * Шаг 3: Загружаются ключи клиента.
     * Шаг 4: Запускается импорт отобранных документов.
     *
     * @param clientDir Директория клиента, в которой находится папка "in"
     */
    private void importDirectory(File clientDir) {
        log("Обработка клиентской директории: " + clientDir.getAbsolutePath());
        try {
            File inFolder = new File(clientDir.getAbsolutePath() + File.separator + "in");
            if (inFolder.exists() && !inFolder.isFile()) {
                File[] srcFiles = inFolder.listFiles(); // получение всех файлов для загрузки
                Map<String, ClientFolder> docFiles = new HashMap<String, ClientFolder>();
                String attachSupportedTypes = AutoClientLauncher.getSetting("docTypesAttachSupported", "docTypes");
                Set<String> docTypesAttachSupported = (attachSupportedTypes == null)
                        ? new HashSet<String>()
                        :new HashSet<String>(Arrays.asList(attachSupportedTypes.split(";")));
                for (File inFile : srcFiles) {
                    if (inFile.isFile()) {
                        String fileName = inFile.getName();
                        if (isAllowedExtension(fileName)) {
                            ClientFolder importFile = new ClientFolder(inFile, new NamedContent());
                            docFiles.put(fileName, importFile);
                            String docContentType = readContentType(inFile);
                            if (docContentType != null) {
                                if (docTypesAttachSupported.contains(docContentType)) {
                                    // пропуск информации о файле, только данные клиента
                                    try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(inFile))) {
                                        new NamedContent().loadCrLf(input, "Cp1251");
                                        NamedContent clientInfo = importFile.getClient();
                                        clientInfo.loadCrLf(input, "Cp1251");
                                        while (clientInfo.count() > 0) {
                                            importFile.addAttachments(collectAttachments(clientInfo, inFolder));
                                            clientInfo = new NamedContent();
                                            clientInfo.loadCrLf(input, "Cp1251");
                                        }
                                    }
                                }
                            }
                        } else {
                            log("  Файл '" + fileName + "' имеет недопустимое расширение.");
                        }
                    }
                }
                if (docFiles.isEmpty()) {
                    log("Файлы для обработки отсутствуют");
                } else {
                    SignKey[] keys = ClientKeystoreLoader.loadKeys(clientDir);
                    SignKey signKey = keys[0];
                    ClientKeystoreLoader.loadKeystore(session.getSignerSession(), signKey);
                    SafeExecutor.runWithRecovery(signKey, "key_cannot_import_doc");
                    ClientConfig clientConfig = new ClientConfig(clientDir);
                    new com.melrinia.autoclient.importer.DocumentImporter(session.getSignerSession(), inFolder, keys,
                            clientConfig, docFiles.values()).importDocuments();
                }
            } else {
                throw new Exception("Не найден каталог с файлами импорта: " + inFolder.getAbsolutePath());
            }
        } catch (Exception e) {
            TextUtil.logError(MessageBundle.getMessage("error"), e);
        }
    }

    private List collectAttachments(NamedContent clientBlock, File inFolder) {
        List attachments = new ArrayList();
        Enumeration keys = clientBlock.keyEnumeration();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith("ATTACHMENTS.")) {
                Object value = clientBlock.getValue(key);
                if (value != null) {
                    String fileName = ((String) value).trim();
                    if (!fileName.isEmpty()) {
                        File attachmentFile = fileName.contains(File.separator)
                                ? new File(fileName) : new File(inFolder, fileName);
                        if (attachmentFile.canRead()) {
                            attachments.add(attachmentFile);
                        }
                    }
                }
            }
        }
        return attachments;
    }


    /**
     * Логгирование стандартных сообщений.
     *
     * @param message Сообщение
     */
    private void log(String message) {
        AppLogger.getInstance().info(message);
    }

    /**
     * Чтение атрибута Content-Type из переданного файла.
     * Открывается файл и читается его первая строка. В случае успеха на выходе получаем значение атрибута.
     *
     * @param textFile Текстовый файл
     * @return значение Content-Type
     * @throws IOException ошибки ввода-вывода
     */
    private String readContentType(File textFile) throws IOException {
        try (BufferedReader reader = new BufferedReader(new FileReader(textFile))) {
            String contentAttr = reader.readLine();
            if (contentAttr == null || !contentAttr.replaceAll("\\s+", "").startsWith("Content-Type=")) {
                return null;
            }
            return contentAttr.replaceAll("\\s+", "").substring("Content-Type=".length());
        }
    }

    private boolean isAllowedExtension(String fileName) {
        String file = fileName.trim().toLowerCase();
        String blackListRaw = AutoClientLauncher.getSetting("sysprops", "file_extensions.black_list");
        if (!TextUtil.isBlank(blackListRaw) && file.contains(".")) {
            String[] blacklistExtensions = blackListRaw.trim().toLowerCase().split("\\s*,\\s*");
            for (String ext : blacklistExtensions) {
                if (file.endsWith("." + ext)) {
                    return false;
                }
            }
        }
        String whiteListRaw = AutoClientLauncher.getSetting("sysprops", "file_extensions.white_list");
        if (TextUtil.isBlank(whiteListRaw)) {
            return true;
        }

        String[] extensions = whiteListRaw.trim().toLowerCase().split("\\s*,\\s*");
        return Arrays.stream(extensions).anyMatch(
                ext -> matchesExtension(file, ext)
        );
    }

    private boolean matchesExtension(String file, String patterns) {
        if (patterns.contains("?")) {
            int dotIndex = file.lastIndexOf(".");
            if (dotIndex == -1) return false;

            String extension = file.substring(dotIndex + 1);
            if (extension.length() != patterns.length()) return false;

            for (int i = 0; i < extension.length(); i++) {
                char c = patterns.charAt(i);
                char extChar = extension.charAt(i);

                if (c != '?' && c != extChar) {
                    return false;
                }
            }
            return true;
        } else {
            return file.endsWith("." + patterns);
        }
    }
}
