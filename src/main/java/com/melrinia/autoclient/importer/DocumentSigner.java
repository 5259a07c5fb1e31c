/*
 * Finds, signs and submits documents named in verification files. collectDocuments reads every
 * regular file in the directory and sendRequest sends the combined entries to the service.
 * parseDocuments turns the reply into KeyConfig objects, and removeUnmatchedDocuments drops the
 * ones that fail their form's extra rules. signDocuments then runs once per key: it initialises
 * the signer session for that key, group-signs all remaining documents and sends one batch. Every
 * fatal condition goes through fail, which throws a RuntimeException; run rethrows it as a checked
 * Exception carrying only the message.
 */
package com.melrinia.autoclient.importer;

import com.melrinia.autoclient.support.AppLogger;
import com.melrinia.autoclient.support.ProgressIndicator;
import com.melrinia.autoclient.support.TextUtil;
import com.melrinia.autoclient.support.VerificationFileReader;
import com.melrinia.autoclient.support.VerificationRules;
import com.melrinia.autoclient.support.LineFileReader;
import com.melrinia.autoclient.transport.BatchRequest;
import com.melrinia.autoclient.transport.ClientErrors;
import com.melrinia.autoclient.transport.ServiceApi;
import com.melrinia.content.NamedContent;
import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.util.TextUtils;
import com.melrinia.xml.XmlNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocumentSigner {

    /**
     * The whole filter must match, and group 1 is the text after "RCPT_INN=" up to the first
     * following space. For example, "A RCPT_INN=123 B" yields "123", but "RCPT_INN=123" with no
     * trailing space does not match at all.
     */
    private static final Pattern rcptInnPattern = Pattern.compile(".*RCPT_INN=(.*?) .*");

    /**
     * Read once when the class is initialised; it is an empty list when the prefix file is absent.
     */
    private static final List nonresidentPrefixes = loadNonresidentPrefixes();

    private MelriniaSignerSession signerSession;

    private File directory;

    /**
     * Keys are used in array order when signing, and keys[0] is the key named when the document
     * search is rejected for client type.
     */
    private SignKey[] keys;

    private AppLogger log = AppLogger.getInstance();

    public DocumentSigner(MelriniaSignerSession signerSession, File directory, SignKey[] keys) {
        this.signerSession = signerSession;
        this.directory = directory;
        this.keys = keys;
    }

    /**
     * The steps must run in this order because each consumes the previous result. Checked
     * exceptions from filtering or signing pass through unchanged, while a RuntimeException is
     * rewrapped with its message only, so its stack trace and cause are dropped.
     */
    public void run() throws Exception {
        try {
            final File[] files = listVerificationFiles();
            final List documents = collectDocuments(files);

            final XmlNode xml = sendRequest(documents);
            final List docsForSign = parseDocuments(xml);

            removeUnmatchedDocuments(docsForSign);
            signDocuments(docsForSign);
        } catch (RuntimeException e) {
            throw new Exception(e.getMessage());
        }
    }

    /**
     * File.listFiles returns null when the path is not a directory or cannot be read; that case is
     * reported as "no suitable files".
     */
    private File[] listVerificationFiles() {
        File[] files = directory.listFiles();
        if (files == null) fail(1, null);
        return files;
    }

    /**
     * Subdirectories are skipped. A file whose reader returns null is logged as an error and
     * skipped, and an empty list counts as Ok but adds nothing. The run aborts only when no file
     * contributed any entry.
     */
    private List collectDocuments(File[] files) {
        logMessage("Загрузка данных из файлов верификации:", true);
        final List result = new ArrayList();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                List documents = new VerificationFileReader(files[i]).readVerifications();
                if (documents != null) {
                    result.addAll(documents);
                    logMessage("    Файл: " + files[i].getName() + " - Ok. Количество документов для верификации: " + documents.size(), true);
                } else {
                    logMessage("    Файл: " + files[i].getName() + " - Ошибка. ", true);
                }
            }
        }
        if (result.isEmpty()) fail(1, null);
        logMessage("    Всего документов для верификации: " + result.size(), true);
        return result;
    }

    /**
     * The indicator is stopped in the finally block, so it also stops when fail throws. Because
     * fail always throws, the call at 105 is reached only when the error is not an
     * invalid-client-type error.
     */
    private XmlNode sendRequest(List documents) {
        logMessage("Отправка запроса. Поиск документов для подписи...", false);
        System.out.print("Отправка запроса. Поиск документов для подписи...");
        ProgressIndicator indicator = new ProgressIndicator();
        XmlNode xml = null;
        indicator.start();
        try {
            xml = ServiceApi.getDocumentContents(documents);
        } catch (Exception e) {
            if (ClientErrors.isInvalidClientType(e)) {
                SignKey key = keys[0];
                fail(2, "Ключ " + key + ", '" + key.getContainerName() + "' не может быть использован для верификации документов");
            }
            fail(2, e.getMessage());
        } finally {
            indicator.stop();
        }
        return xml;
    }

    /**
     * Only the first "documents" node that holds at least one "doc" is returned. Per-document
     * "error" nodes are only logged. A top-level "error" is kept, the last one winning, and is
     * raised only if no documents were found. For example, the children [error "X", documents with
     * no doc] end in fail(2, "X"), and a reply with neither ends in fail(3) with the full reply.
     * The logged count is the server's attribute, not the list size.
     */
    private List parseDocuments(XmlNode document) {
        logDebug(document.toString());

        final Vector nodes = document.getChildren();
        String errorMessage = null;

        for (int i = 0; i < nodes.size(); i++) {
            XmlNode node = (XmlNode) nodes.get(i);
            String nodeName = node.getName();
            if ("error".equalsIgnoreCase(nodeName)) {
                errorMessage = node.getText();
            } else if ("documents".equalsIgnoreCase(nodeName)) {
                final List resultDocuments = new ArrayList();
                final Vector documentNodes = node.getChildren();
                for (int k = 0; k < documentNodes.size(); k++) {
                    XmlNode documentNode = (XmlNode) documentNodes.get(k);
                    if ("error".equalsIgnoreCase(documentNode.getName())) {
                        String message = documentNode.getText();
                        String filter = documentNode.getAttributeOrDefault("filter", "");
                        log.error(message + ". Параметры поиска документа: " + filter, null);
                    } else if ("doc".equalsIgnoreCase(documentNode.getName())) {
                        KeyConfig doc = new KeyConfig();
                        doc.setId(documentNode.getAttribute("id"));
                        doc.setType(documentNode.getAttribute("type"));
                        doc.setName(documentNode.getAttribute("name"));
                        doc.setFilter(documentNode.getAttributeOrDefault("filter", ""));
                        doc.setContent(documentNode.getText());
                        resultDocuments.add(doc);
                    }
                }
                if (!resultDocuments.isEmpty()) {
                    logMessage("    Найдено документов: " + node.getAttribute("count"), true);
                    return resultDocuments;
                }
            }
        }

        if (errorMessage != null) {
            fail(2, errorMessage);
        }

        fail(3, "Некорректный ответ с сервера: " + document.toString());
        return null;
    }

    /**
     * Removal goes through the iterator, so the list must be modifiable; the ArrayList built by
     * parseDocuments is. The first rule that returns a reason removes the document, and the
     * remaining rules are not checked.
     */
    private void removeUnmatchedDocuments(List docsForSign) throws IOException {
        int count = 0;

        Iterator iter = docsForSign.iterator();
        while (iter.hasNext()) {
            KeyConfig doc = (KeyConfig) iter.next();
            List rules = VerificationRules.getRulesForForm(doc.getType()).getExtraCodes();
            for (int i = 0; i < rules.size(); i++) {
                int filterType = ((Integer) rules.get(i)).intValue();
                String reason = applyFilter(doc, filterType);
                if (reason != null) {
                    log.error("Документ '" + doc.getName() + "' ID " + doc.getId() + " не соответствует файлу верификации и не будет подписан. (" + reason + ")", null);
                    iter.remove();
                    count += 1;
                    break;
                }
            }
        }

        if (count > 0) {
            logMessage("Отфильтровано " + count + " документов, не соответствующих файлам верификации", true);
        }
    }

    /**
     * Code 1 is the only supported code. Any other code throws IllegalArgumentException, which run
     * turns into an Exception that stops the whole run.
     */
    private String applyFilter(KeyConfig doc, int filterType) throws IOException {
        String reason;
        switch (filterType) {
            case 1:
                reason = checkRcptInn(doc);
                break;
            default:
                throw new IllegalArgumentException("Unsupported filter type: " + filterType);
        }
        return reason;
    }

    /**
     * A null result means the document passes. A payment passes when its filter carries a
     * non-blank RCPT_INN or its RCPT_ACCOUNT starts with any listed prefix. For example, the
     * filter "x RCPT_INN=  y" gives an empty group after trimming, so the account is checked. With
     * an empty prefix list, every payment without an INN is rejected.
     */
    private String checkRcptInn(KeyConfig doc) throws IOException {
        if (!"doc/payment".equals(doc.getType()))
            throw new IllegalArgumentException("RCPT_INN filter is supported only for \"doc/payment\"");
        Matcher matcher = rcptInnPattern.matcher(doc.getFilter());
        if (matcher.matches() && matcher.group(1) != null && matcher.group(1).trim().length() > 0) {
            return null;
        }
        String rcptAccount = TextUtil.parseDocument(doc.getContent()).getString("RCPT_ACCOUNT");
        for (int j = 0; j < nonresidentPrefixes.size(); j++) {
            String nonresidentAccountPrefix = (String) nonresidentPrefixes.get(j);
            if (rcptAccount.startsWith(nonresidentAccountPrefix)) {
                return null;
            }
        }
        return "Получатель платежа - резидент, но поле RCPT_INN в файле верификации не заполнено";
    }

    /**
     * Every key signs every document. The signed set holds "DOC"+id, so a document accepted under
     * several keys is counted once; for example, 2 keys and 3 successful documents give a total of
     * 3. Any result that is not an Exception is reported as OK, including null when the id is
     * absent from the reply.
     */
    private void signDocuments(List docsForSign) throws Exception {
        if (docsForSign.size() == 0) {
            logMessage("Нет документов для подписи", true);
            return;
        }

        logMessage("Подпись документов:", true);

        final Set signed = new HashSet();
        // sign across all keys
        for (int i = 0; i < keys.length; i++) {
            SignKey key = keys[i];
            logMessage("Подпись документов ключом " + key + ", '" + key.getContainerName() + "':", true);
            // The session has to be switched to this key before groupSign, because groupSign signs
            // through signerSession.
            ClientKeystoreLoader.initCryptoEngine(signerSession, key);
            System.out.print("Отправка запроса...");
            ProgressIndicator pi = new ProgressIndicator();
            Hashtable signResults;
            pi.start();
            try {
                signResults = sendSignRequest(key, docsForSign);
            } finally {
                pi.stop();
            }
            // process results for current key
            for (Iterator iter = docsForSign.iterator(); iter.hasNext(); ) {
                KeyConfig doc = (KeyConfig)iter.next();
                String docId = "DOC" + doc.getId();
                Object result = signResults.get(docId);
                logDebug(result);
                System.out.print("    ");
                String message = "Подпись документа '" + doc.getName() + "', ID " + doc.getId() + ". ";
                if (result instanceof Exception) {
                    TextUtil.logError(message + "Ошибка.", (Exception)result);
                } else {
                    logMessage(message + "OK", true);
                    signed.add(docId);
                }
            }
        }

        logMessage("Подпись документов завершена. Итого подписано: " + signed.size(), true);
    }

    /**
     * The time is fetched once per key and is both signed and sent as TS. Batch entries are named
     * "DOC"+id, the same names signDocuments looks up in the returned table.
     */
    private Hashtable sendSignRequest(SignKey key, List docsForSign) throws Exception {
        String time = null;
        try {
            time = ServiceApi.getTime();
        } catch (Exception e) {
            if (ClientErrors.isInvalidClientType(e)) {
                fail(2, "Ключ " + key + ", '" + key.getContainerName() + "' не может быть использован для подписи документов");
            }
            fail(2, e.getMessage());
        }
        final BatchRequest batch = new BatchRequest();
        final Properties paramsSign = new Properties();
        // The same Properties object is shared by every entry in the batch.
        paramsSign.setProperty("Format", "gzip");

        List preparedDocs = groupSign(docsForSign, time);
        for (Iterator iter = preparedDocs.iterator(); iter.hasNext(); ) {
            KeyContext context = (KeyContext) iter.next();
            KeyConfig doc = context.getConfig();
            final NamedContent signMessage = new NamedContent("type");
            signMessage.putString("CT", doc.getType());
            signMessage.putString("ID", doc.getId());
            signMessage.putString("SIGD", context.getSignature());
            signMessage.putString("TS", time);
            batch.add("DOC" + doc.getId(), "SIGN_DOC", paramsSign, signMessage);
        }

        return batch.sendCombined();
    }

    /**
     * All documents are signed in a single groupCmsSign call, and each signature is hex-encoded
     * before it is stored in its KeyContext.
     */
    private List groupSign(List docsForSign, String time) throws Exception {
        List preparedDocs = null;
        byte[][] datas = new byte[docsForSign.size()][];

        for (int i = 0; i < docsForSign.size(); i++) {
            KeyConfig doc = (KeyConfig)docsForSign.get(i);
            logMessage("Подписываем документ: " + "тип=" + doc.getType() + ", id=" + doc.getId(), false);
            // The signed bytes are the content in Cp1251 followed by the time in the platform
            // default charset. For example, content "A" and time "T" give 0x41 0x54. The same time
            // string is sent as TS, so both must come from one getTime call.
            try (ByteArrayOutputStream toSign = new ByteArrayOutputStream()) {
                // getBytes with a named charset throws UnsupportedEncodingException, an
                // IOException, if Cp1251 is unavailable; it propagates out of run unchanged.
                byte[] tmpArr = doc.getContent().getBytes("Cp1251");
                toSign.write(tmpArr, 0, tmpArr.length);
                tmpArr = time.getBytes();
                toSign.write(tmpArr, 0, tmpArr.length);
                datas[i] = toSign.toByteArray();
            }
        }

        byte[][] signs = signerSession.groupCmsSign(datas);
        preparedDocs = new ArrayList();
        for (int i = 0; i < docsForSign.size(); i++) {
            KeyConfig doc = (KeyConfig)docsForSign.get(i);
            // signs[i] is taken to belong to docsForSign index i, so the list order must not
            // change between building datas and this loop.
            preparedDocs.add(new KeyContext(doc, TextUtils.toHex(signs[i])));
        }
        return preparedDocs;
    }

    private void logMessage(String message, boolean printToConsole) {
        log.logInfo(message, printToConsole);
    }

    /**
     * The check is made before calling debug, but callers build their argument beforehand, so
     * parseDocuments still formats the whole reply when debug is off.
     */
    private void logDebug(Object data) {
        if (log.isDebugEnabled()) {
            log.debug(data);
        }
    }

    /**
     * By the callers, type 1 means no usable verification files, type 2 a service or request
     * error, and type 3 an unreadable server reply.
     */
    private void fail(int type, String message) {
        StringBuffer errorMessage = new StringBuffer();
        switch (type) {
            case 1:
                errorMessage.append("В директории '").append(directory.getAbsolutePath());
                errorMessage.append("' нет подходящих файлов для верификации");
                break;
            case 2:
            case 3:
                errorMessage.append(message);
                break;
            default:
                break;
        }
        // Every path throws, so fail never returns normally; the return statements after its calls
        // exist only to end the method. Types 2 and 3 copy the given message, type 1 builds its
        // own, and any other type yields an empty message.
        throw new RuntimeException(errorMessage.toString());
    }

    /**
     * The path is the configured root directory plus conf/nonresident_account_prefixes.txt. This
     * runs during class initialisation, so an exception here surfaces as
     * ExceptionInInitializerError on first use of the class.
     */
    private static List loadNonresidentPrefixes() {
        String dir = AutoClientLauncher.getSetting("root", "directory");
        String fileName = dir + File.separator + "conf" + File.separator + "nonresident_account_prefixes.txt";
        File dataFile = new File(fileName);
        if (dataFile.exists() && dataFile.isFile()) {
            return new LineFileReader(dataFile).readEntries();
        }
        return new ArrayList();
    }

}
