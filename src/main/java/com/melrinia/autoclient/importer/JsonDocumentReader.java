/*
 * Wraps a Gson streaming JsonReader over an in-memory JSON string and turns document objects into
 * ImportResult values. Callers drive it token by token: beginObject, then hasName, readName,
 * isContainerStart and readDocument (as DocumentIterator does), then endObject and close. Within a
 * document only the listed fields are kept; every other value is skipped.
 */
package com.melrinia.autoclient.importer;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class JsonDocumentReader implements AutoCloseable {

    /**
     * Field names a document may carry; any other name is ignored along with its value.
     */
    private static final Set documentFields = new HashSet(Arrays.asList("docNum", "docId",
            "docType", "docDate", "docName", "docContent", "message", "state", "attachments", "draft"));

    private final JsonReader reader;

    JsonDocumentReader(String json) {
        this.reader = new JsonReader(new BufferedReader(new StringReader(json)));
    }

    @Override
    public void close() throws IOException {
        this.reader.close();
    }

    void beginObject() throws IOException {
        this.reader.beginObject();
    }

    void endObject() throws IOException {
        this.reader.endObject();
    }

    // Documents may be grouped in an array; its brackets are consumed around the first and last element
    ImportResult readDocument() throws IOException {
        // For an array of documents, the first call consumes "[", and the call that reads the last
        // element consumes "]".
        if (this.reader.peek() == JsonToken.BEGIN_ARRAY) {
            this.reader.beginArray();
        }
        Map map = new HashMap();
        this.reader.beginObject();
        while (this.reader.hasNext()) {
            // Besides stray tokens, this branch also skips the value of any field dropped below or
            // left unread by the switch, such as a JSON null.
            if (this.reader.peek() != JsonToken.NAME) {
                this.reader.skipValue();
                continue;
            }
            String name = this.reader.nextName();
            if (!documentFields.contains(name)) {
                // The value is not consumed here; the next pass through the loop sees a non-name
                // token and skips it.
                continue;
            }
            switch (this.reader.peek()) {
                case NUMBER:
                    // Numbers are kept as long, so a numeric docId such as 42 later becomes the
                    // string "42".
                    map.put(name, this.reader.nextLong());
                    break;
                case STRING:
                    map.put(name, this.reader.nextString());
                    break;
                case BOOLEAN:
                    map.put(name, this.reader.nextBoolean());
                    break;
                // Any array field is read as a list of strings and stored under its own name, not
                // only attachments.
                case BEGIN_ARRAY:
                    List attachments = new ArrayList();
                    this.reader.beginArray();
                    while (this.reader.hasNext()) {
                        attachments.add(this.reader.nextString());
                    }
                    this.reader.endArray();
                    map.put(name, attachments);
                    break;
            }
        }
        this.reader.endObject();

        // Consumes the closing bracket only when this document was the last element of an array.
        if (this.reader.peek() == JsonToken.END_ARRAY) {
            this.reader.endArray();
        }

        return buildDocument(map);
    }

    String readName() throws IOException {
        return this.reader.nextName();
    }

    boolean hasName() throws IOException {
        return this.reader.peek() == JsonToken.NAME;
    }

    boolean isContainerStart() throws IOException {
        JsonToken peek = this.reader.peek();
        return peek == JsonToken.BEGIN_ARRAY || peek == JsonToken.BEGIN_OBJECT;
    }

    private ImportResult buildDocument(Map map) {
        ImportResult document;

        // The state must equal "ERROR" exactly. Error documents carry only the message, with no
        // id, content or attachments.
        if ("ERROR".equals(map.get("state"))) {
            document = new ImportResult(true);
            document.setMessage((String) map.get("message"));
        } else {
            document = new ImportResult(false);
            // String.valueOf turns an absent docId into the string "null" rather than a null
            // reference.
            document.setId(String.valueOf(map.get("docId")));
            document.setContent((String) map.get("docContent"));
            if (map.get("attachments") != null) {
                document.addAttachments((List) map.get("attachments"));
            }
        }

        // Name, type, date and number are copied for both error and normal documents.
        document.setName((String) map.get("docName"));
        document.setType((String) map.get("docType"));
        document.setDocDate((String) map.get("docDate"));
        document.setDocNum((String) map.get("docNum"));

        // The draft field must be present as a JSON boolean, because the cast unboxes the stored
        // Boolean.
        document.setDraft((boolean) map.get("draft"));

        return document;
    }
}
