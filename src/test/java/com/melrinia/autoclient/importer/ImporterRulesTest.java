package com.melrinia.autoclient.importer;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

class ImporterRulesTest {

    @Test
    void batchSizeOfZeroGivesNoBatch() {
        assertFalse(new BatchIterator(Arrays.asList(1, 2), 0).hasNext());
    }
}
