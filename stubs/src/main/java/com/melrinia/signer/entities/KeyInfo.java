/*
 * Stand-in for the native signing library's key description: the id (the certificate subject's
 * CN, sent to the bank as LOGIN), the alias in the keystore and the crypto type (key algorithm).
 */
package com.melrinia.signer.entities;

public class KeyInfo {
    private final String id;
    private final String alias;
    private final String cryptoType;

    public KeyInfo(String id, String alias, String cryptoType) {
        this.id = id;
        this.alias = alias;
        this.cryptoType = cryptoType;
    }

    public String getId() {
        return id;
    }

    public String getAlias() {
        return alias;
    }

    public String getCryptoType() {
        return cryptoType;
    }
}
