/*
 * Collects per-file email reports about an import run and sends them at the end. addFile
 * pre-parses each file into an ImportReport keyed by file name. recordResult, recordStatus and
 * recordFailure then update one document's message or every report, and sendReports stamps a
 * common end time and mails each report. Every public method does nothing unless notifications
 * were enabled in the constructor.
 */
package com.melrinia.autoclient.notify;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.melrinia.autoclient.importer.DocumentEntry;
import com.melrinia.autoclient.importer.ImportResult;
import com.melrinia.autoclient.support.AppLogger;
import com.melrinia.autoclient.support.TextUtil;
import com.melrinia.autoclient.transport.TransportManager;
import com.melrinia.content.DefaultContent;

import lombok.SneakyThrows;

public class ImportNotifier {
	private final AppLogger logger;
	/**
	 * Keyed by file name, with insertion order kept so reports go out in the order files were
	 * added; a second file with the same name replaces the earlier report.
	 */
	private final Map reportsByFile;
	private final boolean enabled;

	
	public ImportNotifier() {
		this.logger = AppLogger.getInstance();
		this.reportsByFile = new LinkedHashMap();
		// Enabled only when the transport client type is the string "5" and both SMTP host and
		// recipients are configured; the flag never changes afterwards.
		this.enabled = ("5".equals(TransportManager.getInstance().getClientType())) && MailSender.isConfigured();
	}

	/**
	 * Отправка уведомлений на все добавленные файлы.
	 */
	public void sendReports() {
		if (!enabled)
			return;

		log("Отправка уведомлений о результатах импорта по электронной почте");
		
		if (reportsByFile.isEmpty()) {
			log("Уведомления отсутствуют");
			return;
		}
		
		try {
			MailSender sender = new MailSender();
			Date currentTime = new Date();
			// Only decides whether the final success line is logged; each failure is logged on its
			// own.
			boolean allSent = true;
			for (Iterator it = reportsByFile.values().iterator(); it.hasNext();) {
				ImportReport importReport = (ImportReport)it.next();
				// Every report gets the same end time, taken once before the loop.
				importReport.setEndTime(currentTime);
				// A report that fails is logged and the rest are still sent.
				try {
					sender.send(importReport.buildReport());
				}
				catch (Exception e) {
					allSent = false;
					TextUtil.logError("Ошибка при отправке уведомлений:", e);
				}
			}
			if (allSent)
				log("Уведомления отправлены");
		}
		catch (Exception e) {
			TextUtil.logError("Ошибка при отправке уведомлений:", e);
		}
		
	}

	/**
	 * Добавить файл. Для каждого файла готовится свой отчёт.
	 */
	public void addFile(File file) {
		if (!enabled)
			return;
		
		ImportFileParser parser = new ImportFileParser();
		parser.parse(file);
		
		if (parser.recognized) {
			String fileName = file.getName();
			reportsByFile.put(fileName, new ImportReport(parser.contentType, fileName, parser.messages));
		}
	}
	
	/**
	 * Пометить в отчёте результат сохранения документа (с ошибкой или без) 
	 */
	public void recordResult(DocumentEntry docEntry) {
		if (!enabled)
			return;
		
		ImportResult result = docEntry.getDocument();
		// A result with isError() true marks its message ERROR; otherwise it is marked SAVED.
		// Either way the result's message becomes the text.
		setStatus(docEntry, (result.isError() ? ImportStatus.ERROR : ImportStatus.SAVED), result.getMessage());
	}
	
	/**
	 * Пометить в отчёте статус документа (с ошибкой или получен ответ сервера) 
	 */
	public void recordStatus(DocumentEntry docEntry, Object status) {
		if (!enabled)
			return;
		
		if (status instanceof Exception) {
			setStatus(docEntry, ImportStatus.ERROR, ((Exception)status).getMessage());
		}
		else {
			// Сначала документ помечается подписанным, затем статус уточняется по ответу сервера
			setStatus(docEntry, ImportStatus.SIGNED, null);
			try {
				String stCode = ((DefaultContent) status).getString("ST");
				// A code matching no status, or a response that is not a DefaultContent, ends in
				// the catch and leaves the message SIGNED with no text.
				ImportStatus res = ImportStatus.fromCode(stCode);
				setStatus(docEntry, res, null);
			}
			catch(Exception e) {
				logger.warnWithThrowable("Ошибка при получении статуса документа. Ответ сервера: " + status, e);
			}
		}
	}
	
	/**
	 * Зафиксировать ошибку при импорте файла во всех отчётах.
	 */
	public void recordFailure(Exception ex) {
		if (!enabled)
			return;

		// Sets the same error text on every report, replacing any earlier one, so hasErrors
		// reports each of them as failed.
		for (Iterator it = reportsByFile.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			ImportReport importReport = (ImportReport)reportsByFile.get(key);
			if (importReport != null) {
				importReport.setImportError(ex.getMessage());
			}
		}
	}

	private void setStatus(DocumentEntry docEntry, ImportStatus newStatus, String msg) {
		ImportMessage m = findMessage(docEntry);
		m.setStatus(newStatus);
		// The text is overwritten on every call, so the SIGNED steps clear any text left from
		// saving.
		m.setMessage(msg);
	}
	
	@SneakyThrows
	private ImportMessage findMessage(DocumentEntry docEntry) {
		// The key must be the file name used in addFile. The index must be the record's position
		// after the header, since the parser added one message per record in that order. A missing
		// list or an index past the end raises an exception that SneakyThrows rethrows unchecked.
		String key = docEntry.getKey();
		int index = docEntry.getIndex();
		
		ImportReport importReport = (ImportReport)reportsByFile.get(key);
		List msgList = importReport.getResults();
		if (msgList == null)
			throw new Exception("Отсутствует список сообщений для файла: " + key);
		if (index >= msgList.size())
			throw new Exception("Отсутствует сообщение к записи номер " + index + " в файле: " + key);
		return (ImportMessage)msgList.get(index);
	}

	private void log(String msg) {
		logger.info(msg);
	}

}
