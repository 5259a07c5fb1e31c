/*
 * Builds the email for one imported file from its message list, document type and start and end
 * times. The start time is taken at construction, and the end time must be set with setEndTime
 * before buildReport is called. An import-wide error can be attached with setImportError.
 * buildReport uses hasErrors to pick the success or error wording in the subject and the
 * attachment name.
 */
package com.melrinia.autoclient.notify;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;

/**
 * Подготовка уведомления по электронной почте. 
 */
class ImportReport {
	/**
	 * This is the parser's list, which the notifier updates in place, so a report shows the latest
	 * statuses when it is built.
	 */
	private final List results;

	private String docType;
	private String fileName;
	private Date startTime;
	private Date endTime;
	private String importError;

	/**
	 * Readable names for the three content types the parser accepts; any other type falls back to
	 * a generic title in header.
	 */
	private static final Map descriptions;
	static {
		descriptions = new HashMap();
		descriptions.put("doc/budget_code_add_order",      "Бюджетный справочник статей");
		descriptions.put("doc/budget_order",			   "Бюджетная роспись");
		descriptions.put("doc/budget_calendar_item",	   "Платежный календарь");
	}
	
	ImportReport(String docType, String fileName, List results) {
		this.startTime = new Date();
		this.docType = docType;
		this.fileName = fileName;
		this.results = results;
	}
	
	List getResults() {
		return results;
	}
	
	MailReport buildReport() {
		boolean importOk = !hasErrors();
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// The subject is the current time, the type header, and a success or error word.
		String subject = MessageFormat.format("{0}. {1}. {2}", 
				dateFormat.format(new Date()), header(), (importOk ? "Успешно" : "Ошибка"));

		dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss,SSS");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss,SSS");
		// A zero-offset zone makes the elapsed milliseconds print as a duration: 65250 ms becomes
		// 00:01:05,250, with no local offset added.
		timeFormat.setTimeZone(new SimpleTimeZone(0, ""));
		String text = MessageFormat.format(
				"Начато: {0}\r\n" +
				"{1}\r\n" +
				"\r\n" +
				"{2}" + 
				"Закончено: {3}\r\n" +
				"Время выполнения: {4}\r\n" +
				"\r\n" +
				"{5}", 
				dateFormat.format(startTime), 
				fileName,  
				resultsText(),
				dateFormat.format(endTime), 
				timeFormat.format(new Date(endTime.getTime() - startTime.getTime())), 
				separator());
		
		String attachmentName = (importOk ? "ib_imp_ok.txt" : "ib_imp_err.txt");
		
		return new MailReport(subject, text, attachmentName);
	}
	
	private String resultsText() {
		StringBuilder sb = new StringBuilder();
		// Each message becomes a block that repeats the type header, then gives the message title
		// and its result, followed by a blank line.
		for (Iterator it = results.iterator(); it.hasNext();) {
			ImportMessage m = (ImportMessage) it.next();
			sb.append(MessageFormat.format(
							"{0}\r\n" +
							"{1}\r\n" +
							"Результат: {2}\r\n" +
							"\r\n",
							header(), m.getTitle(), m.getResult()));
		}
		if (importError != null) {
			sb.append(MessageFormat.format("Ошибка импорта файла: \"{0}\"\r\n\r\n", importError));
		}
		return sb.toString();
	}
	
	private String header() {
		String typeDescription = (String)descriptions.get(docType);
		String titleName = ((typeDescription != null) ? ("'" + typeDescription + "'") : "документа");
		return "Загрузка " + titleName;
	}
	
	private String separator() {
		StringBuilder sb = new StringBuilder();
		// Forty repeats of "- " give an 80-character dashed line at the end of the body.
		for (int i = 0; i < 40; i++)
			sb.append("- ");
		return sb.toString();
	}
	
	private boolean hasErrors() {
		if (importError != null)
			return true;
		for (Iterator it = results.iterator(); it.hasNext();) {
			ImportMessage m = (ImportMessage) it.next();
			// One ERROR message is enough to mark the whole report as failed.
			if (m.getStatus() == ImportStatus.ERROR)
				return true;
		}
		return false;
	}
	
	void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
	
	void setImportError(String importError) {
		this.importError = importError;
	}
	
}
