/*
 * Integration tests that run the document importer against a local bank server and check the
 * console output, the documents the bank then holds, the report file and what is left in the
 * client's in folder. One TestRoot is shared by all four tests. It is built once in start with
 * extension lists for the bank and a base config that signs one document per request, and stop
 * shuts its bank down after the last test. Each test makes its own client folder, but the bank's
 * document list keeps growing across tests, so lookups narrow it by login and document number.
 */
package com.melrinia.autoclient;

import com.melrinia.bank.BankServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class ImportJobTest {

    @TempDir
    static Path dir;
    static TestRoot root;

    @BeforeAll
    static void start() throws Exception {
        Properties bank = new Properties();
        // The extensions test expects a.dat to be taken and d.data to be refused under the "d?t"
        // entry.
        bank.setProperty("property.file_extensions.white_list", "txt, d?t");
        bank.setProperty("property.file_extensions.black_list", "exe");
        // These bank settings are applied over TestRoot's defaults, so this white list replaces
        // the default "txt". The base sign_batch_size of 1 is why the two valid payments go out as
        // request #2 with one document and none left queued.
        root = new TestRoot(dir, bank, "<import sign_batch_size=\"1\"/>\n");
    }

    @AfterAll
    static void stop() {
        root.bank.stop();
    }

    /**
     * Returns only the bank documents whose login equals the given one, because documents created
     * by the other tests of this class stay on the same bank.
     */
    private static List<BankServer.Document> documents(String login) {
        return root.bank.documents().stream().filter(d -> d.getLogin().equals(login)).collect(Collectors.toList());
    }

    @Test
    void importsSignsWithEveryKeyAndDeletesTheFiles() throws Exception {
        // Two key entries from the same keystore with different aliases and passwords, so each
        // imported document gets two signatures.
        Path client = root.client("acme", TestRoot.key("client1.jks", "client1", "secret1")
                + TestRoot.key("client1.jks", "client1b", "secret2") + "<import create_report=\"true\"/>\n");
        // Three blocks follow one header. The first block gets an ATTACHMENTS.1 line before its
        // closing blank line, and the third has no AMOUNT, so it must fail.
        root.write("clients/acme/in/payments.txt", "Content-Type=doc/payment\n\n"
                + TestRoot.payment("1", "10.00", "40702810900000000001", "40702810100000000002", "7701000002")
                        .replace("\n\n", "\nATTACHMENTS.1=scan.pdf\n\n")
                + TestRoot.payment("2", "20.00", "40702810900000000001", "40702810100000000002", "7701000002")
                + "DOC_NUM=3\nDOC_DATE=15.12.2026\nPAYER_ACCOUNT=1\nRCPT_ACCOUNT=2\n\n");
        // The attachment is placed next to payments.txt so that the name in ATTACHMENTS.1 resolves
        // inside the in folder.
        Files.write(client.resolve("in/scan.pdf"), new byte[]{'%', 'P', 'D', 'F', 0, 1, 2});

        String out = root.run(DocumentImporter::main, "acme", "-d");

        assertTrue(out.contains("Импорт документа 'Платежное поручение' N 3 от 15.12.2026. Результат: ошибка - Не заполнено обязательное поле AMOUNT"), out);
        // Three blocks were read and two passed: numbers 1 and 2 succeed and number 3 fails.
        assertTrue(out.contains("Обработано: 3. Успешно: 2."), out);
        assertTrue(out.contains("Запрос #2 Размер пачки: 1 В очереди: 0"), out);
        List<BankServer.Document> docs = documents("CLIENT1");
        // Only the two valid payments reach the bank; the failed block is never sent.
        assertEquals(2, docs.size());
        // both keys signed each document, the attachment's bytes included in the first one's signature
        docs.forEach(d -> assertEquals(2, d.getState(), "state of " + d.getField("DOC_NUM")));

        // The report is found by its import_result_ prefix in the client folder, because the rest
        // of its name is not fixed.
        Path report = Files.list(client).filter(f -> f.getFileName().toString().startsWith("import_result_")).findFirst().get();
        List<String> lines = Files.readAllLines(report);
        // One line per block in file order, the third holding the error text after "error".
        assertEquals(3, lines.size());
        assertTrue(lines.get(0).endsWith(";doc/payment;1;15.12.2026;ok"), lines.get(0));
        assertTrue(lines.get(2).endsWith(";3;15.12.2026;error;Не заполнено обязательное поле AMOUNT"), lines.get(2));
        // Both payments.txt and scan.pdf are gone from the in folder after the run.
        assertEquals(0, client.resolve("in").toFile().listFiles().length);
    }

    @Test
    void draftsAreStoredAndNotSigned() throws Exception {
        // save_as_draft sends the payment as a draft, with the client's key still configured.
        root.client("drafts", TestRoot.key("client2.jks", "client2", "secret3") + "<import save_as_draft=\"true\"/>\n");
        root.write("clients/drafts/in/payments.txt", "Content-Type=doc/payment\n\n"
                + TestRoot.payment("7", "70.00", "40702810500000000005", "40702810100000000002", "7701000002"));

        String out = root.run(DocumentImporter::main, "drafts");

        assertTrue(out.contains("N 7 от 15.12.2026, ID="), out);
        assertTrue(out.contains("Результат: черновик"), out);
        // No signing phase runs at all for drafts.
        assertFalse(out.contains("Подпись документов:"), out);
        BankServer.Document draft = documents("CLIENT2").stream().filter(d -> "7".equals(d.getField("DOC_NUM"))).findFirst().get();
        assertTrue(draft.isDraft());
        assertEquals(0, draft.getState());
        // Unlike the signing import, the source file stays in the in folder after saving drafts.
        assertTrue(root.clients.resolve("drafts/in/payments.txt").toFile().exists());
    }

    @Test
    void extensionListsChooseTheImportFiles() throws Exception {
        // Signing is off, so only which files are read matters here.
        root.client("lists", TestRoot.key("client2.jks", "client2", "secret3") + "<import enable_sign=\"false\"/>\n");
        String file = "Content-Type=doc/payment\n\n" + TestRoot.payment("8", "1.00", "40702810500000000005", "40702810100000000002", "1");
        root.write("clients/lists/in/a.dat", file);
        root.write("clients/lists/in/b.txt", file);
        root.write("clients/lists/in/c.exe", file);
        root.write("clients/lists/in/d.data", file);
        // This file has an allowed extension but no usable content; no check is made on it.
        root.write("clients/lists/in/e.txt", "x\n");

        String out = root.run(DocumentImporter::main, "lists");

        assertTrue(out.contains("Обработка файла 'a.dat'"), out);
        assertTrue(out.contains("Обработка файла 'b.txt'"), out);
        assertTrue(out.contains("Файл 'c.exe' имеет недопустимое расширение."), out);
        assertTrue(out.contains("Файл 'd.data' имеет недопустимое расширение."), out);
    }

    @Test
    void mappedClientIsAskedBeforeSigning() throws Exception {
        root.client("mapped", TestRoot.key("client2.jks", "client2", "secret3") + "<import confirm_sign=\"true\"/>\n");
        root.write("clients/mapped/in/payments.txt", "Content-Type=doc/payment\n\n"
                + TestRoot.payment("9", "90.00", "40702810500000000005", "40702810100000000002", "7701000002"));
        // The mapping file ties the alias budget to the folder mapped, and plans to a folder that
        // is never created.
        root.write("conf/mapping.txt", "plans=other\nbudget=mapped\n");
        // This rewrites the whole config with mapping enabled while keeping the batch size.
        root.configure("<import sign_batch_size=\"1\"/>\n<clientroot path=\"" + root.clients + "\" mapping=\"true\"/>\n");
        java.io.InputStream in = System.in;
        // "x" is not a valid answer, so the prompt is expected twice before "y" is accepted.
        System.setIn(new java.io.ByteArrayInputStream("x\ny\n".getBytes()));
        String out;
        try {
            out = root.run(DocumentImporter::main, "budget");
        } finally {
            System.setIn(in);
            // The config is restored because the root is shared with the other tests of this
            // class.
            root.configure("<import sign_batch_size=\"1\"/>\n");
        }

        assertTrue(out.contains("Обработка клиентской директории: " + root.clients.resolve("mapped")), out);
        // Splitting with limit -1 keeps trailing empty parts, so the count of prompts is the
        // number of parts minus one.
        assertEquals(2, out.split("Подписать документы \\(Y/N\\)\\? ", -1).length - 1, out);
        BankServer.Document doc = documents("CLIENT2").stream().filter(d -> "9".equals(d.getField("DOC_NUM"))).findFirst().get();
        // One key signed here, giving state 1, against state 2 after the two keys in the first
        // test.
        assertEquals(1, doc.getState());
    }
}
