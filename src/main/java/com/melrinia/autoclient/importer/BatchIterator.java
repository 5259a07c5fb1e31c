/*
 * Cuts a list into consecutive batches of up to a fixed size. Each hasNext call consumes elements
 * and replaces the batch, so call it exactly once per batch; next and getBatch return that batch
 * without advancing.
 */
package com.melrinia.autoclient.importer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class BatchIterator implements Iterator {

    List batch;
    Iterator sourceIterator;
    int batchSize;

    BatchIterator(List list, int size) {
        sourceIterator = list.iterator();
        batchSize = size;
    }

    // collects the next batch of up to batchSize elements
    @Override
    public boolean hasNext() {
        batch = new ArrayList();
        int num = batchSize;
        // A size of zero or less adds nothing, so hasNext returns false at once.
        while (num-- > 0 && sourceIterator.hasNext()) {
            batch.add(sourceIterator.next());
        }
        return !batch.isEmpty();
    }

    public List getBatch() {
        return batch;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Не поддерживается");
    }

    @Override
    public Object next() {
        return getBatch();
    }
}
