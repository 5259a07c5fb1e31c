/*
 * Value holder for one signing key, passed to the crypto engine setup and printed in the
 * importer's log lines.
 */
package com.melrinia.autoclient.importer;

import com.melrinia.signer.entities.KeystoreType;

/**
 * Holds the key's type, label, container name, password and PIN exactly as passed in.
 */
public class SignKey {

    private KeystoreType type;
    private String label;
    private String containerName;
    private char[] password;
    private char[] pin;

    public SignKey(KeystoreType type, String label, String containerName, char[] password, char[] pin) {
        this.type = type;
        this.label = label;
        this.containerName = containerName;
        this.password = password;
        this.pin = pin;
    }

    public KeystoreType getType() {
        return type;
    }

    public String getLabel() {
        return label;
    }

    public String getContainerName() {
        return containerName;
    }

    public char[] getPin() {
        return pin;
    }

    public char[] getPassword() {
        return password;
    }

    @Override
    public String toString() {
        // Hardware-device keys print as a USB-token label with the label quoted; any other type
        // prints the bare label, as shown in the importer's signing log lines.
        return KeystoreType.HW_DEVICE == type ? "USB-токен '" + label + "'" : label;
    }
}
