/*
 * Tests check the bytes that EscPos.ticket produces by comparing them with hex strings. Every
 * ticket starts with a fixed prefix and ends with a fixed suffix, followed by cut bytes only when
 * cut is true. The body helper strips that prefix and suffix, so most tests compare only the bytes
 * made from their content.
 */
package com.torbetec.merchant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HexFormat;
import org.junit.Test;

public class EscPosTest {
    private static final String START = "1b401b7400" + "1b61001b45001d2100";
    private static final String END = "1b61001b45001d2100" + "0a0a0a";

    private static byte[] hex(String value) {
        return HexFormat.of().parseHex(value);
    }

    // The bytes between the fixed start and end of an uncut ticket.
    private static String body(String content) {
        byte[] bytes = EscPos.ticket(content, false);
        // Hex strings use two characters per byte, so halving gives the byte count: START has 28
        // characters, which is 14 bytes.
        int start = START.length() / 2;
        // This offset counts no cut bytes, which is why body always passes false for cut.
        int end = bytes.length - END.length() / 2;
        return HexFormat.of().formatHex(Arrays.copyOfRange(bytes, start, end));
    }

    @Test
    public void ticketWithMarkerTextAndCut() {
        byte[] bytes = EscPos.ticket("[[FLIT:CENTER_BOLD_2X]]\nShop\n[[FLIT:BODY]]\nTea 2\n", true);
        assertArrayEquals(hex(START + "1b61011b45011d2111" + "53686f700a"
                + "1b61001b45001d2100" + "54656120320a" + END + "1d5601"), bytes);
    }

    @Test
    public void knownMarkersSetAlignmentBoldAndSize() {
        assertEquals("1b61001b45001d2100", body("[[FLIT:BODY]]"));
        assertEquals("1b61011b45011d2100", body("[[FLIT:CENTER_BOLD]]"));
        assertEquals("1b61011b45011d2111", body("[[FLIT:CENTER_BOLD_2X]]"));
        assertEquals("1b61001b45011d2100", body("[[FLIT:LEFT_BOLD]]"));
        assertEquals("1b61001b45011d2111", body("[[FLIT:LEFT_BOLD_2X]]"));
        assertEquals("1b61001b45011d2101", body("[[FLIT:LEFT_BOLD_TALL]]"));
        assertEquals("1b61011b45011d2133", body("[[FLIT:CENTER_BOLD_4X]]"));
        // A feed marker still emits the reset style bytes before its line feeds.
        assertEquals("1b61001b45001d2100" + "0a0a0a", body("[[FLIT:FEED_3]]"));
    }

    @Test
    public void unknownMarkerPrintsAsText() {
        // An unmatched marker is printed literally with a newline; the platform-default getBytes
        // is enough because the string is plain ASCII.
        assertEquals(HexFormat.of().formatHex("[[FLIT:X]]\n".getBytes()), body("[[FLIT:X]]"));
    }

    @Test
    public void lineEndingsAndPunctuationAreNormalized() {
        assertEquals("610a620a630a", body("a\r\nb\rc"));
        assertEquals("2d2d78272722220a", body("\u2014\u2013\u00D7\u2018\u2019\u201C\u201D"));
    }

    @Test
    public void controlCharactersBecomeSpacesAndAccentsUseTheCodePage() {
        assertEquals("6120622063200a", body("a\tb\u001Bc\u007F"));
        // An accented letter becomes one code-page byte rather than its two UTF-8 bytes.
        assertEquals("820a", body("\u00E9"));
    }

    @Test
    public void trailingNewlinesDroppedInnerBlankLinesKept() {
        // Only trailing newlines are dropped, and each remaining line still ends with one newline.
        assertEquals("610a0a620a", body("a\n\nb\n\n\n"));
    }

    @Test
    public void noCutBytesWhenCutIsFalse() {
        // Empty content still yields a single line feed between the prefix and suffix.
        assertArrayEquals(hex(START + "0a" + END), EscPos.ticket("", false));
    }

    @Test
    public void nullAndTooLongTicketsAreRefused() {
        assertThrows(IllegalArgumentException.class, () -> EscPos.ticket(null, false));
        assertThrows(IllegalArgumentException.class, () -> EscPos.ticket("x".repeat(24001), false));
        // Exactly 24000 characters is the largest accepted length and must not throw.
        EscPos.ticket("x".repeat(24000), false);
    }
}
