/*
 * Tests the statement exporter over payments the bank holds from one import done in
 * signedPayments. acme pays B twice from A, 10.00 and 20.00; beta pays 5.00 from C to A; gamma
 * pays 7.00 from D to A without signing. The tests check file names by format and period, the
 * totals and layout of a 1C file, and one 1C file merged for all clients. Each test rewrites the
 * shared config with its own statement tag before running.
 */
package com.melrinia.autoclient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class StatementJobTest {
    static final String A = "40702810900000000001";
    static final String B = "40702810100000000002";
    static final String C = "40702810500000000005";
    static final String D = "40204810000000000011";
    static final String E = "40204810000000000012";

    @TempDir
    static Path dir;
    static TestRoot root;
    static Path acme;
    static Path beta;

    @BeforeAll
    static void signedPayments() throws Exception {
        Properties bank = new Properties();
        // The bank's register lists account E under BUDGET1; the merged header is expected to
        // include E besides the accounts the payments use.
        bank.setProperty("accounts.BUDGET1", E);
        root = new TestRoot(dir, bank, "<import/>\n");
        acme = root.client("acme", TestRoot.key("client1.jks", "client1", "secret1")
                + "<statement_accounts><account bic=\"044525999\" number=\"" + A + "\"/></statement_accounts>\n");
        beta = root.client("beta", TestRoot.key("client2.jks", "client2", "secret3"));
        root.write("clients/acme/in/p.txt", "Content-Type=doc/payment\n\n"
                + TestRoot.payment("1", "10.00", A, B, "1") + TestRoot.payment("2", "20.00", A, B, "1"));
        root.write("clients/beta/in/p.txt", "Content-Type=doc/payment\n\n" + TestRoot.payment("3", "5.00", C, A, "1"));
        // a client with no signed payment: its accounts come from the bank's register and its unsigned payment
        root.client("gamma", TestRoot.key("budget.jks", "budget", "secret4") + "<import enable_sign=\"false\"/>\n");
        root.write("clients/gamma/in/p.txt", "Content-Type=doc/payment\n\n" + TestRoot.payment("4", "7.00", D, A, "1"));
        // With no alias the import covers the client folders without naming one.
        root.run(DocumentImporter::main, null);
    }

    @AfterAll
    static void stop() {
        root.bank.stop();
    }

    private static String today(String pattern) {
        // Today's date in the given pattern, matching the date the exporter puts in file names.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static List<String> names(Path folder) {
        String[] names = folder.toFile().list();
        // list returns null when the folder does not exist, which becomes an empty list.
        return names == null ? List.of() : Arrays.asList(names);
    }

    @Test
    void exportsEachAccountIn1cFormat() throws Exception {
        root.configure("<statement format=\"1c\"/>\n");
        // from yesterday: the payments were signed today, even when the day turns during the run
        String out = root.run(StatementExporter::main, "acme", "-1");

        // Only the acme .txt files for account A are counted.
        List<String> files = names(acme.resolve("out/statements")).stream().filter(n -> n.endsWith(".txt") && n.startsWith(A)).toList();
        assertEquals(1, files.size(), files.toString());
        // Account, start date and today's date, all as dd-MM-yyyy, joined by underscores.
        assertTrue(files.get(0).matches(A + "_\\d\\d-\\d\\d-\\d{4}_" + today("dd-MM-yyyy") + "\\.txt"), files.toString());
        assertTrue(out.contains("  " + files.get(0)), out);
        String statement = root.read(acme.resolve("out/statements/" + files.get(0)));
        assertTrue(statement.startsWith("1CClientBankExchange\r\n"), statement);
        // A received 5.00 from beta's payment 3, while gamma's unsigned 7.00 to A is not counted.
        // A paid out 30.00, which is 10.00 plus 20.00 from acme's payments 1 and 2.
        assertTrue(statement.contains("ВсегоПоступило=5.00\r\nВсегоСписано=30.00\r\n"), statement);
        assertTrue(statement.endsWith("КонецДокумента\r\nКонецФайла\r\n"), statement);
    }

    @Test
    void mergesEveryClientsFileInOne1cFile() throws Exception {
        root.configure("<statement format=\"1c\" export_one_file_1c=\"true\"/>\n");
        // With no alias every client's statement goes into the merged file.
        String out = root.run(StatementExporter::main, null, "-1");

        assertTrue(out.contains("Выписка была экспортирована в общий файл"), out);
        // the merged file's lines end as the platform's do
        String merged = root.read(root.clients.resolve("kl_to_1c.txt")).replace(System.lineSeparator(), "\n");
        String[] lines = merged.split("\n");
        assertEquals("1CClientBankExchange", lines[0]);
        // The header runs up to the first account section.
        int headerEnd = Arrays.asList(lines).indexOf("СекцияРасчСчет");
        List<String> header = Arrays.asList(lines).subList(0, headerEnd);
        // The header lists the four accounts A, C, D and E.
        assertTrue(header.containsAll(List.of("РасчСчет=" + A, "РасчСчет=" + C, "РасчСчет=" + D, "РасчСчет=" + E)), header.toString());
        // The 1C exchange tag appears once, not once per client file.
        assertEquals(1, header.stream().filter("1CClientBankExchange"::equals).count());
        // Four account sections and four document sections; with limit -1 the count of matches is
        // parts minus one.
        assertEquals(4, merged.split("СекцияРасчСчет\n", -1).length - 1);
        assertEquals(4, merged.split("СекцияДокумент=", -1).length - 1);
        // Every account section comes before the first document section.
        assertTrue(merged.lastIndexOf("КонецРасчСчет") < merged.indexOf("СекцияДокумент="));
        // Only one end-of-file marker remains, at the end of the file.
        assertEquals(merged.indexOf("КонецФайла"), merged.lastIndexOf("КонецФайла"));
        assertTrue(merged.endsWith("КонецДокумента\nКонецФайла\n"));
    }

    @Test
    void namesTheFilesByFormatAndPeriod() throws Exception {
        root.configure("<statement format=\"pdf\"/>\n");
        root.run(StatementExporter::main, "acme");
        // A run with no period gives A_<today>.pdf, while start date 16.12.2026 with "-0" gives
        // A_2026.12.16_<today>.pdf.
        root.run(StatementExporter::main, "acme", "16.12.2026", "-0");
        assertTrue(names(acme.resolve("pdf/statements")).containsAll(List.of(
                A + "_" + today("yyyy.MM.dd") + ".pdf", A + "_2026.12.16_" + today("yyyy.MM.dd") + ".pdf")));

        root.configure("<statement format=\"ufebs\"/>\n");
        root.run(StatementExporter::main, "acme");
        // ufebs names the file by the account alone, with an .xml extension.
        assertTrue(names(acme.resolve("out/statements")).contains(A + ".xml"));

        root.configure("<statement format=\"ibank\"/>\n");
        // beta's account is C, and "-30M" yields a name ending in _30 after today's date and six
        // more digits.
        root.run(StatementExporter::main, "beta", "-30M");
        List<String> minutes = names(beta.resolve("out/statements")).stream().filter(n -> n.endsWith("_30.txt")).toList();
        assertEquals(1, minutes.size());
        assertTrue(minutes.get(0).matches(C + "_" + today("yyyyMMdd") + "\\d{6}_30\\.txt"), minutes.toString());
        // The ibank file begins with its content type and the account, using CRLF line ends.
        assertTrue(root.read(new File(beta.resolve("out/statements").toFile(), minutes.get(0)).toPath())
                .startsWith("Content-Type=doc/statement\r\nACCOUNT=" + C));
    }
}
