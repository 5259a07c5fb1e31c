/*
 * Wraps a caller-supplied Map as one named record and passes writes and most reads straight
 * through to it. get and getValue are the only reads that normalize paging counters: a Double
 * stored under a key ending in a paging suffix comes back as a BigDecimal, with no fractional part
 * when the value is whole.
 */
package com.melrinia.cache;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class PagedMap implements Serializable, Map {
	String name;

	private String itemKey = "item";

	/**
	 * Matched as case-sensitive suffixes with endsWith, so a key such as "list.page-size" matches
	 * "page-size".
	 */
	private static String[] pagingKeys = new String[] { "current_index", "page-number", "page-size", "total-pages",
			"total-records", "PAGE_NUMBER", "PAGE_SIZE" };

	Map data;

	public PagedMap(final String recordId, final Map data) {
		this.name = recordId;

		this.data = data;
	}

	public String getName() {
		return name;
	}

	public Object getValue(final String valueName) {
		return normalizeValue(valueName, data.get(valueName));
	}

	private Object normalizeValue(final String valueName, final Object value) {
		if (value instanceof Double) {
			for (int i = 0; i < pagingKeys.length; i++) {
				if (valueName.endsWith(pagingKeys[i])) {
					// Built from the Double's string form. For example, 20.0 gives BigDecimal
					// 20.0, ROUND_DOWN to scale 0 gives 20, they compare equal and 20 is returned;
					// 2.5 rounds to 2, differs, and 2.5 comes back.
					final BigDecimal bdV = new BigDecimal(value.toString());
					final BigDecimal roundedV = bdV.setScale(0, BigDecimal.ROUND_DOWN);

					if (bdV.compareTo(roundedV) == 0) {
						return roundedV;
					}

					return bdV;
				}
			}
		}

		return value;
	}

	public void putValue(final String name, final Object value, final String tag) {
		data.put(name, value);
	}

	public int size() {
		return data.size();
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}

	public boolean containsKey(final Object key) {
		return data.containsKey(key);
	}

	public boolean containsValue(final Object value) {
		return data.containsValue(value);
	}

	public Object get(final Object key) {
		// Casts the key, so a non-String key throws ClassCastException.
		return getValue((String) key);
	}

	public Object put(final Object key, final Object value) {
		return data.put(key, value);
	}

	public Object remove(final Object key) {
		return data.remove(key);
	}

	public void putAll(final Map t) {
		data.putAll(t);
	}

	public void clear() {
		data.clear();
	}

	public Set keySet() {
		return data.keySet();
	}

	public Collection values() {
		return data.values();
	}

	public Set entrySet() {
		return data.entrySet();
	}
}
