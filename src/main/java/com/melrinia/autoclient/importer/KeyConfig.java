package com.melrinia.autoclient.importer;

/**
 * Описание ключа
 */
public class KeyConfig {
    /** Путь к файлу с набором ключей ЭП */
    protected String file;
    /** Псевдоним ключа ЭП в ключевом хранилище */
    protected String alias;
    /** Парольная фраза (пароль) для ключа ЭП */
    protected String password;

    /**
     * Серийный номер USB-токена или пустое значение если указывать не требуется
     * <p>
     *     Заполняется в том случае, если используется устройство USB-токен при подписи. При этом если серийный
     *     номер не указан, то поиск ключа будет идти по всем токенам
     */
    protected String token;
    /**
     * ПИН-код USB-токена
     */
    protected String pin;
    /**
     * Признак того, что ключ включён
     */
    protected boolean enabled;

    /**
     * Also true for an empty string, which means the key is searched for on every token. Only null
     * means no token is used.
     */
    public boolean hasToken() {
        return this.token != null;
    }

    public String getFile() {
        return file;
    }
    public void setFile(String file) {
        this.file = file;
    }
    public String getAlias() {
        return alias;
    }
    public void setAlias(String alias) {
        this.alias = alias;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getToken() {
        return token;
    }
    public void setToken(String token) {
        this.token = token;
    }
    public String getPin() {
        return pin;
    }
    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
