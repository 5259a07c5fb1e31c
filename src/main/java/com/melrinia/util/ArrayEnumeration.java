/*
 * Enumerates an array in order from index 0, tracking the next position against the length fixed
 * at construction.
 */
package com.melrinia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

@SuppressWarnings("nls")
public class ArrayEnumeration implements Enumeration {
	Object source;

	int index;

	int size;

	boolean usesVector;

	public ArrayEnumeration(final Object[] source) {
		this.source = source;
		this.index = 0;
		this.usesVector = false;
		size = source.length;
	}

	public boolean hasMoreElements() {
		return index < size;
	}

	public Object getElement(final int index) {
		return usesVector ? ((Vector) source).elementAt(index) : ((Object[]) source)[index];
	}

	public Object nextElement() {
		// The post-increment returns the current element and then advances; past the end it throws
		// NoSuchElementException.
		if (index < size)
			return getElement(index++);
		throw new NoSuchElementException();
	}
}
