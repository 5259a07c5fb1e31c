/*
 * Checks that the HTTPS transport trusts the bank stub only through the certificate file named in
 * the configuration. The stub serves HTTPS from a test key store, and each call reconfigures the
 * client's transport and runs a document export over it.
 */
package com.melrinia.autoclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class HttpsTest {

    @TempDir
    static Path dir;
    static TestRoot root;

    @BeforeAll
    static void start() throws Exception {
        Properties bank = new Properties();
        bank.setProperty("https.keystore", new File("stubs/bank/server.jks").getAbsolutePath());
        bank.setProperty("https.password", "bankpass");
        root = new TestRoot(dir, bank, "");
        root.client("acme", TestRoot.key("client1.jks", "client1", "secret1"));
        // The certificate is copied into the root's conf folder, where the relative name bank.cer
        // is later resolved.
        Files.copy(new File("stubs/root/conf/bank.cer").toPath(), Files.createDirectories(dir.resolve("conf")).resolve("bank.cer"));
    }

    @AfterAll
    static void stop() {
        root.bank.stop();
    }

    private static String exportOver(String cert) throws Exception {
        root.configure("<transport url=\"https://127.0.0.1:" + root.port + "\" cert=\"" + cert + "\"/>\n");
        return root.run(DocumentExporter::main, "acme");
    }

    @Test
    void httpsTrustsTheConfiguredCertificate() throws Exception {
        // in this order: the certificate, once installed, is trusted for the rest of the process
        String untrusted = exportOver("");
        // With an empty cert the stub's certificate is not trusted, and the export reports the
        // PKIX failure in its output.
        assertTrue(untrusted.contains("PKIX path building failed"), untrusted);

        try {
            exportOver("missing.cer");
            fail("a missing certificate file must fail the start");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().matches("Certificate file .*missing.cer not found."), e.getMessage());
        }

        String trusted = exportOver("bank.cer");
        assertTrue(trusted.contains("Получение документов типа payment"), trusted);
        assertTrue(trusted.contains("Документы не найдены"), trusted);
    }
}
