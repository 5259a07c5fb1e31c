/*
 * Holds a named group of PagedMap records keyed by record name, and exposes the same entries
 * through the raw Map interface by delegating every Map method to one Hashtable. Records go in
 * through addEntry or put and come out through getEntry or get.
 */
package com.melrinia.cache;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

public class NamedTable implements Serializable, Map {

	private Hashtable cache = new Hashtable();

	/**
	 * Record name to record; being a Hashtable, it throws NullPointerException for a null key or
	 * value.
	 */
	private Hashtable entries;

	private String name;

	public NamedTable(final String name) {
		this.name = name;

		entries = new Hashtable();
	}

	public String getName() {
		return name;
	}

	public PagedMap getEntry(final String recordId) {
		// Casts the stored value, so anything other than a PagedMap added through put throws
		// ClassCastException here.
		return (PagedMap) entries.get(recordId);
	}

	public void addEntry(final PagedMap entry) {
		entries.put(entry.getName(), entry);
	}

	public int size() {
		return entries.size();
	}

	public boolean isEmpty() {
		return entries.isEmpty();
	}

	public boolean containsKey(final Object key) {
		return entries.containsKey(key);
	}

	public boolean containsValue(final Object value) {
		return entries.containsValue(value);
	}

	public Object get(final Object key) {
		return entries.get(key);
	}

	public Object put(final Object key, final Object value) {
		return entries.put(key, value);
	}

	public Object remove(final Object key) {
		return entries.remove(key);
	}

	public void putAll(final Map t) {
		entries.putAll(t);
	}

	public void clear() {
		entries.clear();
	}

	public Set keySet() {
		return entries.keySet();
	}

	public Collection values() {
		return entries.values();
	}

	public Set entrySet() {
		return entries.entrySet();
	}
}
