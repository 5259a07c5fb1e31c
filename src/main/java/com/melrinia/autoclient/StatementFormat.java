/*
 * Statement export formats, keyed by the code read from the statement format setting. byCode
 * returns the exact, case-sensitive match or else throws a checked Exception through SneakyThrows.
 * StatementExporter sends IBANK to the server as "ibank2" instead of its code.
 */
package com.melrinia.autoclient;

import lombok.SneakyThrows;
import lombok.val;

/**
 * Statement export file format.
 */
enum StatementFormat {
  IBANK("ibank"),

  CSV("csv"),

  _1C("1c"),

  STF("stf"),

  UFEBS("ufebs"),

  PDF("pdf");

  final String code;

  public static StatementFormat[] all() {
    return values();
  }

  StatementFormat(String code) {
    this.code = code;
  }

  @SneakyThrows
  public static StatementFormat byCode(String code) {
    for (val fmt : StatementFormat.all()) {
      if (fmt.code.equals(code))
        return fmt;
    }
    throw new Exception("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u0444\u043e\u0440\u043c\u0430\u0442 \u0444\u0430\u0439\u043b\u0430 \u044d\u043a\u0441\u043f\u043e\u0440\u0442\u0430 \u0432\u044b\u043f\u0438\u0441\u043a\u0438: " + code);
  }
}
