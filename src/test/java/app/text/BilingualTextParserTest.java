/*
 * Checks the shared BilingualTextParser on tagged en:/hi: strings in either order, on untagged and
 * null input, and on a tag order it cannot cut, where the input comes back unchanged.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BilingualTextParserTest {

    private final BilingualTextParser parser = BilingualTextParser.getInstance();

    @Test
    public void picksEachLanguageFromTaggedParts() {
        assertEquals("Hello", parser.extractEnglish("en:Hello;hi:Namaste"));
        assertEquals("Hello", parser.extractEnglish("hi:Namaste;en:Hello"));
        assertEquals("Namaste", parser.extractHindi("en:Hello;hi:Namaste"));
        // With no ';' after the English part, the English text runs up to the hi: tag and keeps
        // the space before it, giving "Hi ".
        assertEquals("Hi ", parser.extractEnglish("en:Hi hi:X"));
    }

    @Test
    public void untaggedTextComesBackOnOneLine() {
        assertNull(parser.extractEnglish(null));
        // Untagged text has its CR and LF removed and keeps the space, giving "plain text".
        assertEquals("plain text", parser.extractEnglish("plain\r\n text"));
        assertEquals("x", parser.extractHindi("x"));
    }

    @Test
    public void badlyOrderedTagsKeepTheInput() {
        // "hi:" before "en:" past index 3: the substring fails and the input stays.
        assertEquals("abcdhi:X en:Y", parser.extractEnglish("abcdhi:X en:Y"));
    }
}
