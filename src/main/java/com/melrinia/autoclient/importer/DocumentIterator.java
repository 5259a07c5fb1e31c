/*
 * Walks a JsonDocumentReader already positioned inside an object, yielding one DocumentEntry per
 * document. It remembers the last field name seen and numbers the documents under it. For that
 * reason, entries from one array share a key and count up from zero.
 */
package com.melrinia.autoclient.importer;

import java.io.IOException;
import java.util.Iterator;

public class DocumentIterator implements Iterator {

    private final JsonDocumentReader reader;

    private String currentName;
    /**
     * Reset only when a new name is read, so {"a":[d1,d2],"b":d3} yields (a,0), (a,1), (b,0).
     */
    private int arrayIndex;

    DocumentIterator(JsonDocumentReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean hasNext() {
        try {
            return this.reader.hasName() || this.reader.isContainerStart();
        } catch (IOException e) {
            // Iterator methods cannot throw checked exceptions, so reader failures are rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    public DocumentEntry nextEntry() {
        try {
            if (this.reader.hasName()) {
                this.currentName = this.reader.readName();
                this.arrayIndex = 0;
            }
            if (this.reader.isContainerStart()) {
                return new DocumentEntry(this.currentName, this.reader.readDocument(), this.arrayIndex++);
            } else {
                // Reached when the next token is neither a name nor an object or array, such as
                // the end of the enclosing object.
                throw new IllegalStateException("Информация для чтения отсутствует");
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Операция удаления не поддерживается");
    }

    @Override
    public Object next() {
        return nextEntry();
    }
}
