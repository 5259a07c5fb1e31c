package com.melrinia.autoclient.notify;

/**
 * An empty package-private class with no fields or methods.
 */
class EmptyStub {
}
