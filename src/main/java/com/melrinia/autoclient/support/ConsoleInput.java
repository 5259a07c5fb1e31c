package com.melrinia.autoclient.support;

import java.io.IOException;
import java.io.InputStream;

import jline.ConsoleReader;
import lombok.SneakyThrows;

public class ConsoleInput {

    /**
     * Читает строку в инициализированном потоке ввода с маскированием печатаемых символов звездочками.
     *
     * @return <code>char[]</code> - введенная строка.
     */
    @SneakyThrows
    public static final char[] readMaskedLine(InputStream in, String msg) throws IOException {
        // The prompt goes to System.out directly, not through the reader.
        System.out.print(msg);
        // A fresh reader is bound to the given stream on each call, with the bell silenced.
        // IOException escapes unchecked through @SneakyThrows.
        ConsoleReader consoleReader = new ConsoleReader();
        consoleReader.setInput(in);
        consoleReader.setBellEnabled(false);
        final String line = consoleReader.readLine(new Character('*'));
        return line.toCharArray();
    }

    /**
     * Читает строку в инициализированном потоке ввода.
     *
     * @return <code>java.lang.String</code> - введенная строка.
     */
    @SneakyThrows
    public static final String readLine(InputStream in, String msg) {
        System.out.print(msg);
        ConsoleReader consoleReader = new ConsoleReader();
        consoleReader.setInput(in);
        consoleReader.setBellEnabled(false);
        // Returns null at end of input.
        return consoleReader.readLine();
    }
}
