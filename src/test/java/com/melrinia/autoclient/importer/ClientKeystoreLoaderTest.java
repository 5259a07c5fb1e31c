package com.melrinia.autoclient.importer;

import com.melrinia.autoclient.Settings;
import com.melrinia.signer.MelriniaSigner;
import com.melrinia.signer.MelriniaSignerSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class ClientKeystoreLoaderTest {

    @TempDir
    static Path clientDir;

    @BeforeAll
    static void cryptoTypes() {
        Settings.put("sysprops", "client.crypto.type", "GOST, RSA");
        ClientKeystoreLoader.loadCryptoTypes();
    }

    private static SignKey[] keys(String password) throws Exception {
        String keystore = new File("stubs/root/keys/client1.jks").getAbsolutePath();
        Files.writeString(clientDir.resolve("client.xml"),
                "<client><key file=\"" + keystore + "\" alias=\"client1\" password=\"" + password + "\"/></client>");
        return ClientKeystoreLoader.loadClients(clientDir.toFile());
    }

    @Test
    void wrongKeyPasswordIsRefused() throws Exception {
        MelriniaSignerSession session = MelriniaSigner.getInstance().openSession();
        SignKey key = keys("wrong")[0];
        Exception refused = assertThrows(SecurityException.class, () -> ClientKeystoreLoader.initCryptoEngine(session, key));
        assertTrue(refused.getMessage().contains("Неверный пароль"), refused.getMessage());

        ClientKeystoreLoader.initCryptoEngine(session, keys("secret1")[0]);
        assertEquals("CLIENT1", session.getKeyInfo().getId());
        assertTrue(session.cmsSign(new byte[]{1, 2, 3}).length > 0);
    }
}
