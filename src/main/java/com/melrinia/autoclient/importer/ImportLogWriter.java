package com.melrinia.autoclient.importer;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

class ImportLogWriter implements Closeable {

    private final FileWriter writer;
    private final DateFormat timestampFormat;

    ImportLogWriter(File statusDir) throws IOException {
        timestampFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss,SSS");
        SimpleDateFormat filenameDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        // The millisecond timestamp in the name gives each writer its own file.
        File resultFile = new File(statusDir, "import_result_" + filenameDateFormat.format(new Date()) + ".txt");
        if (!resultFile.exists()) {
            resultFile.createNewFile();
        }
        // Append mode, so a file that already exists is extended, not overwritten.
        this.writer = new FileWriter(resultFile, true);
    }

    void writeEntry(ImportResult result) throws IOException {
        StringBuilder sb = new StringBuilder();

        String docNum = result.getDocNum();
        String docDate = result.getDocDate();

        // Line format is timestamp;type;number;date;status, and error lines add the message as a
        // sixth field. A missing number or date leaves its field empty.
        sb.append(this.timestampFormat.format(System.currentTimeMillis())).append(";");
        sb.append(result.getType()).append(";");

        sb.append(docNum != null ? docNum : "").append(";");
        sb.append(docDate != null ? docDate : "").append(";");

        // The error flag is checked first, so a draft in error state is logged as an error with
        // its message.
        if (result.isError()) {
            sb.append("error;").append(result.getMessage());
        } else if (result.isDraft()) {
            sb.append("draft");
        } else {
            sb.append("ok");
        }

        sb.append("\n");
        this.writer.write(sb.toString());
    }

    @Override
    public void close() throws IOException {
        this.writer.close();
    }
}
