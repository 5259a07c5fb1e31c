package com.melrinia.xml;

import com.melrinia.autoclient.transport.ResponseParser;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class XmlNodeTest {

    private static XmlNode parse(String xml) throws Exception {
        // as the client reads a bank reply
        return (XmlNode) ResponseParser.parse("xml", new ByteArrayInputStream(xml.getBytes("Cp1251")));
    }

    @Test
    void readsAttributesEntitiesPathsAndSelfClosingTags() throws Exception {
        XmlNode root = parse("<?xml version=\"1.0\" encoding=\"windows-1251\"?>\n<!-- comment -->\n"
                + "<response a=\"1 &lt; 2 &amp; &quot;q&quot;\" b='x'>\n"
                + "  <properties><property name=\"client.crypto.type\" value=\"RSA\"/>"
                + "<!-- skipped --><property name=\"p2\" value=\"&#1058;&#x0435;\"/></properties>\n"
                + "  <docTypesAttachSupported>doc/payment;doc/letter</docTypesAttachSupported>\n"
                + "  <flag on=\" TRUE \"/>\n"
                + "</response>");

        assertEquals("response", root.getName());
        assertEquals("1 < 2 & \"q\"", root.getAttribute("a"));
        assertEquals("x", root.getAttributeOrDefault("b", "-"));
        assertNull(root.getAttribute("missing"));
        assertEquals("def", root.getString("missing", "def"));

        List props = Collections.list(root.getNodes("properties/property"));
        assertEquals(2, props.size());
        assertEquals("RSA", ((XmlNode) props.get(0)).getAttribute("value"));
        assertEquals("\u0422\u0435", ((XmlNode) props.get(1)).getAttribute("value"));
        assertEquals("", ((XmlNode) props.get(0)).getText());

        assertEquals("doc/payment;doc/letter", root.getChild("docTypesAttachSupported").getText());
        assertTrue(root.getChild("flag").getBoolean("on", "true", "false", false));
        assertFalse(root.getChild("flag").getBoolean("off", "true", "false", false));
        assertNull(root.getChild("nothing"));
        assertEquals(3, root.getChildren().size());
        Enumeration en = root.children();
        assertEquals("properties", ((XmlNode) en.nextElement()).getName());
    }

    @Test
    void writesAndReadsBackTextExactly() throws Exception {
        String text = "\u0000A\u0000=\u0000 \r\n  <&> \"kept\"  ";
        XmlNode root = new XmlNode("documents");
        root.setAttribute("count", "1");
        XmlNode doc = new XmlNode("doc");
        doc.setAttribute("filter", "RCPT_INN=7701 DT=\"doc/payment\" <&>");
        doc.setText(text);
        root.addChild(doc);
        root.addChild(new XmlNode("empty"));

        String written = root.toString();
        assertTrue(written.startsWith("<documents count=\"1\">\n  <doc "), written);
        assertTrue(written.contains("  <empty/>\n"), written);

        XmlNode back = XmlNode.fromReader(new StringReader(written));
        XmlNode docBack = back.getChild("doc");
        assertEquals(text, docBack.getText());
        assertEquals("RCPT_INN=7701 DT=\"doc/payment\" <&>", docBack.getAttribute("filter"));
        assertEquals("1", back.getAttribute("count"));
        assertEquals("", back.getChild("empty").getText());
    }

    @Test
    void parseErrorsNameTheLine() {
        XmlParseException mismatched = assertThrows(XmlParseException.class,
                () -> XmlNode.fromReader(new StringReader("<a>\n<b>\n</c>\n</a>")));
        assertTrue(mismatched.getMessage().contains("at line 3"), mismatched.getMessage());

        XmlParseException unknownEntity = assertThrows(XmlParseException.class,
                () -> XmlNode.fromReader(new StringReader("<a>\n&bad;</a>")));
        assertTrue(unknownEntity.getMessage().contains("at line 2"), unknownEntity.getMessage());

        assertThrows(XmlParseException.class, () -> XmlNode.fromReader(new StringReader("<a><b></b>")));
        assertThrows(XmlParseException.class, () -> XmlNode.fromReader(new StringReader("<a/><b/>")));
    }
}
