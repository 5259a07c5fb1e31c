/*
 * Holds one signer session and one random key in static fields shared by all callers. openSession
 * replaces the stored session; closeSession closes it but keeps the reference. generateSessionKey
 * stores 32 fresh SecureRandom bytes, and getSessionKey returns that same array until
 * clearSessionKey sets it to null.
 */
package com.melrinia.autoclient.importer;

import com.melrinia.signer.MelriniaSigner;
import com.melrinia.signer.MelriniaSignerSession;

import java.security.SecureRandom;

public class SignerSessionHolder {
    private static MelriniaSignerSession session;
    private static byte[] sessionKey;


    public static MelriniaSignerSession openSession() {
        MelriniaSigner melriniaSigner = MelriniaSigner.getInstance();
        session = melriniaSigner.openSession();
        return session;
    }

    public static void closeSession() {
        if (session != null) {
            session.close();
        }
    }

    public static byte[] getSessionKey() {
        return sessionKey;
    }

    public static void generateSessionKey() {
        SecureRandom secureRandom = new SecureRandom();
        sessionKey = new byte[32];
        secureRandom.nextBytes(sessionKey);
    }

    public static void clearSessionKey() {
        sessionKey = null;
    }
}
