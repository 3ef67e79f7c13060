/*
 * Turns a text ticket into ESC/POS printer bytes, optionally ending with a paper cut. The ticket
 * method resets the printer and selects a code page. It normalizes line endings and typographic
 * punctuation, then walks the lines. Lines that exactly match a known marker change alignment,
 * bold and size through mode, and FEED_3 then feeds three blank lines. Every other line is
 * cleaned and encoded by text in the chosen charset.
 */
package com.torbetec.merchant;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;

/**
 * Compact ESC/POS ticket encoder.
 *
 * Lines of the form [[FLIT:...]] switch the print mode; all other lines are
 * printed as text.
 */
public final class EscPos {
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;
    private static final String PREFIX = "[[FLIT:";

    private EscPos() {}

    /**
     * Emits the three ESC/POS commands for alignment, bold and character size; width and height
     * are multipliers starting at 1.
     */
    private static void mode(ByteArrayOutputStream out, int align, boolean bold, int width, int height) {
        out.write(ESC);
        out.write('a');
        out.write(align); // 0 left | 1 center
        out.write(ESC);
        out.write('E');
        out.write(bold ? 1 : 0);
        out.write(GS);
        out.write('!');
        // Packs width into the high nibble and height into the low one, e.g. width 4, height 4
        // gives (3<<4)|3 = 0x33.
        out.write(((width - 1) << 4) | (height - 1));
    }

    private static String normalize(String content) {
        return content
                .replace("\r\n", "\n")
                .replace('\r', '\n')
                .replace('\u2014', '-')
                .replace('\u2013', '-')
                .replace('\u00D7', 'x')
                .replace('\u2018', '\'')
                .replace('\u2019', '\'')
                .replace('\u201C', '"')
                .replace('\u201D', '"');
    }

    private static void text(ByteArrayOutputStream out, String value, Charset charset) {
        // Turns tabs and other control characters into spaces but keeps newline (0x0A), so no raw
        // printer command can come from the text.
        String safe = value.replaceAll("[\\x00-\\x09\\x0B-\\x1F\\x7F]", " ");
        if (charset.equals(StandardCharsets.US_ASCII)) {
            // In the ASCII fallback, NFD splits an accented letter into its base letter and a
            // combining mark, and the mark is then removed, so é prints as e.
            safe = Normalizer.normalize(safe, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        }
        byte[] bytes = safe.getBytes(charset);
        out.write(bytes, 0, bytes.length);
        out.write('\n');
    }

    public static byte[] ticket(String content, boolean cut) {
        // A null ticket gets the same exception as one longer than 24000 characters.
        if (content == null || content.length() > 24000) {
            throw new IllegalArgumentException("Ticket too long");
        }
        Charset charset;
        try {
            charset = Charset.forName("IBM437");
        } catch (Exception ignored) {
            charset = StandardCharsets.US_ASCII;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ESC);
        out.write('@');
        out.write(ESC);
        out.write('t');
        out.write(0);
        mode(out, 0, false, 1, 1);
        // Trailing newlines are dropped, so no extra blank lines are printed; the -1 limit keeps
        // empty lines inside the ticket as blank lines.
        for (String line : normalize(content).replaceFirst("\n+$", "").split("\n", -1)) {
            if (line.startsWith(PREFIX) && line.endsWith("]]")) {
                switch (line) {
                    case "[[FLIT:BODY]]":
                        mode(out, 0, false, 1, 1);
                        continue;
                    case "[[FLIT:CENTER_BOLD]]":
                        mode(out, 1, true, 1, 1);
                        continue;
                    case "[[FLIT:CENTER_BOLD_2X]]":
                        mode(out, 1, true, 2, 2);
                        continue;
                    case "[[FLIT:LEFT_BOLD]]":
                        mode(out, 0, true, 1, 1);
                        continue;
                    case "[[FLIT:LEFT_BOLD_2X]]":
                        mode(out, 0, true, 2, 2);
                        continue;
                    case "[[FLIT:LEFT_BOLD_TALL]]":
                        mode(out, 0, true, 1, 2);
                        continue;
                    case "[[FLIT:CENTER_BOLD_4X]]":
                        mode(out, 1, true, 4, 4);
                        continue;
                    case "[[FLIT:FEED_3]]":
                        mode(out, 0, false, 1, 1);
                        out.write('\n');
                        out.write('\n');
                        out.write('\n');
                        continue;
                    default:
                        break; // unknown protocol marker prints as text
                }
            }
            text(out, line, charset);
        }
        // Plain left style is restored before the final feed lines, so the printer is left in its
        // default mode.
        mode(out, 0, false, 1, 1);
        out.write('\n');
        out.write('\n');
        out.write('\n');
        if (cut) {
            out.write(GS);
            out.write('V');
            out.write(1); // partial cut
        }
        return out.toByteArray();
    }
}
