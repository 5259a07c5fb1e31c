package com.melrinia.mail;

/**
 * Перечисление устанавливающее поддержку eai
 */
public enum AllowUtf8Mode {
    /**
     * CONTAINS: the local part has Cyrillic. NOT_CONTAINS: it has none.
     */
    NOT_CONTAINS, CONTAINS
}
