/*
 * Carries one unit of work: its result callback, a name, string properties, a payload, and a
 * retries count that starts at -1 and is set by neither constructor.
 */
package com.melrinia.worker;

import java.util.Properties;
import java.util.Vector;

/**
 * Описание запроса
 *
 *
 */
public class Request {
	public ResultCallback listener;
	public String name;
	public Properties properties;
	public Object data;
	public int retries = -1;

	public Request(final ResultCallback listener, final String name, final Vector properties, final Object data) {
		this.listener = listener;
		this.name = name;
		this.data = data;
		if (properties != null) {
			this.properties = new Properties();
			// Reads the Vector as alternating key and value strings; with 5 elements, size/2 gives
			// 2 pairs and the last element is skipped.
			for (int i = 0; i < properties.size() / 2; i++)
				this.properties.put((String) properties.elementAt(i * 2), (String) properties.elementAt(i * 2 + 1));
		}
	}

	public Request(final ResultCallback listener, final String name, final Properties properties, final Object data) {
		this.listener = listener;
		this.name = name;
		this.properties = properties;
		this.data = data;
	}
}
