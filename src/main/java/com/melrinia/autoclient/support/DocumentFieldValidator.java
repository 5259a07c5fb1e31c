/*
 * Checks a document against the verification rules for its type: the type's rule set supplies the
 * names of fully required fields, and each must hold a non-blank value in the document.
 */
package com.melrinia.autoclient.support;

import com.melrinia.content.NamedContent;

import java.util.Iterator;
import java.util.List;

public class DocumentFieldValidator
{

	public static boolean isKnownDocumentType(String type)
	{
		return VerificationRules.getRules(type) != null;
	}

	public static boolean validateRequiredFields(String type, NamedContent document)
	{
		DocumentRuleSet rules = VerificationRules.getRules(type);
		// An unknown type fails validation outright, without logging.
		if (rules == null)
			return false;

		List requiredFieldNames = rules.getRequiredFieldNames();
		// Stops at the first missing or blank field and logs it; conditional fields (level 2) are
		// not checked here.
		for (Iterator i = requiredFieldNames.iterator(); i.hasNext();)
		{
			String fieldName = (String) i.next();
			String value = (String) document.getValue(fieldName);
			if (value == null)
			{
				AppLogger.getInstance().error("Не найдено обязательное поле: " + fieldName, null);
				return false;
			}

			if (value.trim().length() == 0)
			{
				AppLogger.getInstance().error("Не заполнено обязательное поле: " + fieldName, null);
				return false;
			}
		}

		return true;
	}
}
