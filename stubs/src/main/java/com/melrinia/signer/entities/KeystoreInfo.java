/*
 * Stand-in for the native signing library's keystore description: its id (a file path, or a
 * token's serial) and whether a PIN is needed to open it.
 */
package com.melrinia.signer.entities;

public class KeystoreInfo {
    private final String id;
    private final boolean loginRequired;

    public KeystoreInfo(String id, boolean loginRequired) {
        this.id = id;
        this.loginRequired = loginRequired;
    }

    public String getId() {
        return id;
    }

    public boolean isLoginRequired() {
        return loginRequired;
    }
}
