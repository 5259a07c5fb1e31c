/*
 * Drives batched transport calls against the test bank. Setup imports one payment for a "saved"
 * client and one for a "drafts" client, starts the launcher and loads the saved client's key into
 * the signer session. Both tests share that static launcher and its session key. One test checks
 * the retry on an unknown session key. The other sends three signing requests in one combined call
 * and checks that each reply lands under its own name.
 */
package com.melrinia.autoclient.transport;

import com.melrinia.autoclient.DocumentImporter;
import com.melrinia.autoclient.TestRoot;
import com.melrinia.autoclient.importer.AutoClientLauncher;
import com.melrinia.autoclient.importer.ClientKeystoreLoader;
import com.melrinia.autoclient.importer.SignerSessionHolder;
import com.melrinia.content.DefaultContent;
import com.melrinia.content.NamedContent;
import com.melrinia.util.TextUtils;
import com.melrinia.xml.XmlNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class BatchRequestTest {

    @TempDir
    static Path dir;
    static TestRoot root;
    static AutoClientLauncher launcher;

    @BeforeAll
    static void session() throws Exception {
        root = new TestRoot(dir, new Properties(), "");
        String key = TestRoot.key("client2.jks", "client2", "secret3");
        root.client("saved", key + "<import enable_sign=\"false\"/>\n");
        root.client("drafts", key + "<import save_as_draft=\"true\"/>\n");
        String file = "Content-Type=doc/payment\n\n" + TestRoot.payment("1", "1.00", "40702810500000000005", "40702810100000000002", "1");
        root.write("clients/saved/in/p.txt", file);
        root.write("clients/drafts/in/p.txt", file.replace("DOC_NUM=1", "DOC_NUM=2"));
        // The import runs before the launcher starts, so both documents already exist in the bank
        // when the tests look them up by number.
        root.run(DocumentImporter::main, null);

        launcher = new AutoClientLauncher();
        launcher.start();
        ClientKeystoreLoader.loadKeystore(launcher.getSignerSession(), ClientKeystoreLoader.loadKeys(root.clients.resolve("saved").toFile())[0]);
    }

    @AfterAll
    static void stop() {
        launcher.stop();
        root.bank.stop();
    }

    private static long id(String num) {
        // Returns the first bank document whose DOC_NUM matches; get() throws when there is none,
        // for example when the import did not store it.
        return root.bank.documents().stream().filter(d -> num.equals(d.getField("DOC_NUM"))).findFirst().get().getId();
    }

    /**
     * In BankServer.signDocuments, ID picks the document, CT must equal its type, SIGD is the hex
     * CMS signature and TS is appended to the bytes that were signed.
     */
    private static NamedContent signRequest(long id, String signature, String time) {
        NamedContent content = new NamedContent("type");
        content.putString("CT", "doc/payment");
        content.putString("ID", String.valueOf(id));
        content.putString("SIGD", signature);
        content.putString("TS", time);
        return content;
    }

    @Test
    void unknownSessionKeyIsRetriedOnceWithANewOne() throws Exception {
        ServiceApi.getTime();
        // a key the bank never saw goes out without SIG: code 3, then a new key with its signature
        SignerSessionHolder.generateSessionKey();
        byte[] unknown = SignerSessionHolder.getSessionKey();

        assertTrue(ServiceApi.getTime().matches("\\d{14}"));
        assertNotNull(SignerSessionHolder.getSessionKey());
        assertFalse(Arrays.equals(unknown, SignerSessionHolder.getSessionKey()));

        // a retry that fails (the new key cannot be signed: its password is not entered) is the result
        SignerSessionHolder.generateSessionKey();
        // With the key set again and no password entered, signing the next new key fails. The
        // finally block enters the password again because the other test signs with the same
        // static launcher.
        launcher.getSignerSession().setKey("client2");
        BatchRequest request = new BatchRequest();
        request.add("TIME", "GET_TIME", new Properties(), null);
        Hashtable results;
        try {
            results = request.send();
        } finally {
            launcher.getSignerSession().setKeyPassword("secret3");
        }
        // The failure comes back as the value stored under the request's name, not as an exception
        // thrown by send.
        assertEquals("Ключ ЭП не загружен", ((Exception) results.get("TIME")).getMessage());
    }

    @Test
    void combinedRepliesGoToTheirOwnDocuments() throws Exception {
        NamedContent block = new NamedContent();
        block.putString("DOC_NUM", "1");
        block.putString("DT", "payment");
        List blocks = new ArrayList();
        blocks.add(block);
        XmlNode doc = (XmlNode) ServiceApi.getDocumentContents(blocks).getNodes("documents/doc").nextElement();
        String time = ServiceApi.getTime();
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        // These bytes match what BankServer.signedBytes builds without attachments, that is the
        // document content in Cp1251 followed by the time, so the signature verifies for document
        // 1.
        signed.write(doc.getText().getBytes("Cp1251"));
        signed.write(time.getBytes());
        String signature = TextUtils.toHex(launcher.getSignerSession().cmsSign(signed.toByteArray()));

        Properties properties = new Properties();
        BatchRequest request = new BatchRequest();
        // DOC2 is added first, so replies must be matched by name, not by order. One signature
        // serves all three because BankServer refuses the other two before checking it: one is a
        // draft, and ID 999 is not found.
        request.add("DOC" + id("2"), "SIGN_DOC", properties, signRequest(id("2"), signature, time));
        request.add("DOC" + id("1"), "SIGN_DOC", properties, signRequest(id("1"), signature, time));
        request.add("DOC999", "SIGN_DOC", properties, signRequest(999, signature, time));
        Hashtable results = request.sendCombined();

        assertEquals("1", ((DefaultContent) results.get("DOC" + id("1"))).getString("ST"));
        assertTrue(((Exception) results.get("DOC" + id("2"))).getMessage().contains("Черновик"));
        assertTrue(((Exception) results.get("DOC999")).getMessage().contains("ID 999"));
        // A single signer key gives state 1; BankServer sets state 2 only once two distinct keys
        // have signed.
        assertEquals(1, root.bank.documents().stream().filter(d -> d.getId() == id("1")).findFirst().get().getState());
    }
}
