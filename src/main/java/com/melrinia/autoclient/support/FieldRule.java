/*
 * Immutable field name paired with its required level, where 1 means required and 2 conditional.
 */
package com.melrinia.autoclient.support;

class FieldRule
{
	public final String name;
	public final int requiredLevel;

	public FieldRule(String name, int requiredLevel)
	{
		this.name = name;
		this.requiredLevel = requiredLevel;
	}
}
