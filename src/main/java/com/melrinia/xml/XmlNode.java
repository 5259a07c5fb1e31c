/*
 * Reads and writes XML around one node type. parse loads the whole document into text, then a
 * private recursive-descent Parser fills this node as the root, creating a child XmlNode for each
 * nested element and replacing each node's text with its raw content. Lookups walk the children
 * Vector by element name, either one level deep or along a slash-separated path. writeTo prints
 * the tree back with entity escaping, passing an Indenter down the recursion for the line
 * prefixes.
 */
package com.melrinia.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Элемент XML-документа: имя, атрибуты, текст и дочерние элементы. Текст элемента хранится
 * в точности как в документе, без обрезки пробелов.
 */
public class XmlNode {

    private String name;
    /**
     * Before parse() this holds the document to read; afterwards it holds the element's own
     * content between its tags, including whitespace around child elements but not the children's
     * text.
     */
    private String text;
    /**
     * LinkedHashMap keeps attributes in insertion order, so writeTo prints them in the order they
     * were read or set; a repeated name keeps its first position and its last value.
     */
    private Map attributes = new LinkedHashMap();
    private Vector children = new Vector();

    public XmlNode() {
    }

    public XmlNode(String name) {
        this.name = name;
    }

    public static XmlNode fromReader(Reader reader) throws IOException {
        XmlNode node = new XmlNode();
        node.parse(reader);
        return node;
    }

    /**
     * Читает документ целиком и делает этот узел его корневым элементом.
     */
    public void parse(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[4096];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        // The whole document becomes the text that parse() reads, and is then replaced there by
        // the root element's content.
        text = sb.toString();
        parse();
    }

    /**
     * Разбирает текст узла как XML-документ; узел становится его корневым элементом.
     */
    public void parse() {
        // A null text is parsed as an empty document, which then fails in readElement with an
        // unexpected-end error.
        Parser parser = new Parser(text == null ? "" : text);
        // Earlier results are cleared first, so parsing a node twice neither duplicates children
        // nor keeps stale attributes.
        name = null;
        attributes.clear();
        children.clear();
        parser.skipMisc();
        parser.readElement(this);
        parser.skipMisc();
        // Only whitespace, comments, processing instructions and DOCTYPE may follow the root;
        // anything else, such as a second root element, is rejected with the current line.
        if (!parser.atEnd()) {
            throw new XmlParseException(null, parser.line, "лишние данные после корневого элемента");
        }
    }

    public String getName() {
        return name;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns the node's own Vector, so changes made through it change this node.
     */
    public Vector getChildren() {
        return children;
    }

    /**
     * Matching children are copied into a new Vector, so later changes to the children do not
     * affect the returned Enumeration; name matching is exact and case-sensitive.
     */
    public Enumeration getChildren(String childName) {
        Vector result = new Vector();
        for (Iterator it = children.iterator(); it.hasNext(); ) {
            XmlNode child = (XmlNode) it.next();
            if (childName.equals(child.getName())) {
                result.add(child);
            }
        }
        return result.elements();
    }

    public Enumeration children() {
        return children.elements();
    }

    public XmlNode getChild(String childName) {
        Enumeration en = getChildren(childName);
        // Returns the first child with that name in document order, or null when none matches.
        return en.hasMoreElements() ? (XmlNode) en.nextElement() : null;
    }

    /**
     * Узлы по пути из имён, например "properties/property".
     */
    public Enumeration getNodes(String path) {
        // Walks level by level: for "properties/property" the first step keeps this node's
        // "properties" children and the second keeps every "property" child of each of them, in
        // document order. A step with no match leaves an empty level, so the result is empty.
        Vector level = new Vector();
        level.add(this);
        String[] names = path.split("/");
        for (int i = 0; i < names.length; i++) {
            Vector next = new Vector();
            for (Iterator it = level.iterator(); it.hasNext(); ) {
                for (Enumeration en = ((XmlNode) it.next()).getChildren(names[i]); en.hasMoreElements(); ) {
                    next.add(en.nextElement());
                }
            }
            level = next;
        }
        return level.elements();
    }

    public String getAttribute(String attrName) {
        return (String) attributes.get(attrName);
    }

    public String getAttribute(String attrName, String defaultValue) {
        String value = getAttribute(attrName);
        return value == null ? defaultValue : value;
    }

    public String getAttributeOrDefault(String attrName, String defaultValue) {
        return getAttribute(attrName, defaultValue);
    }

    public void setAttribute(String attrName, String value) {
        attributes.put(attrName, value);
    }

    public String getString(String attrName) {
        return getAttribute(attrName);
    }

    public String getString(String attrName, String defaultValue) {
        return getAttribute(attrName, defaultValue);
    }

    /**
     * Значение атрибута сравнивается с trueText и falseText без учёта регистра; иначе
     * возвращается значение по умолчанию.
     */
    public boolean getBoolean(String attrName, String trueText, String falseText, boolean defaultValue) {
        String value = getAttribute(attrName);
        // Both comparisons trim the value and ignore case, and the true text is checked first, so
        // it wins if both texts are equal; a null or unmatched value gives the default.
        if (value != null && value.trim().equalsIgnoreCase(trueText)) {
            return true;
        }
        if (value != null && value.trim().equalsIgnoreCase(falseText)) {
            return false;
        }
        return defaultValue;
    }

    public void addChild(XmlNode child) {
        children.add(child);
    }

    public void writeTo(Writer out) throws IOException {
        write(out, new Indenter(this, 2));
        // The writer is flushed once the whole tree is written; it is not closed.
        out.flush();
    }

    private void write(Writer out, Indenter indenter) throws IOException {
        out.write(indenter.getText());
        out.write("<" + name);
        for (Iterator it = attributes.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry entry = (Map.Entry) it.next();
            out.write(" " + entry.getKey() + "=\"" + escape((String) entry.getValue(), true) + "\"");
        }
        // Пробельный текст между дочерними элементами не записывается.
        boolean hasText = text != null && text.length() > 0 && (children.isEmpty() || text.trim().length() > 0);
        // Whitespace-only text is dropped when there are children but kept when there are none; an
        // element with neither text nor children, including one read as <a></a>, is written as
        // <a/>.
        if (!hasText && children.isEmpty()) {
            out.write("/>\n");
            return;
        }
        out.write(">");
        // Text is written right after the start tag, before any child, because a node keeps a
        // single text for all content between its tags.
        if (hasText) {
            out.write(escape(text, false));
        }
        if (!children.isEmpty()) {
            // Children start on a new line after appendIndent; clear() is called after them,
            // before the prefix of the closing tag.
            out.write("\n");
            indenter.appendIndent();
            for (Iterator it = children.iterator(); it.hasNext(); ) {
                ((XmlNode) it.next()).write(out, indenter);
            }
            indenter.clear();
            out.write(indenter.getText());
        }
        out.write("</" + name + ">\n");
    }

    /**
     * Escapes &, < and > everywhere and the double quote only in attributes, since write always
     * puts attribute values in double quotes; the apostrophe is left as it is.
     */
    private static String escape(String value, boolean attribute) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append(attribute ? "&quot;" : "\"");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        StringWriter out = new StringWriter();
        try {
            writeTo(out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toString();
    }

    /**
     * Разбор текста документа с подсчётом строк для сообщений об ошибках.
     */
    private static class Parser {
        private final String src;
        /**
         * Index of the next unread character; it only moves forward.
         */
        private int pos;
        /**
         * Counts the newlines consumed through next(), for error messages.
         */
        private int line = 1;
        /**
         * Name of the element being read, reported in errors; readElement restores the parent's
         * name after each child returns.
         */
        private String element;

        Parser(String src) {
            this.src = src;
        }

        boolean atEnd() {
            return pos >= src.length();
        }

        private char next() {
            // Every read past the end fails here, so an unterminated comment, instruction, CDATA
            // section or quoted value ends in an unexpected-end error instead of looping.
            if (atEnd()) {
                throw error("неожиданный конец документа");
            }
            char c = src.charAt(pos++);
            if (c == '\n') {
                line++;
            }
            return c;
        }

        private XmlParseException error(String message) {
            return new XmlParseException(element, line, message);
        }

        private void skipTo(String end) {
            // Consumes characters through next() until the marker, then jumps over the marker
            // itself; for "<!--a-->" pos ends just after "-->".
            while (!src.startsWith(end, pos)) {
                next();
            }
            pos += end.length();
        }

        private void skipSpaces() {
            while (!atEnd() && Character.isWhitespace(src.charAt(pos))) {
                next();
            }
        }

        /** Пропускает пробелы, объявление XML, инструкции, комментарии и DOCTYPE. */
        void skipMisc() {
            while (true) {
                skipSpaces();
                // Loops so that any number and mix of these may appear before and after the root
                // element.
                if (src.startsWith("<?", pos)) {
                    skipTo("?>");
                } else if (src.startsWith("<!--", pos)) {
                    skipTo("-->");
                } else if (src.startsWith("<!DOCTYPE", pos)) {
                    skipTo(">");
                } else {
                    return;
                }
            }
        }

        private String readName() {
            int start = pos;
            while (!atEnd()) {
                char c = src.charAt(pos);
                // A name ends at whitespace or at one of / > = <, so any other character is
                // accepted inside it.
                if (Character.isWhitespace(c) || c == '/' || c == '>' || c == '=' || c == '<') {
                    break;
                }
                next();
            }
            // An empty name, as in "< a>", is an error.
            if (start == pos) {
                throw error("ожидалось имя");
            }
            return src.substring(start, pos);
        }

        private void expect(char expected) {
            char c = next();
            if (c != expected) {
                throw error("ожидался символ '" + expected + "', найден '" + c + "'");
            }
        }

        void readElement(XmlNode node) {
            expect('<');
            node.name = readName();
            element = node.name;
            while (true) {
                skipSpaces();
                // A self-closing element gets the empty string as text, and no content is read.
                if (src.startsWith("/>", pos)) {
                    pos += 2;
                    node.text = "";
                    return;
                }
                if (src.startsWith(">", pos)) {
                    pos++;
                    break;
                }
                String attrName = readName();
                skipSpaces();
                expect('=');
                skipSpaces();
                // Double and single quotes are both accepted; the value runs to the same quote
                // character, so the other kind may appear inside it.
                char quote = next();
                if (quote != '"' && quote != '\'') {
                    throw error("значение атрибута " + attrName + " должно быть в кавычках");
                }
                StringBuilder value = new StringBuilder();
                for (char c = next(); c != quote; c = next()) {
                    // A raw '<' in a value is rejected, while entity references are expanded by
                    // appendChar, so &lt; is how a value carries one.
                    if (c == '<') {
                        throw error("символ '<' в значении атрибута " + attrName);
                    }
                    appendChar(value, c);
                }
                // A repeated attribute overwrites the earlier value without an error.
                node.attributes.put(attrName, value.toString());
            }
            StringBuilder content = new StringBuilder();
            while (true) {
                // The closing name must match exactly; whitespace is allowed before '>' but not
                // right after "</", where it gives an empty name.
                if (src.startsWith("</", pos)) {
                    pos += 2;
                    String closing = readName();
                    if (!closing.equals(node.name)) {
                        throw error("закрывающий тег </" + closing + "> не соответствует <" + node.name + ">");
                    }
                    skipSpaces();
                    expect('>');
                    node.text = content.toString();
                    return;
                } else if (src.startsWith("<!--", pos)) {
                    skipTo("-->");
                } else if (src.startsWith("<![CDATA[", pos)) {
                    // CDATA content is copied character by character without entity expansion and
                    // without its markers, so on writing it comes back as escaped text.
                    pos += 9;
                    while (!src.startsWith("]]>", pos)) {
                        content.append(next());
                    }
                    pos += 3;
                } else if (src.startsWith("<?", pos)) {
                    skipTo("?>");
                } else if (src.startsWith("<", pos)) {
                    // Each child is read recursively and added once complete, so children keep
                    // document order; the parent's name is then restored for its own errors.
                    XmlNode child = new XmlNode();
                    readElement(child);
                    element = node.name;
                    node.addChild(child);
                } else {
                    // Plain characters, including whitespace between child elements, go into this
                    // node's text.
                    appendChar(content, next());
                }
            }
        }

        /** Добавляет символ, раскрывая ссылку на сущность, если символ её начинает. */
        private void appendChar(StringBuilder sb, char c) {
            // Called with c already consumed, so pos points just after the '&'.
            if (c != '&') {
                sb.append(c);
                return;
            }
            int end = src.indexOf(';', pos);
            // The reference name must end in ';' within 10 characters: "&amp;" gives "amp", while
            // "& x" with no ';' anywhere after it fails.
            if (end == -1 || end - pos > 10) {
                throw error("незавершённая ссылка на сущность");
            }
            String entity = src.substring(pos, end);
            // pos jumps past the ';' without next(), so characters of the reference are not
            // line-counted.
            pos = end + 1;
            if (entity.equals("lt")) {
                sb.append('<');
            } else if (entity.equals("gt")) {
                sb.append('>');
            } else if (entity.equals("amp")) {
                sb.append('&');
            } else if (entity.equals("quot")) {
                sb.append('"');
            } else if (entity.equals("apos")) {
                sb.append('\'');
            } else if (entity.startsWith("#")) {
                try {
                    // Numeric references are decimal after '#' or hexadecimal after "#x": "#x41"
                    // and "#65" both parse to 65 and append 'A'. An uppercase "#X" is read as
                    // decimal and fails; number and code point errors are both
                    // IllegalArgumentException and become a parse error.
                    sb.appendCodePoint(entity.startsWith("#x")
                            ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1)));
                } catch (IllegalArgumentException e) {
                    throw error("некорректная ссылка на символ &" + entity + ";");
                }
            } else {
                // Only the five predefined entities are known; any other name is an error.
                throw error("неизвестная сущность &" + entity + ";");
            }
        }
    }
}
