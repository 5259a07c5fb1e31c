/*
 * Statement print forms, each tied to the code string read from settings and sent to the server.
 * byCode scans the values in order for an exact, case-sensitive match and throws a checked
 * Exception, through SneakyThrows, for an unknown or null code.
 */
package com.melrinia.autoclient;

import lombok.SneakyThrows;
import lombok.val;

/**
 * Type of the printed statement form.
 */
enum PrintForm {
    STANDARD("standard"),
    EXTENDED("extended"),
    BRIEF("brief");

    final String code;

    public static PrintForm[] all() {
        return values();
    }

    PrintForm(String code) {
        this.code = code;
    }

    @SneakyThrows
    static PrintForm byCode(String code) {
        for (val fmt : PrintForm.all()) {
            if (fmt.code.equals(code))
                return fmt;
        }
        throw new Exception("\u041d\u0435\u043a\u043e\u0440\u0440\u0435\u043a\u0442\u043d\u044b\u0439 \u0442\u0438\u043f \u043f\u0435\u0447\u0430\u0442\u043d\u043e\u0439 \u0444\u043e\u0440\u043c\u044b \u0432\u044b\u043f\u0438\u0441\u043a\u0438 \"" + code + "\"");
    }
}
