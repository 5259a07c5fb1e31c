/*
 * Pre-reads an import file so the notifier knows which documents it contains before import starts.
 * parse reads a first header record for its Content-Type. Depending on that type, it reads the
 * following records one at a time until an empty record, adding one ImportMessage per record to
 * messages in file order. The notifier later finds these messages by record index, so their order
 * and count must match the records the importer processes.
 */
package com.melrinia.autoclient.notify;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.melrinia.autoclient.support.TextUtil;
import com.melrinia.content.NamedContent;

import lombok.SneakyThrows;

class ImportFileParser {
	/**
	 * Filled in record order, one entry per record; the notifier hands this same list to
	 * ImportReport, which keeps the reference.
	 */
	final List messages = new ArrayList();
	
	String contentType;
	/**
	 * Stays false when the header has no Content-Type, which makes the notifier skip the file; an
	 * unsupported type throws instead.
	 */
	boolean recognized;
	
	/**
	 * Парсер выполняет предварительный разбор файла, чтобы заранее вывести сообщения с результатами. 
	 */
	@SneakyThrows
	void parse(File file) {
		String filePath = file.getPath();
		try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
			
			// The first record is treated as a header, and only its Content-Type is used.
			contentType = readRecord(is).getString("Content-Type");
			if (contentType != null)
				switch (contentType) {
					case "doc/budget_code_add_order":
						recognized = true;
						parseReferences(is, filePath);
						break;
					case "doc/budget_order":
					case "doc/budget_calendar_item":		
						recognized = true;
						parseBudgetNames(is, filePath);
						break;
					default:
						// SneakyThrows lets this checked exception leave parse without a throws
						// clause, so it reaches the caller of addFile.
						throw new Exception("Неподдерживаемый тип контента: " + contentType);
				}
		}
	}

	/**
	 * Разбор файла, содержащего бюджетные справочники. 
	 */
	@SneakyThrows
	private void parseReferences(InputStream is, String filePath) {
		for (;;) {
			NamedContent cont = readRecord(is);
			if (cont.count() == 0) // больше нет независимых блоков со своими заголовками
				break;
			// The title is chosen in this order: REF_NAME if it is non-blank; otherwise a
			// default-name notice if REF_STATUS is non-blank; otherwise CODE, which is then
			// mandatory.
			String budgetName = cont.getString("REF_NAME");
			if (!TextUtil.isBlank(budgetName)) {
				messages.add(new ImportMessage(budgetName));
			} else {
				String refStatus = cont.getString("REF_STATUS");
				if (!TextUtil.isBlank(refStatus)) {
					messages.add(new ImportMessage("Имя бюджетного справочника не задано, будет использовано имя по умолчанию"));
				} else {
				    String code = cont.getString("CODE");
					if (TextUtil.isBlank(code))
						throw new Exception("Неверный формат файла импорта. Отсутствует код бюджетной статьи (CODE): " + filePath);
					messages.add(new ImportMessage("Бюджетная статья с кодом '" + code + "'"));
				}
			}
		}

	}

	/**
	 * Разбор файла, содержащего бюджетные сметы либо платежные календари. 
	 */
	@SneakyThrows
	private void parseBudgetNames(InputStream is, String filePath) {
		for (;;) {
			NamedContent cont = readRecord(is);
			if (cont.count() == 0) // больше нет независимых блоков со своими заголовками
				break;
			String budgetName = cont.getString("BUDGET_NAME");
			if (TextUtil.isBlank(budgetName))
				throw new Exception("Неверный формат файла импорта. Отсутствует наименование бюджета (BUDGET_NAME): " + filePath);
			messages.add(new ImportMessage(budgetName));
		}
	}

	private NamedContent readRecord(InputStream is) throws IOException {
		NamedContent obj = new NamedContent();
		// Records are decoded as Cp1251; the same stream is passed on every call, so each record
		// is read after the previous one.
		obj.loadCrLf(is, "Cp1251");
		return obj;
	}
}
