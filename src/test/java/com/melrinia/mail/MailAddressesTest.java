/*
 * Checks the parsing of address lists, including display names, Cyrillic domains and invalid
 * entries. Also checks grouping by whether the local part is Cyrillic, and the UTF-8 session
 * property that each group needs.
 */
package com.melrinia.mail;

import org.junit.jupiter.api.Test;

import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import java.util.Map;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class MailAddressesTest {

    @Test
    void parsesAndEncodesCyrillicDomainsDroppingInvalidAddresses() throws Exception {
        InternetAddress[] plain = MailAddresses.parseAddresses("a@example.com, Director <d@example.com>");
        assertEquals(2, plain.length);
        assertEquals("d@example.com", plain[1].getAddress());
        assertEquals("Director", plain[1].getPersonal());

        // The malformed middle entry is dropped, leaving two. The Cyrillic domains are expected in
        // their xn-- form, while the Cyrillic local part stays as written.
        InternetAddress[] idn = MailAddresses.parseAddresses("Бухгалтер <buh@пример.рф>, bad@@x, иван@почта.рф");
        assertEquals(2, idn.length);
        assertEquals("buh@xn--e1afmkfd.xn--p1ai", idn[0].getAddress());
        assertEquals("иван@xn--80a1acny.xn--p1ai", idn[1].getAddress());
        assertTrue(MailAddresses.isValidEmail("иван@почта.рф"));
        // With false as the second argument, the same Cyrillic local part is refused.
        assertFalse(MailAddresses.isValidEmail("иван@почта.рф", false));
        assertFalse(MailAddresses.isValidEmail("a..b@example.com"));
    }

    @Test
    void groupsByCyrillicLocalPartAndSetsUtf8Mode() throws Exception {
        Map<AllowUtf8Mode, InternetAddress[]> groups =
                MailAddresses.groupByMode(MailAddresses.parseAddresses("a@пример.рф, иван@почта.рф, b@example.com"));
        // The first address has a Cyrillic domain but an ASCII local part, so it groups with the
        // plain one; only the Cyrillic local part counts as CONTAINS.
        assertEquals(2, groups.get(AllowUtf8Mode.NOT_CONTAINS).length);
        assertEquals(1, groups.get(AllowUtf8Mode.CONTAINS).length);
        assertTrue(MailAddresses.groupByMode(new InternetAddress[0]).isEmpty());

        Session session = Session.getInstance(new Properties());
        assertEquals("true", MailAddresses.applyUtf8Mode(AllowUtf8Mode.CONTAINS, session).getProperty("mail.mime.allowutf8"));
        assertNull(MailAddresses.applyUtf8Mode(AllowUtf8Mode.NOT_CONTAINS, session).getProperty("mail.mime.allowutf8"));
    }
}
