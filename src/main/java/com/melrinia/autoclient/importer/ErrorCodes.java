/*
 * Keeps a fixed list of status codes the importer recognises, offering a membership test, a joined
 * form and a rule that adds 12 alongside 2.
 */
package com.melrinia.autoclient.importer;

import java.util.StringTokenizer;

public class ErrorCodes {
    private static final int[] knownCodes = new int[]{0, 1, 2, 3, 4, 5, 6, 8, 10, 11, 19, 20, 30,
            1001, 1002, 1040, 2001, 2002};

    public static boolean isKnownCode(int statusCode) {
        // Linear scan over the 18 listed codes.
        for (int i = 0; i < knownCodes.length; i++) {
            if (statusCode == knownCodes[i]) {
                return true;
            }
        }
        return false;
    }

    public static String joinKnownCodes() {
        // Gives "0;1;2;…;2002" with separators only between codes.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < knownCodes.length; i++) {
            if (i != 0) {
                sb.append(";");
            }
            sb.append(knownCodes[i]);
        }
        return sb.toString();
    }

    // Appends code 12 when the list contains code 2
    public static String addCode12(String codes) {
        // Tokens are compared whole, so "1;2" becomes "1;2;12" while "20;3" is returned unchanged.
        StringTokenizer st = new StringTokenizer(codes, ";");
        while (st.hasMoreTokens()) {
            if ("2".equals(st.nextToken())) {
                return codes + ";12";
            }
        }
        return codes;
    }
}
