/*
 * Reads client.xml from a profile directory once, at construction, and keeps its import settings
 * and statement accounts. Each setting comes from the "import" element. When the element or value
 * is absent, the launcher-wide setting of the same section and name is used instead. After the
 * constructor returns, only the statement-accounts map can still change, because its getter hands
 * out the live map.
 */
package com.melrinia.autoclient.importer;

import com.melrinia.xml.XmlNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class ClientConfig {
    private boolean enableSign;
    private boolean confirmSign;
    private boolean createReport;
    private String signBatchSize;
    private boolean saveAsDraft;

    /**
     * Maps each BIC to a Set of account numbers, so a number listed twice under one BIC is stored
     * once.
     */
    private Map statementAccounts = new HashMap();

    public ClientConfig(File profileDir) throws IOException {
        XmlNode client = loadConfigXml(profileDir);
        this.enableSign = readBoolean(client, "import", "enable_sign");
        this.signBatchSize = readString(client, "import", "sign_batch_size");
        this.confirmSign = readBoolean(client, "import", "confirm_sign");

        this.createReport = readBoolean(client, "import", "create_report");
        this.saveAsDraft = readBoolean(client, "import", "save_as_draft");

        loadStatementAccounts(client);
    }

    // Groups account numbers by bank BIC
    private void loadStatementAccounts(XmlNode client) {
        XmlNode accountsNode = client.getChild("statement_accounts");
        // A file without statement_accounts leaves the map empty rather than failing.
        if (accountsNode == null) {
            return;
        }
        for (XmlNode accountNode : (Vector<XmlNode>) accountsNode.getChildren()) {
            String bic = accountNode.getString("bic");
            // The set for a BIC is created on first sight: entries (X, A), (X, B), (Y, A) give
            // {X=[A, B], Y=[A]}.
            Set accounts = (Set) this.statementAccounts.computeIfAbsent(bic, k -> new HashSet());
            String number = accountNode.getString("number");
            accounts.add(number);
        }
    }

    private XmlNode loadConfigXml(File profileDir) throws IOException {
        File config = new File(profileDir.getAbsolutePath() + File.separatorChar + "client.xml");
        // A directory named client.xml also fails this check; the FileNotFoundException is an
        // IOException, so it leaves the constructor unchanged.
        if (!config.exists() || !config.isFile()) {
            throw new FileNotFoundException("Не найден конфигурационный файл клиента: " + config.getAbsolutePath());
        }
        XmlNode xmlNode = new XmlNode();
        // Try-with-resources closes the file even when parse throws; FileReader decodes with the
        // platform default charset.
        try (BufferedReader in = new BufferedReader(new FileReader(config))) {
            xmlNode.parse(in);
        }
        return xmlNode;
    }

    private boolean readBoolean(XmlNode node, String childname, String name) {
        XmlNode child = node.getChild(childname);
        // The launcher default is looked up even when the section exists, because getBoolean needs
        // it as its fallback.
        boolean defValue = AutoClientLauncher.getBooleanSetting(childname, name);
        return child != null ? child.getBoolean(name, "true", "false", defValue) : defValue;
    }

    private String readString(XmlNode node, String childname, String name) {
        XmlNode child = node.getChild(childname);
        String defValue = AutoClientLauncher.getSetting(childname, name);
        // Returned unparsed, so the sign batch size stays a string and callers must convert it
        // themselves.
        return child != null ? child.getString(name, defValue) : defValue;
    }

    public boolean isEnableSign() {
        return enableSign;
    }

    public String getSignBatchSize() {
        return signBatchSize;
    }

    public boolean isConfirmSign() {
        return confirmSign;
    }

    public boolean isCreateReport() {
        return createReport;
    }

    public boolean isSaveAsDraft() {
        return saveAsDraft;
    }

    /**
     * Returns the internal map itself, so changes made by a caller show up in this config.
     */
    public Map getStatementAccounts() {
        return statementAccounts;
    }
}
