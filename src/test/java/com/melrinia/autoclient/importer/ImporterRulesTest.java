/*
 * Checks two importer rules: a batch size of zero yields no batch at all, and a bank reply holding
 * two entries for one file, read through the JSON reader and the document iterator, becomes two
 * log lines, one ending in ok and one ending in error with its message.
 */
package com.melrinia.autoclient.importer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ImporterRulesTest {

    @Test
    void batchSizeOfZeroGivesNoBatch() {
        assertFalse(new BatchIterator(Arrays.asList(1, 2), 0).hasNext());
    }

    @Test
    void repliesWithoutAttachmentsAndFailedDraftsAreReported(@TempDir Path dir) throws Exception {
        JsonDocumentReader reader = new JsonDocumentReader("{\"a.txt\": [{\"docId\": 5, \"docNum\": \"1\", \"draft\": false},"
                + " {\"state\": \"ERROR\", \"message\": \"no AMOUNT\", \"docNum\": \"2\", \"draft\": true}]}");
        // beginObject is called before the iterator is built, so the iterator starts inside the
        // top-level object.
        reader.beginObject();
        DocumentIterator iterator = new DocumentIterator(reader);
        // The writer is closed before the folder is read, so both lines are on disk; the only file
        // in the temporary folder is taken as the log.
        try (ImportLogWriter writer = new ImportLogWriter(dir.toFile())) {
            while (iterator.hasNext()) {
                writer.writeEntry(iterator.nextEntry().getDocument());
            }
        }

        List<String> lines = Files.readAllLines(Files.list(dir).findFirst().get());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0).endsWith(";1;;ok"), lines.get(0));
        assertTrue(lines.get(1).endsWith(";2;;error;no AMOUNT"), lines.get(1));
    }
}
