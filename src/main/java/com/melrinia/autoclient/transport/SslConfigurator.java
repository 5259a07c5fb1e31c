/*
 * Builds an in-memory trust store holding one certificate read from a file, optionally joined by
 * the JVM's default trusted issuers. It then installs an SSL socket factory built from that store
 * as the process-wide default for HttpsURLConnection. installCertificate runs the steps in order:
 * load the file, add the default roots, create the factory. The factory trusts only what the store
 * holds, so leaving out the default roots limits HTTPS to servers whose chain ends in the given
 * certificate.
 */
package com.melrinia.autoclient.transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SslConfigurator {
  /* Установить сертификат */
  public static void installCertificate(String certPath, boolean trustDefault) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
    KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
    // Loading with null creates an empty store without reading any stream.
    store.load(null, null);
    X509Certificate cert = loadCertificate(new File(certPath));
    store.setCertificateEntry("ibank", cert);
    if (trustDefault) {
      trustDefaultIssuers(store);
    }
    SSLSocketFactory factory = createSocketFactory(store);
    // Replaces the default for every HttpsURLConnection created afterwards anywhere in the JVM,
    // not only for this client.
    HttpsURLConnection.setDefaultSSLSocketFactory(factory);
  }

  /* Загрузка сертификата */
  private static X509Certificate loadCertificate(File file) throws IOException, CertificateException {
    try (FileInputStream is = new FileInputStream(file)) {
      CertificateFactory certfactory = CertificateFactory.getInstance("X509");
      return (X509Certificate) certfactory.generateCertificate(is);
    }
  }

  private static void trustDefaultIssuers(KeyStore store) throws KeyStoreException, NoSuchAlgorithmException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null store makes the factory use the platform's default trust material, whose accepted
    // issuers are copied into the store below.
    factory.init((KeyStore) null);
    for (TrustManager mng : factory.getTrustManagers()) {
      if (mng instanceof X509TrustManager) {
        for (X509Certificate root : ((X509TrustManager) mng).getAcceptedIssuers()) {
          // Aliases come from the subject name, so of two roots with the same subject only the
          // later one is kept.
          store.setCertificateEntry(root.getSubjectDN().getName(), root);
        }
      }
    }
  }

  private static SSLSocketFactory createSocketFactory(KeyStore store) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    factory.init(store);
    TrustManager[] trustManagers = factory.getTrustManagers();

    SSLContext ctx = SSLContext.getInstance("SSL");
    ctx.init(null, trustManagers, new SecureRandom());
    return ctx.getSocketFactory();
  }
}
