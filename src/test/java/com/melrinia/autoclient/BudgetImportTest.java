/*
 * Integration tests for imports by a client whose bank login is listed under type5.logins. Each
 * test registers its own client in a shared TestRoot, writes input files, runs a program's main
 * and checks the console output, the documents the bank stub received and the mail caught by a
 * local GreenMail SMTP server. The bank stub and the mail server start once for the class and keep
 * all data between tests, so checks filter by document name or mail subject.
 */
package com.melrinia.autoclient;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.melrinia.bank.BankServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class BudgetImportTest {

    @TempDir
    static Path dir;
    static TestRoot root;
    static GreenMail smtp;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 with dynamicPort lets the server pick a free port, which is then written into the
        // mail configuration; the GreenMail user matches the configured username and password.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp").dynamicPort())
                .withConfiguration(GreenMailConfiguration.aConfig().withUser("robot@example.com", "robot", "secret"));
        smtp.start();
        Properties bank = new Properties();
        bank.setProperty("type5.logins", "BUDGET1");
        // The recipients list sits in an XML attribute, so the angle brackets around the second
        // address are written as &lt; and &gt;.
        root = new TestRoot(dir, bank, "<import/>\n<statement format=\"csv\"/>\n<letter format=\"ibank\"/>\n<mail smtp_host=\"127.0.0.1\" smtp_port=\""
                + smtp.getSmtp().getPort() + "\" username=\"robot\" password=\"secret\" sender=\"robot@example.com\""
                + " recipients=\"accountant@example.com, Director &lt;director@example.com&gt;\"/>\n");
    }

    @AfterAll
    static void stop() {
        root.bank.stop();
        smtp.stop();
    }

    private static List<MimeMessage> mails(String subject) throws Exception {
        // Received messages accumulate across tests, so selection is by a subject substring.
        return Arrays.stream(smtp.getReceivedMessages()).filter(m -> {
            try {
                return m.getSubject().contains(subject);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toList());
    }

    private static String text(Part part) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        part.getDataHandler().writeTo(bytes);
        // Part bodies are decoded as Windows-1251 so they compare with the Cyrillic text in the
        // assertions.
        return bytes.toString("Windows-1251");
    }

    @Test
    void typeFiveClientSwitchesImportsSignsAndMailsTheReport() throws Exception {
        root.client("budget", TestRoot.key("budget.jks", "budget", "secret4"));
        root.write("clients/budget/in/order.txt", "Content-Type=doc/budget_order\n\n"
                + "BUDGET_NAME=Роспись 2027\nAMOUNT=100.00\n\nBUDGET_NAME=Уточнение 2027\nAMOUNT=5.00\n\n");

        String out = root.run(DocumentImporter::main, "budget");

        assertTrue(out.contains("Уведомления отправлены"), out);
        assertTrue(Files.readString(root.root.resolve("log/autoclient.log")).contains("Инициализация транспорта: mautoclient"));
        // Only this test's documents have names ending in 2027; the bank stub also holds documents
        // from other tests.
        List<BankServer.Document> docs = root.bank.documents().stream()
                .filter(d -> d.getField("BUDGET_NAME").endsWith("2027")).collect(Collectors.toList());
        assertEquals(2, docs.size());
        // Each document is stored under the BUDGET1 login given to the stub in start().
        docs.forEach(d -> assertEquals("BUDGET1", d.getLogin()));
        docs.forEach(d -> assertEquals(1, d.getState()));

        List<MimeMessage> mails = mails("Загрузка 'Бюджетная роспись'. Успешно");
        // one message, to both recipients (no Cyrillic local part)
        assertEquals(2, mails.size());
        // GreenMail keeps one copy per recipient, and each copy carries both addresses.
        assertEquals(2, mails.get(0).getAllRecipients().length);
        Multipart parts = (Multipart) mails.get(0).getContent();
        String body = text(parts.getBodyPart(0));
        // Body lines are CRLF-separated and the input file name stands on its own line; each
        // record's title is followed by its result line.
        assertTrue(body.startsWith("Начато: ") && body.contains("\r\norder.txt\r\n"), body);
        assertTrue(body.contains("Загрузка 'Бюджетная роспись'\r\nРоспись 2027\r\nРезультат: Подписан\r\n"), body);
        assertTrue(body.contains("Уточнение 2027\r\nРезультат: Подписан\r\n"), body);
        assertEquals("ib_imp_ok.txt", parts.getBodyPart(1).getFileName());
        // The attachment holds exactly the same text as the body.
        assertEquals(body, text(parts.getBodyPart(1)));
    }

    @Test
    void failureOfTheWholeImportGoesIntoEveryReport() throws Exception {
        // the second key's password is wrong: signing fails after both files were imported
        root.client("budget2", TestRoot.key("budget.jks", "budget", "secret4") + TestRoot.key("budget.jks", "budget", "wrong"));
        root.write("clients/budget2/in/order.txt", "Content-Type=doc/budget_order\n\nBUDGET_NAME=Роспись 2028\n\n");
        root.write("clients/budget2/in/calendar.txt", "Content-Type=doc/budget_calendar_item\n\nBUDGET_NAME=Календарь 2028\n\n");

        root.run(DocumentImporter::main, "budget2");

        // Each input file has its own document type and so its own report, and the signing failure
        // is expected in both.
        for (String type : new String[]{"Бюджетная роспись", "Платежный календарь"}) {
            List<MimeMessage> mails = mails("Загрузка '" + type + "'. Ошибка");
            assertEquals(2, mails.size(), type);
            Multipart parts = (Multipart) mails.get(0).getContent();
            assertTrue(text(parts.getBodyPart(0)).contains("Ошибка импорта файла: \"Неверный пароль ключа ЭП 'budget'\""));
            assertEquals("ib_imp_err.txt", parts.getBodyPart(1).getFileName());
        }
    }

    @Test
    void typeFiveKeyIsRefusedWhereNoRecoveryIsMade() throws Exception {
        root.client("budget3", TestRoot.key("budget.jks", "budget", "secret4"));
        // The expected message names the key by its store path and alias.
        String key = TestRoot.KEYS + "/budget.jks, 'budget'";

        assertTrue(root.run(DocumentExporter::main, "budget3").contains("Ключ " + key + " не может быть использован для экспорта документов"));
        // The same key does not stop a statement export, which goes on to request statements.
        String statements = root.run(StatementExporter::main, "budget3");
        assertFalse(statements.contains("не может быть использован"), statements);
        assertTrue(statements.contains("Получение выписок за период"), statements);
    }
}
