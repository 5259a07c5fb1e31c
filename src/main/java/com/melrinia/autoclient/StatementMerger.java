/*
 * Merges the 1C exchange files written under several client directories into one CP1251 file in
 * the client root. export first passes each source through collectHeaders, which fills the shared
 * header and account lists, and records the source. It then writes all headers, all account
 * blocks, then each source's document sections in the given order, and one closing КонецФайла
 * line. The lists and the firstFileRead flag are never reset, so their contents carry over between
 * export calls.
 */
package com.melrinia.autoclient;

import com.melrinia.autoclient.support.AppLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

class StatementMerger {
    /**
     * Appended to a client directory's absolute path, so each source is read from that directory's
     * out/statements subfolder.
     */
    private static final String OUTPUT_SUFFIX = File.separator + "out" + File.separator +
            "statements" + File.separator + "kl_to_1c.txt";

    private final File mergedFile;
    /**
     * False until the first source has been read fully; after that, header lines are filtered down
     * to РасчСчет= entries.
     */
    private boolean firstFileRead;
    /**
     * All of the first source's header lines, followed by the РасчСчет= lines of later sources, in
     * arrival order.
     */
    private List headerLines = new LinkedList();
    /**
     * Every line from СекцияРасчСчет up to the first document or end marker, for each source in
     * turn.
     */
    private List accountLines = new LinkedList();
    private List sourceFiles = new LinkedList();

    StatementMerger(final File clientRoot) {
        this.mergedFile = new File(clientRoot.getAbsolutePath() + File.separator + "kl_to_1c.txt");
    }

    void export(final File[] clientDirs) {
        try {
            final AppLogger logger = AppLogger.getInstance();
            for (int i = 0; i < clientDirs.length; i++) {
                // Each source is out/statements/kl_to_1c.txt under the given directory. A missing
                // source makes collectHeaders throw, which aborts the whole export before
                // anything is written.
                final File sourceFile = new File(clientDirs[i].getAbsolutePath() + OUTPUT_SUFFIX);
                collectHeaders(sourceFile);
                sourceFiles.add(sourceFile);
            }

            // Nothing is written when no header line was gathered, and any existing merged file is
            // then left untouched.
            if (headerLines.isEmpty()) {
                logger.info("Нет данных для экспорта в общий файл");
            } else {
                final PrintWriter out;
                if (mergedFile.exists()) {
                    mergedFile.delete();
                }
                // If the delete above failed, createNewFile returns false and the export stops
                // with an exception. Otherwise the writer starts from an empty file, even though
                // it opens in append mode.
                if (!mergedFile.createNewFile()) {
                    throw new Exception("Не удалось созадать файл экспорта: " + mergedFile.getAbsolutePath());
                }
                out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(
                        new FileOutputStream(mergedFile, true), "CP1251")));
                try {
                    // Headers go out before account blocks. With two sources holding РасчСчет=A
                    // and РасчСчет=B, both account lines appear before the first СекцияРасчСчет.
                    for (Iterator it = Arrays.asList(headerLines, accountLines).iterator(); it.hasNext(); ) {
                        final List lines = (List) it.next();
                        for (Iterator j = lines.iterator(); j.hasNext(); ) {
                            final String line = (String) j.next();
                            out.println(line);
                        }
                    }

                    for (Iterator it = sourceFiles.iterator(); it.hasNext(); ) {
                        final File file = (File) it.next();
                        boolean inDocSection = false;

                        BufferedReader in = new BufferedReader(new InputStreamReader(
                                new FileInputStream(file), "CP1251"));
                        try {
                            String inLine;
                            while ((inLine = in.readLine()) != null) {
                                // The marker line turns copying on before the check below, so the
                                // marker itself is written. Once on, copying stays on for the rest
                                // of that file.
                                if (inLine.startsWith("СекцияДокумент=")) {
                                    inDocSection = true;
                                } else if (inLine.equals("КонецФайла")) {
                                    // Each source's own terminator is dropped here; a single
                                    // КонецФайла is written after all sources.
                                    break;
                                }

                                if (inDocSection) {
                                    out.println(inLine);
                                }
                            }
                        } finally {
                            in.close();
                        }
                    }
                    out.println("КонецФайла");
                } finally {
                    out.close();
                }
                logger.info("Выписка была экспортирована в общий файл: " + mergedFile.getPath());
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads one source up to its first document section or end marker. The account flag is never
     * cleared, so every later line, including the block's closing line, lands in accountLines.
     */
    private void collectHeaders(final File sourceFile) throws IOException {
        boolean inAccountSection = false;
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(sourceFile), "CP1251"));
        try {
            String inLine;
            while ((inLine = in.readLine()) != null) {
                if (inLine.equals("СекцияРасчСчет")) {
                    inAccountSection = true;
                } else if (inLine.startsWith("СекцияДокумент=") || inLine.equals("КонецФайла")) {
                    break;
                }

                if (inAccountSection) {
                    accountLines.add(inLine);
                } else if (!firstFileRead || inLine.startsWith("РасчСчет=")) {
                    headerLines.add(inLine);
                }
            }
        } finally {
            in.close();
        }
        firstFileRead = true;
    }

    /**
     * Пробрасывает проверяемое исключение без объявления в сигнатуре.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the original Throwable is thrown unchanged. The
        // return type only lets callers write throw sneakyThrow(e), so the compiler sees the
        // branch end.
        throw (T) thrown;
    }
}
