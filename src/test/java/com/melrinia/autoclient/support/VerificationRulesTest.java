/*
 * Checks that the verification reader returns null for a whole file when a required field of a
 * payment block is absent or blank, or when the content type is not a payment verification; every
 * file is written under one shared static temporary root.
 */
package com.melrinia.autoclient.support;

import com.melrinia.autoclient.Settings;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class VerificationRulesTest {

    @TempDir
    static Path root;

    @BeforeAll
    static void settings() {
        // no conf/verify.xml under the root and no verify setting: the bundled rules as they are
        Settings.put("root", "directory", root.toString());
    }

    private static List read(String blocks) throws Exception {
        File file = root.resolve("v" + System.nanoTime() + ".txt").toFile();
        Files.write(file.toPath(), ("Content-Type=doc/verification_payment\n\n" + blocks).getBytes("Cp1251"));
        return new VerificationFileReader(file).readVerifications();
    }

    @Test
    void missingOrBlankRequiredFieldRejectsTheFile() throws Exception {
        assertNull(read("DOC_NUM=1\nDOC_DATE=01.12.2026\nPAYER_ACCOUNT=1\nRCPT_ACCOUNT=2\n\n"));
        // A value of a single space counts as blank, so this block is refused just like the one
        // above that has no AMOUNT line.
        assertNull(read("DOC_NUM=1\nDOC_DATE=01.12.2026\nAMOUNT= \nPAYER_ACCOUNT=1\nRCPT_ACCOUNT=2\n\n"));
        File wrongType = root.resolve("wrong.txt").toFile();
        Files.write(wrongType.toPath(), "Content-Type=doc/verification_letter\n\nA=1\n\n".getBytes("Cp1251"));
        assertNull(new VerificationFileReader(wrongType).readVerifications());
    }
}
