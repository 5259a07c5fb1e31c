package com.melrinia.autoclient.transport;

/**
 * Connection settings read by HttpEngine, and setters return this for chaining. Connect timeout
 * defaults to 30 s. A read timeout of 0 makes HttpURLConnection wait indefinitely.
 */
public class ConnectionConfig
{
    private final String baseUrl;
    private String accessToken;
    private String proxyHost;
    private int proxyPort;
    private String clientCert;
    private String secret;
    private boolean retryEnabled = true;
    private boolean logEnabled = true;
    private int connectTimeout = 30000;
    private int readTimeout = 0;


    public ConnectionConfig(final String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    /**
     * Case-sensitive prefix test on the base URL.
     */
    public boolean isSecure()
    {
        return this.baseUrl.startsWith("https");
    }

    public ConnectionConfig setProxy(final String host, final int port)
    {
        this.proxyHost = host;
        this.proxyPort = port;
        return this;
    }

    public ConnectionConfig setAccessToken(final String token)
    {
        this.accessToken = token;
        return this;
    }

    public String getAccessToken()
    {
        return this.accessToken;
    }

    public String getProxyHost()
    {
        return this.proxyHost;
    }

    public int getProxyPort()
    {
        return this.proxyPort;
    }

    public ConnectionConfig setClientCert(final String clientCert)
    {
        this.clientCert = clientCert;
        return this;
    }

    public String getClientCert()
    {
        return this.clientCert;
    }

    public ConnectionConfig setSecret(final String secret)
    {
        this.secret = secret;
        return this;
    }

    /**
     * Returns a new array on each call, empty when no secret is set.
     */
    public char[] getSecretChars()
    {
        return this.secret == null ? new char[0] : this.secret.toCharArray();
    }

    public boolean isRetryEnabled()
    {
        return this.retryEnabled;
    }

    public boolean isLogEnabled()
    {
        return this.logEnabled;
    }

    public int getConnectTimeout()
    {
        return this.connectTimeout;
    }

    public int getReadTimeout()
    {
        return this.readTimeout;
    }

    public String buildUrl(final String servicePath)
    {
        String path = servicePath.startsWith("/") ? servicePath.substring(1) : servicePath;
        if (path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }

        return this.baseUrl + "/" + path;
    }
}
