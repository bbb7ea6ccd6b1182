// Campaign tables and the saved avatar styles.
// A style word packs 3-bit options: 0 skin, 3 clothes, 6 clothes colour, 9 hair, 12 hair colour,
// 15 eyes, 18 eyes colour, 21 head, 24 mouth, 27 mouth colour; bit 30 = alternate hair (option 8).
public final class Constants {
    // Loaded from the save before init() runs: never reset here.
    public static int headStyle, bodyStyle, bonusHeadStyle, bonusBodyStyle;

    // [part][0 = animation, 1 = palette set - 1][option]; parts 0-6 full body
    // (body, clothes, hair, eyes, head, mouth, front hair), 7 portrait skin, 8/9 portrait hair.
    public static short[][][] actorTablesA; // sprites 110 and 111
    public static short[][][] actorTablesB; // sprites 1122 and 1123

    // [world][stage]; campaign A's partner is 110, campaign B's is 1122.
    public static int[][] partnerStylesA, partnerStylesB; // partner style words, A and B
    public static int[][] scriptIdsA, scriptIdsB;         // encounter script ids, A and B
    public static int[][][] levelTextsA, levelTextsB;  // [world][stage][0] = stage title text id
    public static byte[][] ratingsA, ratingsB;         // stars per difficulty, 2 bits each

    public static void init() {
        partnerStylesA = new int[][] {{
            style(0, 4, 3, 0, 5, 0, 0, 1, 0, 0, false),
            style(1, 0, 1, 1, 1, 1, 1, 2, 1, 1, false),
            style(2, 5, 2, 2, 2, 2, 2, 3, 2, 2, false),
            style(3, 2, 4, 3, 3, 3, 3, 4, 3, 3, true),
            style(4, 6, 5, 4, 4, 4, 4, 5, 4, 4, false),
            style(5, 7, 6, 5, 6, 5, 5, 6, 5, 5, false)}};
        partnerStylesB = new int[][] {{
            style(0, 0, 4, 2, 5, 4, 1, 0, 1, 0, false),
            style(1, 1, 0, 3, 1, 1, 2, 1, 2, 1, false),
            style(2, 3, 5, 4, 0, 2, 3, 2, 3, 2, true),
            style(3, 4, 6, 5, 2, 3, 4, 3, 4, 3, false),
            style(4, 5, 7, 6, 3, 5, 5, 4, 5, 4, false),
            style(5, 6, 1, 7, 4, 6, 6, 5, 0, 5, false)}};
        scriptIdsA = new int[][] {{8704, 8705, 8706, 8707, 8708, 8709}};
        scriptIdsB = new int[][] {{8720, 8721, 8722, 8723, 8724, 8725}};
        levelTextsA = new int[][][] {{{2500}, {2510}, {2520}, {2530}, {2540}, {2550}}};
        levelTextsB = new int[][][] {{{2560}, {2570}, {2580}, {2590}, {2600}, {2610}}};
        ratingsA = new byte[][] {{stars(0, 1, 1), stars(0, 1, 2), stars(1, 1, 2),
            stars(1, 2, 2), stars(1, 2, 2), stars(2, 2, 2)}};
        ratingsB = new byte[][] {{stars(0, 1, 1), stars(0, 1, 2), stars(1, 1, 2),
            stars(1, 2, 2), stars(2, 2, 2), stars(2, 2, 2)}};
    }

    private static int style(int skin, int clothes, int clothesColour, int hair, int hairColour,
            int eyes, int eyesColour, int head, int mouth, int mouthColour, boolean altHair) {
        // Each field must be 0-7, because a larger value spills into the next field. Example: skin
        // 1 and clothes 2 give 1 | 2 << 3 = 17.
        return skin | clothes << 3 | clothesColour << 6 | hair << 9 | hairColour << 12 | eyes << 15
                | eyesColour << 18 | head << 21 | mouth << 24 | mouthColour << 27 | (altHair ? 1 << 30 : 0);
    }

    private static byte stars(int easy, int normal, int hard) {
        // Each difficulty takes 2 bits: stars(1, 2, 2) = 1 | 8 | 32 = 41.
        return (byte) (easy | normal << 2 | hard << 4);
    }

    // Both characters use the same animation layout (data/sprites.txt): full body 0 body,
    // 2-9 heads, 10-17 clothes, 18-26 hair, 27-35 front hair, 36 + 5 * style + expression eyes,
    // 85 + 6 * style + expression mouths; portrait 1 face, 2-10 hair, 12-20 alternate hair.
    // Palette value c selects set c + 1 = colour c of the part.
    public static void initTables() {
        actorTablesA = tables();
        // Both sides get equal but separate tables.
        actorTablesB = tables();
    }

    private static short[][][] tables() {
        short[][][] t = new short[10][2][9];
        for (int o = 0; o < 9; o++) {
            // Parts without an alternate read option 8 as style 0.
            int style = o & 7; // option 8 (alternate hair) is used only by parts 2, 6, 8 and 9
            t[0][0][o] = 0;
            t[1][0][o] = (short) (10 + style);
            // Hair and front hair are indexed by o, so option 8 reaches 26 and 35, the last
            // entries of their ranges.
            t[2][0][o] = (short) (18 + o);
            // The eye and mouth entries give the expression-0 animation of each style.
            t[3][0][o] = (short) (36 + 5 * style);
            t[4][0][o] = (short) (2 + style);
            t[5][0][o] = (short) (85 + 6 * style);
            t[6][0][o] = (short) (27 + o);
            t[7][0][o] = 1;
            t[8][0][o] = (short) (2 + o);
            t[9][0][o] = (short) (12 + o);
            for (int k = 0; k < 10; k++) {
                // Colour value c maps to palette c, which Actor turns into set c + 1.
                t[k][1][o] = (short) style;
            }
        }
        return t;
    }
}
