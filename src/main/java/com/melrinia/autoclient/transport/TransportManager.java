/*
 * Holds one lazily created manager that reads transport settings once, applies them JVM-wide and
 * keeps an HttpEngine per client type. The constructor builds a ConnectionConfig from launcher
 * settings, then sets system properties, the default authenticator, the HTTPS socket factory and
 * cookie handling from it. setClientType selects the active type and, on first use, creates and
 * starts an engine and fetches its service list through a BatchRequest; getTransport returns the
 * engine for the current type. setSigner must come before a type is first selected, because the
 * signer is handed to each engine when it is created. shutdown stops every engine and drops the
 * instance, so the next getInstance reads settings again.
 */
package com.melrinia.autoclient.transport;

import com.melrinia.autoclient.importer.AutoClientLauncher;
import com.melrinia.autoclient.support.AppLogger;
import com.melrinia.autoclient.support.TextUtil;
import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.xml.XmlNode;

import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Singleton, which maintains transport that is used by autoclient.
 */
public class TransportManager {
  /**
   * Created by getInstance on first call and cleared by shutdown.
   */
  private static TransportManager instance = null;
  private AppLogger log;
  private String clientType;
  /**
   * Keyed by client type string; the values are started HttpEngine objects.
   */
  private Map transports = new HashMap();
  private MelriniaSignerSession signer;
  
  /**
   * Package-visible so ProxyAuthenticator can read the proxy credentials when authentication is
   * requested.
   */
  ConnectionConfig settings;

  /**
   * Gets an instance of this singleton.
   *
   * @return An instance of this singleton.
   */
  public static TransportManager getInstance() {
    if ( instance == null ) {
      instance = new TransportManager();
    }
    return instance;
  }

  private TransportManager() {
    log = AppLogger.getInstance();
    // Settings must exist before applyNetworkProperties runs, because it reads them.
    settings = buildSettings();
    applyNetworkProperties();
  }

  public void setSigner( MelriniaSignerSession signer ) {
    this.signer = signer;
  }

  public String getClientType() {
    return clientType;
  }

  /**
   * @return Transport used by autoclient.
   */
  public HttpEngine getTransport() {
    try {
      if ( clientType == null ) {
        throw new Exception("Тип клиента не задан");
      }
      HttpEngine transport = (HttpEngine)transports.get( clientType );
      if ( transport == null ) {
        throw new Exception( "Отсутствует транспорт для клиента с типом '" + clientType + "'" );
      }
      return transport;
    } catch( Throwable e ) {
      // Checked exceptions thrown above leave through rethrowUnchecked, so callers get the
      // original exception without a throws clause.
      throw rethrowUnchecked( e );
    }
  }

  /**
   * Sets client type and transport used.
   *
   * @param clientType Client type.
   */
  public void setClientType( String clientType ) {
    // Selecting the type that is already active does nothing and keeps the existing engine.
    if ( this.clientType == null || !this.clientType.equals( clientType ) ) {
      String previousType = this.clientType;
      this.clientType = clientType;
      HttpEngine transport = (HttpEngine)transports.get( clientType );
      if ( transport == null ) {
        try {
          transport = createTransport( transportName( clientType ) );
          // Stored before loadServices so the catch block can remove it; if createTransport itself
          // throws, transport stays null and nothing is stored.
          transports.put(clientType, transport);
          loadServices( transport );
        } catch( Throwable e ) {
          // A transport that failed to start is dropped and the previous type restored, so the
          // next call with this type builds it again.
          if ( transport != null ) {
            transports.remove( clientType );
            transport.shutdown();
          }
          this.clientType = previousType;
          throw rethrowUnchecked( e );
        }
      }
    }
  }

  /** @return true if given client type is supported */
  public static boolean isSupportedType( String type ) {
    // Only the strings "0" and "5" pass; transportName maps "0" to "autoclient" and any other
    // value to "mautoclient".
    return "0".equals(type) || "5".equals(type);
  }

  private String transportName( String clientType ) {
    return "0".equals(clientType) ? "autoclient" : "mautoclient";
  }

  private HttpEngine createTransport( String name ) {
    log.logInfo("Инициализация транспорта: " + name, false);
    HttpEngine transport = new HttpEngine( settings, name, signer );
    // The engine starts with no services; the real list is added by loadServices after it has
    // started.
    transport.loadServices( null, null );
    transport.prepare();
    transport.startEngine();
    log.logInfo("Транспорт успешно инициализирован", false);
    return transport;
  }

  @SuppressWarnings("unchecked")
  private void loadServices( HttpEngine transport ) {
    try {
      log.logInfo("Получение списка доступных сервисов", false);
      // GET_SERVICES is sent unsigned; the finally block turns signing back on whether the request
      // succeeds or fails.
      transport.setSigningEnabled( false );
      Hashtable resp;
      try {
        BatchRequest request = new BatchRequest();
        request.add( "SERVICES", "GET_SERVICES", new Vector<>(), null );
        resp = request.send();
        // Each key in the batch response holds either its result node or the exception it failed
        // with, so an error is rethrown here.
        if ( resp.get( "SERVICES" ) instanceof Exception ) {
          throw (Exception)resp.get("SERVICES");
        }
        Enumeration nodes = ((XmlNode)resp.get("SERVICES")).children();
        while( nodes.hasMoreElements() ) {
          XmlNode node = (XmlNode)nodes.nextElement();
          // Only children named service are registered, and a missing desc attribute becomes an
          // empty string.
          if ( node.getName().equals("service") ) {
            transport.addService( node.getAttribute("id"), node.getAttribute("url-pattern"), node.getAttributeOrDefault("desc", "") );
          }
        }
      } finally {
        transport.setSigningEnabled( true );
      }
    } catch( Throwable e ) {
      throw rethrowUnchecked( e );
    }
  }

  /**
   * Shuts down all transports used by autoclient on finish.
   */
  public void shutdown() {
    for ( Iterator iter = transports.values().iterator(); iter.hasNext(); ) {
      HttpEngine transport = (HttpEngine)iter.next();
      transport.shutdown();
    }
    transports.clear();
    instance = null;
  }

  /* Установка свойств */
  private ConnectionConfig buildSettings() {
    String url = AutoClientLauncher.getSetting("transport", "url");

    if ( TextUtil.isBlank(url) ) {
      throw new RuntimeException("Property 'url' is not set." );
    }
    try {
      // Built only to check the syntax; the URL object is discarded.
      new URL(url);
    } catch( MalformedURLException e ) {
      throw new RuntimeException("Incorrect value of 'url' property: " + url );
    }

    settings = new ConnectionConfig(url);

    String certName = AutoClientLauncher.getSetting("transport", "cert");

    if (!TextUtil.isBlank(certName)) {
      log.logInfo("Загрузка сертификата открытого ключа", false);
      String rootDir = AutoClientLauncher.getSetting("root", "directory");
      if (TextUtil.isBlank(rootDir)) {
        throw new RuntimeException("Root directory is not set.");
      }
      // The certificate is looked up as root/conf/cert, for example root /opt/ac with cert
      // bank.cer gives /opt/ac/conf/bank.cer.
      Path p = Paths.get(rootDir, "conf", certName);
      if (!Files.exists(p)) {
        throw new RuntimeException("Certificate file " + p.toString() + " not found.");
      }
      settings.setCertPath(p.toString());
    }

    String proxyHost = AutoClientLauncher.getSetting("transport", "proxy_host");
    String proxyPort = AutoClientLauncher.getSetting("transport", "proxy_port");

    // The proxy is set only when both host and port are given; a non-numeric port throws
    // NumberFormatException.
    if (!TextUtil.isBlank(proxyHost) && !TextUtil.isBlank(proxyPort)) {
      settings.setProxy( proxyHost, Integer.parseInt( proxyPort ) );
    }

    String proxyUser = AutoClientLauncher.getSetting("transport", "proxy_user");
    if (!TextUtil.isBlank(proxyUser)) {
      settings.setProxyUser( proxyUser );
    }

    String proxyPasswd = AutoClientLauncher.getSetting("transport", "proxy_password");
    if (!TextUtil.isBlank(proxyPasswd)) {
      settings.setProxyPassword( proxyPasswd );
    }
    return settings;
  }

  private void applyNetworkProperties() {
    if ( settings.isSecure() ) {
      if( settings.getCertPath() != null ) {
        try {
          // Passing true adds the JVM's default roots to the store, so ordinary public servers
          // stay trusted alongside the configured certificate.
          SslConfigurator.installCertificate( settings.getCertPath(), true );
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }

    }

    if ( settings.getProxyUser() != null ) {
      // An empty value lifts the JDK's default block on Basic authentication for proxy tunnels, so
      // the authenticator below can answer during HTTPS CONNECT.
      System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
      Authenticator.setDefault( new ProxyAuthenticator(this) );
    }

    if ( settings.isKeepAliveEnabled() ) {
      System.setProperty("http.keepAlive", "true");
      // Keep-alive pool of up to 5 connections per destination, with error stream buffering using
      // a 300 ms timeout and a 4096-byte buffer.
      System.setProperty("http.maxConnections", "5");
      System.setProperty("sun.net.http.errorstream.enableBuffering", "true");
      System.setProperty("sun.net.http.errorstream.timeout", "300");
      System.setProperty("sun.net.http.errorstream.bufferSize", "4096");
    } else {
      System.setProperty("http.keepAlive", "false");
    }

    if ( settings.isCookiesDisabled() ) {
      // Removes any JVM-wide cookie handler, so URL connections neither store nor send cookies.
      CookieHandler.setDefault( null );
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
    throw (T)e;
  }
}
