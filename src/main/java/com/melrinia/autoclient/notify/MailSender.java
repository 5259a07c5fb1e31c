/*
 * Sends ImportReport emails over SMTP using the mail section of the launcher settings.
 * isConfigured is the quick check used to enable notifications. The constructor reads host,
 * optional port, credentials, sender and recipients into session properties. send turns one report
 * into one message per recipient group.
 */
package com.melrinia.autoclient.notify;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import com.melrinia.autoclient.importer.AutoClientLauncher;
import com.melrinia.mail.AllowUtf8Mode;
import com.melrinia.mail.MailAddresses;

class MailSender {
	private Properties sessionProperties;
	private SmtpAuthenticator authenticator;
	private InternetAddress sender;
	private InternetAddress[] recipients;
	
	static boolean isConfigured() {
		String smtpHost = AutoClientLauncher.getSettingOrDefault("mail", "smtp_host", "").trim();
		String recipients = AutoClientLauncher.getSettingOrDefault("mail", "recipients", "").trim();
		// Both values are trimmed, so whitespace-only settings count as missing.
		return ((smtpHost.length() != 0) && (recipients.length() != 0));
	}
	
	MailSender() throws AddressException {
		loadSettings();
	}
	
	/**
	 * Получить из конфигурации имя SMTP-сервера, аутентификацию и список получателей.
	 */
	private void loadSettings() throws AddressException {
		sessionProperties = new Properties();
		
		final String smtpHost = AutoClientLauncher.getSetting("mail", "smtp_host");
		sessionProperties.put("mail.smtp.host", smtpHost);

		String smtpPort = AutoClientLauncher.getSettingOrDefault("mail", "smtp_port", "").trim();
		// With no port setting, no port property is set and JavaMail uses its default SMTP port.
		if(smtpPort.length() != 0){
			sessionProperties.put("mail.smtp.port", smtpPort);
		}
		String smtpUser = AutoClientLauncher.getSetting("mail", "username");
		String smtpPassword = AutoClientLauncher.getSettingOrDefault("mail", "password", "");
		// The authenticator is always attached, but SMTP authentication is only requested when a
		// username is set; a missing password becomes an empty string.
		authenticator = new SmtpAuthenticator(smtpUser, smtpPassword);
		if ((smtpUser != null) && (smtpUser.length() != 0)) {
			sessionProperties.put("mail.smtp.auth", "true");
		}
		
		String from = AutoClientLauncher.getSettingOrDefault("mail", "sender", "").trim();
		// A blank sender setting falls back to the address "autoclient".
		sender = new InternetAddress((from.length() != 0) ? from : "autoclient");
		
		recipients = MailAddresses.parseAddresses(AutoClientLauncher.getSetting("mail", "recipients"));
	}
	
	void send(MailReport report) throws MessagingException, IOException {
		// Recipients are grouped by their UTF-8 mode, and one message is sent per group so that
		// each group's session has the matching mode applied.
		Set addressesByMode = MailAddresses.groupByMode(recipients).entrySet();
		for (Iterator it = addressesByMode.iterator(); it.hasNext();) {
			Map.Entry entry = (Map.Entry) it.next();
			AllowUtf8Mode allowUtf8Mode = (AllowUtf8Mode)entry.getKey();
			Session session = Session.getDefaultInstance(sessionProperties, authenticator);
			Session applied = MailAddresses.applyUtf8Mode(allowUtf8Mode, session);
			
			MimeMessage msg = new MimeMessage(applied);
			msg.setFrom(sender);
			msg.setRecipients(RecipientType.TO, (Address[])entry.getValue());
			// The subject, body and attachment all use Windows-1251.
			msg.setSubject(report.getSubject(), "Windows-1251");
			
			MimeBodyPart textPart = new MimeBodyPart();
			textPart.setText(report.getText(), "Windows-1251");
			
			Multipart multipart = new MimeMultipart();
			multipart.addBodyPart(textPart);
			
			MimeBodyPart attachmentPart = new MimeBodyPart();
			attachmentPart.setFileName(report.getAttachmentName());         
			
			final String mimeStr = "text/plain;charset=\"Windows-1251\"";		
			// The attachment holds the same text as the body, under a name chosen by the outcome.
			ByteArrayDataSource ds = new ByteArrayDataSource(report.getText(), mimeStr);
			attachmentPart.setDataHandler(new DataHandler(ds));
			multipart.addBodyPart(attachmentPart);
			
			msg.setContent(multipart);
			
			// An exception here stops the remaining groups; sendReports catches it for each
			// report.
			Transport.send(msg);
		}
	}
	
}
