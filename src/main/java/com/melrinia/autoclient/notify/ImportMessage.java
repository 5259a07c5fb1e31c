/*
 * Holds the outcome of importing one record for a notification: the title is fixed at
 * construction, and the status and an optional message are set afterwards and combined by
 * getResult into one line of report text.
 */
package com.melrinia.autoclient.notify;

/**
 * Результат импорта одной записи файла для уведомления.
 */
class ImportMessage {
	private final String title;
	private ImportStatus status;
	private String message;

	ImportMessage(String title) {
		this.title = title;
	}

	String getTitle() {
		return title;
	}

	ImportStatus getStatus() {
		return status;
	}

	void setStatus(ImportStatus status) {
		this.status = status;
	}

	void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Статус записи словами, с сообщением, если оно есть.
	 */
	String getResult() {
		String result;
		// A record whose status was never set reads as not processed.
		if (status == null) {
			result = "Не обработан";
		} else {
			switch (status) {
				case ERROR:
					result = "Ошибка";
					break;
				case SAVED:
					result = "Сохранен";
					break;
				case SIGNED:
					result = "Подписан";
					break;
				case READY:
					result = "Готов к отправке";
					break;
				// Every status value other than the four named above reads as executed.
				default:
					result = "Исполнен";
			}
		}
		// An empty message counts as none; for example SIGNED with message "x" gives "Подписан.
		// x".
		return (message != null && message.length() != 0) ? result + ". " + message : result;
	}
}
