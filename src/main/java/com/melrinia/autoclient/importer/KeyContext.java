package com.melrinia.autoclient.importer;

/**
 * Pairs a key configuration with its name; both are fixed at construction.
 */
class KeyContext {
    private KeyConfig config;
    private String name;

    KeyContext(KeyConfig config, String name) {
        this.config = config;
        this.name = name;
    }

    KeyConfig getConfig() {
        return config;
    }

    String getName() {
        return name;
    }
}
