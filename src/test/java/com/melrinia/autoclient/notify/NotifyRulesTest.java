/*
 * Feeds small import files to the notification parser and the report builder. Each case writes a
 * file with CRLF line ends in Cp1251 and parses it. It then checks the message titles, the
 * recognized flag or the exception text. The last case builds a report with a fixed end time and
 * checks its duration line.
 */
package com.melrinia.autoclient.notify;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class NotifyRulesTest {

    @TempDir
    Path dir;

    private ImportFileParser parse(String text) throws Exception {
        // The nanosecond suffix gives each call its own file, since one test parses several texts
        // into the same folder.
        File file = dir.resolve("f" + System.nanoTime() + ".txt").toFile();
        Files.write(file.toPath(), text.replace("\n", "\r\n").getBytes("Cp1251"));
        ImportFileParser parser = new ImportFileParser();
        parser.parse(file);
        return parser;
    }

    private static List<String> titles(ImportFileParser parser) {
        List<String> titles = new ArrayList<>();
        for (Object m : parser.messages) {
            titles.add(((ImportMessage) m).getTitle());
        }
        return titles;
    }

    @Test
    void parserMakesOneMessagePerRecordOfEachBudgetType() throws Exception {
        // Three blocks, each with one field, are expected to give three messages in file order;
        // the second expected title is a fixed text, not a field value.
        ImportFileParser codes = parse("Content-Type=doc/budget_code_add_order\n\nREF_NAME=Справочник\n\nREF_STATUS=1\n\nCODE=0102\n\n");
        assertTrue(codes.recognized);
        assertEquals(List.of("Справочник", "Имя бюджетного справочника не задано, будет использовано имя по умолчанию",
                "Бюджетная статья с кодом '0102'"), titles(codes));
        assertEquals(List.of("Роспись"), titles(parse("Content-Type=doc/budget_order\n\nBUDGET_NAME=Роспись\n\n")));
        assertEquals(List.of("К1", "К2"), titles(parse("Content-Type=doc/budget_calendar_item\n\nBUDGET_NAME=К1\n\nBUDGET_NAME=К2\n\n")));
        assertFalse(parse("DOC_NUM=1\n\n").recognized);
    }

    @Test
    void parserRejectsMalformedFiles() {
        Exception noCode = assertThrows(Exception.class, () -> parse("Content-Type=doc/budget_code_add_order\n\nNAME=x\n\n"));
        assertTrue(noCode.getMessage().contains("Отсутствует код бюджетной статьи (CODE)"));
        // The second block has AMOUNT but no BUDGET_NAME, so the whole file fails even though its
        // first block is complete.
        Exception noName = assertThrows(Exception.class, () -> parse("Content-Type=doc/budget_order\n\nBUDGET_NAME=a\n\nAMOUNT=1\n\n"));
        assertTrue(noName.getMessage().contains("Отсутствует наименование бюджета (BUDGET_NAME)"));
        Exception type = assertThrows(Exception.class, () -> parse("Content-Type=doc/payment\n\nDOC_NUM=1\n\n"));
        assertEquals("Неподдерживаемый тип контента: doc/payment", type.getMessage());
    }

    @Test
    void reportTellsTheDuration() {
        ImportMessage ok = new ImportMessage("Роспись");
        ok.setStatus(ImportStatus.READY);
        List results = new ArrayList();
        results.add(ok);
        long before = System.currentTimeMillis();
        ImportReport report = new ImportReport("doc/budget_order", "order.txt", results);
        // The end time is 90500 ms after a moment taken before the report exists, so the shown
        // duration is at most 00:01:30,500. A start 3 ms later gives 00:01:30,497, which is why
        // the pattern accepts 000 to 500.
        report.setEndTime(new Date(before + 90500));
        MailReport mail = report.buildReport();
        assertTrue(mail.getText().matches("(?s).*Время выполнения: 00:01:30,([0-4]\\d\\d|500)\r\n.*"), mail.getText());
    }
}
