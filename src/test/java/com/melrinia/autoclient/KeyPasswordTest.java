/*
 * Tests how the document exporter handles a client's key password. A key entry without a password
 * makes it prompt on standard input and go on to export, a wrong password stops the run before any
 * export, and a bank that sets crypto type GOST refuses an RSA key. The shared root sits under an
 * "rsa" subfolder so that the second test can build its own bank and root under "gost" in the same
 * temp folder.
 */
package com.melrinia.autoclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class KeyPasswordTest {

    @TempDir
    static Path dir;
    static TestRoot root;

    @BeforeAll
    static void start() throws Exception {
        root = new TestRoot(dir.resolve("rsa"), new Properties(), "");
        // This key entry has no password attribute, which is what triggers the prompt.
        root.client("acme", "<key file=\"" + TestRoot.KEYS + "/client1.jks\" alias=\"client1\"/>\n");
    }

    @AfterAll
    static void stop() {
        root.bank.stop();
    }

    /**
     * Feeds the given text to standard input for one export run and restores the original stream
     * afterwards, even if the run throws.
     */
    private static String typed(TestRoot root, String input) throws Exception {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try {
            return root.run(DocumentExporter::main, "acme");
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void missingPasswordIsAskedForAndAWrongOneRefused() throws Exception {
        String out = typed(root, "secret1\n");
        assertTrue(out.contains("Название ключа: client1"), out);
        // Seven asterisks, one for each of the seven characters of "secret1" typed in.
        assertTrue(out.contains("Введите пароль: *******"), out);
        assertTrue(out.contains("Получение документов типа payment"), out);

        out = typed(root, "wrong\n");
        assertTrue(out.contains("Неверный пароль ключа ЭП 'client1'"), out);
        // Nothing is exported after the refusal.
        assertFalse(out.contains("Получение документов"), out);
    }

    @Test
    void keyOfACryptoTypeTheBankDoesNotAllowIsRefused() throws Exception {
        Properties gost = new Properties();
        gost.setProperty("property.client.crypto.type", "GOST");
        TestRoot other = new TestRoot(dir.resolve("gost"), gost, "");
        other.client("acme", TestRoot.key("client1.jks", "client1", "secret1"));
        try {
            String out = other.run(DocumentExporter::main, "acme");
            assertTrue(out.contains("Запрещено использовать СКЗИ типа RSA"), out);
        } finally {
            // The extra root has its own bank server, which @AfterAll does not know about, so it
            // is stopped here.
            other.bank.stop();
        }
    }
}
