/*
 * Verifies the documents in client "verify" folders as a command-line tool that allows only one
 * running copy. main takes the instance lock and calls run, which starts the session, calls
 * verifyAll and always stops the session in finally. verifyAll handles either the single client
 * named by the "alias"/"name" setting or every subdirectory of the client root. verifyDirectory
 * sums the file sizes, loads the client's keys into the session's signer and hands the folder to
 * DocumentSigner.
 */
package com.melrinia.autoclient;

import com.melrinia.autoclient.importer.AutoClientLauncher;
import com.melrinia.autoclient.importer.ClientKeystoreLoader;
import com.melrinia.autoclient.importer.DocumentSigner;
import com.melrinia.autoclient.importer.SignKey;
import com.melrinia.autoclient.support.AppLogger;
import com.melrinia.autoclient.support.MessageBundle;
import com.melrinia.autoclient.support.SafeExecutor;
import com.melrinia.autoclient.support.SingleInstanceLock;
import com.melrinia.autoclient.support.TextUtil;

import java.io.File;
import java.io.IOException;

public class DocumentVerifier {
    private AutoClientLauncher session = new AutoClientLauncher();


    /**
     * Help is checked before session.start, so a help request ends the process without starting a
     * session.
     */
    public void run(String[] args) {
        printHelpIfRequested(args);
        try {
            session.start();
            verifyAll();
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
            // Only the first argument is checked, in lower case and by substring, so "-HELP", "/?"
            // and "--help" all match.
            if (param.indexOf("?") != -1 || param.indexOf("help") != -1) {
                System.out.println("Usage: verify [-options]");
                System.out.println();
                System.out.println("options include:");
                System.out.println("    -? -help         print this help message");
                // Ends the process with status -1 right after the usage text is printed.
                System.exit(-1);
            }
        }
    }

    private void verifyAll() {

        log("Начало верификации документов");

        String clientName = AutoClientLauncher.getSetting("alias", "name");

        // A missing or empty alias name means every client directory under the client root is
        // processed.
        if (clientName == null || clientName.length() == 0)   // имя клиента не задано - обработка всех клиентов
            verifyClientRoots();
        else {
            File clientDir = session.resolveClientDirectory(clientName);
            verifyDirectory(clientDir);
        }

        log("Верификация документов завершена");

    }

    private void verifyClientRoots() {
        String path = AutoClientLauncher.getSetting("clientroot", "path");
        File clientroot = new File(path);
        File[] clientroot_files = clientroot.listFiles();

        for (int i = 0; i < clientroot_files.length; ++i) {
            if (clientroot_files[i].isDirectory()) {
                verifyDirectory(clientroot_files[i]);
            }
        }
    }

    private void verifyDirectory(File clientDir) {
        System.out.println();

        log("Обработка клиентской директории: " + clientDir.getAbsolutePath());

        try {
            // Each client keeps the documents to verify in a "verify" subfolder; a missing folder,
            // or a plain file with that name, is reported as an error through the catch below.
            File verifyFolder = new File(clientDir.getAbsolutePath() + File.separator + "verify");    /*находим папку с файлами для верификации*/
            if (!verifyFolder.exists() || verifyFolder.isFile())                                    /*если ее нет или это файл*/
                throw new Exception("Не найден каталог с файлами для верификации: " + verifyFolder.getAbsolutePath());     //сообщаем, что не нашли папку

            // Only regular files count towards the total, so a folder holding just subfolders or
            // zero-byte files gives 0 and is reported as having nothing to process.
            long filesTotalSize = 0;                                        /*общий размер файлов*/
            File[] verifyFiles = verifyFolder.listFiles();
            for (int i = 0; i < verifyFolder.listFiles().length; i++)
                if (verifyFiles[i].isFile())
                    filesTotalSize += verifyFiles[i].length();

            if (filesTotalSize == 0) {
                log("Файлы для обработки отсутствуют");         //не забываем про пустую папку
            } else {

                // The limit is 10485760 bytes: two files of 6 MB each give 12582912 bytes and
                // throw, and the exception is caught and logged below.
                if (filesTotalSize > 1024 * 1024 * 10) {            //обработка не больше 10 Мб
                    throw new Exception("Общий размер обрабатываемых файлов не может превышать 10 Мб.");
                }

                // The first key is the one loaded into the signer session's keystore, while the
                // whole key array goes to DocumentSigner.
                SignKey[] keys = ClientKeystoreLoader.loadKeys(clientDir);
                SignKey signKey = keys[0];
                ClientKeystoreLoader.loadKeystore(session.getSignerSession(), signKey);

                // Runs with the message key "key_cannot_verify_doc" after the keystore is loaded
                // and before any document is handed to the signer.
                SafeExecutor.runChecked(signKey, "key_cannot_verify_doc");

                DocumentSigner documentSigner = new DocumentSigner(session.getSignerSession(), verifyFolder, keys);
                documentSigner.run();
            }
        } catch (Exception e) {
            TextUtil.logError(MessageBundle.getMessage("error"), e);
        }
    }

    /**
     * Логгирование стандартных сообщений.
     *
     * @param message Сообщение
     */
    private void log(String message) {
        AppLogger.getInstance().info(message);
    }

    public static void main(String[] args) throws IOException {
        SingleInstanceLock instanceLock = new SingleInstanceLock();

        if (!instanceLock.acquire()) {
            System.out.println("Запущено более одной копии Автоклиента");
            System.out.println("Дальнейшая работа невозможна");
            return;
        }

        try {
            DocumentVerifier app = new DocumentVerifier();           //запуск этого класса
            app.run(args);
        } finally {
            instanceLock.release();
        }
    }
}
