/*
 * Command-line tool that downloads statement archives from the server and unpacks them into client
 * directories. main takes a single-instance lock, then run shows help if asked, starts the
 * session, reads the period from the arguments and exports. The export format, the client alias
 * and the root path come from settings. Without an alias every subdirectory of the root is
 * processed, and for one-file 1C output the results are merged afterwards. The period lives in
 * instance fields: parsePeriodArgs sets either dates or a minutes offset, and exportArchive turns
 * the offset into timed bounds before it requests and names files.
 */
package com.melrinia.autoclient;

import com.melrinia.autoclient.importer.AutoClientLauncher;
import com.melrinia.autoclient.importer.ClientConfig;
import com.melrinia.autoclient.importer.ClientKeystoreLoader;
import com.melrinia.autoclient.importer.SignKey;
import com.melrinia.autoclient.support.AppLogger;
import com.melrinia.autoclient.support.MessageBundle;
import com.melrinia.autoclient.support.ProgressIndicator;
import com.melrinia.autoclient.support.SafeExecutor;
import com.melrinia.autoclient.support.SingleInstanceLock;
import com.melrinia.autoclient.support.TextUtil;
import com.melrinia.autoclient.transport.ServiceApi;
import lombok.SneakyThrows;
import lombok.val;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Export statements.
 */
public class StatementExporter {

  /**
   * Checks only the shape of a date. The strict dateFormat still checks the value, so an
   * impossible day with the right shape fails later.
   */
  private static final Pattern datePattern = Pattern.compile("^\\d{2}\\.\\d{2}\\.\\d{4}$");
  /**
   * Matches a days-back argument such as "-3". A minutes argument like "-30M" fails here because
   * of the $ anchor.
   */
  private static final Pattern negativeOffsetPattern = Pattern.compile("^-\\d+$");
  // period in minutes back from the server time, e.g. "-30M"
  private static final Pattern minutesPattern = Pattern.compile("^-\\d+M$");

  /**
   * The constructor makes this non-lenient, so parse rejects out-of-range fields instead of
   * rolling them into the next month. It is shared by argument checks, the default dates and PDF
   * and text file naming.
   */
  private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
  /**
   * Used only for the timed bounds that computeMinutesPeriod builds.
   */
  private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
  private AutoClientLauncher session;

  /**
   * Negative minute count from a "-NM" argument, for example -30 for "-30M". Null means the period
   * is given by dates.
   */
  private Integer minutesOffset;

  /**
   * Holds "dd.MM.yyyy" after argument parsing, or "dd.MM.yyyy HH:mm:ss" once computeMinutesPeriod
   * overwrites it; endDate follows the same rule.
   */
  private String beginDate = null;

  private String endDate = null;

  /**
   * Set from settings in exportStatements. exportDirectory, exportArchive and buildFileName all
   * read it, so it must be set before they run.
   */
  private StatementFormat format;
  /**
   * Raw server time string in yyyyMMddHHmmss, fetched by computeMinutesPeriod and reused in
   * minute-period file names.
   */
  private String timestamp = null;

  public StatementExporter() {
    this.session = new AutoClientLauncher();
    dateFormat.setLenient(false);
  }

  /**
   * session.stop runs on every path, and errors are logged, not rethrown.
   */
  public void run(String[] args) {
    // Runs before session.start because printHelp may exit the JVM.
    printHelp(args);

    try {
      session.start();
      // Parsing comes after start, so a bad argument still reaches the finally block and the
      // session is stopped.
      parsePeriodArgs(args);
      exportStatements();
    } catch (Exception e) {
      TextUtil.logError(
              MessageBundle.getMessage("autoclient_runtime_error"), e);
      return;
    } finally {
      session.stop();
    }
  }

  /**
   * Prints usage and exits when the first argument asks for help.
   */
  private void printHelp(String[] args) {
    // Only the first argument is checked, and the lowercase makes the check case-insensitive. A
    // help flag in a later position falls through to parsePeriodArgs and is rejected as an unknown
    // argument.
    if (args.length != 0) {
      String opt = args[0].toLowerCase();
      if (opt.contains("?") || opt.contains("help")) {
        System.out.println("\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u0435: export-statements [-<N>M | <begin_date> [<end_date>]] [-options]");
        System.out.println();
        System.out.println("\u0433\u0434\u0435:");
        System.out.println("    <N>              \u043a\u043e\u043b\u0438\u0447\u0435\u0441\u0442\u0432\u043e \u043c\u0438\u043d\u0443\u0442, \u043a\u043e\u0442\u043e\u0440\u043e\u0435 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u044f\u0435\u0442 \u043f\u0440\u043e\u043c\u0435\u0436\u0443\u0442\u043e\u043a, \u0437\u0430 \u043a\u043e\u0442\u043e\u0440\u044b\u0439 \u0431\u0443\u0434\u0435\u0442 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0430 \u0432\u044b\u043f\u0438\u0441\u043a\u0430 [\u0442\u0435\u043a\u0443\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u0441\u0435\u0440\u0432\u0435\u0440\u0430 - N \u043c\u0438\u043d, \u0442\u0435\u043a\u0443\u0449\u0435\u0435 \u0432\u0440\u0435\u043c\u044f \u0441\u0435\u0440\u0432\u0435\u0440\u0430)");
        System.out.println("    <begin_date>     \u043d\u0430\u0447\u0430\u043b\u043e \u043f\u0435\u0440\u0438\u043e\u0434\u0430 \u044d\u043a\u0441\u043f\u043e\u0440\u0442\u0430 \u0432 \u0444\u043e\u0440\u043c\u0430\u0442\u0435 'dd.mm.yyyy' \u0438\u043b\u0438 '-d'");
        System.out.println("                     (\u0435\u0441\u043b\u0438 \u043d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d\u043e \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f \u0442\u0435\u043a\u0443\u0449\u0430\u044f \u0434\u0430\u0442\u0430)");
        System.out.println("    <end_date>       \u043a\u043e\u043d\u0435\u0446 \u043f\u0435\u0440\u0438\u043e\u0434\u0430 \u044d\u043a\u0441\u043f\u043e\u0440\u0442\u0430 \u0432 \u0444\u043e\u0440\u043c\u0430\u0442\u0435 'dd.mm.yyyy' \u0438\u043b\u0438 '-d'");
        System.out.println("                     (\u0435\u0441\u043b\u0438 \u043d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d\u043e \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442\u0441\u044f \u0442\u0435\u043a\u0443\u0449\u0430\u044f \u0434\u0430\u0442\u0430)");
        System.out.println();
        System.out.println("\u043e\u043f\u0446\u0438\u0438:");
        System.out.println("    -? -help         \u0432\u044b\u0432\u0435\u0441\u0442\u0438 \u044d\u0442\u043e\u0442 \u0442\u0435\u043a\u0441\u0442 \u043f\u043e\u043c\u043e\u0449\u0438");
        // This exit comes before session.start, so there is no session to stop.
        System.exit(-1);
      }
    }
  }

  /**
   * Reads the export period from the command line arguments.
   */
  @SneakyThrows
  private void parsePeriodArgs(String[] args) {
    // Arguments are classified in order: the first date-like one becomes beginDate, the second
    // becomes endDate, and anything else throws. For example, "-7 -1" gives a begin seven days ago
    // and an end yesterday.
    for (String arg : args) {
      arg = arg.trim();
      if (!minutesPattern.matcher(arg).find()) {
        if (beginDate == null) {
          beginDate = parseDateArg(arg);
          if (beginDate != null) {
            continue;
          }
        } else if (endDate == null) {
          endDate = parseDateArg(arg);
          if (endDate != null) {
            continue;
          }
        }
        // Reached for a third date argument, or when parseDateArg returns null because the text is
        // neither form.
        throw new Exception(MessageBundle.getMessageWithArg("unknown_argument", arg));
      }
      // a minutes argument only counts in place of the begin date
      if (beginDate == null) {
        // Strips the trailing "M" and keeps the sign, so "-30M" gives -30. Returning here skips
        // the defaults and the order check, which leaves beginDate and endDate null until
        // computeMinutesPeriod fills them. Too many digits throw NumberFormatException.
        minutesOffset = Integer.parseInt(arg.substring(0, arg.length() - 1));
        return;
      }
    }

    // Missing bounds default to today. No arguments means today only, and one date means from that
    // date through today.
    if (beginDate == null) {
      beginDate = dateFormat.format(new Date());
    }
    if (endDate == null) {
      endDate = dateFormat.format(new Date());
    }

    // Equal dates pass; only a begin strictly after the end is rejected. Both strings came from
    // dateFormat or passed its strict parse, so these parses succeed.
    if (dateFormat.parse(beginDate).after(dateFormat.parse(endDate))) {
      throw new Exception(MessageBundle.getMessage("invalid_period"));
    }

  }

  /**
   * Parses a date argument: either "dd.MM.yyyy" or "-d" days back from today.
   * Returns null when the argument is neither.
   */
  @SneakyThrows
  private String parseDateArg (String arg) {
    // The ^ and $ anchors make find require the whole trimmed argument to match.
    if (datePattern.matcher(arg).find()) {
      try {
        dateFormat.parse(arg);
        return arg;
      } catch (ParseException e) {
        // The shape matched but the strict parse rejected the value, for example a day 32.
        throw new Exception(MessageBundle.getMessageWithArg(
                "invalid_date", arg));
      }
    } else if (negativeOffsetPattern.matcher(arg).find()) {
      int offset;
      try {
        // A digit run too long for an int lands in the catch and is reported as invalid_date
        // rather than unknown_argument.
        offset = Integer.parseInt(arg);
      } catch (NumberFormatException e) {
        throw new Exception(MessageBundle.getMessageWithArg(
                "invalid_date", arg));
      }

      Calendar cal = Calendar.getInstance();
      // A negative day count moves back across month and year boundaries as needed, and "-0" gives
      // today.
      cal.add(Calendar.DAY_OF_MONTH, offset);

      return dateFormat.format(cal.getTime());
    }

    // Null tells parsePeriodArgs that this argument is not a date.
    return null;
  }

  /**
   * Exports statements for the aliased client directory, or for all client directories.
   */
  @SneakyThrows
  private void exportStatements() {
    AppLogger.getInstance().info("\u041d\u0430\u0447\u0430\u043b\u043e \u044d\u043a\u0441\u043f\u043e\u0440\u0442\u0430 \u0432\u044b\u043f\u0438\u0441\u043e\u043a");

    // The format setting is required, and an unrecognised code throws from StatementFormat.byCode.
    String formatStr = AutoClientLauncher.getSetting("statement", "format");
    if (formatStr == null || formatStr.length() == 0)
      throw new Exception("\u041d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d \u0444\u043e\u0440\u043c\u0430\u0442 \u0444\u0430\u0439\u043b\u0430 \u044d\u043a\u0441\u043f\u043e\u0440\u0442\u0430 \u0432\u044b\u043f\u0438\u0441\u043a\u0438");
    format = StatementFormat.byCode(formatStr);

    String clientDirName = AutoClientLauncher.getSetting("alias", "name");
    // An absent or empty alias selects every directory under the client root.
    if (clientDirName == null || clientDirName.length() == 0) {
      exportAllDirectories();
    } else {
      // With an alias only that directory is exported, and the 1C merge step in
      // exportAllDirectories does not run.
      File userDir = session.resolveClientDirectory(clientDirName);
      exportDirectory(userDir);
    }
    AppLogger.getInstance().info("\u042d\u043a\u0441\u043f\u043e\u0440\u0442 \u0432\u044b\u043f\u0438\u0441\u043e\u043a \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d");
  }

  /**
   * Exports statements for every client directory under the client root.
   */
  @SneakyThrows
  private void exportAllDirectories() {
    String rootPath = AutoClientLauncher.getSetting("clientroot", "path");
    if (rootPath == null)
      throw new Exception("\u041d\u0435 \u0443\u043a\u0430\u0437\u0430\u043d\u0430 \u043a\u043e\u0440\u043d\u0435\u0432\u0430\u044f \u0434\u0438\u0440\u0435\u043a\u0442\u043e\u0440\u0438\u044f");

    File clientRootFolder = new File(rootPath);
    // listFiles returns null when the path is not a readable directory, which leads to the error
    // below. An empty root gives an empty array and nothing is exported.
    Optional<File[]> directories = Optional.ofNullable(clientRootFolder.listFiles((dir, name) -> new File(dir, name).isDirectory()));
    if (!directories.isPresent())
      throw new Exception("\u041d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u044b \u0434\u0438\u0440\u0435\u043a\u0442\u043e\u0440\u0438\u0438 \u0434\u043b\u044f \u044d\u043a\u0441\u043f\u043e\u0440\u0442\u0430");

    for (File userFolder : directories.get()) {
      // exportDirectory logs its own errors, so one failing client does not stop the rest.
      exportDirectory(userFolder);
    }
    // for 1C export into one file, the per-client results are combined as well
    if (Boolean.valueOf(AutoClientLauncher.getSetting("statement",
            "export_one_file_1c")) && StatementFormat._1C == format) {
      // Boolean.valueOf is true only for "true" in any letter case, so an absent setting skips
      // merging. The merger receives the same directory array that was just exported.
      StatementMerger merger = new StatementMerger(clientRootFolder);
      merger.export(directories.get());
    }
  }

  /**
   * Exports statements of one client directory; errors are logged, not thrown.
   */
  private void exportDirectory(File directory) {
    AppLogger.getInstance().info("\u0420\u0430\u0431\u043e\u0442\u0430 \u0441 \u043a\u043b\u0438\u0435\u043d\u0442\u0441\u043a\u0438\u043c \u043a\u0430\u0442\u0430\u043b\u043e\u0433\u043e\u043c: " + directory.getPath());
    try {
      val keys = ClientKeystoreLoader.loadKeys(directory);
      // Only the first key loaded from the directory is used.
      SignKey key = keys[0];
      ClientKeystoreLoader.loadKeystore(session.getSignerSession(), key);
      SafeExecutor.runWithRecovery(key, "key_cannot_export_statement");
      File statementDir = new File(directory.getAbsolutePath() + File.separator +
              (StatementFormat.PDF == format ? "pdf" + File.separator + "statements" : "out" + File.separator + "statements"));
      // PDF output goes to pdf/statements and every other format to out/statements under the
      // client directory. mkdirs also creates any missing parents.
      if (!statementDir.exists()) {
        statementDir.mkdirs();
      }
      exportArchive(statementDir, directory);
    } catch (Exception e) {
      // Catching here keeps the loop in exportAllDirectories going to the next client.
      TextUtil.logError(MessageBundle.getMessage("error"), e);
    }
  }

  /**
   * Requests the statements archive from the server and unpacks it into the output directory.
   */
  private void exportArchive(File outputDir, File clientDir) throws IOException, ParseException {
    // Computed again for each directory, so each client's bounds come from a fresh server time.
    boolean useMinutesPeriod = minutesOffset != null;
    if (useMinutesPeriod) {
      computeMinutesPeriod();
    }

    AppLogger.getInstance().info("\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 \u0432\u044b\u043f\u0438\u0441\u043e\u043a \u0437\u0430 \u043f\u0435\u0440\u0438\u043e\u0434 \u0441 " + beginDate + " \u043f\u043e " + endDate + " \u0432 \u0444\u043e\u0440\u043c\u0430\u0442\u0435 " + format.code);
    System.out.print("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 \u0437\u0430\u043f\u0440\u043e\u0441\u0430...");
    ProgressIndicator pb = new ProgressIndicator();
    pb.start();
    String exportOneFile1C = AutoClientLauncher.getSetting("statement", "export_one_file_1c");
    String ignoreEmptyOverturns = AutoClientLauncher.getSetting("statement", "ignore_empty_overturns");
    byte[] archive;
    try {
      // IBANK is sent to the server as "ibank2"; every other format sends its own code.
      String stmtFormatCode = StatementFormat.IBANK == format ? "ibank2" : format.code;
      String exportDocInPdf = AutoClientLauncher.getSetting("statement", "export_with_doc_pdf");
      // form_type_pdf must hold a valid PrintForm code for every format, because byCode throws on
      // an absent or unknown value.
      final PrintForm printForm = PrintForm.byCode(AutoClientLauncher.getSetting("statement", "form_type_pdf"));

      final ClientConfig config = new ClientConfig(clientDir);
      archive = ServiceApi.exportStatements(
              beginDate, endDate, stmtFormatCode,
              useMinutesPeriod, exportOneFile1C,
              exportDocInPdf, ignoreEmptyOverturns,
              printForm.code, config.getStatementAccounts()
      );
    } finally {
      // The indicator stops even when the request throws.
      pb.stop();
    }

    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(archive));
    ZipEntry entry;
    boolean saved = false;
    byte[] data = new byte[1024];
    AppLogger.getInstance().info("\u0421\u043e\u0445\u0440\u0430\u043d\u0435\u043d\u0438\u0435 \u0444\u0430\u0439\u043b\u043e\u0432 \u044d\u043a\u0441\u043f\u043e\u0440\u0442\u0430 \u0432 \u043a\u0430\u0442\u0430\u043b\u043e\u0433 " + outputDir.getPath() + ":");

    // Each entry becomes its own file, and an existing file with the same name is overwritten.
    while ((entry = zis.getNextEntry()) != null) {
      saved = true;
      String fileName = entry.getName();
      fileName = buildFileName(fileName, exportOneFile1C);

      // An entry name that would resolve outside outputDir, such as one with "..", throws here and
      // ends this directory's export.
      File outputFile = resolveInDirectory(outputDir, fileName);
      try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile))) {
        int read;
        // read returns -1 at the end of the current entry, not at the end of the whole archive.
        while ((read = zis.read(data)) != -1) {
          bos.write(data, 0, read);
        }
      } finally {
        zis.closeEntry();
      }
      AppLogger.getInstance().info("  " + fileName);
    }
    // An archive with no entries means the server found no operations for the period.
    if (!saved) {
      AppLogger.getInstance().info("\u0417\u0430 \u0443\u043a\u0430\u0437\u0430\u043d\u043d\u044b\u0439 \u043f\u0435\u0440\u0438\u043e\u0434 \u043e\u043f\u0435\u0440\u0430\u0446\u0438\u0439 \u043d\u0435 \u043d\u0430\u0439\u0434\u0435\u043d\u043e");
    }
  }

  /**
   * Resolves a file name against the directory, requiring the result to stay inside it.
   */
  private static File resolveInDirectory(File directory, String fileName) throws IOException {
    // Canonical paths resolve ".", ".." and symbolic links before the comparison.
    File target = new File(directory, fileName);
    String dirPath = directory.getCanonicalPath();
    String targetPath = target.getCanonicalPath();
    // Appending the separator stops a sibling such as "statements2" from passing as inside
    // "statements". A path that already ends with the separator is used as it is.
    String dirPrefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    if (!targetPath.startsWith(dirPrefix)) {
      throw new IOException(MessageBundle.getMessageWithArg("unknown_argument", fileName));
    }
    return target;
  }

  /**
   * Sets the period from the server time minus the minutes offset.
   */
  private void computeMinutesPeriod() throws ParseException {
    Calendar fromCal, beforeTimeCal;
    beforeTimeCal = Calendar.getInstance();
    fromCal = Calendar.getInstance();

    Properties props = new Properties();
    props.put("TIMESTAMP", "true");
    // The server clock, not the local one, anchors the minute period.
    timestamp = ServiceApi.getTime(props);

    // The server answer is read as yyyyMMddHHmmss, and an answer of any other shape throws
    // ParseException.
    fromCal.setTime(new SimpleDateFormat("yyyyMMddHHmmss").parse(timestamp));
    beforeTimeCal.setTime(fromCal.getTime());
    // minutesOffset is negative, so this moves back: 12:00:00 with -30 gives 11:30:00. Both
    // day-of-year and year are compared below, so the same day number in another year does not
    // count as the same day.
    beforeTimeCal.add(Calendar.MINUTE, minutesOffset);
    // if the offset crosses midnight, the period starts at the beginning of the current day
    if (beforeTimeCal.get(Calendar.DAY_OF_YEAR) == fromCal.get(Calendar.DAY_OF_YEAR) &&
            beforeTimeCal.get(Calendar.YEAR) == fromCal.get(Calendar.YEAR)) {
      endDate = dateTimeFormat.format(fromCal.getTime());
      beginDate = dateTimeFormat.format(beforeTimeCal.getTime());
    } else {
      endDate = dateTimeFormat.format(fromCal.getTime());
      // Example: server time 00:10:00 with -30 would start at 23:40 the day before. Instead begin
      // becomes 00:00:00 of the server day, and end stays 00:10:00.
      fromCal.set(Calendar.HOUR_OF_DAY, 0);
      fromCal.set(Calendar.MINUTE, 0);
      fromCal.set(Calendar.SECOND, 0);
      beginDate = dateTimeFormat.format(fromCal.getTime());
    }
  }

  /**
   * Builds the output file name of an archive entry for the current format and period.
   */
  private String buildFileName(String originalName, String exportOneFile1C) throws ParseException {
    // UFEBS and one-file 1C keep the entry name exactly as the server sent it.
    if (StatementFormat.UFEBS == format || (Boolean.valueOf(exportOneFile1C) && StatementFormat._1C == format)) {
      return originalName;
    } else if (StatementFormat.PDF == format) {
      // In minutes mode these strings carry a time. The date-only parse reads the leading date and
      // ignores the remaining text.
      Date begin = dateFormat.parse(beginDate);
      Date end = dateFormat.parse(endDate);
      // This compares strings, so a one-day period gets a single date suffix: entry "stmt" becomes
      // "stmt_" plus the begin date as yyyy.MM.dd, then ".pdf".
      boolean singleDate = beginDate.equals(endDate);
      String template = originalName + "_{0,date,yyyy.MM.dd}" + (singleDate ? "" : "_{1,date,yyyy.MM.dd}") + ".pdf";
      return MessageFormat.format(template, singleDate ? new Object[]{begin} : new Object[]{begin, end});
    } else {
      boolean useMinutesPeriod = minutesOffset != null;
      // In minutes mode, entry "stmt" with -30 becomes "stmt_" plus the server timestamp, then
      // "_30.txt", because the offset is negated back to positive. Otherwise both bounds appear as
      // dd-MM-yyyy.
      String template = originalName + (useMinutesPeriod ? "_{0}_{1}.txt" : "_{0,date,dd-MM-yyyy}_{1,date,dd-MM-yyyy}.txt");
      return MessageFormat.format(template, useMinutesPeriod ?
              new Object[]{timestamp, Integer.toString(-minutesOffset)} :
              new Object[]{dateFormat.parse(beginDate), dateFormat.parse(endDate)});
    }
  }

  public static void main(String[] args) throws IOException {
    SingleInstanceLock singleInstanceLock = new SingleInstanceLock();
    // If another copy holds the lock, this one prints a message and returns without exporting.
    if (!singleInstanceLock.acquire()) {
      System.out.println("\u0417\u0430\u043f\u0443\u0449\u0435\u043d\u043e \u0431\u043e\u043b\u0435\u0435 \u043e\u0434\u043d\u043e\u0439 \u043a\u043e\u043f\u0438\u0438 \u0410\u0432\u0442\u043e\u043a\u043b\u0438\u0435\u043d\u0442\u0430");
      System.out.println("\u0414\u0430\u043b\u044c\u043d\u0435\u0439\u0448\u0430\u044f \u0440\u0430\u0431\u043e\u0442\u0430 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u0430");
      return;
    }
    try {
      new StatementExporter().run(args);
    } finally {
      // The lock is released even if run throws.
      singleInstanceLock.release();
    }
  }

}
