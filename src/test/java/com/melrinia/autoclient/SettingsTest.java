/*
 * Tests transport and logging settings. The first test routes client calls through a small JDK
 * HttpServer acting as an HTTP proxy that wants Basic credentials. The second checks which bank
 * services record a device print and what the log holds at debug and info levels. The proxy
 * answers 407 to any request without the expected Proxy-Authorization header and counts it in
 * challenged; it relays every other request to its target URL and counts it in forwarded. Both
 * counters are static and never reset, so the checks use lower bounds only.
 */
package com.melrinia.autoclient;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class SettingsTest {
    /**
     * Header names are compared in lower case. These headers are neither copied to the relayed
     * request nor copied back, since they concern only the hop between the client and the proxy,
     * or are set by HttpURLConnection itself.
     */
    static final List<String> HOP_BY_HOP = List.of("proxy-authorization", "proxy-connection", "connection", "keep-alive",
            "host", "content-length", "transfer-encoding");

    @TempDir
    static Path dir;
    static TestRoot root;
    static HttpServer proxy;
    static final AtomicInteger challenged = new AtomicInteger();
    static final AtomicInteger forwarded = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        Properties bank = new Properties();
        bank.setProperty("property.rsa.provider.enable", "true");
        root = new TestRoot(dir, bank, "<import/>\n");
        root.client("acme", TestRoot.key("client1.jks", "client1", "secret1"));
        // Port 0 lets the system pick a free port, which the test reads back through getAddress.
        proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", SettingsTest::forward);
        proxy.start();
    }

    @AfterAll
    static void stop() {
        proxy.stop(0);
        root.bank.stop();
    }

    /** A plain HTTP proxy that wants Basic credentials. */
    private static void forward(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        // Built from the same user and password that the transport tag passes to the client.
        String expected = "Basic " + Base64.getEncoder().encodeToString("proxyuser:proxypass".getBytes());
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
            challenged.incrementAndGet();
            exchange.getResponseHeaders().set("Proxy-Authenticate", "Basic realm=\"test\"");
            // A length of -1 sends the 407 with no body.
            exchange.sendResponseHeaders(407, -1);
            exchange.close();
            return;
        }
        forwarded.incrementAndGet();
        // A proxy request carries the full target URL, so it can be opened directly. NO_PROXY
        // keeps the relay from going through any proxy set for the JVM.
        HttpURLConnection con = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(Proxy.NO_PROXY);
        con.setRequestMethod(exchange.getRequestMethod());
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            if (!HOP_BY_HOP.contains(header.getKey().toLowerCase())) {
                // Only the first value of each request header is passed on.
                con.setRequestProperty(header.getKey(), header.getValue().get(0));
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Output is enabled only when there is a body, since enabling it on a GET makes
        // HttpURLConnection send a POST.
        if (body.length > 0) {
            con.setDoOutput(true);
            try (OutputStream out = con.getOutputStream()) {
                out.write(body);
            }
        }
        int code = con.getResponseCode();
        // getInputStream throws for codes of 400 and up, so the error stream is read then. It may
        // be null, which gives an empty reply.
        InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
        byte[] reply = in == null ? new byte[0] : in.readAllBytes();
        for (Map.Entry<String, List<String>> header : con.getHeaderFields().entrySet()) {
            // getHeaderFields holds the status line under a null key, which is skipped.
            if (header.getKey() != null && !HOP_BY_HOP.contains(header.getKey().toLowerCase())) {
                exchange.getResponseHeaders().put(header.getKey(), header.getValue());
            }
        }
        // An empty reply is sent with length -1, meaning no body; otherwise the exact byte count
        // is sent.
        exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    @Test
    void callsGoThroughTheProxyWithItsCredentials() throws Exception {
        // The config is rewritten with only the transport tag, now pointing the client at the
        // proxy with credentials.
        root.configure("<transport url=\"http://127.0.0.1:" + root.port + "\" proxy_host=\"127.0.0.1\" proxy_port=\""
                + proxy.getAddress().getPort() + "\" proxy_user=\"proxyuser\" proxy_password=\"proxypass\"/>\n");
        String out = root.run(DocumentExporter::main, "acme");

        assertTrue(out.contains("Документы не найдены"), out);
        // At least one request reached the proxy without credentials and got the 407.
        assertTrue(challenged.get() >= 1);
        // GET_SERVICES, GET_PROPERTIES, the probe GET_TIME and EXPORT_DOCUMENTS
        assertTrue(forwarded.get() >= 4, String.valueOf(forwarded.get()));
    }

    @Test
    void devicePrintGoesWithItsFourServicesAndTheLogKeepsItsLevel() throws Exception {
        root.configure("<import/>\n");
        // The bank's list grows with every run, so only entries added after this count are
        // compared.
        int before = root.bank.devicePrintServices().size();
        root.write("clients/acme/in/p.txt", "Content-Type=doc/payment\n\n"
                + TestRoot.payment("1", "1.00", "40702810900000000001", "40702810100000000002", "1"));
        root.run(DocumentImporter::main, "acme");
        root.run(DocumentExporter::main, "acme");

        List<String> services = root.bank.devicePrintServices();
        // The import adds IMPORT_DOCUMENTS and SIGN_DOC, and the export adds EXPORT_DOCUMENTS, in
        // exactly this order.
        assertEquals(List.of("IMPORT_DOCUMENTS", "SIGN_DOC", "EXPORT_DOCUMENTS"), services.subList(before, services.size()));
        // TestRoot's base config writes autoclient.log at debug level.
        String debug = Files.readString(root.root.resolve("log/autoclient.log"));
        assertTrue(debug.contains(" DEBUG: Временный zip-архив"), debug);

        // The log tag here replaces the debug one, so this run writes to info.log and no DEBUG
        // line may appear there.
        root.configure("<log file=\"info.log\" level=\"info\"/>\n");
        root.run(DocumentExporter::main, "acme");
        String info = Files.readString(root.root.resolve("log/info.log"));
        assertTrue(info.contains(" INFO : Начало работы автоматического клиента версии: test"), info);
        assertFalse(info.contains("DEBUG"), info);
    }
}
