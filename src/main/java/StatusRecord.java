import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The string tables of every language and the bitmap font that draws them. The .sts file holds,
 * as UTF strings, the font's characters (character k is animation k of the font), then a
 * language count and, per language, a string count and its strings.
 */
public final class StatusRecord {
    private String characters = "";
    private int count = 0;
    /**
     * -1 until a language has loaded.
     */
    private int language = -1;
    private String[] strings = new String[0];
    private Slot font = null;

    public StatusRecord(MIDlet midlet, String path) {
        loadLanguage(midlet, path, 0);
    }

    /**
     * Loads the strings of language lang; a language past the last leaves the earlier table.
     */
    public final void loadLanguage(MIDlet midlet, String path, int lang) {
        try {
            DataInputStream in = new DataInputStream(midlet.getClass().getResourceAsStream(path));
            this.characters = in.readUTF();
            // The language count is read whatever lang is asked for.
            this.count = in.readUnsignedByte();
            // The file has no index, so every table up to lang is read in turn, each replacing the
            // last.
            for (int l = 0; l <= lang; l++) {
                String[] table = new String[in.readUnsignedShort()];
                for (int i = 0; i < table.length; i++) {
                    table[i] = in.readUTF();
                }
                this.strings = table;
            }
            // Set only once all tables up to lang were read.
            this.language = lang;
            in.close();
        } catch (Exception e) {
            // the strings stay as they were
        }
    }

    public final int getLanguage() {
        return this.language;
    }

    /**
     * The number of languages.
     */
    public final int getCount() {
        return this.count;
    }

    public final String getString(int i) {
        return this.strings[i];
    }

    public final void setFont(Slot font) {
        this.font = font;
    }

    public final Slot getFont() {
        return this.font;
    }

    public final int measureText(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            // A character's width is frame 0 of its animation; characters the font lacks add
            // nothing.
            int k = this.characters.indexOf(s.charAt(i));
            if (k >= 0) {
                width += this.font.getPartWidth(k, 0);
            }
        }
        return width;
    }

    public final int measureItem(int i) {
        return measureText(this.strings[i]);
    }

    /**
     * Anchor bits as Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM; otherwise top left. The
     * colour is the font's palette. Characters the font lacks are skipped.
     */
    public final void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & 1) != 0) {
            // Half the width to the left: text 41 pixels wide at x 100 starts at 80.
            x -= measureText(s) >> 1;
        } else if ((anchor & 8) != 0) {
            x -= measureText(s);
        }
        if ((anchor & 2) != 0) {
            y -= this.font.getHeight() >> 1;
        } else if ((anchor & 32) != 0) {
            y -= this.font.getHeight();
        }
        for (int i = 0; i < s.length(); i++) {
            int k = this.characters.indexOf(s.charAt(i));
            if (k >= 0) {
                this.font.drawFrame(g, k, 0, x, y, 0);
                x += this.font.getPartWidth(k, 0);
            }
        }
    }

    /**
     * Word wrap: a word goes on the line when the line stays within width, else it starts the
     * next line; a word wider than width gets a line of its own. '\n' always breaks.
     */
    public final String[] splitLines(String s, char separator, int width) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int start = 0;
        // i reaches s.length() so the last word is handled like one that ends at a separator.
        for (int i = 0; i <= s.length(); i++) {
            if (i < s.length() && s.charAt(i) != separator && s.charAt(i) != '\n') {
                continue;
            }
            String word = s.substring(start, i);
            if (line.length() > 0) {
                // Measured with the separator, as the line would be drawn.
                if (measureText(line.toString() + separator + word) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    line.append(separator);
                }
            }
            // After a break the word goes on the empty line even if it alone is wider than width.
            line.append(word);
            // A newline or the end adds the line even when empty, so blank lines stay and an empty
            // s gives one empty line.
            if (i == s.length() || s.charAt(i) == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            start = i + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws the lines inside the box, moved up by -scrollPos; alignment bit 1 centres them and bit
     * 8 aligns them right.
     */
    public final void drawLines(Graphics g, String[] lines, int x, int y, int w, int h, int scrollPos, int alignment) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // clipRect only narrows the current clip; the saved clip is restored at the end so later
        // drawing is not cut.
        g.clipRect(x, y, w, h);
        if ((alignment & 1) != 0) {
            x += w >> 1;
        } else if ((alignment & 8) != 0) {
            x += w;
        }
        for (int i = 0; i < lines.length; i++) {
            // Only the horizontal bits pass on, 9 being 1 | 8; line i sits i font heights below y
            // + scrollPos.
            drawText(g, lines[i], x, y + scrollPos + i * this.font.getHeight(), alignment & 9);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
