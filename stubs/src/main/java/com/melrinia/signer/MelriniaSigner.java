/*
 * Stand-in for the native signing library (JNI) and USB tokens, which these machines don't have.
 * A file keystore is a JKS file. A USB token is a JKS file in the folder named by the system
 * property "melrinia.signer.tokens"; its serial is the file name without extension, upper-case.
 * Signatures are real CMS SignedData made with BouncyCastle.
 */
package com.melrinia.signer;

public class MelriniaSigner {
    /** Folder of the emulated USB tokens. */
    public static final String TOKENS_PROPERTY = "melrinia.signer.tokens";

    private static final MelriniaSigner instance = new MelriniaSigner();

    public static MelriniaSigner getInstance() {
        return instance;
    }

    public String getVersion() {
        return "stand-in 1.0 (JKS, BouncyCastle CMS)";
    }

    public MelriniaSignerSession openSession() {
        return new MelriniaSignerSession();
    }
}
