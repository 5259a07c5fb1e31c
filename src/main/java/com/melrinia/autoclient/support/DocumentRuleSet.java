/*
 * Holds one document type's field rules read from an XML node: each child with a non-empty name
 * attribute becomes a FieldRule keyed by that name, with a required level of 0, 1 or 2. Later
 * nodes can be merged in, replacing rules for the same names, and callers query or lower the
 * levels afterwards. A separate list of distinct integer extra codes travels with the rules.
 */
package com.melrinia.autoclient.support;

import com.melrinia.xml.XmlNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DocumentRuleSet
{

	private String             type;
	private Map                fieldsByName;
	private List               extraCodes = new ArrayList();

	public DocumentRuleSet(XmlNode root)
	{
		// The type attribute becomes the key under which VerificationRules stores this rule set.
		this.type = root.getAttribute("type");
		this.fieldsByName = new HashMap();
		readFields(root);
	}

	public void mergeFields(XmlNode docNode)
	{
		readFields(docNode);
	}

	private void readFields(XmlNode docNode)
	{
		Vector fieldNodes = docNode.getChildren();
		for (int i = 0; i < fieldNodes.size(); i++)
		{
			XmlNode fieldNode = (XmlNode)fieldNodes.get(i);
			// Children without a name are skipped, and a missing required attribute counts as "0".
			String fieldName = fieldNode.getAttribute("name", "");
			String required = fieldNode.getAttribute("required", "0");
			if (fieldName.length() > 0)
				fieldsByName.put(fieldName, new FieldRule(fieldName, parseRequiredFlag(required)));
		}
	}

	public List getExtraCodes()
	{
		return extraCodes;
	}

	public void addExtraCode(Integer code)
	{
		if (code != null && !extraCodes.contains(code))
			extraCodes.add(code);
	}

	public void clearRequired(String fieldName)
	{
		FieldRule rule = (FieldRule)fieldsByName.get(fieldName);
		// FieldRule is immutable, so the rule is replaced rather than changed; names with no rule
		// stay absent instead of being added.
		if (rule != null)
			fieldsByName.put(fieldName,	new FieldRule(fieldName, 0));
	}

	public String getType()
	{
		return type;
	}

	public boolean isRequired(String fieldName)
	{
		FieldRule rule = (FieldRule)fieldsByName.get(fieldName);
		return rule != null && rule.requiredLevel == 1;
	}

	/**
	 * Реквизит условно обязательный.
	 */
	public boolean isConditional(String fieldName)
	{
		FieldRule rule = (FieldRule)fieldsByName.get(fieldName);
		return rule != null && rule.requiredLevel == 2;
	}

	/**
	 * The list follows HashMap iteration, so its order is not fixed.
	 */
	public List getRequiredFieldNames()
	{
		List names = new ArrayList();
		for (Iterator i = fieldsByName.values().iterator(); i.hasNext();)
		{
			FieldRule rule = (FieldRule)i.next();
			if (rule.requiredLevel == 1)
				names.add(rule.name);
		}
		return names;
	}

	private int parseRequiredFlag(String required)
	{
		try
		{
			int flag = Integer.parseInt(required);
			// For example "2" gives 2, while "3" or "-1" give 0, and "yes" gives 0 through the
			// catch.
			return (flag == 1 || flag == 2) ? flag : 0;
		}
		catch (NumberFormatException ex)
		{
			return 0;
		}
	}

}
