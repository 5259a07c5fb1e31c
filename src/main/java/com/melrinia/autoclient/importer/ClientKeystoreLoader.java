/*
 * Reads key entries from client.xml in a client directory and turns each one into a SignKey for
 * either a keystore file or a USB token, then later binds a chosen SignKey to a signer session.
 * loadKeys parses the config and passes every key and keystore element to parseKeyEntry. For token
 * entries, parseKeyEntry opens its own signer session to check that the token exists or to find
 * which token holds the alias. Two static fields are shared: the token list, which is fetched once
 * and reused, and the allowed crypto types, which loadCryptoTypes must fill before
 * initCryptoEngine checks a key against them.
 */
package com.melrinia.autoclient.importer;

import com.melrinia.autoclient.support.AppLogger;
import com.melrinia.autoclient.support.ConsoleInput;
import com.melrinia.signer.MelriniaSigner;
import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;
import com.melrinia.xml.XmlNode;
import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Вспомогательный класс для загрузки и проверки ключей ЭП.
 * Читает настройки из файла client.xml.
 */
public class ClientKeystoreLoader {
    /**
     * Filled by the first token entry that parseKeyEntry handles and reused by every later call,
     * so tokens plugged in afterwards are not seen by this class.
     */
    private static List<KeystoreInfo> keystoreInfos;
    /**
     * Stays null until loadCryptoTypes runs, and initCryptoEngine reads it, so that load must
     * happen first.
     */
    private static List<String> cryptoTypes;

    @SneakyThrows
    static void loadCryptoTypes() {
        // A setting of " A , B" becomes ["A", "B"]. Only a missing or blank setting leaves the
        // list empty.
        cryptoTypes = splitList(AutoClientLauncher.getSetting("sysprops", "client.crypto.type"));
        if (cryptoTypes.isEmpty()) {
            throw new Exception("Нет прав для работы с ключами ЭП. За дополнительной информацией обратитесь в Ваш Банк");
        }
    }

    /**
     * Empty pieces survive the split: "A,,B" gives ["A", "", "B"].
     */
    private static List<String> splitList(String value) {
        if (value == null || value.trim().isEmpty()) {
            return Collections.emptyList();
        }
        return Arrays.stream(value.split(",")).map(String::trim).collect(Collectors.toList());
    }

    @SneakyThrows
    public static SignKey[] loadKeys(File clientDir) {
        File clientConfig = new File(clientDir.getAbsolutePath() + File.separatorChar + "client.xml");
        if (!clientConfig.exists() || !clientConfig.isFile()) {
            throw new FileNotFoundException("Не найден конфигурационный файл клиента: " + clientConfig.getAbsolutePath());
        }

        XmlNode clientXml = new XmlNode();
        // The file is decoded as cp1251, so other encodings would garble non-ASCII attribute
        // values.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(clientConfig), "cp1251"))) {
            clientXml.parse(r);
        }

        List<SignKey> keys = new ArrayList<>();
        try {
            // Entries named key come first, then those named keystore, and the returned array
            // keeps that order. A null result is skipped, but any exception aborts the whole load
            // and is wrapped with the config path.
            Enumeration keyNodes = clientXml.getChildren("key");
            while (keyNodes.hasMoreElements()) {
                SignKey key = parseKeyEntry((XmlNode)keyNodes.nextElement());
                if (key != null) {
                    keys.add(key);
                }
            }
            Enumeration keystoreNodes = clientXml.getChildren("keystore");
            while(keystoreNodes.hasMoreElements()) {
                SignKey key = parseKeyEntry((XmlNode)keystoreNodes.nextElement());
                if (key != null) {
                    keys.add(key);
                }
            }
        } catch (Exception ex) {
            throw new Exception("Ошибка при чтении конфигурационного файла клиента: " + clientConfig.getCanonicalPath() + ". " + ex.getMessage(), ex);
        }

        // This also covers the case where entries existed but each one was skipped as unusable.
        if (keys.isEmpty()) {
            throw new Exception("Аутентификационные параметры клиента не заданы или указаны некорректно");
        }

        return keys.toArray(new SignKey[keys.size()]);
    }

    /**
     * Returns null for a token entry that cannot be used here (unknown serial, missing PIN, alias
     * on no PIN-free token) and throws for malformed entries.
     */
    private static SignKey parseKeyEntry(XmlNode keyNode) throws Exception {
        String pin = null;

        String path = keyNode.getAttribute("file");
        String alias = keyNode.getAttribute("alias");

        // Only a null alias falls back to clientKeyAlias.
        if (alias == null) {
            alias = keyNode.getAttribute("clientKeyAlias");
        }

        if (alias == null || alias.trim().length() == 0) {
            throw new Exception("Не указано название ключа ЭП в хранилище (параметр 'key')");
        }

        KeystoreType type;
        if (path == null) {
            type = KeystoreType.HW_DEVICE;
            String token = keyNode.getAttribute("token");
            if (token == null) {
                throw new Exception("Не указан путь к хранилищу ключей ЭП (параметр 'file'/'token')");
            }
            MelriniaSignerSession signSession = MelriniaSigner.getInstance().openSession();
            try {
                // Listing errors are wrapped and rethrown, leaving the cache null so the next
                // entry tries again.
                if (keystoreInfos == null) {
                    try {
                        keystoreInfos = signSession.listKeystores(type);
                    } catch (Exception e) {
                        throw new Exception("Ошибка при получении списка USB-токенов", e);
                    }
                }
                // A value of "ab12 " becomes "AB12" and matches only a token whose id is exactly
                // "AB12".
                token = token.trim().toUpperCase();
                if (token.length() != 0) {
                    String finalToken = token;
                    KeystoreInfo keystoreInfo = keystoreInfos.stream().filter((tokenExist) -> finalToken.equals(tokenExist.getId())).findFirst().orElse(null);
                    if (keystoreInfo == null) {
                        AppLogger.getInstance().info("Не найден USB-токен с серийным номером '" + token + "'");
                        return null;
                    }
                    if (keystoreInfo.isLoginRequired()) {
                        String pinCode = keyNode.getAttribute("pin");
                        if (pinCode != null && pinCode.length() != 0) {
                            pin = pinCode;
                        } else {
                            AppLogger.getInstance().warn("Не указан PIN для USB-токена " + token + ". Ключ с именем '" + alias + "' проигнорирован");
                            return null;
                        }
                    }
                } else {
                    // A blank token attribute means the alias is searched for across all tokens.
                    if (keystoreInfos.isEmpty()) {
                        throw new Exception("В системе отсутствуют USB-токены");
                    }

                    // Серийный номер не указан: ищем ключ с алиасом по всем токенам без PIN
                    boolean isStoredKey = false;
                    Enumeration infosEnum = Collections.enumeration(keystoreInfos);
                    try {
                        // The loop stops at the first token holding the alias, leaving token set
                        // to that token's id. Tokens that require a PIN are never searched.
                        while (infosEnum.hasMoreElements() && !isStoredKey) {
                            KeystoreInfo keystoreInfo = (KeystoreInfo)infosEnum.nextElement();
                            token = keystoreInfo.getId();
                            if (keystoreInfo.isLoginRequired()) {
                                AppLogger.getInstance().logInfo("Для USB-токена с серийным номером " + token + " установлен PIN код. Токен проигнорирован при поиске ключа с алиасом " + alias, false);
                            } else {
                                signSession.setKeystore(type, token);

                                String finalAlias = alias;
                                List<KeyInfo> keys = signSession.listKeys();
                                isStoredKey = keys.stream().anyMatch((key) -> {
                                    return finalAlias.equals(key.getAlias());
                                });
                                // Each probed token is released before the next one is set on the
                                // same session.
                                signSession.forgetKeystore();
                            }
                        }
                    } catch (Exception ex) {
                        throw new Exception("Ошибка при поиске ключа ЭП с именем '" + alias + "' :" + ex.getMessage(), ex);
                    }
                    if (!isStoredKey) {
                        AppLogger.getInstance().info("Не найден ключ с алиасом " + alias);
                        return null;
                    }
                }
            } finally {
                // Errors from close are swallowed so they cannot replace the returned key or an
                // exception already in flight.
                try {
                    signSession.close();
                } catch (Exception ignored) {
                }
            }
            // For tokens, the label stored in SignKey is the serial id, which initCryptoEngine
            // later passes to setKeystore.
            path = token;
        } else {
            type = KeystoreType.FILE_KEY_STORE;
            // An entry with both file and token is rejected rather than letting one of them win.
            if (keyNode.getAttribute("token") != null) {
                throw new Exception("Должен быть указан только один параметр: 'file' или 'token'");
            }

            File keystoreFile = new File(path);
            if (!keystoreFile.exists() || !keystoreFile.isFile()) {
                throw new FileNotFoundException("Не найден файл с хранилищем ключей ЭП: " + path);
            }

            // The canonical form is stored, so a relative path in client.xml resolves against the
            // working directory now, not at signing time.
            path = keystoreFile.getCanonicalPath();
        }

        // A null password here leads initCryptoEngine to ask for it on the console.
        String password = keyNode.getAttribute("password");
        if (password == null) {
            password = keyNode.getAttribute("clientKeyPassword");
        }

        char[] passwordArray = (password != null) ? password.toCharArray() : null;

        // A PIN is only present for a named token that requires login.
        return new SignKey(type, path.trim(), alias.trim(), passwordArray, (pin != null) ? pin.toCharArray() : null);
    }

    /**
     * initCryptoEngine runs before the holder's session key is cleared, so if it throws, the clear
     * is not reached.
     */
    public static void loadKeystore(MelriniaSignerSession signSession, SignKey key) {
        AppLogger.getInstance().info("Загрузка хранилища ключей ЭП: " + key);
        initCryptoEngine(signSession, key);
        SignerSessionHolder.clearSessionKey();
    }

    /**
     * Инициализация CryptoEngine ключом ЭП
     */
    @SneakyThrows
    public static void initCryptoEngine(MelriniaSignerSession signerSession, SignKey key) {
        AppLogger logger = AppLogger.getInstance();
        logger.logInfo("Инициализация CryptoEngine", false);

        // Falls back to a masked prompt on standard input when getPassword() is null or empty.
        char[] keyPassword = key.getPassword();

        // An empty stored password prompts just like a missing one.
        if (keyPassword == null || keyPassword.length == 0) {
            System.out.println("Название ключа: " + key.getContainerName());
            try {
                keyPassword = ConsoleInput.readMaskedLine(System.in, "Введите пароль: ");
            } catch (IOException e) {
                throw new Exception("Ошибка ввода пароля: " + e.getMessage(), e);
            }
        }

        // Doubled quotes in a MessageFormat pattern print one literal quote around each value.
        String message = KeystoreType.HW_DEVICE == key.getType()
                ? "Использование ключа ЭП ''{0}'', хранящегося в USB-токене ''{1}''"
                : "Использование ключа ЭП ''{0}'', хранящегося в хранилище {1}";
        logger.logInfo(MessageFormat.format(message, key.getContainerName(), key.getLabel()), false);

        // Any previously set keystore is dropped before the key's own keystore is set.
        signerSession.forgetKeystore();
        signerSession.setKeystore(key.getType(), key.getLabel());

        // The PIN from client.xml is only sent when the token reports that login is required.
        if (signerSession.getKeystoreInfo().isLoginRequired()) {
            signerSession.setPin(String.valueOf(key.getPin()));
        }
        signerSession.setKey(key.getContainerName());

        KeyInfo keyInfo = signerSession.getKeyInfo();

        String cryptoType = keyInfo.getCryptoType();
        // The check runs before the password is applied. With allowed types ["A", "B"], a key of
        // type "C" throws and no password is set.
        if (!cryptoTypes.contains(cryptoType)) {
            throw new Exception("Запрещено использовать СКЗИ типа " + cryptoType);
        }

        // The password, whether from config or typed in, is applied last, after the key is
        // selected and its type accepted.
        signerSession.setKeyPassword(String.valueOf(keyPassword));

        logger.logInfo("CryptoEngine успешно инициализирован", false);
    }
}
