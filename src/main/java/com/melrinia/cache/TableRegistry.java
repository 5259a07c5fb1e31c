/*
 * Keeps NamedTable objects by name in a lazily created shared registry, unless an active
 * RequestContext supplies the registry to use.
 */
package com.melrinia.cache;

import java.util.Hashtable;

import com.melrinia.context.RequestContext;

public class TableRegistry {
	private Hashtable tables;

	private static TableRegistry instance;

	private TableRegistry() {
		tables = new Hashtable();
	}

	public static synchronized TableRegistry getInstance() {
		if (RequestContext.isActive()) {
			return RequestContext.get();
		}

		if (instance == null) {
			instance = TableRegistry.createInstance();
		}

		return instance;
	}

	public static TableRegistry createInstance() {
		return new TableRegistry();
	}

	public void register(final NamedTable table) {
		tables.put(table.getName(), table);
	}

	public NamedTable getTable(final String tableName) {
		if (!tables.containsKey(tableName)) {
			return null;
		}

		return (NamedTable) tables.get(tableName);
	}

	public void reset() {
		tables.clear();
		tables = null;
		// Dropping the shared instance makes the next getInstance outside a request context build
		// a new registry.
		instance = null;
	}
}
