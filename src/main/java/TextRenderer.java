/*
 * Lays out and draws text one glyph at a time with LCDUI Graphics. Each glyph gets a padded cell
 * (font char width + 4, font height + 2) and is clipped to where that cell overlaps a target
 * rectangle. wrapText and measureLine fill shared static line and character buffers. buildLayout
 * copies those buffers into a per-text short[][] (a header row plus one row per line), which each
 * instance caches by text and which the layoutIn… methods draw from. A static registry of three
 * parallel vectors keeps, per returned id, a short[] of placement and scroll fields, the text and
 * its owning renderer; drawLayout advances scrolling and draws an entry, while getScrollState and
 * scrollLayout page vertically scrolled entries from the owner's cached layout. Because the
 * buffers are static, what they hold is valid only until the next wrapText or measureLine call on
 * any instance.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Per-instance state is only the colour, font, word-wrap switch and layout cache; every line and
 * character buffer below is static and shared by all instances.
 */
public final class TextRenderer {
    public int color; // Цвет текста !

    public Font font = null; // Шрифт !

    /**
     * Entries 0..lineCount-1 are valid, and the capacity of 256 limits one wrapped text to that
     * many lines.
     */
    private static short[] lineWidths = new short[256]; // Ширина строки !

    private static short[] lineHeights = new short[256]; // Высота строки !

    /**
     * Offsets are cumulative: line i spans chars from the previous line's end (or 0) up to this
     * value.
     */
    private static short[] lineEnds = new short[256]; // Конец строки в массиве символов !

    private static int lineCount; // Количество строк !

    /**
     * Holds the kept characters of all lines back to back with no separators; wrapText does not
     * store '\n' or '~'. At most 2048 characters fit per call.
     */
    private static short[] chars = new short[2048]; // Текст !

    private static int charCount; // Длина текста !

    /**
     * When true, every character is a split candidate; when false, only spaces, '\n' and '~' are.
     * It is read by wrapText, so it also affects buildLayout and addTextWithFlag.
     */
    public boolean wordWrap = true; // Разрешить перенос слов !

    /**
     * Maps a text string to the short[][] built by buildLayout, looked up by String equality.
     */
    private Hashtable layoutCache = new Hashtable(); // Кэш раскладок !

    // Параметры вывода текстов для каждого id'шника
    private static Vector layouts = new Vector();
    // Тексты для каждого id'шника
    private static Vector layoutTexts = new Vector();
    // Ссылки на экземпляры TextRenderer для каждого текста
    private static Vector layoutOwners = new Vector();

    // Конструктор !
    public TextRenderer(int color, Font font) {
        this.color = color;
        this.font = font;
    }

    public final int textWidth(String s) { // Ширина текста !
        return font.stringWidth(s);
    }

    /**
     * Ignores s and returns the bare font height, without the +2 padding the layout and drawing
     * code adds per line.
     */
    public final int textHeight(String s) { // Высота текста !
        return font.getHeight();
    }

    /**
     * Only the counters are zeroed; old values beyond them stay in the arrays.
     */
    private void reset() { // Сброс данных !
        lineCount = 0;
        charCount = 0;
    }

    /**
     * Closes a line after dropping the last start characters from the buffer, so the part of a
     * word stored past the split point is removed and can be rescanned onto the next line.
     * Example: charCount 7 and start 2 record a line end of 5.
     */
    private void addLine(int width, int height, int start) { // Добавление строки !
        charCount = charCount - start;
        lineEnds[lineCount] = (short) charCount;
        lineWidths[lineCount] = (short) width;
        lineHeights[lineCount] = (short) height;
        lineCount++;
    }

    /**
     * There is no bounds check: more than 2048 characters in one call makes the store throw
     * ArrayIndexOutOfBoundsException. The char is narrowed to short and read back with & 0xffff.
     */
    private void addChar(int c) { // Добавление символа !
        chars[charCount++] = (short) c;
    }

    /**
     * Splits text into lines and leaves them in the shared buffers. A split candidate is recorded
     * before each character, and once the line width has reached maxWidth the line is cut at the
     * latest candidate and scanning restarts there. '\n' and '~' force a break, and a break at the
     * very end adds no empty line. A line with no usable candidate is kept whole, even when wider
     * than maxWidth.
     */
    public final void wrapText(String text, int maxWidth) {
        // Разбиение текста на строки с учетом максимальной длины строки !
        reset();

        // lastSplitPoint is the text index of the latest split candidate. wordWidth and wordHeight
        // are the line's size before that character, and wordLen counts the characters stored
        // since it, which addLine drops on a split.
        int lastSplitPoint = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        int wordWidth = 0;
        int wordHeight = 0;
        int wordLen = 0;
        int x = 0;
        int len = text.length();

        while (true) {
            while (x < len) {
                char c = text.charAt(x);
                boolean isSpace = c == ' ';
                boolean isNewLine = c == '\n' || c == '~';

                // With wordWrap on, long lines can break mid-word.
                if (isSpace || isNewLine || wordWrap) {
                    // Overflow is tested before the current character is added. Example with
                    // 10-pixel cells and maxWidth 30: after a, b and c the width is 30, so at d
                    // the line is cut at the candidate before c (wordWidth 20, wordLen 1). c is
                    // dropped from the buffer and scanning resumes at c.
                    if (lineWidth >= maxWidth) {
                        if (wordWidth != 0) {
                            addLine(wordWidth, wordHeight, wordLen);
                            // Rescanning resumes after the split point, because x++ follows. A
                            // space there belongs to neither line; any other character (word wrap
                            // splits inside words) starts the next line.
                            x = text.charAt(lastSplitPoint) == ' ' ? lastSplitPoint : lastSplitPoint - 1;
                        } else {
                            // No split point on this line, so the overflowing line is kept whole.
                            // A character that word wrap splits at starts the next line.
                            addLine(lineWidth, lineHeight, 0);
                            lastSplitPoint = x;
                            // A non-space character is stepped back onto so that the x++ below
                            // processes it as the first character of the new line; a space or
                            // break character here is consumed by the x++. The lineWidth > 0 test
                            // stops a zero-width line, possible when maxWidth is 0 or less, from
                            // looping on the same character.
                            if (!isSpace && !isNewLine && lineWidth > 0) {
                                x--;
                            }
                        }

                        // Every split starts the next line from zero width and height, with no
                        // split candidate.
                        wordWidth = 0;
                        wordHeight = 0;
                        wordLen = 0;
                        lineWidth = 0;
                        lineHeight = 0;
                        x++;
                        continue;
                    } else {
                        // No overflow yet, so the position before this character becomes the
                        // newest candidate, remembering the line size up to here.
                        lastSplitPoint = x;
                        wordWidth = lineWidth;
                        wordHeight = lineHeight;
                        wordLen = 0;
                    }
                }

                // A break character is not stored; it closes the current line, which may be empty.
                if (isNewLine) {
                    if (lineHeight == 0) {
                        // An empty line gets the bare font height, two pixels less than a line
                        // holding characters.
                        lineHeight = font.getHeight();
                    }

                    addLine(lineWidth, lineHeight, 0);
                    lastSplitPoint = x;
                    wordWidth = 0;
                    wordHeight = 0;
                    wordLen = 0;
                    lineWidth = 0;
                    lineHeight = 0;
                } else {
                    // The drawing loops use this same padding, so a measured width equals the
                    // drawn advance when spaceBetweenChars is 0.
                    int widthPlus = font.charWidth(c) + 4;
                    int height = font.getHeight() + 2;
                    lineWidth += widthPlus;
                    lineHeight = Math.max(lineHeight, height);
                    addChar(c);
                    wordLen++;
                }

                x++;
            }

            // Остаток текста после последнего символа
            if (lineWidth <= 0) {
                return;
            }

            // The remainder fits, so it is closed as the last line after the loop.
            if (lineWidth < maxWidth) {
                break;
            }

            // The overflowing remainder has no split candidate, so it is kept whole even though it
            // is too wide.
            if (wordWidth == 0) {
                addLine(lineWidth, lineHeight, 0);
                return;
            }

            // Последнее слово не уместилось: переносим его и продолжаем с точки разбиения
            addLine(wordWidth, wordHeight, wordLen);
            // Unlike the in-loop split, x is set to the split point itself with no x++, so the
            // character there, space or not, is rescanned as the first of the next line.
            x = lastSplitPoint;
            wordWidth = 0;
            wordHeight = 0;
            wordLen = 0;
            lineWidth = 0;
            lineHeight = 0;
        }

        addLine(lineWidth, lineHeight, 0);
    }

    /**
     * Treats the whole text as one line. Every character, including '\n' and '~', is stored and
     * measured with the same padded cell as wrapText. Exactly one line is recorded, even for empty
     * text, which gets width 0 and height 0.
     */
    public final void measureLine(String text) {
        // Измерение размеров указанной строки без разбиения на строки !
        reset();
        int totalWidth = 0;
        int maxHeight = 0;
        int len = text.length();

        for (int x = 0; x < len; x++) {
            char c = text.charAt(x);
            int widthPlus = font.charWidth(c) + 4;
            int heightPlus = font.getHeight() + 2;
            totalWidth += widthPlus;
            maxHeight = Math.max(maxHeight, heightPlus);
            addChar(c);
        }

        addLine(totalWidth, maxHeight, 0);
    }

    /**
     * Bit 1 centres width on offsetX + x, bit 2 starts it there and bit 4 ends it there. The bits
     * are checked in that order, so bit 1 wins; with none set, x is returned without offsetX.
     * Example: x 10, offsetX 20, width 40 with bit 1 gives 10.
     */
    private int alignHorizontal(int x, int offsetX, int width, int anchor) {
        if ((anchor & 1) != 0) {
            // По центру
            x = offsetX + x - width / 2;
        } else if ((anchor & 2) != 0) {
            // От левого края
            x = offsetX + x;
        } else if ((anchor & 4) != 0) {
            // По правому краю
            x = offsetX + x - width;
        }

        return x;
    }

    /**
     * The vertical counterpart: 0x400 centres, 0x800 puts the top at offsetY + y and 0x1000 puts
     * the bottom there. With none of these set, y is returned unchanged.
     */
    private int alignVertical(int y, int offsetY, int height, int anchor) {
        if ((anchor & 0x400) != 0) {
            y = offsetY + y - height / 2;
        } else if ((anchor & 0x800) != 0) {
            y = offsetY + y;
        } else if ((anchor & 0x1000) != 0) {
            y = offsetY + y - height;
        }

        return y;
    }

    /**
     * Draws one unwrapped line with its cells starting at (x, y) and no extra spacing.
     */
    public final void drawText(Graphics g, int x, int y, String text) {
        drawTextSpaced(g, x, y, text, 0);
    }

    /**
     * Measures text with measureLine, overwriting the shared buffers, then draws each stored
     * character in its padded cell and advances by the cell width plus spaceBetweenChars. Each
     * glyph is drawn under a clip cut to the overlap of its cell with the clip on entry, glyphs
     * with no overlap are skipped, and the entry clip is restored at the end.
     */
    public final void drawTextSpaced(Graphics g, int x, int y, String text, int spaceBetweenChars) {
        g.setColor(this.color);
        g.setFont(this.font);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        measureLine(text);
        int currentX = x;

        for (int i = 0; i < charCount; i++) {
            short c = chars[i];
            int charWidth = font.charWidth((char) c) + 4;
            int charHeight = font.getHeight() + 2;
            // Example: a cell at x 95, width 10, inside a clip at x 0, width 100, gets a glyph
            // clip from 95 to 100, width 5.
            int newClipX = Math.max(currentX, clipX);
            int newClipY = Math.max(y, clipY);
            int clipRight = Math.min(currentX + charWidth, clipX + clipWidth);
            int clipWidthFinal = clipRight - newClipX;
            int clipBottom = Math.min(y + charHeight, clipY + clipHeight);
            int clipHeightFinal = clipBottom - newClipY;

            if (clipWidthFinal > 0 && clipHeightFinal > 0) {
                g.setClip(newClipX, newClipY, clipWidthFinal, clipHeightFinal);
                g.drawChar((char) c, currentX, y, 0);
            }

            currentX += charWidth + spaceBetweenChars;
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Like drawTextSpaced, but places the single measured line inside the given rectangle by
     * alignMode and clips glyphs to that rectangle instead of the current clip. Break characters
     * are passed to drawChar like any other character.
     */
    public final void drawTextInRect(Graphics g, int anchorX, int anchorY, String text,
                                     int alignMode, int clipX, int clipY, int clipWidth, int clipHeight, int spaceBetweenChars) {
        // Вывод текста в прямоугольной области с заданным выравниванием !
        measureLine(text);
        g.setColor(this.color);
        g.setFont(this.font);
        // Alignment uses the width and height of the one line measureLine recorded.
        short firstLineWidth = lineWidths[0];
        int startY = alignVertical(anchorY, clipY, lineHeights[0], alignMode);
        int startX = alignHorizontal(anchorX, clipX, firstLineWidth, alignMode);
        int currentX = startX;

        for (int i = 0; i < charCount; i++) {
            short c = chars[i];
            int charWidth = font.charWidth((char) c) + 4;
            int charHeight = font.getHeight() + 2;
            int newClipX = Math.max(currentX, clipX);
            int newClipY = Math.max(startY, clipY);
            int clipRight = Math.min(currentX + charWidth, clipX + clipWidth);
            int clipWidthFinal = clipRight - newClipX;
            int clipBottom = Math.min(startY + charHeight, clipY + clipHeight);
            int clipHeightFinal = clipBottom - newClipY;

            if (clipWidthFinal > 0 && clipHeightFinal > 0) {
                g.setClip(newClipX, newClipY, clipWidthFinal, clipHeightFinal);
                g.drawChar((char) c, currentX, startY, 0);
            }

            currentX += charWidth + spaceBetweenChars;
        }

        // The clip is left set to the given rectangle, not to the clip in effect on entry.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Uses the Graphics object's current clip as the layout rectangle, with no extra spacing.
     */
    public final short[][] layoutInClip(Graphics g, int anchorX, int anchorY, String text, int alignMode) {
        return layoutInRect(g, anchorX, anchorY, text, alignMode,
                g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 0);
    }

    public final short[][] layoutInClipSpaced(Graphics g, int anchorX, int anchorY,
                                              String text, int alignMode, int spaceBetweenChars) {
        return layoutInRect(g, anchorX, anchorY, text, alignMode,
                g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), spaceBetweenChars);
    }

    /**
     * Outlined drawing over the current clip.
     */
    public final short[][] layoutInClipRect(Graphics g, int anchorX, int anchorY, String text,
                                            int alignMode, int spaceBetweenChars, int fillColor, int strokeColor) {
        return layoutOutlinedInRect(g, anchorX, anchorY, text, alignMode,
                g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(),
                spaceBetweenChars, fillColor, strokeColor);
    }

    public final short[][] layoutInRect(Graphics g, int anchorX, int anchorY, String text,
                                        int alignMode, int clipX, int clipY, int clipWidth, int clipHeight, int spaceBetweenChars) {
        return layoutInRectFrom(g, anchorX, anchorY, text, alignMode,
                clipX, clipY, clipWidth, clipHeight, spaceBetweenChars, 0);
    }

    /**
     * Draws text wrapped to clipWidth, starting at line startLine, and returns the layout it drew
     * from. A null text draws nothing and returns null.
     */
    public final short[][] layoutInRectFrom(Graphics g, int anchorX, int anchorY, String text,
                                            int alignMode, int clipX, int clipY, int clipWidth, int clipHeight,
                                            int spaceBetweenChars, int startLine) {
        // Вывод текста с учетом его разбиения на строки !
        if (text == null) {
            return null;
        } else {
            g.setColor(this.color);
            g.setFont(this.font);
            short[][] layout = this.getCachedLayout(text);

            if (layout != null) {
                // A cached layout is reused only if header slot 3, the width it was wrapped to,
                // equals clipWidth. Otherwise the text is rewrapped and the new layout replaces
                // the old one under the same key, so alternating widths rebuild every time.
                int cachedWidth = layout[0][3] & '\uffff';
                if (cachedWidth != clipWidth) layout = null;
            }

            if (layout == null) {
                layout = buildLayout(text, clipWidth, clipHeight);
                layoutCache.put(text, layout);
            }

            // The whole block is aligned vertically by its total height, including lines before
            // startLine.
            int totalHeight = layout[0][1] & '\uffff';
            int startY = alignVertical(anchorY, clipY, totalHeight, alignMode);
            int layoutSize = layout.length;

            // Row 0 is the header, so line k is row k+1. Rows before startLine are skipped without
            // advancing startY, so line startLine is drawn where the first line would be.
            for (int li = startLine + 1; li < layoutSize; li++) {
                int lineWidth = layout[li][0] & '\uffff';
                int lineHeight = layout[li][1] & '\uffff';

                // Stops at the first line whose bottom reaches or passes the rectangle's bottom,
                // so a partly visible line is not drawn. Example: a clip spanning y 0..50 with
                // 20-pixel lines draws lines at y 0 and 20, then stops because 40 + 20 >= 50.
                if (startY + lineHeight >= clipY + clipHeight) break;

                // Lines starting above the rectangle are not drawn but still advance startY.
                if (startY >= clipY) {
                    int startX = alignHorizontal(anchorX, clipX, lineWidth, alignMode);
                    // Glyphs here start 2 pixels right of the aligned line position.
                    int currentX = startX + 2;
                    int currentY = startY;
                    int lineEnd = layout[li].length;

                    for (int ci = 2; ci < lineEnd; ci++) {
                        int c = layout[li][ci] & '\uffff';
                        int charWidth = font.charWidth((char) c) + 4;
                        int charHeight = font.getHeight() + 2;
                        int newClipX = Math.max(currentX, clipX);
                        int newClipY = Math.max(currentY, clipY);
                        int clipRight = Math.min(currentX + charWidth, clipX + clipWidth);
                        int clipWidthFinal = clipRight - newClipX;
                        int clipBottom = Math.min(currentY + charHeight, clipY + clipHeight);
                        int clipHeightFinal = clipBottom - newClipY;

                        if (clipWidthFinal > 0 && clipHeightFinal > 0) {
                            g.setClip(newClipX, newClipY, clipWidthFinal, clipHeightFinal);
                            g.drawChar((char) c, currentX, startY, 0);
                        }
                        currentX += charWidth + spaceBetweenChars;
                    }
                }
                startY += lineHeight;
            }

            // Leaves the clip at the given rectangle.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return layout;
        }
    }

    public final short[][] layoutOutlinedInRect(Graphics g, int anchorX, int anchorY,
                                                String text, int alignMode, int clipX, int clipY, int clipWidth, int clipHeight,
                                                int spaceBetweenChars, int fillColor, int strokeColor) {
        return layoutOutlinedInRectFrom(g, anchorX, anchorY, text, alignMode,
                clipX, clipY, clipWidth, clipHeight, spaceBetweenChars, 0, fillColor, strokeColor);
    }

    /**
     * Uses the same layout caching and line walk as layoutInRectFrom, but gives each glyph a
     * one-pixel outline. The glyph is drawn in strokeColor shifted left, up, right and down, then
     * in fillColor in place, so the fill covers the centre of the copies. After any glyph is
     * drawn, Graphics is left with fillColor.
     */
    public final short[][] layoutOutlinedInRectFrom(Graphics g, int anchorX, int anchorY,
                                                    String text, int alignMode, int clipX, int clipY, int clipWidth, int clipHeight,
                                                    int spaceBetweenChars, int startLine, int fillColor, int strokeColor) {
        // Вывод текста в прямоугольной области с контуром
        if (text == null) {
            return null;
        } else {
            g.setColor(this.color);
            g.setFont(this.font);
            short[][] layout = this.getCachedLayout(text);

            if (layout != null) {
                int cachedWidth = layout[0][3] & '\uffff';
                if (cachedWidth != clipWidth) layout = null;
            }

            if (layout == null) {
                layout = buildLayout(text, clipWidth, clipHeight);
                layoutCache.put(text, layout);
            }

            int totalHeight = layout[0][1] & '\uffff';
            int startY = alignVertical(anchorY, clipY, totalHeight, alignMode);
            int layoutSize = layout.length;

            for (int li = startLine + 1; li < layoutSize; li++) {
                int lineWidth = layout[li][0] & '\uffff';
                int lineHeight = layout[li][1] & '\uffff';

                if (startY + lineHeight >= clipY + clipHeight) break;

                if (startY >= clipY) {
                    int startX = alignHorizontal(anchorX, clipX, lineWidth, alignMode);
                    // No 2-pixel shift here, so outlined lines sit 2 pixels left of those drawn by
                    // layoutInRectFrom.
                    int currentX = startX;
                    int currentY = startY;
                    int lineEnd = layout[li].length;

                    for (int ci = 2; ci < lineEnd; ci++) {
                        int c = layout[li][ci] & '\uffff';
                        int charWidth = font.charWidth((char) c) + 4;
                        int charHeight = font.getHeight() + 2;
                        int newClipX = Math.max(currentX, clipX);
                        int newClipY = Math.max(currentY, clipY);
                        int clipRight = Math.min(currentX + charWidth, clipX + clipWidth);
                        int clipWidthFinal = clipRight - newClipX;
                        int clipBottom = Math.min(currentY + charHeight, clipY + clipHeight);
                        int clipHeightFinal = clipBottom - newClipY;

                        if (clipWidthFinal > 0 && clipHeightFinal > 0) {
                            g.setClip(newClipX, newClipY, clipWidthFinal, clipHeightFinal);
                            g.setColor(strokeColor);
                            g.drawChar((char) c, currentX - 1, startY, 0);
                            g.drawChar((char) c, currentX, startY - 1, 0);
                            g.drawChar((char) c, currentX + 1, startY, 0);
                            g.drawChar((char) c, currentX, startY + 1, 0);
                            g.setColor(fillColor);
                            g.drawChar((char) c, currentX, startY, 0);
                        }

                        currentX += charWidth + spaceBetweenChars;
                    }
                }

                startY += lineHeight;
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
            return layout;
        }
    }

    /**
     * Returns null when this renderer has no layout for the text yet.
     */
    public final short[][] getCachedLayout(String text) {
        return (short[][]) this.layoutCache.get(text);
    }

    /**
     * Wraps text to clipWidth in the shared buffers and copies the result into a standalone array:
     * row 0 is the header, and row i+1 holds line i's width, height and then its characters.
     * clipHeight is only recorded, not used for wrapping.
     */
    public final short[][] buildLayout(String text, int clipWidth, int clipHeight) {
        // Разбиение текста по строкам в 2Д массив
        wrapText(text, clipWidth);
        int maxWidth = 0;
        int totalHeight = 0;
        short[][] layout = new short[lineCount + 1][];
        int charOffset = 0;

        for (int i = 0; i < lineCount; i++) {
            int end = lineEnds[i] & '\uffff';
            // Example: cumulative ends 2 and 5 give lines of 2 and 3 characters. charOffset can
            // simply run on because the buffer holds lines back to back.
            int len = i > 0 ? end - (lineEnds[i - 1] & '\uffff') : end;
            int width = lineWidths[i] & '\uffff';
            int height = lineHeights[i] & '\uffff';
            maxWidth = Math.max(maxWidth, width);
            totalHeight += height;
            // The row is len + 2 long because slots 0 and 1 hold width and height.
            layout[i + 1] = new short[len + 2];
            layout[i + 1][0] = (short) width;
            layout[i + 1][1] = (short) height;

            // Копирование символов из глобального массива 'chars' в строку layout
            for (int j = 0; j < len; j++) {
                layout[i + 1][j + 2] = chars[charOffset++];
            }
        }

        // layoutInRectFrom reads slot 1 for vertical alignment and slot 3 to validate the cache.
        layout[0] = new short[]{
                (short) maxWidth, // Макс. ширина текста
                (short) totalHeight, // Общая высота всех строк
                (short) lineCount, // Количество строк
                (short) clipWidth, // Исходная ширина клипа
                (short) clipHeight // Исходная высота клипа
        };
        return layout;
    }

    /**
     * Empties the id registry, so all earlier ids become invalid; renderer layout caches are not
     * touched.
     */
    public static final void clearLayouts() {
        // Очистка всех разметок
        layouts.removeAllElements();
        layoutTexts.removeAllElements();
        layoutOwners.removeAllElements();
    }

    /**
     * Returns the live info array, so writes to it change later drawing; ids at or past the end
     * give null.
     */
    public static final short[] getLayout(int id) { // Информация о разметке !
        if (id >= layouts.size()) {
            return null;
        } else {
            return (short[]) layouts.elementAt(id);
        }
    }

    public static final int getLayoutCount() { // Количество разметок !
        return layouts.size();
    }

    /**
     * Registers text measured with wrapping.
     */
    public static final int addText(String text, int clipX, int clipY, int clipWidth, int clipHeight,
                                    int pivotX, int pivotY, int alignMode, int scrollDir, int scrollSpeed, int scrollDelay,
                                    TextRenderer renderer, boolean holdScroll) {
        return addTextWithFlag(text, clipX, clipY, clipWidth, clipHeight,
                pivotX, pivotY, alignMode, scrollDir, scrollSpeed, scrollDelay,
                renderer, holdScroll, true);
    }

    /**
     * Registers text for drawLayout and returns its id, the index shared by the three vectors, or
     * -1 when text or renderer is null, in which case nothing is stored. The size fields are
     * measured now; the drawable layout is built by the owner on the first drawLayout.
     */
    public static final int addTextWithFlag(String text, int clipX, int clipY, int clipWidth, int clipHeight,
                                            int pivotX, int pivotY, int alignMode, int scrollDir, int scrollSpeed, int scrollDelay,
                                            TextRenderer renderer, boolean holdScroll, boolean wrap) {
        if (text != null && renderer != null) {
            // Text, owner and info are appended in the same call, so one index addresses all
            // three.
            layoutTexts.addElement(text);
            layoutOwners.addElement(renderer);
            int textHeight = 0;
            int textWidth = 0;
            int lineCount = 0;

            if (wrap) {
                // The widened width is used for wrapping and also stored in slot 2, so drawLayout
                // later wraps and clips with this larger width too.
                clipWidth += 4;
                renderer.wrapText(text, clipWidth);
                int maxWidth = 0;
                int totalHeight = 0;
                // Reads the static count left by wrapText, which this local of the same name
                // shadows.
                lineCount = TextRenderer.lineCount;

                for (int i = 0; i < lineCount; ++i) {
                    maxWidth = Math.max(maxWidth, lineWidths[i]);
                    totalHeight += lineHeights[i];
                }

                textHeight = totalHeight;
                textWidth = maxWidth;
            } else {
                // Unwrapped: one line with the padded width and height of the whole text.
                renderer.measureLine(text);
                textWidth = lineWidths[0];
                textHeight = lineHeights[0];
                lineCount = 1;
            }

            // Slot 9 is the running scroll offset, slot 10 the remaining delay and slot 12 the
            // first line drawn; drawLayout and scrollLayout update these in place. Every value is
            // narrowed to short.
            short[] info = new short[]{
                    (short) clipX,         // 0
                    (short) clipY,         // 1
                    (short) clipWidth,     // 2
                    (short) clipHeight,    // 3
                    (short) pivotX,        // 4
                    (short) pivotY,        // 5
                    (short) alignMode,     // 6
                    (short) scrollSpeed,   // 7
                    (short) scrollDir,     // 8
                    (short) 0,             // 9: offsetX/Y
                    (short) scrollDelay,   // 10
                    (short) (holdScroll ? 1 : 0), // 11
                    (short) 0,             // 12: startLine
                    (short) textWidth,     // 13
                    (short) textHeight,    // 14
                    (short) lineCount,     // 15
                    (short) (wrap ? 1 : 0)  // 16
            };
            layouts.addElement(info);
            return layouts.size() - 1;
        }
        return -1;
    }

    /**
     * Draws registered entry id after updating its scroll offset; ids at or past the end are
     * ignored. Drawing goes through the owning renderer, which builds or reuses that renderer's
     * cached layout for the text.
     */
    public static final void drawLayout(Graphics g, int id) {
        if (id >= layouts.size()) {
            return;
        }
        short[] layout = (short[]) layouts.elementAt(id);
        String text = (String) layoutTexts.elementAt(id);
        TextRenderer renderer = (TextRenderer) layoutOwners.elementAt(id);
        // Fields are read back as unsigned 16-bit values, so a negative clip or pivot stored by
        // addTextWithFlag reads back as that value plus 65536. The offset in slot 9 is read
        // signed.
        int clipX = layout[0] & '\uffff';
        int clipY = layout[1] & '\uffff';
        int clipWidth = layout[2] & '\uffff';
        int clipHeight = layout[3] & '\uffff';
        int pivotX = layout[4] & '\uffff';
        int pivotY = layout[5] & '\uffff';
        int alignMode = layout[6] & '\uffff';
        int scrollSpeed = layout[7] & '\uffff';
        int scrollDir = layout[8] & '\uffff';
        int holdScroll = layout[11] & '\uffff';
        int startLine = layout[12] & '\uffff';
        int textWidth = layout[13] & '\uffff';
        int textHeight = layout[14] & '\uffff';
        int totalLines = layout[15] & '\uffff';

        int drawX = pivotX;
        int drawY = pivotY;

        // Логика прокрутки !
        if (scrollDir == 1) { // Вдоль строки !
            if (holdScroll == 0) {
                // The countdown runs on every call, even when the text fits, and stops at -1.
                // Scrolling starts once the old value is below zero. Example: delay 3 scrolls
                // first on the fifth call.
                if ((layout[10] < 0 || layout[10]-- < 0) && textWidth > clipWidth) {
                    // Moves the text left by scrollSpeed per call; the compound assignment narrows
                    // the result back to short.
                    layout[9] -= scrollSpeed;

                    // Если полностью вышел за левую границу
                    if (layout[9] < -(textWidth - 10)) {
                        // Example: textWidth 100 makes an offset below -90 jump to 90, from which
                        // the text scrolls in again.
                        layout[9] = (short) (textWidth - 10);
                    }
                }
            }
            // Applied even while holdScroll is set, so a held entry stays at its current offset.
            drawX += layout[9];
        } else if (scrollDir == 2) { // Вдоль колонки !
            if (holdScroll == 0) {
                // Same countdown as the horizontal case, gated on text taller than the area.
                if ((layout[10] < 0 || layout[10]-- < 0) && textHeight > clipHeight) {
                    layout[9] -= scrollSpeed;

                    // Если полностью вышел за верхнюю границу
                    if (layout[9] < -(textHeight + clipHeight / 2)) {
                        // Example: textHeight 60 and clipHeight 40 make an offset below -80 jump
                        // to 30.
                        layout[9] = (short) (clipHeight - 10);
                    }
                }
            }
            drawY += layout[9];
        }

        // Unwrapped entries store a line count of 1, so they also take this wrapping path;
        // drawTextInRect is reached only when wrapText found no line, as for an empty text. Extra
        // character spacing is always 0 here.
        if (totalLines != 0) {
            renderer.layoutInRectFrom(g, drawX, drawY, text, alignMode,
                    clipX, clipY, clipWidth, clipHeight, 0, startLine);
        } else {
            renderer.drawTextInRect(g, drawX, drawY, text, alignMode,
                    clipX, clipY, clipWidth, clipHeight, 0);
        }
    }

    // 0 - ничего
    // 1 - можно прокручивать вверх
    // 2 - можно прокручивать вниз
    // 3 - можно прокручивать вверх и вниз
    public static final int getScrollState(int id) {
        // Works from the owner's cached layout, so it returns 0 before the entry has been drawn
        // once, as well as for invalid ids and scroll directions other than 2.
        short[] layout;
        if ((layout = getLayout(id)) == null) { // Проверка на валидность !
            return 0;
        } else {
            String text = (String) layoutTexts.elementAt(id);
            TextRenderer renderer = (TextRenderer) layoutOwners.elementAt(id);
            short[][] cachedLayout;

            if ((cachedLayout = renderer.getCachedLayout(text)) == null) {
                return 0;
            } else {
                int clipHeight = layout[3] & '\uffff';
                int scrollDir = layout[8] & '\uffff';
                int startLine = layout[12] & '\uffff';
                int scrollState = 0;

                if (scrollDir == 2) {
                    if (startLine > 0) {
                        scrollState = 1;
                    }

                    // Поиск последней возможной начальной строки, при которой конец текста умещается в область
                    int sum = 0;
                    int index;
                    // Walks back from the last line, summing heights while the sum stays below
                    // clipHeight; from ends as the earliest line from which the rest of the text
                    // fits. Example: four 20-pixel lines with clipHeight 50 give sums 20 and 40,
                    // which fit, and 60, which does not, so from is 2. If the last line alone does
                    // not fit, from stays at that line.
                    int from = index = cachedLayout.length - 1 - 1;

                    for (; index >= 0 && (sum += cachedLayout[index + 1][1]) < clipHeight; index--) {
                        from = index;
                    }

                    // In the example, scrolling down is possible at startLine 0 or 1.
                    if (startLine < from) {
                        scrollState |= 2;
                    }
                }

                return scrollState;
            }
        }
    }

    /**
     * Pages a vertically scrolled entry by writing a new first line into slot 12. It does nothing
     * for invalid ids, for other scroll directions, or before the entry's layout is cached.
     */
    public static final void scrollLayout(int id, boolean down) {
        short[] layout;
        if ((layout = getLayout(id)) == null) { // Проверка на валидность !
            return;
        } else {
            String text = (String) layoutTexts.elementAt(id);
            TextRenderer renderer = (TextRenderer) layoutOwners.elementAt(id);
            short[][] cachedLayout;

            if ((cachedLayout = renderer.getCachedLayout(text)) == null) {
                return;
            } else {
                int clipHeight = layout[3] & '\uffff';
                int scrollDir = layout[8] & '\uffff';
                int startLine = layout[12] & '\uffff';

                if (scrollDir == 2) {
                    int minStartLine;
                    if (down) {
                        int sum = 0;
                        int targetLine = startLine;

                        // Finds the last line whose running height sum from the current first line
                        // stays below clipHeight. Example: 20-pixel lines, clipHeight 50 and
                        // startLine 0 give sums 20 and 40, then 60 stops, so targetLine is 1. If
                        // the first line alone is too tall, targetLine stays at startLine.
                        for (; startLine < cachedLayout.length - 1
                                && (sum += cachedLayout[startLine + 1][1]) < clipHeight; startLine++) {
                            targetLine = startLine;
                        }

                        // Последняя начальная строка, при которой конец текста умещается в область
                        int tailSum = 0;
                        int index;
                        int startLineNew = index = cachedLayout.length - 1 - 1;

                        for (; index >= 0 && (tailSum += cachedLayout[index + 1][1]) < clipHeight; index--) {
                            startLineNew = index;
                        }

                        // The clamp stops paging down past the line from which the end of the text
                        // fits, computed as in getScrollState.
                        minStartLine = Math.min(targetLine, startLineNew);
                    } else {
                        int sum = 0;
                        int targetLine = startLine;

                        for (; startLine >= 0 && (sum += cachedLayout[startLine + 1][1]) < clipHeight; startLine--) {
                            targetLine = startLine;
                        }

                        minStartLine = targetLine;
                    }

                    // Stored narrowed to short; drawLayout and getScrollState read it back as
                    // unsigned.
                    layout[12] = (short) minStartLine;
                }

            }
        }
    }
}
