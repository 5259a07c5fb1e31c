/*
 * Stand-in for a session of the native signing library (see MelriniaSigner): chooses a keystore
 * (JKS file or emulated USB token), a key in it, unlocks the key and makes CMS signatures.
 */
package com.melrinia.signer;

import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class MelriniaSignerSession {
    private KeystoreInfo keystoreInfo;
    private File keystoreFile;
    private KeyStore store;
    private String alias;
    private X509Certificate certificate;
    private PrivateKey privateKey;

    /** Emulated USB tokens: every .jks file in the folder named by the tokens property. */
    public List<KeystoreInfo> listKeystores(KeystoreType type) {
        List<KeystoreInfo> result = new ArrayList<>();
        String folder = System.getProperty(MelriniaSigner.TOKENS_PROPERTY);
        File[] files = folder == null || type != KeystoreType.HW_DEVICE ? null : new File(folder).listFiles();
        if (files == null) {
            return result;
        }
        Arrays.sort(files);
        for (File file : files) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(".jks")) {
                result.add(new KeystoreInfo(tokenId(file), load(file, "".toCharArray(), false) == null));
            }
        }
        return result;
    }

    public void setKeystore(KeystoreType type, String label) {
        forgetKeystore();
        if (type == KeystoreType.FILE_KEY_STORE) {
            keystoreFile = new File(label);
            keystoreInfo = new KeystoreInfo(label, false);
            // certificates of a JKS file are readable without its password
            store = load(keystoreFile, null, true);
            return;
        }
        for (KeystoreInfo info : listKeystores(type)) {
            if (info.getId().equals(label)) {
                keystoreFile = findTokenFile(label);
                keystoreInfo = info;
                store = load(keystoreFile, info.isLoginRequired() ? null : "".toCharArray(), true);
                return;
            }
        }
        throw new IllegalStateException("USB-токен '" + label + "' не найден");
    }

    public KeystoreInfo getKeystoreInfo() {
        checkKeystore();
        return keystoreInfo;
    }

    /** Opens the token with its PIN; a wrong PIN is refused. */
    public void setPin(String pin) {
        checkKeystore();
        KeyStore opened = load(keystoreFile, pin.toCharArray(), false);
        if (opened == null) {
            throw new SecurityException("Неверный PIN-код USB-токена '" + keystoreInfo.getId() + "'");
        }
        store = opened;
    }

    public List<KeyInfo> listKeys() {
        checkKeystore();
        List<KeyInfo> keys = new ArrayList<>();
        try {
            for (Enumeration<String> en = store.aliases(); en.hasMoreElements(); ) {
                String name = en.nextElement();
                if (store.isKeyEntry(name)) {
                    keys.add(describe(name, (X509Certificate) store.getCertificate(name)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Ошибка чтения хранилища ключей: " + e.getMessage(), e);
        }
        return keys;
    }

    public void setKey(String keyAlias) {
        checkKeystore();
        try {
            if (!store.isKeyEntry(keyAlias)) {
                throw new IllegalStateException("Ключ ЭП '" + keyAlias + "' не найден в хранилище " + keystoreInfo.getId());
            }
            alias = keyAlias;
            certificate = (X509Certificate) store.getCertificate(keyAlias);
            privateKey = null;
        } catch (java.security.KeyStoreException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public KeyInfo getKeyInfo() {
        if (certificate == null) {
            throw new IllegalStateException("Ключ ЭП не выбран");
        }
        return describe(alias, certificate);
    }

    /** Unlocks the chosen key; a wrong password is refused. */
    public void setKeyPassword(String password) {
        getKeyInfo();
        try {
            privateKey = (PrivateKey) store.getKey(alias, password.toCharArray());
        } catch (UnrecoverableKeyException e) {
            throw new SecurityException("Неверный пароль ключа ЭП '" + alias + "'");
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /** CMS SignedData over data: content encapsulated, signer certificate included. */
    public byte[] cmsSign(byte[] data) {
        if (privateKey == null) {
            throw new IllegalStateException("Ключ ЭП не загружен");
        }
        try {
            String algorithm = privateKey.getAlgorithm();
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                    .build(new JcaContentSignerBuilder("SHA256with" + ("EC".equals(algorithm) ? "ECDSA" : algorithm)).build(privateKey), certificate));
            generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));
            return generator.generate(new CMSProcessableByteArray(data), true).getEncoded();
        } catch (Exception e) {
            throw new IllegalStateException("Ошибка формирования подписи: " + e.getMessage(), e);
        }
    }

    public byte[][] groupCmsSign(byte[][] datas) {
        byte[][] signatures = new byte[datas.length][];
        for (int i = 0; i < datas.length; i++) {
            signatures[i] = cmsSign(datas[i]);
        }
        return signatures;
    }

    public void forgetKeystore() {
        keystoreInfo = null;
        keystoreFile = null;
        store = null;
        alias = null;
        certificate = null;
        privateKey = null;
    }

    public void close() {
        forgetKeystore();
    }

    private void checkKeystore() {
        if (store == null) {
            throw new IllegalStateException("Хранилище ключей ЭП не выбрано");
        }
    }

    private static KeyInfo describe(String alias, X509Certificate certificate) {
        X500Name subject = X500Name.getInstance(certificate.getSubjectX500Principal().getEncoded());
        String id = IETFUtils.valueToString(subject.getRDNs(BCStyle.CN)[0].getFirst().getValue());
        return new KeyInfo(id, alias, certificate.getPublicKey().getAlgorithm());
    }

    private static String tokenId(File file) {
        String name = file.getName();
        return name.substring(0, name.lastIndexOf('.')).toUpperCase();
    }

    private static File findTokenFile(String id) {
        for (File file : new File(System.getProperty(MelriniaSigner.TOKENS_PROPERTY)).listFiles()) {
            if (file.getName().toLowerCase().endsWith(".jks") && tokenId(file).equals(id)) {
                return file;
            }
        }
        throw new IllegalStateException("USB-токен '" + id + "' не найден");
    }

    /** Loads a JKS file; a wrong password gives null, or an error when required. */
    private static KeyStore load(File file, char[] password, boolean required) {
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance("JKS");
            keyStore.load(in, password);
            return keyStore;
        } catch (Exception e) {
            if (required || !(e instanceof IOException)) {
                throw new IllegalStateException("Ошибка открытия хранилища ключей ЭП " + file + ": " + e.getMessage(), e);
            }
            return null;
        }
    }
}
