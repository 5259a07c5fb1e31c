/*
 * Loads rule sets per document type once, when the class initializes. The bundled verify.xml from
 * the classpath comes first, then an optional conf/verify.xml under the configured root directory,
 * whose fields are merged into matching types. Afterwards the payment rules get the non-resident
 * INN adjustment. Lookups by type or by form then read this shared map. Any failure while loading
 * becomes a RuntimeException, so class initialization fails.
 */
package com.melrinia.autoclient.support;

import com.melrinia.autoclient.DocumentVerifier;
import com.melrinia.autoclient.importer.AutoClientLauncher;
import com.melrinia.xml.XmlNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class VerificationRules
{

	private static final Map       RULES_BY_TYPE = loadRules();

	public static DocumentRuleSet getRules(String type)
	{
		return (DocumentRuleSet)RULES_BY_TYPE.get(type);
	}

	public static DocumentRuleSet getRulesForForm(String docType)
	{
		// Drops the first four characters, e.g. "doc/payment" maps to "doc/verification_payment";
		// a type shorter than four characters throws.
		String type = "doc/verification_" + docType.substring(4);
		return (DocumentRuleSet)RULES_BY_TYPE.get(type);
	}

	private static Map loadRules()
	{
		try
		{
			Map rulesByType = new HashMap();
			loadBundledRules(rulesByType);
			// Order matters: overrides only merge into types already loaded from the bundled file,
			// and override types missing there are ignored.
			loadOverrideRules(rulesByType);

			DocumentRuleSet paymentRules = (DocumentRuleSet)
				rulesByType.get("doc/verification_payment");
			// Requires a doc/verification_payment type to exist after loading.
			applyNonResidentInnRule(paymentRules);

			return rulesByType;
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static void loadBundledRules(Map rulesByType) throws IOException
	{
		XmlNode root = readBundledXml();
		Vector docNodes = root.getChildren();
		for (int i = 0; i < docNodes.size(); i++)
		{
			XmlNode docNode = (XmlNode)docNodes.get(i);
			DocumentRuleSet rules = new DocumentRuleSet(docNode);
			// If the bundled file repeats a type, the later node replaces the earlier one.
			rulesByType.put(rules.getType(), rules);
		}
	}

	public static void loadOverrideRules(Map rulesByType) throws IOException
	{
		XmlNode overrideRoot = readOverrideXml();
		if (overrideRoot != null)
		{
			Vector overrideNodes = overrideRoot.getChildren();
			for (int i = 0; i < overrideNodes.size(); i++)
			{
				XmlNode node = (XmlNode)overrideNodes.get(i);
				DocumentRuleSet rules =
					(DocumentRuleSet)rulesByType.get(node.getAttribute("type"));
				if (rules != null)
					rules.mergeFields(node);
			}
		}
	}

	/**
	 * Если поле RCPT_INN (ИНН получателя) обязательное, а настройка
	 * verify/nonresident_rcpt_inn_required равна false, то полю отменяется
	 * обязательность - 0, и добавляется код доп. условия 1.
	 */
	private static void applyNonResidentInnRule(DocumentRuleSet paymentRules)
	{
		final String nameReceiverInn = "RCPT_INN";
		if (!paymentRules.isRequired(nameReceiverInn))
			return;

		// The default is "false", so when the setting is absent the requirement is lifted.
		if ("false".equalsIgnoreCase(AutoClientLauncher.getSettingOrDefault("verify",
				"nonresident_rcpt_inn_required", "false")))
		{
			paymentRules.clearRequired(nameReceiverInn);
			paymentRules.addExtraCode(new Integer(1));
		}
	}

	private static XmlNode readBundledXml() throws IOException
	{
		Reader reader = null;
		try
		{
			reader =
				new BufferedReader(new InputStreamReader(DocumentVerifier.class
						.getResourceAsStream("tools/verify.xml"), "Cp1251"));
			return XmlNode.fromReader(reader);
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

	private static XmlNode readOverrideXml() throws IOException
	{
		Reader reader = null;
		try
		{
			String rootDir = AutoClientLauncher.getSetting("root", "directory");
			// For example, a root of /app gives /app/conf/verify.xml on Unix.
			File overrideFile = new File(rootDir + File.separator + "conf" + File.separator + "verify.xml");
			// A missing file means no overrides, with null returned.
			if (overrideFile.isFile())
			{
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(overrideFile), "Cp1251"));
				return XmlNode.fromReader(reader);
			}
			else
			{
				return null;
			}
		}
		finally
		{
			if (reader != null)
				reader.close();
		}
	}

}
