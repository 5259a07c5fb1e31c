/*
 * Stand-in for the bank's HTTP service, which these machines don't have. It speaks the wire
 * protocol that the client code fixes (see the README) on both segments, "autoclient" (client type
 * 0) and "mautoclient" (type 5), keeps its documents in memory and computes every reply from what
 * the client sent: sessions, client types, imports, CMS signature checks (BouncyCastle),
 * verification matches, document, letter and statement exports.
 *
 * Start: java -cp target/autoclient.jar com.melrinia.bank.BankServer <settings file>
 */
package com.melrinia.bank;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.melrinia.autoclient.transport.ResponseParser;
import com.melrinia.content.DefaultContent;
import com.melrinia.content.NamedContent;
import com.melrinia.util.ByteEncoder;
import com.melrinia.util.Decoder;
import com.melrinia.xml.XmlNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Serves every request through one synchronized handler, so the document map, sessions, id counter
 * and recorded device prints are only touched one call at a time. The handler takes the client
 * type from the path's first segment and the service from its last segment. It answers the service
 * list and properties without a login. Every other service needs LOGIN and PASS headers. A SIG
 * header is accepted only when its verified CMS content equals the hex-decoded PASS and its
 * certificate CN equals LOGIN. Such a call stores PASS as a session, and later calls sending that
 * PASS without SIG are let in. Imported documents and letters share one id counter and map.
 * Letters are read again on each document export, and each file is added only once. Signing sets a
 * document's state to 1, or to 2 once two distinct signer keys have signed it. Statement balances
 * count only signed payments, by the time they were signed. Refusals send no body and carry
 * IBTP_CODE and a Base64 Cp1251 IBTP_MSG header.
 */
public class BankServer {
    private static final Charset CP1251 = Charset.forName("Cp1251");
    private static final String[][] SERVICES = {
            {"GET_PROPERTIES", "Properties", "Получение свойств"},
            {"GET_TIME", "Time", "Получение времени сервера"},
            {"IMPORT_DOCUMENTS", "ImportDocuments", "Импорт документов"},
            {"SIGN_DOC", "SignDoc", "Подпись документов"},
            {"GET_DOCUMENT_CONTENTS", "DocumentContents", "Поиск документов"},
            {"EXPORT_DOCUMENTS", "ExportDocuments", "Экспорт документов"},
            {"EXPORT_STATEMENTS", "ExportStatements", "Экспорт выписок"}};
    /** Fields an import block must have, by document type. */
    private static final Map<String, List<String>> REQUIRED = new HashMap<>();
    private static final Map<String, String> TYPE_NAMES = new HashMap<>();

    static {
        REQUIRED.put("doc/payment", Arrays.asList("DOC_NUM", "DOC_DATE", "AMOUNT", "PAYER_ACCOUNT", "RCPT_ACCOUNT"));
        REQUIRED.put("doc/budget_order", Arrays.asList("BUDGET_NAME"));
        REQUIRED.put("doc/budget_calendar_item", Arrays.asList("BUDGET_NAME"));
        REQUIRED.put("doc/budget_code_add_order", Arrays.asList());
        TYPE_NAMES.put("doc/payment", "Платежное поручение");
        TYPE_NAMES.put("doc/budget_order", "Бюджетная роспись");
        TYPE_NAMES.put("doc/budget_calendar_item", "Платежный календарь");
        TYPE_NAMES.put("doc/budget_code_add_order", "Бюджетный справочник статей");
        TYPE_NAMES.put("doc/letter", "Письмо из банка");
    }

    private final Properties settings;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<Long, Document> documents = new LinkedHashMap<>();
    private final Set<String> type5Logins = new HashSet<>();
    private final Set<File> letters = new HashSet<>();
    private final List<String> devicePrints = new ArrayList<>();
    private HttpServer server;
    private long nextId = 1;

    /** A document held by the bank. */
    public static class Document {
        final long id;
        final String login;
        final String type;
        final Map<String, String> fields;
        final Map<String, byte[]> attachments = new LinkedHashMap<>();
        final Set<String> signers = new HashSet<>();
        final boolean draft;
        int state;
        Date signedAt;

        Document(long id, String login, String type, Map<String, String> fields, boolean draft, int state) {
            this.id = id;
            this.login = login;
            this.type = type;
            this.fields = fields;
            this.draft = draft;
            this.state = state;
        }

        public long getId() {
            return id;
        }

        public String getLogin() {
            return login;
        }

        public int getState() {
            return state;
        }

        public boolean isDraft() {
            return draft;
        }

        public String getField(String name) {
            return fields.get(name);
        }

        /** The key=value text as UTF-16BE bytes, one Cp1251 character a byte. */
        String content() {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
            return new String(sb.toString().getBytes(java.nio.charset.StandardCharsets.UTF_16BE), CP1251);
        }

        String fileName(String extension) {
            return type.substring(type.indexOf('/') + 1) + "_" + id + extension;
        }
    }

    public BankServer(Properties settings) {
        this.settings = settings;
        for (String login : settings.getProperty("type5.logins", "").split(",")) {
            if (!login.trim().isEmpty()) {
                type5Logins.add(login.trim());
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.out.println("Usage: BankServer <settings file>");
            System.exit(2);
        }
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            settings.load(new java.io.InputStreamReader(in, "UTF-8"));
        }
        BankServer bank = new BankServer(settings);
        int port = bank.start();
        System.out.println("Bank stand-in listening on 127.0.0.1:" + port);
    }

    /** Starts on the settings' port (0: a free one) and returns the port. */
    public int start() throws Exception {
        InetSocketAddress address = new InetSocketAddress("127.0.0.1", Integer.parseInt(settings.getProperty("port", "0")));
        String keystore = settings.getProperty("https.keystore", "");
        if (keystore.isEmpty()) {
            server = HttpServer.create(address, 0);
        } else {
            char[] password = settings.getProperty("https.password", "").toCharArray();
            KeyStore store = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(store, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        }
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Collection<Document> documents() {
        return new ArrayList<>(documents.values());
    }

    /** The services whose calls carried a device print (UPXC) that decoded. */
    public synchronized List<String> devicePrintServices() {
        return new ArrayList<>(devicePrints);
    }

    /** Letters the bank sends, those not read yet: folder/<LOGIN>/<file>, key=value lines, Cp1251. */
    private void loadLetters() throws IOException {
        File[] logins = new File(settings.getProperty("letters.folder", "-")).listFiles();
        if (logins == null) {
            return;
        }
        Arrays.sort(logins);
        for (File loginDir : logins) {
            File[] files = loginDir.listFiles();
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File file : files) {
                if (file.isDirectory() || !letters.add(file)) {
                    continue; // a folder holds the attachments of the letter of the same name
                }
                Map<String, String> fields = new LinkedHashMap<>();
                try (InputStream in = new FileInputStream(file)) {
                    NamedContent content = new NamedContent();
                    content.loadCrLf(in, "Cp1251");
                    for (Object key : content.keySet()) {
                        fields.put((String) key, content.getString((String) key));
                    }
                }
                fields.putIfAbsent("DOC_DATE", new SimpleDateFormat("dd.MM.yyyy").format(new Date(file.lastModified())));
                Document letter = new Document(nextId++, loginDir.getName(), "doc/letter", fields, false, 11);
                File[] attached = new File(loginDir, file.getName().replaceFirst("\\.[^.]*$", "")).listFiles();
                for (File attachment : attached == null ? new File[0] : attached) {
                    letter.attachments.put(attachment.getName(), Files.readAllBytes(attachment.toPath()));
                }
                documents.put(letter.id, letter);
            }
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String segment = path.length > 1 ? path[1] : "";
            String pattern = path.length > 2 ? path[path.length - 1] : "";
            String clientType = "autoclient".equals(segment) ? "0" : "mautoclient".equals(segment) ? "5" : null;
            if (clientType == null) {
                fail(exchange, 404, 1, "Неизвестный адрес: " + exchange.getRequestURI());
                return;
            }
            byte[] body = readBody(exchange.getRequestBody());
            String service = serviceOf(pattern);
            if ("GET_SERVICES".equals(service)) {
                reply(exchange, "xml", services());
                return;
            }
            if ("GET_PROPERTIES".equals(service)) {
                reply(exchange, "xml", properties());
                return;
            }
            if (service == null) {
                fail(exchange, 404, 1, "Сервис не найден: " + pattern);
                return;
            }
            String login = authenticate(exchange);
            if (login == null) {
                return;
            }
            String loginType = type5Logins.contains(login) ? "5" : "0";
            if (!loginType.equals(clientType)) {
                fail(exchange, 400, 5, "SERVER: " + loginType);
                return;
            }
            String upxc = exchange.getRequestHeaders().getFirst("UPXC");
            if (upxc != null && !devicePrintDecodes(upxc)) {
                fail(exchange, 400, 1, "Некорректные данные об устройстве клиента");
                return;
            } else if (upxc != null) {
                devicePrints.add(service);
            }
            switch (service) {
                case "GET_TIME":
                    reply(exchange, "text/plain", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()).getBytes(CP1251));
                    break;
                case "IMPORT_DOCUMENTS":
                    boolean draft = "true".equals(exchange.getRequestHeaders().getFirst("SAVE-AS-DRAFT"));
                    reply(exchange, "text/plain", importDocuments(login, body, draft).getBytes(CP1251));
                    break;
                case "SIGN_DOC":
                    reply(exchange, "multi-response", signDocuments(login, body));
                    break;
                case "GET_DOCUMENT_CONTENTS":
                    reply(exchange, "xml", documentContents(login, body));
                    break;
                case "EXPORT_DOCUMENTS":
                    reply(exchange, "raw", exportDocuments(login, exchange, new String(body, CP1251)));
                    break;
                default:
                    reply(exchange, "raw", exportStatements(login, exchange));
            }
        } catch (Exception e) {
            fail(exchange, 500, 1, "Ошибка обработки запроса: " + e);
        }
    }

    private static String serviceOf(String pattern) {
        if ("ServiceList".equals(pattern)) {
            return "GET_SERVICES";
        }
        for (String[] service : SERVICES) {
            if (service[1].equals(pattern)) {
                return service[0];
            }
        }
        return null;
    }

    /** The login of a signed call, or null after refusing it. */
    private String authenticate(HttpExchange exchange) throws IOException {
        String login = exchange.getRequestHeaders().getFirst("LOGIN");
        String pass = exchange.getRequestHeaders().getFirst("PASS");
        String sig = exchange.getRequestHeaders().getFirst("SIG");
        if (login == null || pass == null) {
            fail(exchange, 401, 1, "Не указаны параметры аутентификации");
            return null;
        }
        if (sig != null) {
            Signed signed = verify(sig);
            if (signed == null || !Arrays.equals(signed.content, hex(pass)) || !login.equals(signed.login)) {
                fail(exchange, 401, 1, "Неверная подпись сессионного ключа");
                return null;
            }
            sessions.put(pass, login);
        } else if (!login.equals(sessions.get(pass))) {
            fail(exchange, 401, 3, "Сессия не найдена");
            return null;
        }
        return login;
    }

    private byte[] services() throws IOException {
        XmlNode root = new XmlNode("services");
        for (String[] service : SERVICES) {
            XmlNode node = new XmlNode("service");
            node.setAttribute("id", service[0]);
            node.setAttribute("url-pattern", service[1]);
            node.setAttribute("desc", service[2]);
            root.addChild(node);
        }
        return xml(root);
    }

    /** Every "property.<name>" setting, and docTypesAttachSupported. */
    private byte[] properties() throws IOException {
        XmlNode root = new XmlNode("response");
        XmlNode properties = new XmlNode("properties");
        for (String key : new java.util.TreeSet<>(settings.stringPropertyNames())) {
            if (key.startsWith("property.")) {
                XmlNode property = new XmlNode("property");
                property.setAttribute("name", key.substring("property.".length()));
                property.setAttribute("value", settings.getProperty(key));
                properties.addChild(property);
            }
        }
        root.addChild(properties);
        XmlNode attach = new XmlNode("docTypesAttachSupported");
        attach.setText(settings.getProperty("docTypesAttachSupported", ""));
        root.addChild(attach);
        return xml(root);
    }

    private String importDocuments(String login, byte[] zip, boolean draft) throws IOException {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.put(entry.getName(), in.readAllBytes());
            }
        }
        Set<String> attachTypes = new HashSet<>(Arrays.asList(settings.getProperty("docTypesAttachSupported", "").split(";")));
        JsonObject result = new JsonObject();
        for (Map.Entry<String, byte[]> file : entries.entrySet()) {
            if (file.getKey().contains("/") || file.getKey().contains("\\")) {
                continue; // an attachment, stored under its absolute path
            }
            InputStream in = new ByteArrayInputStream(file.getValue());
            NamedContent header = new NamedContent();
            header.loadCrLf(in, "Cp1251");
            String type = header.getString("Content-Type");
            JsonArray docs = new JsonArray();
            for (NamedContent block = read(in); block.count() > 0; block = read(in)) {
                docs.add(importBlock(login, type, block, entries, attachTypes.contains(type), draft));
            }
            if (docs.size() == 1) {
                result.add(file.getKey(), docs.get(0));
            } else if (docs.size() > 1) {
                result.add(file.getKey(), docs);
            }
        }
        return new Gson().toJson(result);
    }

    private static NamedContent read(InputStream in) throws IOException {
        NamedContent block = new NamedContent();
        block.loadCrLf(in, "Cp1251");
        return block;
    }

    private JsonObject importBlock(String login, String type, NamedContent block, Map<String, byte[]> entries,
                                   boolean attachable, boolean draft) {
        JsonObject json = new JsonObject();
        Map<String, String> fields = new LinkedHashMap<>();
        List<String> attachmentNames = new ArrayList<>();
        for (Object key : block.keySet()) {
            String name = (String) key;
            if (name.startsWith("ATTACHMENTS.")) {
                if (!block.getString(name).trim().isEmpty()) {
                    attachmentNames.add(block.getString(name).trim());
                }
            } else {
                fields.put(name, block.getString(name));
            }
        }
        json.addProperty("docType", type);
        json.addProperty("docName", TYPE_NAMES.getOrDefault(type, type));
        if (fields.get("DOC_NUM") != null) {
            json.addProperty("docNum", fields.get("DOC_NUM"));
        }
        if (fields.get("DOC_DATE") != null) {
            json.addProperty("docDate", fields.get("DOC_DATE"));
        }
        json.addProperty("draft", false);
        String error = null;
        if (!REQUIRED.containsKey(type)) {
            error = "Тип документа не поддерживается: " + type;
        } else {
            for (String field : REQUIRED.get(type)) {
                if (fields.get(field) == null || fields.get(field).trim().isEmpty()) {
                    error = "Не заполнено обязательное поле " + field;
                    break;
                }
            }
            if ("doc/budget_code_add_order".equals(type) && fields.get("REF_NAME") == null
                    && fields.get("REF_STATUS") == null && fields.get("CODE") == null) {
                error = "Не заполнено обязательное поле CODE";
            }
        }
        if (error == null && !attachmentNames.isEmpty() && !attachable) {
            error = "Вложения не поддерживаются для документов типа " + type;
        }
        List<byte[]> attachmentData = new ArrayList<>();
        for (String name : attachmentNames) {
            byte[] data = findAttachment(entries, name);
            if (data == null && error == null) {
                error = "Не найдено вложение " + name;
            }
            attachmentData.add(data);
        }
        if (error != null) {
            json.addProperty("state", "ERROR");
            json.addProperty("message", error);
            return json;
        }
        Document doc = new Document(nextId++, login, type, fields, draft, 0);
        for (int i = 0; i < attachmentNames.size(); i++) {
            doc.attachments.put(new File(attachmentNames.get(i)).getName(), attachmentData.get(i));
        }
        documents.put(doc.id, doc);
        json.addProperty("docId", doc.id);
        json.addProperty("docContent", doc.content());
        JsonArray attachments = new JsonArray();
        attachmentNames.forEach(attachments::add);
        json.add("attachments", attachments);
        json.addProperty("state", "SAVED");
        json.addProperty("draft", draft);
        return json;
    }

    private static byte[] findAttachment(Map<String, byte[]> entries, String name) {
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            String entryName = entry.getKey().replace('\\', '/');
            if (entryName.equals(name) || entryName.endsWith("/" + name.replace('\\', '/'))) {
                return entry.getValue();
            }
        }
        return null;
    }

    private byte[] signDocuments(String login, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (DefaultContent request : contents(body)) {
            NamedContent status = new NamedContent();
            String error = null;
            Document doc = null;
            try {
                doc = documents.get(Long.valueOf(request.getString("ID")));
            } catch (NumberFormatException ignored) {
            }
            Signed signed = request.getString("SIGD") == null ? null : verify(request.getString("SIGD"));
            if (doc == null || !doc.login.equals(login)) {
                error = "Документ ID " + request.getString("ID") + " не найден";
            } else if (doc.draft) {
                error = "Черновик документа не может быть подписан";
            } else if (!doc.type.equals(request.getString("CT"))) {
                error = "Тип документа не совпадает: " + request.getString("CT");
            } else if (signed == null || !login.equals(signed.login)
                    || !Arrays.equals(signed.content, signedBytes(doc, true, request.getString("TS")))
                    && !Arrays.equals(signed.content, signedBytes(doc, false, request.getString("TS")))) {
                error = "Подпись документа ID " + doc.id + " неверна";
            }
            if (error != null) {
                status.putString("code", "1");
                status.putString("msg", error);
                status.store(out, "Cp1251");
                continue;
            }
            doc.signers.add(signed.key);
            doc.state = doc.signers.size() >= 2 ? 2 : 1;
            doc.signedAt = new Date();
            status.putString("code", "0");
            status.store(out, "Cp1251");
            NamedContent data = new NamedContent();
            data.putString("ST", String.valueOf(doc.state));
            data.store(out, "Cp1251");
        }
        out.write('\n');
        return out.toByteArray();
    }

    /** Contents one after another, as the client writes a list of them. */
    private static List<DefaultContent> contents(byte[] body) throws IOException {
        return (List<DefaultContent>) ResponseParser.parse("multi-response", new ByteArrayInputStream(body));
    }

    /**
     * The document's content, its attachments in order (as the import signs) or none (as verify
     * signs), then the time the client signed with.
     */
    private static byte[] signedBytes(Document doc, boolean withAttachments, String timestamp) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(doc.content().getBytes(CP1251));
        for (byte[] attachment : withAttachments ? doc.attachments.values() : new ArrayList<byte[]>()) {
            bytes.write(attachment);
        }
        bytes.write(String.valueOf(timestamp).getBytes());
        return bytes.toByteArray();
    }

    private byte[] documentContents(String login, byte[] body) throws IOException {
        XmlNode root = new XmlNode("response");
        List<DefaultContent> blocks = contents(body);
        if (blocks.isEmpty()) {
            XmlNode error = new XmlNode("error");
            error.setText("Нет параметров поиска документов");
            root.addChild(error);
            return xml(root);
        }
        XmlNode found = new XmlNode("documents");
        int count = 0;
        for (DefaultContent block : blocks) {
            String dt = String.valueOf(block.getString("DT"));
            String type = dt.startsWith("doc/") ? dt : "doc/" + dt;
            StringBuilder filter = new StringBuilder();
            for (Object key : block.keySet()) {
                filter.append(filter.length() > 0 ? " " : "").append(key).append('=').append(block.getString((String) key));
            }
            boolean matched = false;
            for (Document doc : documents.values()) {
                if (doc.login.equals(login) && doc.type.equals(type) && matches(doc, block)) {
                    XmlNode node = new XmlNode("doc");
                    node.setAttribute("id", String.valueOf(doc.id));
                    node.setAttribute("type", doc.type);
                    node.setAttribute("name", TYPE_NAMES.getOrDefault(doc.type, doc.type) + " N " + doc.fields.getOrDefault("DOC_NUM", ""));
                    node.setAttribute("filter", filter.toString());
                    node.setText(doc.content());
                    found.addChild(node);
                    matched = true;
                    count++;
                }
            }
            if (!matched) {
                XmlNode error = new XmlNode("error");
                error.setAttribute("filter", filter.toString());
                error.setText("Документ не найден");
                found.addChild(error);
            }
        }
        found.setAttribute("count", String.valueOf(count));
        root.addChild(found);
        return xml(root);
    }

    private static boolean matches(Document doc, DefaultContent block) {
        for (Object key : block.keySet()) {
            if (!"DT".equals(key) && !String.valueOf(block.getString((String) key)).equals(doc.fields.get(key))) {
                return false;
            }
        }
        return true;
    }

    private byte[] exportDocuments(String login, HttpExchange exchange, String existing) throws Exception {
        String type = exchange.getRequestHeaders().getFirst("DT");
        String format = exchange.getRequestHeaders().getFirst("FORMAT");
        Set<String> states = new HashSet<>(Arrays.asList(String.valueOf(exchange.getRequestHeaders().getFirst("STATUS")).split(";")));
        Date begin = parseDate(exchange.getRequestHeaders().getFirst("BDATE"), false);
        Date end = parseDate(exchange.getRequestHeaders().getFirst("EDATE"), true);
        Set<String> present = new HashSet<>(Arrays.asList(existing.split("\t")));
        String extension = "pdf".equals(format) ? ".pdf" : ".txt";
        loadLetters();
        List<Document> selected = new ArrayList<>();
        for (Document doc : documents.values()) {
            Date date = parseDate(doc.fields.get("DOC_DATE"), false);
            if (doc.login.equals(login) && doc.type.equals(type) && states.contains(String.valueOf(doc.state))
                    && date != null && !date.before(begin) && !date.after(end) && !present.contains(doc.fileName(extension))) {
                selected.add(doc);
            }
        }
        if (selected.isEmpty()) {
            return new byte[0];
        }
        if ("csv".equals(format)) {
            Set<String> columns = new LinkedHashSet<>();
            selected.forEach(doc -> columns.addAll(doc.fields.keySet()));
            StringBuilder csv = new StringBuilder("ID;STATE;" + String.join(";", columns) + "\r\n");
            for (Document doc : selected) {
                csv.append(doc.id).append(';').append(doc.state);
                columns.forEach(column -> csv.append(';').append(doc.fields.getOrDefault(column, "")));
                csv.append("\r\n");
            }
            return csv.toString().getBytes(CP1251);
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        for (Document doc : selected) {
            StringBuilder text = new StringBuilder();
            if ("pdf".equals(format)) {
                text.append(TYPE_NAMES.getOrDefault(doc.type, doc.type)).append(" (ID ").append(doc.id).append(")\r\n\r\n");
                doc.fields.forEach((k, v) -> text.append(k).append(": ").append(v).append("\r\n"));
            } else {
                text.append("Content-Type=").append(doc.type).append("\r\n\r\n");
                doc.fields.forEach((k, v) -> text.append(k).append('=').append(v).append("\r\n"));
                text.append("\r\n");
            }
            files.put(doc.fileName(extension), text.toString().getBytes(CP1251));
            if (!doc.attachments.isEmpty()) {
                // the attachments go in a folder named after the document: its entry, then its files
                String folder = doc.fileName("/");
                files.put(folder, new byte[0]);
                doc.attachments.forEach((name, data) -> files.put(folder + name, data));
            }
        }
        return zip(files);
    }

    /** A signed payment's movement on one account, at the time it was signed. */
    private static class Movement {
        final Document doc;
        final boolean debit;
        final BigDecimal amount;

        Movement(Document doc, boolean debit) {
            this.doc = doc;
            this.debit = debit;
            this.amount = new BigDecimal(doc.fields.get("AMOUNT").trim().replace(',', '.'));
        }
    }

    private byte[] exportStatements(String login, HttpExchange exchange) throws Exception {
        boolean minutes = "true".equals(exchange.getRequestHeaders().getFirst("EXTRACT-FOR-LAST-MINUTES"));
        Date begin = parseDate(exchange.getRequestHeaders().getFirst("BDATE"), false);
        Date end = parseDate(exchange.getRequestHeaders().getFirst("EDATE"), !minutes);
        String format = exchange.getRequestHeaders().getFirst("EXP-FORMAT");
        boolean oneFile = "true".equals(exchange.getRequestHeaders().getFirst("EXPORT-ONE-FILE-1C")) && "1c".equals(format);
        boolean ignoreEmpty = "true".equals(exchange.getRequestHeaders().getFirst("IGNORE-EMPTY-OVERTURNS"));
        if (begin == null || end == null || format == null) {
            throw new IllegalArgumentException("Некорректные параметры выписки");
        }
        Set<String> accounts = new LinkedHashSet<>();
        String accountsJson = exchange.getRequestHeaders().getFirst("ACCOUNTS");
        if (accountsJson == null) {
            // every account of the login: the register, then the payer accounts of its payments
            for (String account : settings.getProperty("accounts." + login, "").split(",")) {
                if (!account.trim().isEmpty()) {
                    accounts.add(account.trim());
                }
            }
        }
        List<Document> signed = new ArrayList<>();
        for (Document doc : documents.values()) {
            if ("doc/payment".equals(doc.type) && accountsJson == null && doc.login.equals(login)) {
                accounts.add(doc.fields.get("PAYER_ACCOUNT"));
            }
            if ("doc/payment".equals(doc.type) && doc.state >= 1 && doc.signedAt != null) {
                signed.add(doc);
            }
        }
        if (accountsJson != null) {
            Map<String, List<String>> byBic = new Gson().fromJson(accountsJson, new TypeToken<Map<String, List<String>>>() {
            }.getType());
            byBic.values().forEach(accounts::addAll);
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        List<String> oneFileAccounts = new ArrayList<>();
        StringBuilder oneFileSections = new StringBuilder();
        StringBuilder oneFileDocs = new StringBuilder();
        for (String account : accounts) {
            BigDecimal opening = BigDecimal.ZERO;
            List<Movement> movements = new ArrayList<>();
            for (Document doc : signed) {
                for (boolean debit : new boolean[]{true, false}) {
                    if (account.equals(doc.fields.get(debit ? "PAYER_ACCOUNT" : "RCPT_ACCOUNT"))) {
                        Movement movement = new Movement(doc, debit);
                        if (doc.signedAt.before(begin)) {
                            opening = debit ? opening.subtract(movement.amount) : opening.add(movement.amount);
                        } else if (!doc.signedAt.after(end)) {
                            movements.add(movement);
                        }
                    }
                }
            }
            if (ignoreEmpty && movements.isEmpty()) {
                continue;
            }
            Statement statement = new Statement(account, begin, end, opening, movements);
            if (oneFile) {
                oneFileAccounts.add(account);
                oneFileSections.append(statement.accountSection1c());
                oneFileDocs.append(statement.documents1c());
            } else if ("1c".equals(format)) {
                files.put(account, (statement.header1c(Arrays.asList(account)) + statement.accountSection1c()
                        + statement.documents1c() + "КонецФайла\r\n").getBytes(CP1251));
            } else if ("ufebs".equals(format)) {
                files.put(account + ".xml", statement.ufebs());
            } else {
                files.put(account, statement.text(format, exchange.getRequestHeaders().getFirst("FORM-TYPE-PDF")).getBytes(CP1251));
            }
        }
        if (oneFile && !oneFileAccounts.isEmpty()) {
            Statement any = new Statement(oneFileAccounts.get(0), begin, end, BigDecimal.ZERO, new ArrayList<>());
            files.put("kl_to_1c.txt", (any.header1c(oneFileAccounts) + oneFileSections + oneFileDocs + "КонецФайла\r\n").getBytes(CP1251));
        }
        return zip(files);
    }

    /** One account's statement for the period, in each export format. */
    private static class Statement {
        final String account;
        final Date begin;
        final Date end;
        final BigDecimal opening;
        final List<Movement> movements;
        final SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy");

        Statement(String account, Date begin, Date end, BigDecimal opening, List<Movement> movements) {
            this.account = account;
            this.begin = begin;
            this.end = end;
            this.opening = opening;
            this.movements = movements;
        }

        BigDecimal total(boolean debit) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Movement m : movements) {
                sum = m.debit == debit ? sum.add(m.amount) : sum;
            }
            return sum;
        }

        BigDecimal closing() {
            return opening.add(total(false)).subtract(total(true));
        }

        String header1c(List<String> accounts) {
            StringBuilder sb = new StringBuilder("1CClientBankExchange\r\nВерсияФормата=1.02\r\nКодировка=Windows\r\n"
                    + "Отправитель=Банк\r\nПолучатель=Бухгалтерия\r\nДатаСоздания=" + date.format(new Date()) + "\r\n"
                    + "ДатаНачала=" + date.format(begin) + "\r\nДатаКонца=" + date.format(end) + "\r\n");
            accounts.forEach(a -> sb.append("РасчСчет=").append(a).append("\r\n"));
            return sb.toString();
        }

        String accountSection1c() {
            return "СекцияРасчСчет\r\nДатаНачала=" + date.format(begin) + "\r\nДатаКонца=" + date.format(end)
                    + "\r\nРасчСчет=" + account + "\r\nНачальныйОстаток=" + opening.toPlainString()
                    + "\r\nВсегоПоступило=" + total(false).toPlainString() + "\r\nВсегоСписано=" + total(true).toPlainString()
                    + "\r\nКонечныйОстаток=" + closing().toPlainString() + "\r\nКонецРасчСчет\r\n";
        }

        String documents1c() {
            StringBuilder sb = new StringBuilder();
            for (Movement m : movements) {
                Map<String, String> f = m.doc.fields;
                sb.append("СекцияДокумент=Платежное поручение\r\nНомер=").append(f.get("DOC_NUM"))
                        .append("\r\nДата=").append(f.get("DOC_DATE"))
                        .append("\r\nСумма=").append(m.amount.toPlainString())
                        .append("\r\nПлательщикСчет=").append(f.get("PAYER_ACCOUNT"))
                        .append("\r\nПлательщик=").append(f.getOrDefault("PAYER_NAME", ""))
                        .append("\r\nПолучательСчет=").append(f.get("RCPT_ACCOUNT"))
                        .append("\r\nПолучатель=").append(f.getOrDefault("RCPT_NAME", ""))
                        .append("\r\nПолучательИНН=").append(f.getOrDefault("RCPT_INN", ""))
                        .append("\r\nНазначениеПлатежа=").append(f.getOrDefault("PURPOSE", ""))
                        .append(m.debit ? "\r\nДатаСписано=" : "\r\nДатаПоступило=").append(date.format(m.doc.signedAt))
                        .append("\r\nКонецДокумента\r\n");
            }
            return sb.toString();
        }

        /** ibank2 (key=value blocks), csv, stf (tab-separated) or pdf (a plain text rendering). */
        String text(String format, String formType) {
            String sep = "csv".equals(format) ? ";" : "\t";
            StringBuilder sb = new StringBuilder();
            if ("ibank2".equals(format)) {
                sb.append("Content-Type=doc/statement\r\nACCOUNT=").append(account).append("\r\nBDATE=").append(date.format(begin))
                        .append("\r\nEDATE=").append(date.format(end)).append("\r\nOPENING_BALANCE=").append(opening.toPlainString())
                        .append("\r\nCLOSING_BALANCE=").append(closing().toPlainString()).append("\r\n\r\n");
                for (Movement m : movements) {
                    sb.append("DOC_ID=").append(m.doc.id).append("\r\nDOC_NUM=").append(m.doc.fields.get("DOC_NUM"))
                            .append("\r\nDOC_DATE=").append(m.doc.fields.get("DOC_DATE"))
                            .append(m.debit ? "\r\nDEBIT=" : "\r\nCREDIT=").append(m.amount.toPlainString())
                            .append("\r\nPAYER_ACCOUNT=").append(m.doc.fields.get("PAYER_ACCOUNT"))
                            .append("\r\nRCPT_ACCOUNT=").append(m.doc.fields.get("RCPT_ACCOUNT")).append("\r\n\r\n");
                }
                return sb.toString();
            }
            if ("pdf".equals(format)) {
                sb.append("Выписка по счету ").append(account).append(" (форма ").append(formType).append(")\r\n");
            }
            sb.append(String.join(sep, "Счет", account, "с", date.format(begin), "по", date.format(end),
                    "Входящий остаток", opening.toPlainString(), "Исходящий остаток", closing().toPlainString())).append("\r\n");
            for (Movement m : movements) {
                sb.append(String.join(sep, String.valueOf(m.doc.id), m.doc.fields.get("DOC_NUM"), m.doc.fields.get("DOC_DATE"),
                        m.debit ? "Дебет" : "Кредит", m.amount.toPlainString(), m.doc.fields.get("PAYER_ACCOUNT"),
                        m.doc.fields.get("RCPT_ACCOUNT"))).append("\r\n");
            }
            return sb.toString();
        }

        byte[] ufebs() throws IOException {
            XmlNode root = new XmlNode("ED211");
            root.setAttribute("Acc", account);
            root.setAttribute("AbstractDate", date.format(end));
            root.setAttribute("EnterBal", opening.toPlainString());
            root.setAttribute("OutBal", closing().toPlainString());
            for (Movement m : movements) {
                XmlNode trans = new XmlNode("TransInfo");
                trans.setAttribute("DC", m.debit ? "1" : "2");
                trans.setAttribute("Sum", m.amount.toPlainString());
                trans.setAttribute("AccDocNo", m.doc.fields.get("DOC_NUM"));
                trans.setAttribute("AccDocDate", m.doc.fields.get("DOC_DATE"));
                root.addChild(trans);
            }
            return xml(root);
        }
    }

    /** dd.MM.yyyy (the day's start, or its end) or dd.MM.yyyy HH:mm:ss; null when neither. */
    private static Date parseDate(String text, boolean endOfDay) {
        if (text == null) {
            return null;
        }
        try {
            if (text.trim().length() > 10) {
                return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(text.trim());
            }
            Date day = new SimpleDateFormat("dd.MM.yyyy").parse(text.trim());
            return endOfDay ? new Date(day.getTime() + 24L * 3600 * 1000 - 1) : day;
        } catch (ParseException e) {
            return null;
        }
    }

    /** A verified CMS signature: its content, the signer's login (CN) and key. */
    private static class Signed {
        byte[] content;
        String login;
        String key;
    }

    private static Signed verify(String hexSignature) {
        try {
            CMSSignedData cms = new CMSSignedData(hex(hexSignature));
            SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
            X509CertificateHolder certificate = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
            if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate))) {
                return null;
            }
            Signed signed = new Signed();
            signed.content = (byte[]) cms.getSignedContent().getContent();
            signed.login = IETFUtils.valueToString(certificate.getSubject().getRDNs(BCStyle.CN)[0].getFirst().getValue());
            signed.key = certificate.getIssuer() + "#" + certificate.getSerialNumber();
            return signed;
        } catch (Exception e) {
            return null;
        }
    }

    /** UPXC: Base64 of the gzip of an RSA XML document. */
    private static boolean devicePrintDecodes(String upxc) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(Decoder.decode(upxc)))) {
            XmlNode rsa = XmlNode.fromReader(new java.io.InputStreamReader(in, CP1251));
            return "RSA".equals(rsa.getName());
        } catch (Exception e) {
            return false;
        }
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static byte[] readBody(InputStream in) throws IOException {
        byte[] body = in.readAllBytes();
        if (body.length == 0) {
            return body;
        }
        try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(body))) {
            return gz.readAllBytes();
        }
    }

    private static byte[] xml(XmlNode root) throws IOException {
        return ("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n" + root).getBytes(CP1251);
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void fail(HttpExchange exchange, int status, int code, String message) throws IOException {
        exchange.getResponseHeaders().set("IBTP_CODE", String.valueOf(code));
        exchange.getResponseHeaders().set("IBTP_MSG", ByteEncoder.encode(message.getBytes(CP1251)));
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
