/*
 * Holds one import notification: its subject, body text and attachment file name, all fixed at
 * construction and only read back through the getters.
 */
package com.melrinia.autoclient.notify;

/**
 * Уведомление о результатах импорта: тема, текст и имя вложения.
 */
class MailReport {
	private final String subject;
	private final String text;
	private final String attachmentName;

	MailReport(String subject, String text, String attachmentName) {
		this.subject = subject;
		this.text = text;
		this.attachmentName = attachmentName;
	}

	String getSubject() {
		return subject;
	}

	String getText() {
		return text;
	}

	String getAttachmentName() {
		return attachmentName;
	}
}
