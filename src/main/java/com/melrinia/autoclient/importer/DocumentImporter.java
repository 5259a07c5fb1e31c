/*
 * Runs one import pass: import files and attachments are packed into a temporary zip, sent to the
 * service, and the JSON reply is walked entry by entry to log, count and report each document.
 * Successful, non-draft entries with content and of a type not skipped are collected in signable;
 * if signing is enabled, and confirmed when required, each key then signs all of them in batches.
 * A batch is signed as a group over content, attachment and server-timestamp bytes and sent as one
 * combined request. The notifier collects files, results and statuses along the way and sends its
 * reports even after a failure.
 */
package com.melrinia.autoclient.importer;

import com.melrinia.autoclient.ClientFolder;
import com.melrinia.autoclient.notify.ImportNotifier;
import com.melrinia.autoclient.transport.BatchRequest;
import com.melrinia.autoclient.transport.ClientErrors;
import com.melrinia.autoclient.transport.ServiceApi;
import com.melrinia.autoclient.support.AppLogger;
import com.melrinia.autoclient.support.ConsoleInput;
import com.melrinia.autoclient.support.MessageBundle;
import com.melrinia.autoclient.support.ProgressIndicator;
import com.melrinia.autoclient.support.TextUtil;
import com.melrinia.autoclient.support.ZipUtils;
import com.melrinia.content.NamedContent;
import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.util.TextUtils;
import lombok.SneakyThrows;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipOutputStream;

/**
 * Sends the import files to the service as one zip, logs each document's result, and can then
 * sign the successful documents with every key in turn. Reports are sent through the notifier on
 * every exit path.
 */
public class DocumentImporter {

    /**
     * Document types never signed, even when imported successfully.
     */
    private static final List SKIP_DOC_TYPES = Arrays.asList(
            "doc/budget_expense_list",
            "doc/budget_code_add_order",
            "doc/budget_calendar_item"
    );

    private File importDir;
    private SignKey[] keys;
    private ClientConfig config;
    /**
     * Filled by importEntry while the reply is read and only read afterwards by signDocuments,
     * where each key signs the whole list.
     */
    private List signable = new ArrayList();
    private AppLogger logger = AppLogger.getInstance();
    private final ImportNotifier notifier = new ImportNotifier();
    private Collection importFiles;
    /**
     * Fixed from the config at construction; when true importDocuments creates a log writer, and
     * importEntry relies on it being non-null.
     */
    private boolean writeLog;
    private MelriniaSignerSession signerSession;
    /**
     * Counters for the summary line: every entry raises processedCount, while successCount also
     * counts drafts, since only the error flag excludes an entry.
     */
    private int processedCount;
    private int successCount;

    public DocumentImporter(
            MelriniaSignerSession signerSession,
            File importDir,
            SignKey[] keys,
            ClientConfig config,
            Collection importFiles) {

        this.signerSession = signerSession;
        this.importDir = importDir;
        this.keys = keys;
        this.config = config;
        this.importFiles = importFiles;
        writeLog = config.isCreateReport();
    }

    public void importDocuments() {
        try {
            // The zip is built even when there are no files, so the empty case below still has an
            // archive to delete.
            File zipFile = zipImportFiles();
            if (importFiles.isEmpty()) {
                zipFile.delete();
                log("Файлы для импорта отсутствуют");
                return;
            }
            try {
                System.out.print("Отправка запроса...");
                ProgressIndicator indicator = new ProgressIndicator();
                indicator.start();

                String response;
                try {
                    // The indicator is stopped in finally so a failed request does not leave it
                    // running.
                    response = ServiceApi.importDocuments(zipFile, config.isSaveAsDraft());
                } finally {
                    indicator.stop();
                }
                ImportLogWriter logWriter = null;
                if (writeLog) {
                    logWriter = new ImportLogWriter(importDir.getParentFile());
                }
                try {
                    try (JsonDocumentReader reader = new JsonDocumentReader(response)) {
                        reader.beginObject();
                        DocumentIterator iterator = new DocumentIterator(reader);
                        while (iterator.hasNext()) {
                            DocumentEntry entry = iterator.nextEntry();
                            // Index 0 is the first entry under a key, so the header naming that
                            // key is logged once before its documents.
                            if (entry.getIndex() == 0) {
                                log("Обработка файла '" + entry.getKey() + "':");
                            }
                            importEntry(entry, logWriter);
                        }
                        reader.endObject();
                    }
                } finally {
                    if (logWriter != null) {
                        logWriter.close();
                    }
                }
                log(MessageFormat.format("Обработано: {0}. Успешно: {1}.", processedCount, successCount));
            } finally {
                // The archive is removed once the reply is processed or the request fails; signing
                // does not use it, since attachments are read from their own files.
                zipFile.delete();
            }
            if (config.isEnableSign() && !signable.isEmpty()) {
                if (config.isConfirmSign()) {
                    // Asks again until the answer is y or n in either case; anything else repeats
                    // the prompt.
                    while (true) {
                        String answer = ConsoleInput.readLine(System.in, "Подписать документы (Y/N)? ");
                        if ("y".equalsIgnoreCase(answer)) {
                            signDocuments();
                            break;
                        } else if ("n".equalsIgnoreCase(answer)) {
                            break;
                        }
                    }
                } else {
                    signDocuments();
                }
            }
            // Reached only when nothing above threw, so files are kept after a failed import or
            // signing.
            deleteImportedFiles();
        } catch (Exception ex) {
            TextUtil.logError(MessageBundle.getMessage("error"), ex);
            // Any failure, including a non-numeric sign batch size, is logged and handed to the
            // notifier rather than rethrown.
            notifier.recordFailure(ex);
        } finally {
            notifier.sendReports();
        }
    }

    private File zipImportFiles() throws IOException {
        Set added = new HashSet();
        // Fixed name beside the import folder, so each run overwrites the previous archive.
        File zipFile = new File(importDir.getParentFile(), "zipped_import_data");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (ClientFolder importFile : (Collection<ClientFolder>) importFiles) {
                File file = importFile.getFile();
                log("  " + file.getName());
                notifier.addFile(file);
                ZipUtils.addFileToZip(file, zip, file.getName());
                // attachments shared between files are packed only once, under their absolute path
                for (File attachment : (List<File>) importFile.getAttachments()) {
                    String path = attachment.getAbsolutePath();
                    // Example: if two import files both list /data/a.pdf, the second check finds
                    // the path and skips it.
                    if (!added.contains(path)) {
                        ZipUtils.addFileToZip(attachment, zip, path);
                        added.add(path);
                    }
                }
            }
        }
        logger.debug("Временный zip-архив с документами для отправки: " + zipFile.getAbsolutePath());
        return zipFile;
    }

    private void importEntry(DocumentEntry entry, ImportLogWriter logWriter) throws IOException {
        ImportResult result = entry.getDocument();
        String docName = result.getName();
        String docDate = result.getDocDate();
        String docNum = result.getDocNum();
        String docId = result.getId();
        boolean failed = result.isError();
        boolean draft = result.isDraft();
        // Each part is left out when its value is null; e.g. a name and number with no date or ID
        // yield only those two parts, followed by the outcome: the error message, draft or
        // success.
        log(MessageFormat.format("Импорт документа{0}{1}{2}{3}. Результат: {4}",
                docName != null ? " '" + docName + "'" : "",
                docNum != null ? " N " + docNum : "",
                docDate != null ? " от " + docDate : "",
                docId != null ? ", ID=" + docId : "",
                failed ? "ошибка - " + result.getMessage() : result.isDraft() ? "черновик" : "успешно"
        ));
        if (!failed) {
            successCount++;
        }
        processedCount++;
        notifier.recordResult(entry);
        // Example: a successful draft counts toward successCount above but is not signed; an
        // error, missing content or a type in SKIP_DOC_TYPES also keeps an entry out.
        if (!failed && result.hasContent() && !SKIP_DOC_TYPES.contains(result.getType()) && !draft) {
            signable.add(entry);
        }
        if (writeLog) {
            // logWriter is non-null here because importDocuments creates it under the same
            // writeLog flag.
            logWriter.writeEntry(result);
        }
    }

    private void signDocuments() {
        log("Подпись документов:");
        for (SignKey key : keys) {
            log("Подпись документов ключом " + key + ", '" + key.getContainerName() + "':");

            // The crypto engine is set to this key before its batches are built, so every
            // signature in the loop below uses it.
            ClientKeystoreLoader.initCryptoEngine(signerSession, key);
            // Example: 5 signable entries with batch size 2 give requests of 2, 2 and 1, logging
            // 3, 1 and 0 still queued; the next key starts again from the first entry.
            BatchIterator batches = new BatchIterator(signable, Integer.parseInt(config.getSignBatchSize()));
            int requestNumber = 1;
            int processed = 0;
            while (batches.hasNext()) {
                // hasNext has already filled the batch; calling it again here would skip one.
                List batch = batches.getBatch();
                processed += batch.size();
                log(MessageFormat.format("Запрос #{0} Размер пачки: {1} В очереди: {2}",
                        requestNumber++, batch.size(), signable.size() - processed));
                signBatch(key, batch);
            }
        }
        log("Подпись документов завершена");
    }

    private void signBatch(SignKey key, List batch) {
        System.out.print("Отправка запроса...");
        ProgressIndicator indicator = new ProgressIndicator();
        indicator.start();

        Map map;
        try {
            map = buildSignedContainer(key, batch);
        } finally {
            indicator.stop();
        }
        for (DocumentEntry entry : (List<DocumentEntry>) batch) {
            ImportResult result = entry.getDocument();
            // Statuses are looked up by the same DOC-prefixed ID that buildSignedContainer used to
            // name each request part.
            Object status = map.get("DOC" + result.getId());
            if (logger.isDebugEnabled()) {
                logger.debug(status);
            }
            System.out.print("  ");
            String prefix = "Подпись документа '" + result.getName() + "', ID " + result.getId() + ". ";
            // An Exception value marks a failed signature; any other value, null included, is
            // logged as OK.
            if (status instanceof Exception) {
                Exception ex = (Exception) status;
                TextUtil.logError(prefix + MessageBundle.getMessage("error"), ex);
            } else {
                log(prefix + "OK");
            }
            notifier.recordStatus(entry, status);
        }
    }

    @SneakyThrows
    private Map buildSignedContainer(SignKey key, List batch) {
        String timestamp;
        try {
            timestamp = ServiceApi.getTime();
        } catch (Exception ex) {
            // An invalid client type means this key cannot sign, so the error is replaced by one
            // naming the key; other errors propagate unchanged.
            if (ClientErrors.isInvalidClientType(ex)) {
                throw new Exception(MessageFormat.format(
                        "Ключ {0}, ''{1}'' не может быть использован для подписи документов", key, key.getContainerName()));
            }
            throw ex;
        }

        BatchRequest request = new BatchRequest();
        Properties properties = new Properties();
        // One Properties instance, asking for gzip format, is shared by every part of the batch.
        properties.setProperty("Format", "gzip");

        // The same timestamp is part of the signed bytes and is also sent as TS in each part.
        for (KeyContext signed : (List<KeyContext>) createSignatures(batch, timestamp)) {
            KeyConfig document = signed.getConfig();
            NamedContent content = new NamedContent("type");
            content.putString("CT", document.getType());
            content.putString("ID", document.getId());
            content.putString("SIGD", signed.getSignature());
            content.putString("TS", timestamp);
            request.add("DOC" + document.getId(), "SIGN_DOC", properties, content);
        }
        return request.sendCombined();
    }

    /**
     * Builds one byte array per document, signs all of them in a single group call, and pairs
     * signature i with document i, hex-encoded.
     */
    @SneakyThrows
    private List createSignatures(List documents, String timestamp) {
        byte[][] contents = new byte[documents.size()][];
        for (int i = 0; i < documents.size(); i++) {
            ImportResult result = ((DocumentEntry) documents.get(i)).getDocument();
            logger.logInfo("Подписываем документ: тип=" + result.getType() + ", id=" + result.getId(), false);
            // signed data: document content, then attachment bytes, then the server timestamp
            try (ByteArrayOutputStream stream = new ByteArrayOutputStream(8192)) {
                // Content is encoded as Cp1251 here, while the timestamp below uses the platform
                // default charset.
                byte[] bytes = result.getContent().getBytes("Cp1251");
                stream.write(bytes, 0, bytes.length);
                appendFiles(stream, result.getAttachments());
                bytes = timestamp.getBytes();
                stream.write(bytes, 0, bytes.length);
                contents[i] = stream.toByteArray();
            }
        }
        byte[][] signatures = signerSession.groupCmsSign(contents);
        List signed = new ArrayList();
        for (int i = 0; i < documents.size(); i++) {
            signed.add(new KeyContext(((DocumentEntry) documents.get(i)).getDocument(), TextUtils.toHex(signatures[i])));
        }
        return signed;
    }

    private void appendFiles(ByteArrayOutputStream stream, List attachmentNames) throws IOException {
        // Attachments are appended in list order, so the same order is needed to reproduce the
        // signed bytes.
        for (String attachment : (List<String>) attachmentNames) {
            // Throws if the name is not among the import files' attachments, which aborts the rest
            // of the signing run and skips file deletion.
            File file = resolveAttachment(attachment);
            byte[] buffer = new byte[8192];
            try (BufferedInputStream input = new BufferedInputStream(new FileInputStream(file), 8192)) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    stream.write(buffer, 0, read);
                }
            }
        }
    }

    @SneakyThrows
    private File resolveAttachment(String name) {
        // Example: 'scan.pdf' resolves to importDir/scan.pdf, while 'in/scan.pdf' is used as
        // given.
        File file = name.contains("/") ? new File(name) : new File(importDir, name);
        for (ClientFolder importFile : (Collection<ClientFolder>) importFiles) {
            for (File candidate : (List<File>) importFile.getAttachments()) {
                // File.equals compares paths as written, so the name must resolve to the same form
                // as the attachment file.
                if (candidate.equals(file)) {
                    return file;
                }
            }
        }
        throw new Exception("Не найдено вложение " + name);
    }

    private void deleteImportedFiles() {
        // Only the exact string true enables deletion; a missing setting defaults to false.
        if ("true".equals(AutoClientLauncher.getSettingOrDefault("import", "delete_files", "false"))) {
            log("Удаление обработанных файлов...");
            for (File file : importDir.listFiles()) {
                // Only regular files directly in the folder are deleted; subfolders and their
                // contents stay.
                if (file.isFile()) {
                    file.delete();
                }
            }
            log("Файлы удалены");
        }
    }

    private void log(String message) {
        logger.info(message);
    }
}
