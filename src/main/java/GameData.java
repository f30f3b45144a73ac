/**
 * Fixed tables the canvas and the level read: the text style, the glyph widths of the bitmap
 * fonts 7 to 9, and one row of image ids per stage major.
 */
class GameData {
    /**
     * Default white text gets a one pixel black outline.
     */
    static final boolean outlined = true;

    /**
     * Glyph widths by the slots of GameCanvas.glyphIndex (52 slots) for fonts 7, 8 and 9.
     */
    static final byte[] narrowWidths = widths(6);
    static final byte[] mediumWidths = widths(5);
    static final byte[] wideWidths = widths(4);

    /**
     * By stageMajor (0 to 11): [0] is added to negative decor values, [1] is the tile sheet
     * (41 to 46) and [2..] are the stage images loaded on entry, which decor value d draws as
     * [|d| + 1].
     */
    static final short[][] levelData = {
        {0, 41, 103}, {0, 42, 103}, {0, 43, 103}, {0, 44, 103}, {0, 45, 103}, {0, 46, 103},
        {0, 41, 103}, {0, 42, 103}, {0, 43, 103}, {0, 44, 103}, {0, 45, 103}, {0, 46, 103}
    };

    private static byte[] widths(int w) {
        byte[] table = new byte[52];
        for (int i = 0; i < table.length; i++) {
            table[i] = (byte) w;
        }
        return table;
    }
}
