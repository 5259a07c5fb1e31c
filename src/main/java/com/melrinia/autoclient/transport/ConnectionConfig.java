/*
 * Holds the server base URL and the connection settings HttpEngine reads when it opens a
 * connection: proxy, certificate path, timeouts and flags. Setters return this so calls can be
 * chained. The keep-alive, cookie and timeout values stay at their defaults because no setter
 * changes them.
 */
package com.melrinia.autoclient.transport;

public class ConnectionConfig
{
    private final String baseUrl;
    private String certPath;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private boolean keepAliveEnabled = true;
    private boolean cookiesDisabled = true;
    /**
     * In milliseconds; HttpEngine passes it to HttpURLConnection.setConnectTimeout.
     */
    private int connectTimeout = 30000;
    /**
     * HttpURLConnection treats a read timeout of zero as waiting without limit.
     */
    private int readTimeout = 0;


    public ConnectionConfig(final String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public boolean isSecure()
    {
        // A case-sensitive prefix test, so a base URL starting with "HTTPS" counts as not secure.
        return this.baseUrl.startsWith("https");
    }

    public ConnectionConfig setProxy(final String host, final int port)
    {
        this.proxyHost = host;
        this.proxyPort = port;
        return this;
    }

    public ConnectionConfig setCertPath(final String certPath)
    {
        this.certPath = certPath;
        return this;
    }

    public String getCertPath()
    {
        return this.certPath;
    }

    public String getProxyHost()
    {
        return this.proxyHost;
    }

    public int getProxyPort()
    {
        return this.proxyPort;
    }

    public ConnectionConfig setProxyUser(final String proxyUser)
    {
        this.proxyUser = proxyUser;
        return this;
    }

    public String getProxyUser()
    {
        return this.proxyUser;
    }

    public ConnectionConfig setProxyPassword(final String proxyPassword)
    {
        this.proxyPassword = proxyPassword;
        return this;
    }

    /**
     * Returns a new array on each call, empty when no proxy password is set.
     */
    public char[] getProxyPasswordChars()
    {
        // Copying into a char array lets a caller clear the returned array after use without
        // touching the stored value.
        return this.proxyPassword == null ? new char[0] : this.proxyPassword.toCharArray();
    }

    public boolean isKeepAliveEnabled()
    {
        return this.keepAliveEnabled;
    }

    public boolean isCookiesDisabled()
    {
        return this.cookiesDisabled;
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
        // Strips at most one leading and one trailing slash, then joins with one slash. With base
        // B and servicePath "/x/List/", the result is B + "/x/List"; a base that ends in "/" still
        // yields a double slash.
        String path = servicePath.startsWith("/") ? servicePath.substring(1) : servicePath;
        if (path.endsWith("/"))
        {
            path = path.substring(0, path.length() - 1);
        }

        return this.baseUrl + "/" + path;
    }
}
