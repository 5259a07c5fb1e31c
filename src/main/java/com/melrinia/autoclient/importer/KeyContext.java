package com.melrinia.autoclient.importer;

/**
 * Pairs a document with its signature in hex; both are fixed at construction.
 */
class KeyContext {
    private KeyConfig config;
    private String signature;

    KeyContext(KeyConfig config, String signature) {
        this.config = config;
        this.signature = signature;
    }

    KeyConfig getConfig() {
        return config;
    }

    String getSignature() {
        return signature;
    }
}
