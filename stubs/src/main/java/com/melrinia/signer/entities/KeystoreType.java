/*
 * Stand-in for the native signing library's keystore types (the library is not on these
 * machines): a JKS file, or a USB token emulated by a JKS file in a folder (see MelriniaSigner).
 */
package com.melrinia.signer.entities;

public enum KeystoreType {
    FILE_KEY_STORE,
    HW_DEVICE
}
