/*
 * Unchecked exception for XML parse failures, carrying the line number and a message naming the
 * element.
 */
package com.melrinia.xml;

public class XmlParseException extends RuntimeException {
    private int line;

    public XmlParseException(String element, int line, String err) {
        // A null element is reported as "the XML definition", so the message never reads "a null
        // element".
        super("XML Parse Exception during parsing of "+
              ((element==null)?"the XML definition":
               "a "+element+" element")
              +" at line "+line+": "+err);

        this.line = line;
    }
}
