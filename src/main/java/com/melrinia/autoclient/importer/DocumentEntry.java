/*
 * Pairs one parsed document with the JSON field name it was read under and its position among the
 * documents read under that name.
 */
package com.melrinia.autoclient.importer;

public class DocumentEntry {

    private final String key;
    private final ImportResult document;
    private final int index;

    DocumentEntry(String key, ImportResult document, int index) {
        this.index = index;
        this.key = key;
        this.document = document;
    }

    public String getKey() {
        return this.key;
    }

    public ImportResult getDocument() {
        return this.document;
    }

    public int getIndex() {
        return this.index;
    }
}
