/*
 * Each test class builds one of these. The constructor starts the bank, writes the base config and
 * a jar whose manifest holds the version. client and write lay out client folders and Cp1251
 * files, and run sets the system properties and captures what a program's main prints. run changes
 * process-wide properties and System.out, so two runs must not overlap.
 */
package com.melrinia.autoclient;

import com.melrinia.bank.BankServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/**
 * Test helper: the bank stand-in on a free port and a root folder in a temp folder, with the
 * programs started as the README starts them (system properties, then main).
 */
public class TestRoot {
    /**
     * Resolved once against the working directory of the test process, so key paths written into
     * client.xml are absolute.
     */
    public static final String KEYS = new File("stubs/root/keys").getAbsolutePath();

    public final Path root;
    public final Path clients;
    public final BankServer bank;
    public final int port;

    public TestRoot(Path dir, Properties bankSettings, String extraConf) throws Exception {
        root = dir;
        clients = Files.createDirectories(dir.resolve("clients"));
        Properties settings = new Properties();
        // The port that start returns is the one every transport url in the config uses.
        settings.setProperty("port", "0");
        settings.setProperty("property.client.crypto.type", "RSA");
        settings.setProperty("property.file_extensions.white_list", "txt");
        settings.setProperty("docTypesAttachSupported", "doc/payment");
        settings.setProperty("letters.folder", dir.resolve("letters").toString());
        // Applied after the defaults, so a test's own white list or crypto type replaces these.
        settings.putAll(bankSettings);
        bank = new BankServer(settings);
        port = bank.start();
        // Must follow bank.start, since the config embeds the port.
        configure(extraConf);
        // the version is read from the manifest of <ibank.jars.path>/autoclient.jar
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes section = new Attributes();
        section.putValue("Version", "test");
        manifest.getEntries().put("autoclient", section);
        // The jar has no entries; only its manifest matters. The "autoclient" section with Version
        // "test" is what the log check in SettingsTest expects.
        new JarOutputStream(new FileOutputStream(dir.resolve("autoclient.jar").toFile()), manifest).close();
    }

    /** Writes conf/autoclient.xml with the given tags besides log, clientroot, transport and ui. */
    public void configure(String extraConf) throws Exception {
        // Each call rewrites the whole file, so tags passed in an earlier call are dropped.
        write("conf/autoclient.xml", "<autoclient>\n<log file=\"autoclient.log\" level=\"debug\"/>\n"
                + "<clientroot path=\"" + clients + "\"/>\n<transport url=\"http://127.0.0.1:" + port + "\"/>\n"
                + "<ui showProgress=\"false\"/>\n" + extraConf + "</autoclient>\n");
    }

    /** A client folder with its client.xml. */
    public Path client(String name, String clientXml) throws Exception {
        Path client = Files.createDirectories(clients.resolve(name));
        Files.writeString(client.resolve("client.xml"), "<client>\n" + clientXml + "</client>\n");
        return client;
    }

    public static String key(String keystore, String alias, String password) {
        // A key entry with file, alias and password.
        return "<key file=\"" + KEYS + "/" + keystore + "\" alias=\"" + alias + "\" password=\"" + password + "\"/>\n";
    }

    /** A Cp1251 file under the root, with CR/LF lines. */
    public Path write(String path, String text) throws Exception {
        Path file = root.resolve(path);
        Files.createDirectories(file.getParent());
        // CRLF is first folded to LF and then every LF becomes CRLF, so mixed input gets no
        // doubled CR. For example, "a\r\nb\n" becomes "a\r\nb\r\n".
        Files.write(file, text.replace("\r\n", "\n").replace("\n", "\r\n").getBytes("Cp1251"));
        return file;
    }

    public interface Program {
        void main(String[] args) throws Exception;
    }

    /** Runs a program's main as the README does and returns what it printed. */
    public String run(Program program, String alias, String... args) throws Exception {
        // Both properties point at the root; the jar written in the constructor is looked for
        // under ibank.jars.path.
        System.setProperty("ibank.root", root.toString());
        System.setProperty("ibank.jars.path", root.toString());
        // A null alias clears the property so that an alias from an earlier run does not carry
        // over.
        if (alias == null) {
            System.clearProperty("alias");
        } else {
            System.setProperty("alias", alias);
        }
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // UTF-8 on both sides keeps the Cyrillic output intact when it is decoded below.
        System.setOut(new PrintStream(captured, true, "UTF-8"));
        try {
            program.main(args);
        } finally {
            // Restored even if main throws; the exception then propagates and the captured text is
            // not echoed.
            System.setOut(out);
        }
        String printed = captured.toString("UTF-8");
        // The captured text is echoed to the real output so it still shows in the test log.
        out.print(printed);
        return printed;
    }

    public String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), "Cp1251");
    }

    public static String payment(String num, String amount, String payer, String rcpt, String inn) {
        // DOC_DATE is always 15.12.2026. A null inn leaves out the RCPT_INN line, while "" writes
        // the line with an empty value. The block ends with a blank line that separates it from
        // the next one.
        return "DOC_NUM=" + num + "\nDOC_DATE=15.12.2026\nAMOUNT=" + amount + "\nPAYER_ACCOUNT=" + payer
                + "\nRCPT_ACCOUNT=" + rcpt + (inn == null ? "" : "\nRCPT_INN=" + inn) + "\nPURPOSE=Оплата " + num + "\n\n";
    }
}
