/*
 * Integration tests for the export programs against a bank stub prepared once: the class setup
 * imports two payments for client acme and places a bank letter with one attached file. Each test
 * then runs DocumentExporter, LetterExporter or StatementExporter and checks its console output
 * and the files written under the client's out folder. All tests share the same bank and client
 * directory.
 */
package com.melrinia.autoclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class ExportJobsTest {

    @TempDir
    static Path dir;
    static TestRoot root;
    static Path client;

    @BeforeAll
    static void importPayments() throws Exception {
        root = new TestRoot(dir, new Properties(), "<import/>\n<letter format=\"ibank\"/>\n");
        client = root.client("acme", TestRoot.key("client1.jks", "client1", "secret1"));
        root.write("clients/acme/in/payments.txt", "Content-Type=doc/payment\n\n"
                + TestRoot.payment("11", "10.00", "40702810900000000001", "40702810100000000002", "1")
                + TestRoot.payment("12", "20.00", "40702810900000000001", "40702810100000000002", "1"));
        root.write("letters/CLIENT1/news.txt", "DOC_DATE=14.12.2026\nSUBJECT=Новости банка\n");
        root.write("letters/CLIENT1/news/rates.txt", "Курсы валют\n");
        // The importer runs with no client argument after the files are in place, so both payments
        // are in the bank before any test.
        root.run(DocumentImporter::main, null);
    }

    @AfterAll
    static void stop() {
        root.bank.stop();
    }

    @Test
    void exportsTheDocumentsAsCsv() throws Exception {
        String out = root.run(DocumentExporter::main, null, "payment", "01.12.2026", "31.12.2026", "1;2");

        assertTrue(out.contains("Получение документов типа payment за период с 01.12.2026 по 31.12.2026 в статусах 1;2"), out);
        // The file name is built from the type, the dates with dots turned into dashes and the
        // statuses as given: 01.12.2026 becomes 01-12-2026.
        String csv = root.read(client.resolve("out/documents/payment_01-12-2026_31-12-2026_1;2.txt"));
        assertTrue(csv.startsWith("ID;STATE;DOC_NUM;DOC_DATE;AMOUNT"), csv);
        // Both payments are expected in state 1 with date 15.12.2026.
        assertTrue(csv.contains(";1;11;15.12.2026;10.00;") && csv.contains(";1;12;15.12.2026;20.00;"), csv);

        // A period starting on 16.12.2026, after the payments' date, finds neither of them.
        out = root.run(DocumentExporter::main, null, "payment", "16.12.2026", "-0");
        assertTrue(out.contains("Документы не найдены"), out);
    }

    @Test
    void exportsTheBanksLettersOnce() throws Exception {
        String out = root.run(LetterExporter::main, "acme", "14.12.2026");

        assertTrue(out.contains("Получение документов типа letter за период с 14.12.2026 по"), out);
        java.io.File[] letters = client.resolve("out/letters").toFile().listFiles(java.io.File::isFile);
        // isFile leaves out the attachment folder, so only the one letter file counts.
        assertEquals(1, letters.length);
        String letter = root.read(letters[0].toPath());
        // Lines the setup wrote with \n come back ending in CRLF.
        assertTrue(letter.startsWith("Content-Type=doc/letter\r\n\r\n") && letter.contains("SUBJECT=Новости банка"), letter);
        // its attachment comes in a folder named after it
        String folder = letters[0].getName().replace(".txt", "");
        assertEquals("Курсы валют\r\n", root.read(client.resolve("out/letters/" + folder + "/rates.txt")));

        // the file already in out/letters is not sent again
        out = root.run(LetterExporter::main, "acme", "14.12.2026");
        assertTrue(out.contains("Документы не найдены"), out);
    }

    /**
     * A refused run must print the message and must not reach the start of the export.
     */
    private static void refused(TestRoot.Program program, String message, String... args) throws Exception {
        String out = root.run(program, null, args);
        assertTrue(out.contains(message), out);
        assertFalse(out.contains("Начало экспорта"), out);
    }

    @Test
    void badArgumentsAreReportedAndNothingIsExported() throws Exception {
        refused(DocumentExporter::main, "Неизвестный аргумент: letter", "payment", "letter");
        // 31.02.2026 is refused as an impossible date rather than rolled over into March.
        refused(DocumentExporter::main, "Некорректная дата: 31.02.2026", "31.02.2026");
        refused(DocumentExporter::main, "Неизвестный аргумент: 03.12.2026", "01.12.2026", "02.12.2026", "03.12.2026");
        refused(DocumentExporter::main, "Некорректный статус документа: 7", "payment", "7");
        refused(DocumentExporter::main, "Неизвестный аргумент: 5", "payment", "1;2", "5");
        // A period whose start is after its end is refused.
        refused(DocumentExporter::main, "Некорректно задан период", "02.12.2026", "01.12.2026");
        // An ISO-style date is not taken as a date and is reported as an unknown argument.
        refused(StatementExporter::main, "Неизвестный аргумент: 2026-12-01", "2026-12-01");
        refused(StatementExporter::main, "Некорректно задан период", "02.12.2026", "01.12.2026");
    }
}
