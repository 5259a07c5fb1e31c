package com.melrinia.autoclient.support;

import com.melrinia.autoclient.Settings;
import com.melrinia.content.NamedContent;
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
    void conditionalFieldsAreDroppedAndTheTypeAdded() throws Exception {
        List blocks = read("DOC_NUM=1\nDOC_DATE=01.12.2026\nAMOUNT=10.00\nPAYER_ACCOUNT=40702810900000000001\n"
                + "RCPT_ACCOUNT=40702810100000000002\nRCPT_INN=7701000001\nPURPOSE=any text\n\n"
                + "DOC_NUM=2\nDOC_DATE=01.12.2026\nAMOUNT=20.00\nPAYER_ACCOUNT=40702810900000000001\n"
                + "RCPT_ACCOUNT=40702810100000000002\nRCPT_INN=7701000001\n\n");
        assertEquals(2, blocks.size());
        NamedContent first = (NamedContent) blocks.get(0);
        assertNull(first.getString("PURPOSE"));
        assertEquals("doc/payment", first.getString("DT"));
        assertEquals("7701000001", first.getString("RCPT_INN"));
    }

    @Test
    void missingOrBlankRequiredFieldRejectsTheFile() throws Exception {
        assertNull(read("DOC_NUM=1\nDOC_DATE=01.12.2026\nPAYER_ACCOUNT=1\nRCPT_ACCOUNT=2\n\n"));
        assertNull(read("DOC_NUM=1\nDOC_DATE=01.12.2026\nAMOUNT= \nPAYER_ACCOUNT=1\nRCPT_ACCOUNT=2\n\n"));
        File wrongType = root.resolve("wrong.txt").toFile();
        Files.write(wrongType.toPath(), "Content-Type=doc/verification_letter\n\nA=1\n\n".getBytes("Cp1251"));
        assertNull(new VerificationFileReader(wrongType).readVerifications());
    }

    @Test
    void nonResidentRuleLiftsTheRecipientInnRequirement() throws Exception {
        // nonresident_rcpt_inn_required defaults to false: RCPT_INN may be missing, and the
        // signer is told to check it (extra code 1)
        List blocks = read("DOC_NUM=1\nDOC_DATE=01.12.2026\nAMOUNT=10.00\nPAYER_ACCOUNT=1\nRCPT_ACCOUNT=2\n\n");
        assertEquals(1, blocks.size());
        assertFalse(VerificationRules.getRules("doc/verification_payment").isRequired("RCPT_INN"));
        assertTrue(VerificationRules.getRules("doc/verification_payment").isRequired("AMOUNT"));
        assertEquals(List.of(1), VerificationRules.getRulesForForm("doc/payment").getExtraCodes());
    }
}
