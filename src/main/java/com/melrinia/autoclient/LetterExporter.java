/*
 * Sets up the shared export run for letters. run appends the values "letter" and "11" to the
 * user's arguments, and the overridden hooks give the format from the "letter"/"format" setting
 * and the "letters" output subfolder. main runs it under the single-instance lock, like the other
 * tools.
 */
package com.melrinia.autoclient;

import com.melrinia.autoclient.importer.AutoClientLauncher;
import com.melrinia.autoclient.support.SingleInstanceLock;

import java.io.IOException;

public class LetterExporter extends DocumentExporter {
    @Override
    public void run(String[] args) {
        // The two extra values go after the user's arguments, so the user's positions stay
        // unchanged: for example, ["-d"] becomes ["-d", "letter", "11"].
        int argsLength = args.length;
        String[] newArgs = new String[argsLength+2];
        System.arraycopy(args, 0, newArgs, 0, argsLength);
        newArgs[argsLength] = "letter";
        newArgs[argsLength+1] = "11";
        super.run(newArgs);
    }

    @Override
    protected void printHelpIfRequested(String[] args) {
        // Only the first argument is checked for "?" or "help", and the process exits with status
        // -1 after the usage text.
        if (args.length != 0) {
            String param = args[0].toLowerCase();
            if (param.indexOf("?") != -1 || param.indexOf("help") != -1) {
                System.out.println("Usage: export-letters [<begin_date> [<end_date>]] [-options]");
                System.out.println();
                System.out.println("where:");
                System.out.println("    <begin_date>     export period begin date in 'dd.mm.yyyy' or '-d' format");
                System.out.println("                     (current date if not specified)");
                System.out.println("    <end_date>       export period end date in 'dd.mm.yyyy' or '-d' format");
                System.out.println("                     (current date if not specified)");
                System.out.println();
                System.out.println("and options include:");
                System.out.println("    -? -help         print this help message");
                System.exit(-1);
            }
        }
    }

    @Override
    protected String resolveFormat() {
        // The letter format is read from the "letter" section of the settings rather than taken
        // from the arguments.
        return AutoClientLauncher.getSetting("letter", "format");
    }

    @Override
    protected String getOutputSubdir() {
        return "letters";
    }

    public static void main(String[] args) throws IOException {
        SingleInstanceLock instanceLock = new SingleInstanceLock();
        if (!instanceLock.acquire()) {
            System.out.println("Запущено более одной копии Автоклиента");
            System.out.println("Дальнейшая работа невозможна");
            return;
        }
        try {
            LetterExporter app = new LetterExporter();
            app.run(args);
        } finally {
            instanceLock.release();
        }
    }
}
