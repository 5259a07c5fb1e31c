package com.melrinia.xml;

class Indenter {


    private String indent;
    private StringBuffer buffer;
    final XmlNode parser;

    /**
     * Creates an indenter with a given indentation size.
     */
    public Indenter(XmlNode parser, int indentSize) {
        this.parser = parser;
        buffer = new StringBuffer();
        // A negative indentSize throws NegativeArraySizeException here. Zero gives an empty
        // indent, so appendIndent and clear do nothing.
        StringBuffer strbuf = new StringBuffer(indentSize);
        for (int i=0; i<indentSize; i++) {
            strbuf.append(' ');
        }
        indent = strbuf.toString();
    }

    /**
     * Returns the indentation string.
     */
    public String getIndent() {
        return indent;
    }

    /**
     * Appends the indentation string to the text.
     */
    public void appendIndent() {
        buffer.append(indent);
    }

    /**
     * Removes one indentation string's length of characters from the start of the text.
     */
    public void clear() {
        // The buffer only holds copies of indent, so trimming from the start drops one level. A
        // shorter buffer is emptied without an exception.
        buffer.delete(0, indent.length());
    }

    /**
     * Returns the accumulated indentation text.
     */
    public String getText() {
        return buffer.toString();
    }
    
}
