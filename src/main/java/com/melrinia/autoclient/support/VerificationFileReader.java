package com.melrinia.autoclient.support;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import com.melrinia.content.NamedContent;

/**
 * Reads consecutive NamedContent blocks in Cp1251: a header block whose content type names the
 * verification, then blocks of fields.
 */
public class VerificationFileReader {

    private File file;

    /**
     * Конструктор, принимает входной файл с верификацией.
     *
     * @param file файл с верификацией.
     */
    public VerificationFileReader(File file) {
        this.file = file;
    }

    /**
     * Парсит файл с верификацией и возвращает список реквизитов в нем.
     *
     * @return список реквизитов в файле, либо <code>null</code> при ошибке.
     */
    public List readVerifications() {
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));

            NamedContent current = new NamedContent();
            current.load(bis, "Cp1251");

            final String contentType = current.getContentType();
            if (!DocumentFieldValidator.isKnownDocumentType(contentType)) {
                reportError("Неверный формат верификации");
                return null;
            }

            // "verification_payment" becomes "payment". Every occurrence of the prefix is removed,
            // not only a leading one.
            final String documentType = contentType.replaceAll("verification_", "");

            // null means an error and an empty list means no field blocks, so callers must tell
            // the two apart.
            final List output = new ArrayList();
            // чтение продолжается, пока очередной блок после фильтрации содержит реквизиты
            while (current.count() > 0) {
                // On the first pass this checks the header block, so a header with no entries
                // yields an empty list without reading further.
                NamedContent nc = new NamedContent();
                nc.load(bis, "Cp1251");
                // A block left empty after filtering ends reading, even if more blocks follow in
                // the file.
                current = filterFields(nc, contentType);
                if (current.count() > 0) {
                    // One invalid block rejects the whole file, and blocks already collected are
                    // discarded.
                    if (!DocumentFieldValidator.validateRequiredFields(contentType, current)) {
                        reportError("Содержимое файла '" + file.getName() + "' некорректно");
                        return null;
                    }
                    // DT is added after validation, so it takes no part in the required-field
                    // check.
                    current.putString("DT", documentType);
                    output.add(current);
                }
            }
            return output;

        } catch (IOException e) {
            if (e instanceof FileNotFoundException) {
                reportError("Файла '" + file.getAbsolutePath() + "' не найден");
            } else {
                reportError("Ошибка при чтении файла '" + file.getName() + "'");
            }
            return null;
        } finally {
            // Runs on every path, including the early null returns.
            closeStream(bis);
        }
    }

    /**
     * Фильтрует реквизиты верификации, удаляя условные реквизиты.
     *
     * @param nc фильтруемые реквизиты.
     *
     * @param contentType тип документа.
     *
     * @return составной контейнер с отфильтрованными реквизитами.
     */
    private NamedContent filterFields(NamedContent nc, String contentType) {
        // Called only with a content type that passed isVerificationType.
        final DocumentRuleSet rules = VerificationRules.getRules(contentType);
        final NamedContent filtered = new NamedContent();
        // Non-conditional fields keep their order from the source block.
        for (int i = 0; i < nc.count(); i++) {
            final String docField = nc.getKey(i);
            if (!rules.isConditional(docField)) {
                filtered.putString(docField, nc.getString(docField)); // только обычные реквизиты (без условных)
            }
        }
        return filtered;
    }

    /**
     * Записывает в лог сообщение об ошибке.
     *
     * @param msg текст сообщения.
     */
    public void reportError(final String msg) {
        AppLogger.getInstance().error(msg, null);
    }

    /**
     * Закрывает переданный поток <code>InputStream</code>, безопасно проверяя на <code>null</code> и
     * <code>IOException</code>. Используется в блоке <code>finally</code>.
     *
     * @param stream закрываемый поток.
     */
    private void closeStream(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignore) {
                // ignore
            } finally {
                stream = null;
            }
        }
    }
}
