/*
 * Declares a package-private class that has no members or behaviour.
 */
package com.melrinia.autoclient.support;

class EmptyHolder {
}
