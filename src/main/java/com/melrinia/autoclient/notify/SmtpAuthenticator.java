/*
 * Supplies the configured SMTP username and password whenever JavaMail asks for credentials while
 * sending.
 */
package com.melrinia.autoclient.notify;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Используется при доступе к SMTP-серверу.
 */
class SmtpAuthenticator
    extends Authenticator {

    private String user;
    private String password;

    SmtpAuthenticator(String user, String password) {
        this.user = user;
        this.password = password;
    }

    public PasswordAuthentication getPasswordAuthentication() {
        // Builds a new PasswordAuthentication from the stored values on each call.
        return new PasswordAuthentication(user, password);
    }

}
