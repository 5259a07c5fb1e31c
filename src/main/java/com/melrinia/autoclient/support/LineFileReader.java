/*
 * Reads a text file line by line, drops everything after a '#' on each line, trims what is left
 * and returns the non-blank lines in file order. Read failures are logged through AppLogger rather
 * than thrown. Callers therefore get whatever lines were collected before the failure, which may
 * be an empty list.
 */
package com.melrinia.autoclient.support;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class LineFileReader {
    private File file; // файл, данные из которого читаем

    public LineFileReader(File file) {
        this.file = file;
    }

    /**
     * Читает файл построчно и возвращает список не пустых записей в файле
     *
     * @return список
     */
    public List readEntries() {
        List output = new ArrayList();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // For example "  abc # note" becomes "abc", and a line that starts with '#'
                // becomes empty and is skipped.
                final int commentPos = line.indexOf("#");
                if (commentPos != -1) {
                    line = line.substring(0, commentPos);
                }
                line = line.trim();
                if (line.length() > 0) {
                    output.add(line);
                }
            }
        } catch (IOException e) {
            if (e instanceof FileNotFoundException) {
                reportError("Файл '" + file.getAbsolutePath() + "' не найден");
            } else {
                reportError("Ошибка при чтении файла '" + file.getName() + "'");
            }
        }finally{
            // Runs on both success and failure so the file handle is released either way.
            closeQuietly(reader);
        }
        return output;
    }

    /**
     * Записывает в лог сообщение об ошибке, связанной с чтением файла.
     *
     * @param msg текст сообщения.
     */
    public void reportError(String msg) {
        // With a null throwable only the message is logged, and nothing is logged at all if
        // AppLogger has not been initialised.
        AppLogger.getInstance().error(msg, null);
    }

    private void closeQuietly(Reader r) {
        if (r != null) {
            try {
                r.close();
            } catch (IOException ignore) {
                //ignore 
            } finally {
                r = null;
            }
        }
    }
}
