/*
 * Tests the verifier. Setup imports four unsigned payments for beta, one of them with an
 * attachment, and then writes a verification file of five blocks. Four of them match imported
 * payments, and one, number 9, matches nothing on the bank. The test expects four found, one
 * filtered out by the recipient INN rule and three signed, while the payment with a blank INN to
 * an ordinary account stays at state 0.
 */
package com.melrinia.autoclient;

import com.melrinia.bank.BankServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class VerifyJobTest {
    static final String PAYER = "40702810500000000005";

    @TempDir
    static Path dir;
    static TestRoot root;

    @BeforeAll
    static void start() throws Exception {
        root = new TestRoot(dir, new Properties(), "<verify/>\n");
        // One comment line and the prefix 40807, which payment 2's recipient account starts with.
        root.write("conf/nonresident_account_prefixes.txt", "# non-residents\n40807\n");
        // Signing is off during the import, so all four payments stay at state 0 until the
        // verifier runs.
        Path client = root.client("beta", TestRoot.key("client2.jks", "client2", "secret3") + "<import enable_sign=\"false\"/>\n");
        root.write("clients/beta/in/p.txt", "Content-Type=doc/payment\n\n"
                + TestRoot.payment("1", "10.00", PAYER, "40702810100000000002", "7701000002")
                + TestRoot.payment("2", "20.00", PAYER, "40807810000000000009", "")
                + TestRoot.payment("3", "30.00", PAYER, "40702810100000000003", "")
                + TestRoot.payment("5", "50.00", PAYER, "40702810100000000002", "7701000002")
                        .replace("\n\n", "\nATTACHMENTS.1=scan.pdf\n\n"));
        Files.write(client.resolve("in/scan.pdf"), new byte[]{'%', 'P', 'D', 'F', 0, 1, 2});
        // With no alias the import covers the client folders without naming one.
        root.run(DocumentImporter::main, null);
        StringBuilder blocks = new StringBuilder("Content-Type=doc/verification_payment\n\n");
        // Each row holds number, amount, recipient account and recipient INN. PURPOSE differs from
        // the imported "Оплата" text, yet payments 1, 2 and 5 still match.
        for (String[] doc : new String[][]{{"1", "10.00", "40702810100000000002", "7701000002"},
                {"2", "20.00", "40807810000000000009", ""}, {"3", "30.00", "40702810100000000003", ""},
                {"9", "90.00", "40702810100000000003", "1"}, {"5", "50.00", "40702810100000000002", "7701000002"}}) {
            blocks.append("DOC_NUM=").append(doc[0]).append("\nDOC_DATE=15.12.2026\nAMOUNT=").append(doc[1])
                    .append("\nPAYER_ACCOUNT=" + PAYER + "\nRCPT_ACCOUNT=").append(doc[2]).append("\nRCPT_INN=").append(doc[3])
                    .append("\nPURPOSE=not compared\n\n");
        }
        Files.createDirectories(client.resolve("verify"));
        // Written directly in Cp1251 with LF line ends, unlike TestRoot.write, which converts them
        // to CRLF.
        Files.write(client.resolve("verify/v.txt"), blocks.toString().getBytes("Cp1251"));
    }

    @AfterAll
    static void stop() {
        root.bank.stop();
    }

    private static int state(String num) {
        // State of the first bank document with the given number.
        return root.bank.documents().stream().filter(d -> num.equals(d.getField("DOC_NUM"))).findFirst().get().getState();
    }

    @Test
    void signsTheMatchingDocumentsThatPassTheRecipientInnRule() throws Exception {
        String out = root.run(DocumentVerifier::main, "beta");

        assertTrue(out.contains("Количество документов для верификации: 5"), out);
        assertTrue(out.contains("Найдено документов: 4"), out);
        assertTrue(out.contains("Отфильтровано 1 документов"), out);
        // Payments 1, 2 and 5 are signed.
        assertTrue(out.contains("Итого подписано: 3"), out);
        assertEquals(1, state("1"));
        // verify signs the text without the attachment that the import signed with it
        assertEquals(1, state("5"));
        // a blank RCPT_INN passes for a non-resident account prefix only
        assertEquals(1, state("2"));
        // Payment 3 has a blank INN and an account outside the non-resident prefixes, so it stays
        // unsigned.
        assertEquals(0, state("3"));
        String log = Files.readString(root.root.resolve("log/autoclient.log"));
        // Number 9 is looked up and not found.
        assertTrue(log.contains("Документ не найден. Параметры поиска документа: DOC_NUM=9"), log);
        assertTrue(log.contains("ID 3 не соответствует файлу верификации"), log);
    }
}
