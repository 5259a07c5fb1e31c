package com.melrinia.autoclient;

import com.melrinia.autoclient.importer.AutoClientLauncher;
import com.melrinia.autoclient.importer.ClientKeystoreLoader;
import com.melrinia.autoclient.importer.ErrorCodes;
import com.melrinia.autoclient.importer.SignKey;
import com.melrinia.autoclient.support.AppLogger;
import com.melrinia.autoclient.support.MessageBundle;
import com.melrinia.autoclient.support.ProgressIndicator;
import com.melrinia.autoclient.support.SafeExecutor;
import com.melrinia.autoclient.support.SingleInstanceLock;
import com.melrinia.autoclient.support.TextUtil;
import com.melrinia.autoclient.transport.ServiceApi;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Приложение для экспорта документов.
 */
public class DocumentExporter {

  /** Регулярное выражение для контрольной проверки типа документов. */
  private static final Pattern DOCUMENT_TYPE_PATTERN =
      Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");

  /** Регулярное выражение для контрольной проверки даты. */
  private static final Pattern DATE_PATTERN =
      Pattern.compile("^\\d{2}\\.\\d{2}\\.\\d{4}$");

  /** Регулярное выражение для контрольной проверки числа дней. */
  private static final Pattern DAY_OFFSET_PATTERN = Pattern.compile("^-\\d+$");

  /**
   * Регулярное выражение для контрольной проверки списка статусов документов.
   */
  private static final Pattern STATES_PATTERN =
      Pattern.compile("^\\d+(;\\d+)*$");

  // Повторно используемый объект SimpleDateFormat.
  private SimpleDateFormat dateFormat =
      new SimpleDateFormat("dd.MM.yyyy");

  // Повторно используемый объект SimpleDateFormat.
  private SimpleDateFormat fileDateFormat =
      new SimpleDateFormat("dd-MM-yyyy");

  /**
   * Объект, которым было инициализировано запущенное приложение.
   */
  private AutoClientLauncher session;

  /** Аргумент "тип документов". */
  private String documentType = null;

  /** Аргумент "дата начала периода экспорта". */
  private String beginDate = null;

  /** Аргумент "дата конца периода экспорта". */
  private String endDate = null;

  /** Аргумент "список статусов документов". */
  private String states = null;

  /** Формат файла экспорта. */
  private String format = null;

  /**
   * Конструктор приложения.
   */
  public DocumentExporter() {
    session = new AutoClientLauncher();
    // Не допускаем вызова метода "parse" для даты, которая "de facto"
    // не является таковой.
    dateFormat.setLenient(false);
  }

  /**
   * Запуск приложения.
   * @param args Массив аргументов приложения.
   */
  public void run(String[] args) {
    // Обработка аргументов приложения.
    printHelpIfRequested(args);

    try {
      // The stop in the finally block runs even when start throws.
      session.start();

      // Разбор аргументов командной строки.
      parseArguments(args);

      // Экспорт документов.
      exportDocuments();

    } catch (Exception e) {
      // Errors are logged, not rethrown, so run returns normally and main still releases the lock.
      TextUtil.logError(MessageBundle.getMessage("autoclient_runtime_error"),
          e);

    } finally {
      // Выполняется при всех раскладах.
      session.stop();
    }
  }

  /**
   * Выводит подсказку и завершает работу, если первый параметр
   * содержит "?" или "help".
   * @param args Массив аргументов приложения.
   */
  protected void printHelpIfRequested(String[] args) {
    // Only the first argument is checked, case-insensitively, so a document type containing "help"
    // given first also prints help.
    if (args.length != 0) {
      String first = args[0].toLowerCase();
      if (first.indexOf("?") != -1 || first.indexOf("help") != -1) {
        System.out.println("Usage: export-docs [<document_type>]" +
            " [<begin_date> [<end_date>]] [<states>] [-options]");
        System.out.println("");
        System.out.println("where:");
        System.out.println("    <document_type>  iBank document type"
            + " ('payment' if not specified)");
        System.out.println("    <begin_date>     export period begin date"
            + " in 'dd.mm.yyyy' or '-d' format");
        System.out.println("                     (current date if not"
            + " specified)");
        System.out.println("    <end_date>       export period end date"
            + " in 'dd.mm.yyyy' or '-d' format");
        System.out.println("                     (current date if not"
            + " specified)");
        System.out.println("    <states>         a ';' separated list of"
            + " iBank document states");
        System.out.println("                     (all states if not"
        + " specified)");
        System.out.println("");
        System.out.println("and options include:");
        System.out.println("    -? -help         print this help message");

        // Exits before the session starts; finally blocks in callers, including main, do not run.
        System.exit(-1);
      }
    }

  }

  /**
   * Subdirectory under <client>/out that receives the files.
   */
  protected String getOutputSubdir() {
    return "documents";
  }

  /**
   * Only "letter" reads its format from settings, which may be missing; exportDocuments rejects
   * null, empty or unsupported values.
   */
  protected String resolveFormat() {
    return "letter".equals(documentType) ?
        AutoClientLauncher.getSetting("letter", "format") : "csv";
  }

  private boolean isSupportedFormat(String format) {
    return Arrays.asList(new String[] {"ibank", "csv", "pdf"})
        .contains(format);
  }

  /**
   * Разбор аргументов командной строки.
   *
   * Каждый аргумент распознается по виду:
   * тип документов ([a-zA-Z][a-zA-Z0-9_]*);
   * дата начала, затем дата конца периода экспорта (dd.mm.yyyy или -d);
   * список статусов документов (число;число; ... ;число).
   */
  private void parseArguments(String[] args) {
    try {
      String argument;
      // Each argument is tried as a type first; dates, "-d" offsets and state lists start with a
      // digit or '-', so they never match it. A bare number such as "5" falls through to the state
      // list.
      for (int i = 0; i < args.length; i++) {

        // Убираем по краям пробельные символы.
        argument = args[i].trim();

        // Аргумент является типом документов.
        if (DOCUMENT_TYPE_PATTERN.matcher(argument).find()) {
          if (documentType == null) {
            documentType = argument;
          } else {
            throw new Exception(
                MessageBundle.getMessageWithArg("unknown_argument", argument));
          }

        } else {
          // Если аргумент является датой.
          String date = parseDateArgument(argument);
          if (date != null) {
            // The first date-like argument is the begin date and the second the end date; a third
            // is rejected. "-7" alone means seven days ago until today.
            if (beginDate == null) {
              beginDate = date;
            } else if (endDate == null) {
              endDate = date;
            } else {
              throw new Exception(
                  MessageBundle.getMessageWithArg("unknown_argument", argument));
            }

          } else {
            // Если аргумент является списком статусов документов.
            if (STATES_PATTERN.matcher(argument).find()) {
              if (states == null) {
                // Проверяем правильность статусов документов.
                checkStates(argument);
                states = argument;
              } else {
                throw new Exception(
                    MessageBundle.getMessageWithArg("unknown_argument", argument));
              }

            } else {
              throw new Exception(
                  MessageBundle.getMessageWithArg("unknown_argument", argument));
            }
          }
        }
      }

      // По умолчанию тип документов будет "payment".
      if (documentType == null) {
        documentType = "payment";
      }

      // По умолчанию дата начала периода экспорта - сегодня.
      if (beginDate == null) {
        beginDate = dateFormat.format(new Date());
      }

      // По умолчанию дата конца периода экспорта - сегодня.
      if (endDate == null) {
        endDate = dateFormat.format(new Date());
      }

      // Проверка того, что период задан корректно.
      if (dateFormat.parse(beginDate).after(dateFormat.parse(endDate))) {
        // Both strings already passed the strict parse, so only a begin after the end fails here,
        // for example a single future date with the end defaulting to today.
        throw new Exception(
            MessageBundle.getMessage("invalid_period"));
      }

    } catch (Exception e) {
      // Checked exceptions leave unchecked and are logged by run.
      throw rethrow(e);
    }
  }

  /**
   * Разбор аргумента, являющегося датой или числом дней.
   */
  private String parseDateArgument(String argument) {
    try {
      // Аргумент является датой.
      if (DATE_PATTERN.matcher(argument).find()) {
        try {
          dateFormat.parse(argument);
          // The original text is kept; it is already in dd.MM.yyyy form.
          return argument;
        } catch (ParseException pe) {
          // Исключение выбрасывается, когда, например, 31 февраля.
          throw new Exception(
              MessageBundle.getMessageWithArg("invalid_date", argument));
        }

      // Аргумент является смещением "-<число_дней>"
      } else if (DAY_OFFSET_PATTERN.matcher(argument).find()) {
        // The pattern allows only a minus sign, so offsets only reach back from today; "-0" is
        // today.
        int day;
        try {
          // Values below Integer.MIN_VALUE fail here.
          day = Integer.parseInt(argument);
        } catch (NumberFormatException nfe) {
          // Исключение выбрасывается, когда "день" является слишком большим.
          throw new Exception(
              MessageBundle.getMessageWithArg("invalid_date", argument));
        }

        // Текущая дата со смещением на нужное число дней.
        Calendar c = Calendar.getInstance();
        // Month and year boundaries are rolled by Calendar.
        c.add(Calendar.DATE, day);

        // Текущая дата со смещением отформатированная по dateFormat.
        return dateFormat.format(c.getTime());

      // Аргумент не является датой.
      } else {
        // null tells the caller to try the states pattern next.
        return null;
      }

    } catch (Exception e) {
      throw rethrow(e);
    }
  }

  /**
   * Проверка списка статусов документов.
   */
  private void checkStates(String states) {
    try {
      // STATES_PATTERN already guarantees digit-only tokens with no empty ones.
      StringTokenizer t = new StringTokenizer(states, ";");
      String s;
      int code;

      while (t.hasMoreTokens()) {
        s = t.nextToken();

        try {
          code = Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
          // Исключение выбрасывается, когда код является слишком большим.
          throw new Exception(
              MessageBundle.getMessageWithArg("invalid_status", s));
        }

        if (!ErrorCodes.isKnownCode(code)) {
          throw new Exception(
              MessageBundle.getMessageWithArg("invalid_status", s));
        }
      }

    } catch (Exception e) {
      throw rethrow(e);
    }
  }

  /**
   * Экспорт документов для заданного клиента или для всех каталогов клиентов.
   */
  private void exportDocuments() {
    try {
      AppLogger.getInstance().info(
          MessageBundle.getMessage("export_started"));

      // Kept in a field because downloadDocuments needs it for the request and to choose between
      // csv and ZIP.
      format = resolveFormat();

      if (format == null || format.length() == 0) {
        throw new Exception(
            "Не указан формат файла экспорта документов");
      }

      if (!isSupportedFormat(format)) {
        throw new Exception(
            "Некорректный формат файла экспорта документов: " + format);
      }

      String alias = AutoClientLauncher.getSetting("alias", "name");

      // A configured alias exports one client; otherwise every directory under clientroot is
      // exported.
      if (alias != null && alias.length() != 0) {
        exportClient(session.resolveClientDirectory(alias));

      } else {
        exportClientDirs();
      }

      AppLogger.getInstance().info(
          MessageBundle.getMessage("export_finished"));

    } catch (Exception e) {
      throw rethrow(e);
    }
  }

  private void exportClientDirs() {
    String root = AutoClientLauncher.getSetting("clientroot", "path");
    // listFiles returns null when root is not a readable directory, and fs.length then throws; the
    // order of clients is unspecified.
    File[] fs = new File(root).listFiles();
    for (int i = 0; i < fs.length; i++) {
      if (fs[i].isDirectory()) {
        exportClient(fs[i]);
      }
    }
  }

  /**
   * Экспорт документов для одного клиента.
   */
  private void exportClient(File clientDir) {
    AppLogger.getInstance().info(
        MessageBundle.getMessageWithArg("working_with_client_dir",
            clientDir.getPath()));

    // Failures are logged per client, so the remaining clients are still exported. Only the first
    // key is used, and an empty result fails here.
    try {
      // Загружаем ключ клиента из его каталога.
      SignKey key =
        ClientKeystoreLoader.loadKeys(clientDir)[0];

      ClientKeystoreLoader.loadKeystore(
          session.getSignerSession(), key);

      // Проверка ключа перед экспортом документов.
      SafeExecutor.runChecked(key, "key_cannot_export_doc");

      // Создаем подкаталог, в который будут выгружены документы,
      // если он не существует.
      File outDir = new File(
          clientDir.getAbsolutePath() + File.separator + "out"
              + File.separator + getOutputSubdir());

      if (!outDir.exists()) {
        outDir.mkdirs();
      }

      // Выгружаем и сохраняем документы для текущего клиента.
      downloadDocuments(outDir);

    } catch (Exception e) {
      TextUtil.logError(MessageBundle.getMessage("error"), e);
    }
  }

  private void downloadDocuments(File outDir) throws IOException {
    String message;

    // Сообщение о запросе к серверу.
    if (states == null) {
      message = MessageBundle.formatMessage(
          "get_doc_list_all_states",
          new String[] {documentType, beginDate, endDate});
    } else {
      message = MessageBundle.formatMessage(
          "get_doc_list",
          new String[] {documentType, beginDate, endDate, states});
    }

    AppLogger.getInstance().info(message);

    // Если состояния не заданы, передаются все известные состояния.
    String statesParam =
        ErrorCodes.addCode12(states != null ? states :
            ErrorCodes.joinKnownCodes());

    // Имена файлов, уже имеющихся в каталоге выгрузки.
    String fileList = listFileNames(outDir);

    // Непосредственно выгрузка документов.
    System.out.print("Отправка запроса...");
    ProgressIndicator indicator = new ProgressIndicator();
    indicator.start();
    byte[] content;

    try {
      content =
          ServiceApi.exportDocuments("doc/" + documentType, format, statesParam,
            beginDate, endDate, fileList);
    } finally {
      // Stopped even when the request throws.
      indicator.stop();
    }

    // Содержимое не пустое: CSV сохраняется как есть, иначе это ZIP-архив.
    if (content.length > 0) {
      // Only csv is a single file; ibank and pdf arrive as a ZIP archive.
      if ("csv".equals(format)) {
        saveCsv(content, outDir);
      } else {
        extractZip(content, outDir);
      }
    // Документы не были найдены.
    } else {
      AppLogger.getInstance().info(
          MessageBundle.getMessage("no_documents_found"));
    }
  }

  /**
   * Сохранение документов в формате CSV.
   *
   * @param content Вернувшиеся данные с сервера по экспортируемым документам.
   * @param outDir Каталог, в который сохраняется файл.
   * @throws IOException Если возникли проблемы с файловой системой.
   */
  private void saveCsv(byte[] content, File outDir) throws IOException {
    // The name depends only on the arguments, so repeating a run overwrites the same file.
    String fileName = buildFileName();
    File outFile = new File(outDir, fileName);

    BufferedOutputStream bos =
      new BufferedOutputStream(new FileOutputStream(outFile));

    try {
      bos.write(content);

    } finally {
      // Закрываем файл.
      bos.close();
    }

    AppLogger.getInstance().info(
        MessageBundle.getMessageWithArg("file_saved", outFile.getPath()));
  }

  /**
   * Распаковка ZIP-архива.
   *
   * @param content Вернувшиеся данные с сервера по экспортируемым документам.
   * @param outDir Каталог, в который распаковывается архив.
   * @throws IOException Если возникли проблемы с файловой системой.
   */
  private void extractZip(byte[] content, File outDir) throws IOException {
    byte[] buff = new byte[1024];

    // Считываем ZIP-архив.
    ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(content));
    // The trailing separator keeps a sibling directory such as "documents2" from passing the
    // prefix test below.
    String basePath = outDir.getCanonicalPath() + File.separator;
    String fname;
    File outFile;
    ZipEntry zipEntry;
    BufferedOutputStream bos;
    int len;

    // Разархивируем файлы.
    while ((zipEntry = zin.getNextEntry()) != null) {
      fname = zipEntry.getName();

      outFile = new File(outDir, fname);
      // An entry resolving outside outDir, such as "../x", aborts the whole extraction; files
      // already written remain.
      if (!outFile.getCanonicalPath().startsWith(basePath)) {
        throw new IOException(
            "Недопустимое имя файла в архиве: " + fname);
      }
      // Каталог в архиве создается, а не записывается пустым файлом.
      if (zipEntry.isDirectory()) {
        outFile.mkdirs();
        continue;
      }
      // Если файл в подкаталоге.
      outFile.getParentFile().mkdirs();

      bos = new BufferedOutputStream(new FileOutputStream(outFile));

      try {
        // read returns -1 at the end of the current entry, not of the archive.
        while ((len = zin.read(buff)) != -1) {
          bos.write(buff, 0, len);
        }

      } finally {
        // Закрываем файл.
        bos.close();

        zin.closeEntry();
      }
    }
  }

  /**
   * Построение имени файла.
   *
   * Правила построения имени файла:
   * [тип]_[с]_[до]_[состояния].txt, где
   * тип - это тип документов,
   * с - это дата начала периода в формате (dd-mm-yyyy).
   * до - это дата конца периода в формате (dd-mm-yyyy).
   * состояния - список статусов документов или "all-states".
   */
  private String buildFileName() {
    try {
      // Тип документов.
      StringBuffer name = new StringBuffer(documentType);

      // Converts dd.MM.yyyy to dd-MM-yyyy, e.g. "payment_<begin>_<end>_all-states.txt".
      try {
        // Даты начала и конца периода.
        name.append("_").append(
            fileDateFormat.format(dateFormat.parse(beginDate)));

        name.append("_").append(
            fileDateFormat.format(dateFormat.parse(endDate)));

      } catch (ParseException pe) {
        // Выбрасываем исключение. Оно никогда не должно быть брошено, иначе
        // ошибка в коде!
        throw new Exception(pe);
      }

      // Список статусов документов.
      name.append("_");
      if (states != null) {
        name.append(states);
      } else {
        name.append("all-states");
      }

      // .txt is used whatever the format; only the csv path calls this.
      name.append(".txt");
      return name.toString();

    } catch (Exception e) {
      throw rethrow(e);
    }
  }

  /**
   * Точка входа в приложение.
   */
  public static void main(String[] args) throws IOException {
    SingleInstanceLock lock = new SingleInstanceLock();

    // Another running copy holds the lock, so nothing is exported.
    if (!lock.acquire()) {
      System.out.println("Запущено более одной копии Автоклиента");
      System.out.println("Дальнейшая работа невозможна");
      return;
    }

    try {
      new DocumentExporter().run(args);

    } finally {
      lock.release();
    }
  }

  /**
   * Names are tab-separated, e.g. "a.txt\tb.txt", and an empty directory gives "". listFiles
   * returns null if rootDir is not a readable directory.
   */
  private String listFileNames(File rootDir) {
    StringBuilder sb = new StringBuilder();

    for (File file : rootDir.listFiles()) {
      if (sb.length() > 0) {
        sb.append("\t");
      }

      sb.append(file.getName());
    }

    return sb.toString();
  }

  /**
   * Пробрасывает исключение без объявления его в сигнатуре метода.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
      throws T {
    // The cast to T is unchecked, so a checked exception leaves without being declared; callers
    // write "throw rethrow(e)" because this never returns.
    throw (T) thrown;
  }
}
