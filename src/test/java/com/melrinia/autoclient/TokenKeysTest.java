/*
 * Tests client keys held on USB tokens, read from the token folder given through
 * MelriniaSigner.TOKENS_PROPERTY before the root is built. The first test lists five key entries.
 * It expects a serial with spaces and lower case to match TK0001, an unknown serial and an unknown
 * alias to be reported, an entry lacking a needed PIN to be skipped, and a blank token to find
 * token2 on TK0002, so that two keys sign. The second test expects three wrong configurations to
 * fail the client.
 */
package com.melrinia.autoclient;

import com.melrinia.signer.MelriniaSigner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class TokenKeysTest {

    @TempDir
    static Path dir;
    static TestRoot root;

    @BeforeAll
    static void start() throws Exception {
        // stubs/root/tokens: TK0001 needs the PIN 123456, TK0002 opens without one
        System.setProperty(MelriniaSigner.TOKENS_PROPERTY, new File("stubs/root/tokens").getAbsolutePath());
        root = new TestRoot(dir, new Properties(), "<import/>\n");
    }

    @AfterAll
    static void stop() {
        root.bank.stop();
    }

    @Test
    void tokenKeysAreFoundBySerialOrBySearchAndTheRestSkipped() throws Exception {
        // Only the first TK0001 entry carries the PIN; the third entry names the same token and
        // alias without one.
        root.client("tokens", "<key token=\" tk0001 \" pin=\"123456\" alias=\"token1\" password=\"secret5\"/>\n"
                + "<key token=\"TK0009\" alias=\"token1\" password=\"secret5\"/>\n"
                + "<key token=\"TK0001\" alias=\"token1\" password=\"secret5\"/>\n"
                + "<key token=\"\" alias=\"nosuch\" password=\"secret6\"/>\n"
                + "<key token=\"\" alias=\"token2\" password=\"secret6\"/>\n");
        root.write("clients/tokens/in/p.txt", "Content-Type=doc/payment\n\n"
                + TestRoot.payment("1", "1.00", "40702810700000000007", "40702810100000000002", "1"));

        String out = root.run(DocumentImporter::main, "tokens");

        assertTrue(out.contains("Не найден USB-токен с серийным номером 'TK0009'"), out);
        assertTrue(out.contains("Не найден ключ с алиасом nosuch"), out);
        assertTrue(out.contains("Подпись документов ключом USB-токен 'TK0001', 'token1':"), out);
        assertTrue(out.contains("Подпись документов ключом USB-токен 'TK0002', 'token2':"), out);
        // Splitting with limit -1 gives one part more than matches, so parts minus two equal to 1
        // means exactly two signing lines.
        assertEquals(1, out.split("Подпись документов ключом", -1).length - 2, out);
        // The only document in this bank got signatures from both keys, giving state 2.
        assertEquals(2, root.bank.documents().iterator().next().getState());
        String log = Files.readString(root.root.resolve("log/autoclient.log"));
        assertTrue(log.contains("Не указан PIN для USB-токена TK0001. Ключ с именем 'token1' проигнорирован"), log);
        assertTrue(log.contains("Для USB-токена с серийным номером TK0001 установлен PIN код"), log);
    }

    @Test
    void badTokenEntriesFailTheClient() throws Exception {
        // The only key entry names a token that is not present, so the client has no usable key.
        root.client("none", "<key token=\"TK0009\" alias=\"token1\" password=\"secret5\"/>\n");
        assertTrue(root.run(DocumentExporter::main, "none").contains("Аутентификационные параметры клиента не заданы или указаны некорректно"));

        // An entry with both file and token is refused.
        root.client("both", "<key file=\"" + TestRoot.KEYS + "/client1.jks\" token=\"TK0001\" alias=\"client1\" password=\"secret1\"/>\n");
        assertTrue(root.run(DocumentExporter::main, "both").contains("Должен быть указан только один параметр: 'file' или 'token'"));

        // A wrong PIN for TK0001 is refused.
        root.client("pin", "<key token=\"TK0001\" pin=\"000000\" alias=\"token1\" password=\"secret5\"/>\n");
        assertTrue(root.run(DocumentExporter::main, "pin").contains("Неверный PIN-код USB-токена 'TK0001'"));
    }
}
