/*
 * Puts a text value under a property in one group of the "init" table held by TableRegistry. If
 * the table or the group is not there yet, it is created and registered on first use, so calls may
 * come in any order.
 */
package com.melrinia.autoclient;

import com.melrinia.cache.NamedTable;
import com.melrinia.cache.PagedMap;
import com.melrinia.cache.TableRegistry;
import com.melrinia.content.ObjectContent;

/**
 * Test helper: fills the "init" settings table that AutoClientLauncher.start would register.
 */
public class Settings {

    public static void put(String group, String property, String value) {
        TableRegistry registry = TableRegistry.getInstance();
        NamedTable init = registry.getTable("init");
        if (init == null) {
            init = new NamedTable("init");
            registry.register(init);
        }
        PagedMap settings = init.getEntry(group);
        if (settings == null) {
            settings = new PagedMap(group, new ObjectContent());
            init.addEntry(settings);
        }
        settings.putValue(property, value, "text/plain");
    }
}
