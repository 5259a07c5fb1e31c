/*
 * Stops the bank of a fresh test root and expects switching to client type 5 to fail with the type
 * staying 0. It then starts a second bank on the same port and expects the switch to succeed with
 * a transport that can fetch properties.
 */
package com.melrinia.autoclient.transport;

import com.melrinia.autoclient.TestRoot;
import com.melrinia.autoclient.importer.AutoClientLauncher;
import com.melrinia.bank.BankServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class TransportManagerTest {

    @Test
    void aTransportThatFailedToStartIsBuiltAgain(@TempDir Path dir) throws Exception {
        TestRoot root = new TestRoot(dir, new Properties(), "");
        System.setProperty("ibank.root", dir.toString());
        System.setProperty("ibank.jars.path", dir.toString());
        AutoClientLauncher launcher = new AutoClientLauncher();
        launcher.start();
        Properties settings = new Properties();
        settings.setProperty("port", String.valueOf(root.port));
        BankServer bank = new BankServer(settings);
        try {
            root.bank.stop();
            assertThrows(Exception.class, () -> TransportManager.getInstance().setClientType("5"));
            assertEquals("0", TransportManager.getInstance().getClientType());

            bank.start();
            TransportManager.getInstance().setClientType("5");
            // BankServer answers GET_PROPERTIES before any login check and always adds a
            // docTypesAttachSupported node, empty when the setting is unset, so this holds even
            // with bare settings.
            assertNotNull(ServiceApi.getProperties().getChild("docTypesAttachSupported"));
        } finally {
            bank.stop();
            launcher.stop();
        }
    }
}
