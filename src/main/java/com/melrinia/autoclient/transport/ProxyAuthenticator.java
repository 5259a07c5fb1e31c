/*
 * Answers the JDK's default HTTP authentication requests with the proxy user and password read
 * from the manager's connection settings each time they are asked for.
 */
package com.melrinia.autoclient.transport;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

class ProxyAuthenticator extends Authenticator {
    final TransportManager manager;

    ProxyAuthenticator(TransportManager transportManager) {
        super();
        this.manager = transportManager;
    }

    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication( manager.settings.getProxyUser(), manager.settings.getProxyPasswordChars() );
    }
}
