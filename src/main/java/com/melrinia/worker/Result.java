/*
 * Holds what processing a request produced: a code, a payload, a message, detail, source and
 * header properties.
 */
package com.melrinia.worker;

import java.util.Properties;

/**
 * Результат работы обработчика
 *
 *
 */
public class Result {
	public String code;

	public Object data;

	public Properties headers;

	public String detail;

	public String message;

	public String source;

	/**
	 * Each shorter constructor passes null for the next missing argument up to the six-argument
	 * one, so detail, source and headers stay null unless given.
	 */
	public Result(final String code, final Object data, final String message) {
		this(code, data, message, null);
	}

	public Result(final String code, final Object data, final String message, final String detail) {
		this(code, data, message, detail, null);
	}

	public Result(final String code, final Object data, final String message, final String detail, final String source) {
		this(code, data, message, detail, source, null);
	}

	public Result(final String code, final Object data, final String message, final String detail, final String source,
			final Properties headers) {
		this.code = code;
		this.data = data;
		this.detail = detail;
		this.message = message;
		this.source = source;
		this.headers = headers;
	}
}
