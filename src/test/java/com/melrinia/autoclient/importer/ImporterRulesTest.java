package com.melrinia.autoclient.importer;

import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ImporterRulesTest {

    @Test
    void batchesTakeUpToTheSizeInOrder() {
        BatchIterator batches = new BatchIterator(Arrays.asList(1, 2, 3, 4, 5), 2);
        assertTrue(batches.hasNext());
        assertEquals(List.of(1, 2), batches.getBatch());
        assertTrue(batches.hasNext());
        assertEquals(List.of(3, 4), batches.next());
        assertTrue(batches.hasNext());
        assertEquals(List.of(5), batches.getBatch());
        assertFalse(batches.hasNext());
        assertFalse(new BatchIterator(Arrays.asList(1, 2), 0).hasNext());
    }

    @Test
    void readsOneDocumentOrAnArrayUnderEachFile() throws Exception {
        String json = "{\"a.txt\": {\"docId\": 42, \"docType\": \"doc/payment\", \"docName\": \"P\", \"docNum\": \"1\","
                + " \"docDate\": \"01.12.2026\", \"docContent\": \"X\", \"attachments\": [\"s.pdf\"], \"state\": \"SAVED\","
                + " \"extra\": {\"x\": [1]}, \"draft\": false},"
                + " \"b.txt\": [{\"state\": \"ERROR\", \"message\": \"bad\", \"docNum\": \"2\", \"draft\": false},"
                + " {\"docId\": \"7\", \"docType\": \"doc/payment\", \"attachments\": [], \"draft\": true}]}";
        try (JsonDocumentReader reader = new JsonDocumentReader(json)) {
            reader.beginObject();
            DocumentIterator iterator = new DocumentIterator(reader);

            DocumentEntry a = iterator.nextEntry();
            assertEquals("a.txt", a.getKey());
            assertEquals(0, a.getIndex());
            ImportResult doc = a.getDocument();
            assertFalse(doc.isError());
            assertEquals("42", doc.getFile());
            assertEquals("X", doc.getToken());
            assertEquals("doc/payment", doc.getAlias());
            assertEquals(List.of("s.pdf"), doc.getAttachments());
            assertTrue(doc.hasToken());

            DocumentEntry b0 = iterator.nextEntry();
            assertEquals("b.txt", b0.getKey());
            assertEquals(0, b0.getIndex());
            assertTrue(b0.getDocument().isError());
            assertEquals("bad", b0.getDocument().getMessage());
            assertEquals("2", b0.getDocument().getDocNum());
            assertFalse(b0.getDocument().hasToken());

            DocumentEntry b1 = (DocumentEntry) iterator.next();
            assertEquals("b.txt", b1.getKey());
            assertEquals(1, b1.getIndex());
            assertEquals("7", b1.getDocument().getFile());
            assertTrue(b1.getDocument().isEnabled());

            assertFalse(iterator.hasNext());
            reader.endObject();
        }
    }
}
