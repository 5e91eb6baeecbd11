/*
 * Runs the game as one full-screen canvas. Key callbacks fold presses into a bit mask. Each frame,
 * paint() turns that mask into new-press, release, hold and repeat bits, performs any pending
 * state change by running the old state's exit case and the new state's entry case, and hands
 * drawing to GameStateDisplay. paint() queues run() with callSerially, and run() repaints and
 * waits out the rest of the frame, which keeps the loop going at targetFps. All shared state lives
 * in static fields: loaded images, the open resource stream with its two byte buffers, saved
 * settings, and the competition tables teamEntries, teamStats, standings, pairData and
 * playerRecords. Game data comes from one-letter class-path resources that are only read forward,
 * and settings, competition progress and challenge records persist in the record stores cnf, cup,
 * lg, ml, fgc, fkc and fkcp.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[][] radarAxes = {
        {48, 0, -18, 0, -1, 0, -15, 0, -1},
        {53, 18, -4, 7, -5, 15, -3, 5, -1},
        {49, 10, 17, 12, 1, 8, 14, 6, 8},
        {51, -10, 17, -12, 1, -8, 14, -6, 8},
        {52, -18, -4, -7, -5, -15, -3, -5, -1}
    };
    /**
     * Red, green and blue of the colour the intro logo box fades in to.
     */
    public static final int[] logoFadeColor = {156, 0, 16};
    /**
     * Only the number of entries is used here, through teamColorCount, so adding or removing a
     * colour moves paletteStart and menuStart.
     */
    public static final int[] teamColors = {13421772, 15658734, 7829367, 11184810};
    private static int teamColorCount = teamColors.length;
    /**
     * With four team colours this is 1 + 4 + 1 = 6.
     */
    public static final int paletteStart = 1 + teamColorCount + 1;
    /**
     * With paletteStart at 6 this is 115 + 6 + 10 = 131.
     */
    public static final int menuStart = 115 + paletteStart + 10;
    /**
     * Default values for the five seeded fgc entries. buildDefaultRecord stores each as two
     * big-endian bytes and loadRecordData reads them back unsigned, so each must stay below 65536.
     */
    private static int[] defaultGoalTimes = {220, 398, 572, 830, 1170};
    public static final String[] fastestGoalNames = {"ACE", "Kim", "Oscar", "Lena", "Marco"};
    /**
     * Default values for the five seeded fkc entries, stored and read back the same way as the
     * goal times, so each must also stay below 65536.
     */
    private static int[] defaultFreeKickScores = {21499, 15420, 13602, 10513, 8250};
    public static final String[] freeKickNames = {"Rafa", "Ines", "Tao", "Boris", "ZED"};
    /**
     * Entry state 19 indexes this by menuSelection to pick the glossary text, so its 17 entries
     * must line up with the items of that menu; menu row 42 holds the same count, 17.
     */
    public static final int[] helpTextIds = {147, 152, 150, 143, 144, 148, 140, 154, 141, 151, 140, 153, 146, 155, 145, 142, 149};
    /**
     * Pairs of a first text id and the number of consecutive text ids to stack, read by entry
     * state 18 at menuSelection * 2. Menu row 43 takes its item count from half this length.
     */
    public static final int[] infoHelpPages = {185, 1, 186, 3, 189, 3};
    /**
     * Same pair layout as infoHelpPages, used by entry state 17 and counted by menu row 41. A
     * second value of 2 makes setupMenuItem stack two consecutive strings on one page.
     */
    public static final int[] modeHelpPages = {173, 1, 174, 1, 175, 1, 176, 1, 177, 1, 178, 1, 179, 2, 181, 1, 182, 2};
    public static final int[] sequenceData = {-1, 0, 320, 0, 18, 0, 19, 0, 20, 1, 0, 1, 1, 1, 2, 2, 3, 2, 4, 2, 5, 2, 6, 3, 7, 3, 8, 3, 9, 3, 10, 4, 11, 4, 12, 4, 13, 4, 14, 4, 15, 5, 16, 5, 17, 5};
    /**
     * 46 values give 23 pairs.
     */
    public static final int sequenceCount = sequenceData.length >> 1;
    /**
     * Three shorts per menu item id, so item n starts at n * 3. [n*3] is a text id, which states
     * 29 and 30 copy into messageId, and [n*3+2] is the action word runMenuStep decodes: bit 1
     * goes back, bits 2-3 pick an action kind, bits 4-10 hold a next state or an option count,
     * bits 11-14 a flag or type number, low bits equal to 1 mark a cycling option, and bit 15
     * makes the item unselectable. Item 1 holds 88: bits 4-10 give state 5 and kind 8 sets
     * gameType 0.
     */
    public static final short[] stateTable = {
        130, -1, 336, 119, -1, 88, 120, -1, 2440,
        61, -1, 1024, 124, -1, 4696, 241, -1, 176,
        139, -1, 208, 132, -1, 352, 0, -1, 320,
        99, -1, 368, 208, -1, 2, 207, -1, 0,
        117, 226, 53, 91, 92, 2101, 321, 322, 6197,
        101, 207, 8229, 275, 276, 10325, 290, 292, 12325,
        245, -1, 80, 47, -1, 656, 46, -1, 672,
        221, -1, 64, 122, -1, 12680, 121, -1, 14728,
        123, -1, 16776, 234, -1, 384, 218, -1, 0,
        230, -1, 2668, 54, -1, 4700, 230, -1, 464,
        54, -1, 480, 82, -1, 2668, 81, -1, 8812,
        78, -1, 4700, 79, -1, 6748, 236, -1, 560,
        263, -1, 448, 125, -1, 6744, 126, -1, 10840,
        240, -1, 16581, 184, 205, 14373, 194, 205, 6181,
        198, -1, 928, 220, -1, 880, 98, -1, 896,
        118, -1, 224, 74, -1, 256, 195, -1, 240,
        119, -1, 272, 156, -1, 304, 192, -1, 288,
        260, -1, 2, 257, -1, 976, 102, -1, 688,
        273, -1, 2, 221, -1, 752, 40, -1, 1168,
        222, -1, 720, 135, -1, 736, 246, -1, 80,
        255, -1, 640, 318, -1, 160, 291, -1, 592,
        237, -1, 528, 210, -1, 528, 224, -1, 768,
        -1, -1, 0, 199, -1, 18438, 205, -1, 4148,
        206, -1, 4148, 274, 205, 4133, 208, -1, 80,
        207, -1, 4184, 8, -1, 1040, 127, -1, -23976,
        265, -1, 1056, 116, -1, 1184, 29, -1, 1136,
        10, -1, -31616, 28, -1, 0
    };
    /**
     * Menu item ids locked in demo mode. The constructor reads the array once and then drops it.
     */
    private static int[] startMenuIds = {1, 22, 23, 24, 4, 12, 15, 16, 37, 38, 76, 44, 74, 78, 77};
    /**
     * Option values shared by menus and saves. Index 9 selects the language file. Indices 0, 1 and
     * 3 are packed into cnf byte 6, and index 1 also goes into the low nibble of a competition
     * save. Cycling index 2 plays or stops music. Index 4 follows the competition layout, index 5
     * is drawn at random in initGameSession, and index 6 decides how setupRoster reads a roster
     * list.
     */
    public static final int[] flagsData = {1, 0, 1, 1, 0, 0, 0, 0, 1, 0};
    /**
     * One row of menu item ids per screen, chosen by the entry cases through currentMenuData. Rows
     * are changed in place: the constructor writes row 25 entry 0 for demo type one, and entry
     * state 48 writes that slot again, so each change stays for later visits. Rows starting with
     * -1 carry a count in their second slot; for rows 41 and 43 it comes from the help page
     * tables.
     */
    public static final short[][] stateMenuData = {
        {-1, 6, 67}, {68, 69}, {1, 2, 3, 4, 73, 43, 5, 6, 9},
        {0, 1, 2, 3, 4, 73, 43, 5, 6, 9}, {1, 2, 7, 3, 4, 73, 43, 5, 6, 9}, {0, 1, 2, 7, 3, 4, 73, 43, 5, 6, 9},
        {12, 13, 15, 16}, {12, 13, 17}, {18, 19, 20, 21},
        {13, 39, 40}, {13}, {12, 13, 70, 41, 42, 44},
        {10, 11}, {71, 72}, {51, 52, 53, 5, 6, 55, 9},
        {51, 5, 55, 9}, {51, 54, 5, 55, 9}, {51, 52, 79, 75, 5, 6, 56, 55, 9},
        {51, 52, 53, 5, 6, 56, 55, 9}, {70, 41}, {39, 40, 70, 41},
        {70}, {19, 20}, {51, 53, 57, 58, 55, 9},
        {0, 51, 53, 57, 58, 55, 9}, {59, 57, 58, 21}, {60, 62, 57, 58, 21},
        {60, 62, 21}, {23, 22, 24}, {25, 26}, {29, 30},
        {27, 28}, {31, 32}, {33, 34}, {35, 36},
        {64, 36, 21}, {63, 64, 36, 21}, {37, 38, 74},
        {61, 62, 77, 21}, {45, 46, 47, 8}, {45, 46, 47},
        {-1, (short) (modeHelpPages.length >> 1), 48}, {-1, 17, 49},
        {-1, (short) (infoHelpPages.length >> 1), 50}, {76, 77, 78}
    };
    public static final int[] trophyNameIds = {82, 81, 78, 79, 231, 58, 287, 285};
    /**
     * Keys currently down, one bit per key from keyToMask. Key callbacks change it between frames,
     * and paint copies it into inputHistory[0] once per frame, so every handler in a frame sees
     * the same value.
     */
    private static int inputState;
    /**
     * Per-frame input words kept by paint and syncInputHistory: [0] keys down, [1] the last held
     * direction or number keys, kept for 14 frames by the countdown in [2], [3] the complement of
     * [0], [4] keys newly pressed, [5] the last press once 6 frames pass with no new press, [6] a
     * press repeated within those 6 frames, [7] the last press, [8] frames since a press, and [9]
     * keys newly released.
     */
    public static final int[] inputHistory = new int[10];
    /**
     * Time after which run() releases code -6 itself. keyPressed sets it 250 ms ahead, and 0 means
     * no release is pending; rightHoldUntil does the same for code -7.
     */
    private static long leftHoldUntil = 0L;
    private static long rightHoldUntil = 0L;
    public static MIDlet midlet;
    public static Graphics graphics;
    /**
     * Set when the demo mode property parses as 1 or 2. With 1, demoUrl is set back to null.
     */
    public static boolean demoMode;
    public static String demoUrl;
    public static boolean demoTypeOne;
    /**
     * Set when the upsell property parses as 1 or 2. With 1, upsellUrl is set back to null.
     */
    public static boolean upsellMode;
    public static String upsellUrl;
    public static Image imageTitle;
    public static Image imageIntro;
    public static Image imageIntroBody;
    public static Image imageLogo;
    public static Image imageBackdrop;
    public static Image imageGlow;
    public static Image imageHelp;
    public static Image imageCursor;
    public static Image imageBack;
    public static Image imageButton;
    public static Image imageMenuBar;
    public static Image imageGrid;
    public static Image imageScrollArrow;
    public static Image[] imageFrames;
    public static Image[] imageFramesAlt;
    public static Image imageOverlay;
    public static Image imageOverlay2;
    public static Image imageStadiumThumbnails;
    public static Image imageRegionThumbnails;
    public static Image imageRoleMarkers;
    public static Image imageFormationPitch;
    public static Image imageRoster;
    public static Image imageFlagSheet;
    public static Image imageSmallFlagSheet;
    public static Image imageFlagA;
    public static Image imageFlagB;
    public static Image imageRadarChart;
    public static Image imageBanner;
    public static Image imageTrophy;
    public static Image imageCompetitionFrames;
    public static Image imageComparisonChart;
    public static Image imageTooltip;
    public static Image tabImage;
    public static Image bandIcons;
    /**
     * Stream of the resource opened by openResource. readResource only ever moves it forward.
     */
    public static InputStream resourceStream;
    /**
     * Bytes consumed from resourceStream since it was opened. readResource subtracts it from a
     * requested position to get the skip distance.
     */
    private static int resourcePosition;
    /**
     * Chunk most recently read by loadResource. createImage, the team and roster parsers and
     * buildLookup all read from it, so every new load discards what earlier callers parsed.
     */
    public static byte[] resourceBuffer;
    /**
     * Second chunk buffer, used when data must be read while resourceBuffer still holds another
     * chunk. Examples are /o team data next to a roster list, and kit bytes that
     * createChecksummedImage copies into a PNG.
     */
    public static byte[] recordBuffer;
    /**
     * Built on first use by createChecksummedImage and dropped by releaseResources, so it is
     * rebuilt after each release.
     */
    public static int[] crcTable;
    private static RecordStore recordStore;
    /**
     * Unlock bits kept in cnf byte 8. Bit 0 is set by winning a competition title with
     * flagsData[1] at 2, and bit 1 by checkUnlocks; state 2 applies both to the menus again at
     * startup.
     */
    public static int saveFlags;
    /**
     * Written as cnf byte 4; leaving the language prompt sets it to 1.
     */
    public static byte saveVersion;
    /**
     * One bit per trophy, stored big-endian in cnf bytes 16-17. loadTrophyImage sets bit n for the
     * trophy whose image range is trophyImageRanges[n], and loadTrophyPageImage tests bit
     * pageIndex.
     */
    public static short trophyFlags;
    /**
     * Offset and length in /k of each trophy image, indexed by its trophyFlags bit number. Each
     * row equals the range that loadTrophyImage loads for the same bit.
     */
    private static int[][] trophyImageRanges = {
        {6591, 661}, {7252, 846}, {5193, 852}, {6045, 546},
        {4285, 908}, {3356, 929}, {10085, 999}, {11084, 873}
    };
    /**
     * Marks which competition saves exist: bit 0 for lg, bit 1 for cup and bit 2 for ml.
     * saveProgress sets a bit, deleteSave clears it, and entry state 64 passes masks 1, 2 and 4
     * for items 22, 23 and 24.
     */
    public static byte progressFlags;
    public static byte firstRunFlag;
    public static byte extraFlags;
    /**
     * Byte sizes of the cup (A), lg (B) and ml (C) records, kept in cnf bytes 10-15. loadRecord
     * must size its buffer before reading, so it needs the size saved along with the record;
     * deleteSave sets the size back to 0.
     */
    private static int recordSizeA;
    private static int recordSizeB;
    private static int recordSizeC;
    /**
     * Text of the unlock notice, where each part ends in '|'. checkUnlocks appends to it while it
     * is set, and the exit cases of states 49 and 50 drop it.
     */
    public static String messageText;
    /**
     * Offsets of the 11 roster lists. They are read from the first 22 bytes of /m but point into
     * the block that starts at byte 1409 of /m, which is why every user loads /m from 1409 before
     * indexing with them. Each list is a count byte followed by that many two-byte /o offsets.
     */
    private static int[] teamListOffsets;
    /**
     * -1 when no competition mode is chosen. It is set by menu action kind 12 and saved in the
     * high nibble of a competition save's first byte, and it decides rosters, team counts and
     * trophies.
     */
    private static int selectedMode = -1;
    /**
     * Pairs per region. Exit state 37 reads keyMap[selectionLimit * 2] as the roster list for the
     * chosen region; the odd positions are not read in this class.
     */
    public static final int[] keyMap = {0, 229, 1, 55, 2, 56, 3, 57, 4, 60, 5, 59};
    public static final int[] roleColors = {15654161, 3394781, 1162086, 16720435};
    private static int[] statLabelIds = {216, 217, 211, 215, 214, 212, 213};
    /**
     * Seven ints for one text window: [0] text id, [1] x, [2] y, [3] anchor, [4] total text
     * height, [5] clip top and [6] clip height. Entry states 17-19, 21 and 22 allocate it, and
     * several exit cases drop it.
     */
    public static int[] menuItemPos;
    public static String[] stringTable;
    public static String[] nameCache;
    public static String[] namePool;
    private static ActionQueue activeFont;
    public static ActionQueue fontBig;
    public static ActionQueue fontSmall;
    private static byte[] glyphMap;
    /**
     * Lookups from a character code to a glyph frame for the two fonts, filled by buildLookup,
     * with -1 for characters the font lacks. 256 entries cover any code masked to 8 bits.
     */
    public static final byte[] charMapA = new byte[256];
    public static final byte[] charMapB = new byte[256];
    /**
     * Height of the active font, refreshed by setFont. All line spacing uses it plus a 4-pixel
     * gap.
     */
    public static int fontLineHeight;
    public static int labelY;
    public static int altY;
    public static int savedFrameCounter;
    public static int roundIndex;
    public static int roundLimit;
    private static int savedSelected;
    private static int savedRoundLimit;
    private static int titleTextId;
    /**
     * Three ints per competition team: its /o offset, the byte at that offset (the flag row used
     * by createFlag and drawColorBox), and the 24-bit stats at offset + 113. Index 0 holds the
     * player's team, and keepGroupQualifiers and startNextSeason keep it there.
     */
    public static int[] teamEntries;
    public static int teamCount;
    /**
     * Table stats per team. In the eight-short layout, at team * 8: [0] points, [1] wins, [2]
     * draws, [3] losses, [4] goals for, [5] goals against, [6] goal difference, [7] the last
     * score. In the knockout layout of type 7, at team * 2: [0] wins so far, [1] the last score.
     */
    public static short[] teamStats;
    /**
     * Team indices in table order, written by sortRange. In group play each run of four positions
     * holds one group, whose teams are also the indices 4g to 4g+3.
     */
    private static byte[] standings;
    /**
     * Fixture pairs of team indices for the current round. Pair 0 is read as team 0's match, so
     * playRound and playKnockoutRound take pairData[1] as the player's opponent.
     */
    public static byte[] pairData;
    public static int pairCount;
    /**
     * True while a type 7 cup is in its four-team groups; it decides between the eight-short and
     * two-short stat layouts.
     */
    public static boolean groupStage;
    public static boolean eliminated;
    public static int splitShift;
    /**
     * In type 8, the /o offsets of the 16 teams outside the current division, one per team index.
     * startNextSeason swaps them with teamEntries at the same index.
     */
    private static int[] otherDivision;
    public static boolean topDivision;
    public static boolean divisionChange;
    /**
     * One int per tracked player: bits 0-3 hold the player id, bits 4-19 the team's /o offset,
     * bits 20-22 status flags from cards, and bits 23-31 goals. The low 20 bits form the lookup
     * key, so a team offset must fit in 16 bits.
     */
    public static int[] playerRecords;
    /**
     * Frames left for the current banner. drawBanner counts it down and draws nothing at 0.
     */
    public static int bannerTimer;
    public static String bannerText;
    private static int bannerType;
    public static int menuTop;
    public static int menuCount;
    public static boolean demoFlag;
    /**
     * Item ids of the menu on screen, one row of stateMenuData. runMenuStep reads the action word
     * of currentMenuData[menuSelection].
     */
    public static short[] currentMenuData;
    public static byte[] paletteData;
    public static int textOffsetX;
    public static int menuSelection;
    public static int previousSelection;
    private static boolean exitFlag;
    /**
     * States pushed through GameStateDisplay.pushState. Entry state 21 compares its low seven bits
     * with statePrevious, and many cases set it to 0 before pushing a new path.
     */
    public static long stateStack;
    /**
     * paint runs a transition whenever stateNext differs from stateCurrent. statePrevious then
     * takes the old stateCurrent before the entry case for stateNext runs.
     */
    public static int statePrevious = -1;
    public static int stateCurrent = -1;
    public static int stateNext = -1;
    public static int selectionLimit;
    public static String statusMessage;
    /**
     * -1 when nothing is chosen. 6 is the league saved as lg, 7 the cup saved as cup, and 8 the
     * two-division game saved as ml. Values up to 5 are single matches and challenges; 3 is the
     * type that restores the fkcp record.
     */
    public static int gameType;
    public static int savedGameType;
    public static int loadingStep;
    public static int pageIndex;
    public static String[] teamNames;
    public static int[] teamData;
    public static int rosterSize;
    public static int leftPick = -1;
    public static int rightPick = -1;
    public static int leftTeamList = -1;
    public static int rightTeamList = -1;
    /**
     * Five ints per side of the next match: [0] the team's /o offset, [1] its flag row, [2] the
     * formation value decoded by getFormationTile, [3] the 24-bit stats from offset + 113, and [4]
     * the byte from offset + 148, whose two low nibbles give the colour index for each kit slot.
     */
    public static int[][] teamSlots = new int[2][];
    /**
     * Two names per side, at side * 2 and side * 2 + 1, taken from the two strings that follow
     * offset + 149 in /o.
     */
    public static String[] shortNames = new String[4];
    public static int pageCount;
    public static int gridColumns;
    public static int gridTileCount;
    public static int gridTileMask;
    public static int gridStartX;
    public static int leftSlot;
    public static int rightSlot;
    public static int selectorSlot;
    public static int scrollStart;
    public static int scrollEnd;
    public static int highlightColor;
    public static int backgroundColor;
    public static int pendingIndex = -1;
    public static int substitutionCount;
    /**
     * Three bytes per formation for ten formations, as read by loadFormations.
     */
    public static byte[] formationLines;
    /**
     * Twenty bytes: [0-9] the number of tiles in each formation, and [10-19] the index of each
     * formation's first tile.
     */
    public static byte[] formationVariants;
    /**
     * 32 bytes per tile. buildFormationLayout reads ten triples of x, y and role bit from each.
     */
    public static byte[] formationPositions;
    public static int[] formationLayoutA;
    public static int[] formationLayoutB;
    /**
     * Result of the last menu key: 0 for confirm, 1 for back and -1 for none. Every state entry
     * sets it back to -1, so an exit or entry case still sees the key that caused the change, and
     * -1 there means no menu key led to it.
     */
    public static int inputMode;
    public static int slotA;
    public static int slotB;
    public static int menuOffset;
    public static long timerDeadline;
    public static int messageId;
    public static int textBoxHeight;
    public static boolean upsellFlag;
    public static int scratch;
    public static int spareValue;
    public static int tooltipId;
    public static int softKeyIndex;
    /**
     * 32 sprites from loadUnitSprites: 0-15 for side 0 and 16-31 for side 1. Within side 0,
     * indices 0-10 are starters and 11-15 the bench that applyRoster takes substitutes from.
     */
    public static UnitSprite[] players;
    /**
     * Five rows of rank, team offset and value, filled by loadRecordData from a fgc or fkc record.
     */
    public static int[] recordTable;
    public static int slotCount;
    public static int releaseCount;
    private static int savedDrillIndex;
    private static int savedAttemptCount;
    private static int savedScoreSum;
    private static int savedDifficulty;
    /**
     * Paint count. Every targetFps frames, paint raises dirty bit 0x10.
     */
    public static int frameCounter;
    /**
     * Frames per second that run() paces to. With integer division, 18 gives 1000 / 18 = 55 ms per
     * frame.
     */
    public static int targetFps;
    /**
     * Time the current frame began, set when run() finishes its wait.
     */
    public static long frameStartMillis;
    /**
     * Redraw reasons for the current frame, cleared at the end of paint: 0x1 input, 0x2 canvas
     * shown, 0x4 new Graphics, 0x8 state change, 0x10 a full second of frames, 0x20 menu scroll.
     * Entry state 11 adds 0xD0.
     */
    public static int dirtyFlags;
    /**
     * Time of the last paint, used to spot a gap of more than 1.5 s during state 60.
     */
    public static long lastPaintMillis;

    /**
     * Runs after the state handlers of each frame. The complement of this frame's keys goes in [4]
     * and the keys themselves in [9], so the next paint's ANDs leave exactly the keys that became
     * pressed and released.
     */
    private static void syncInputHistory() {
        inputHistory[4] = inputHistory[3];
        inputHistory[9] = inputHistory[0];
    }

    /**
     * With the countdown cleared, paint drops the latched hold mask in [1] on the next frame that
     * has no held keys.
     */
    public static final void resetHoldCounter() {
        inputHistory[2] = 0;
    }

    /**
     * Codes -7, -8 and -11 share bit 64, so all three act as one key. Number keys take bits 7-16,
     * '#' bit 17 and '*' bit 18, and any code not listed gives 0, which leaves inputState
     * unchanged.
     */
    private static int keyToMask(int keycode) {
        switch (keycode) {
            case -11: return 64;
            case -8: return 64;
            case -7: return 64;
            case -6: return 32;
            case -5: return 16;
            case -4: return 8;
            case -3: return 4;
            case -2: return 2;
            case -1: return 1;
            case Canvas.KEY_POUND: return 131072;
            case Canvas.KEY_STAR: return 262144;
            case Canvas.KEY_NUM0: return 128;
            case Canvas.KEY_NUM1: return 256;
            case Canvas.KEY_NUM2: return 512;
            case Canvas.KEY_NUM3: return 1024;
            case Canvas.KEY_NUM4: return 2048;
            case Canvas.KEY_NUM5: return 4096;
            case Canvas.KEY_NUM6: return 8192;
            case Canvas.KEY_NUM7: return 16384;
            case Canvas.KEY_NUM8: return 32768;
            case Canvas.KEY_NUM9: return 65536;
            default: return 0;
        }
    }

    /**
     * Codes -6 and -7 also get a release deadline 250 ms ahead, which run() enforces when no
     * release event arrives. A real keyReleased clears the bit sooner.
     */
    public final void keyPressed(int keycode) {
        if (keycode == -6) {
            leftHoldUntil = System.currentTimeMillis() + 250L;
        } else if (keycode == -7) {
            rightHoldUntil = System.currentTimeMillis() + 250L;
        }
        inputState |= keyToMask(keycode);
    }

    /**
     * Only this key's bit is cleared, so other keys held at the same time stay down.
     */
    public final void keyReleased(int keycode) {
        inputState &= ~keyToMask(keycode);
    }

    /**
     * Reads the demo and upsell settings from app properties and locks menu items before the first
     * frame. It also resets the input words so no key reads as pressed, and requests state 63 as
     * the first screen.
     */
    public GameCanvas(MIDlet midletArg) {
        midlet = midletArg;
        String demoStr;

        // demoUrl is assigned inside the condition, so both properties must be present for any
        // demo setting to change. If the mode then fails to parse, demoUrl keeps the value it read
        // while demoMode stays false.
        if ((demoStr = midletArg.getAppProperty("ms-demoMode")) != null && (demoUrl = midlet.getAppProperty("ms-demoUrl")) != null) {
            try {
                int mode;

                if ((mode = Integer.parseInt(demoStr)) == 2) {
                    demoMode = true;
                } else if (mode == 1) {
                    demoMode = true;
                    demoUrl = null;
                }

                String demoTypeStr;
                // The demo type property must parse as 1 for demoTypeOne. A parse error here
                // leaves demoMode and demoUrl as already set.
                demoTypeOne = (demoTypeStr = midlet.getAppProperty("Glu-Demo-Type")) != null && Integer.parseInt(demoTypeStr) == 1;
            } catch (Throwable t) {
            }
        }

        if (demoMode) {
            int i = startMenuIds.length;
            while (i-- > 0) {
                ListScreen.setLocked(startMenuIds[i], true);
            }

            // For demo type one, the first item of menu row 25 becomes 0 and flagsData[0] is
            // forced to 0. Other demos call ListScreen.setLevel(2, 75) instead.
            if (demoTypeOne) {
                stateMenuData[25][0] = 0;
                flagsData[0] = 0;
            } else {
                ListScreen.setLevel(2, 75);
            }
        }

        startMenuIds = null;
        String upsell;

        // Same parsing as the demo settings: mode 2 keeps the upsell URL, mode 1 drops it, and a
        // parse error leaves upsellMode false.
        if ((upsell = midlet.getAppProperty("ms-upSell")) != null && (upsellUrl = midlet.getAppProperty("ms-upSellUrl")) != null) {
            try {
                int mode;

                if ((mode = Integer.parseInt(upsell)) == 2) {
                    upsellMode = true;
                } else if (mode == 1) {
                    upsellMode = true;
                    upsellUrl = null;
                }
            } catch (Throwable t) {
            }
        }

        inputState = 0;
        inputHistory[0] = 0;
        inputHistory[1] = 0;
        inputHistory[2] = 0;
        // [3] starts as the complement of no keys, and [4] and [9] start at 0. As a result the
        // first paint reports no press or release, even for a key already held at launch.
        inputHistory[3] = ~inputHistory[0];
        inputHistory[4] = 0;
        inputHistory[5] = 0;
        inputHistory[6] = 0;
        inputHistory[7] = 0;
        inputHistory[8] = 0;
        inputHistory[9] = 0;
        // Same rate that reloadAssets restores.
        targetFps = 18;
        GameStateDisplay.setNextState(63);
        setFullScreenMode(true);
    }

    public static final void collectGarbage() {
        System.gc();
    }

    /**
     * Returns a new array of length bytes starting at position in the open stream. Positions must
     * be requested in increasing order within one open stream: a position behind resourcePosition
     * causes no skip, and the bytes then come from wherever the stream already is.
     */
    public static final byte[] readResource(int position, int length) {
        try {
            // The skip is relative: asking for position 500 from position 120 skips 380 bytes. A
            // skip may move fewer bytes than asked, so it repeats until the position is reached.
            // Skip errors are swallowed, so the position stays where the skips left it.
            while (resourcePosition < position) {
                resourcePosition = (int) (resourcePosition + resourceStream.skip(position - resourcePosition));
            }
        } catch (Throwable t) {
        }

        byte[] resource = new byte[length];
        int offset = 0;

        // One read may return fewer bytes than asked, so reading repeats until the array is full;
        // errors are swallowed and the read is tried again.
        while (offset != length) {
            try {
                offset += resourceStream.read(resource, offset, length - offset);
            } catch (Throwable t) {
            }
        }

        // The whole length counts as consumed, which the next call's skip distance relies on.
        resourcePosition += length;
        return resource;
    }

    /**
     * Dropping the old buffer and collecting garbage before the read means the old and new chunks
     * never need to fit in memory together.
     */
    public static final void loadResource(int position, int length) {
        resourceBuffer = null;
        System.gc();
        resourceBuffer = readResource(position, length);
    }

    /**
     * Same pattern for the second buffer, so resourceBuffer keeps its chunk.
     */
    public static final void loadRecordBuffer(int position, int length) {
        recordBuffer = null;
        System.gc();
        recordBuffer = readResource(position, length);
    }

    /**
     * Ends a sequence of reads: closes the stream and drops both buffers and the CRC table. Any
     * later read needs openResource first.
     */
    public static final void releaseResources() {
        closeResource();
        resourceBuffer = null;
        recordBuffer = null;
        crcTable = null;
        System.gc();
    }

    /**
     * resourcePosition is left unchanged here; only openResource resets it.
     */
    public static final void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
        }

        resourceStream = null;
        System.gc();
    }

    /**
     * Decodes from resourceBuffer, so the chunk holding the image must be the one loaded last.
     */
    public static final Image createImage(int offset, int length) {
        return Image.createImage(resourceBuffer, offset, length);
    }

    /**
     * The position starts at 0 because a new stream begins at the first byte of the named
     * resource.
     */
    public static final void openResource(String name) {
        resourceStream = AppMain.appInstance.getClass().getResourceAsStream(name);
        resourcePosition = 0;
    }

    /**
     * Builds the 32 UnitSprite entries: 16 for each side, with ids 0-15 and playerIndex set to the
     * array position.
     */
    private static void loadUnitSprites() {
        // /o is read first because each team keeps, at its offset + 116, sixteen big-endian
        // two-byte pointers into /p, one per player.
        openResource("/o");
        loadResource(0, 23010);
        closeResource();
        // Sets bit 12 in the value for both sides, so getFormationTile decodes it with the wider
        // layout at bits 8-11 and 6-7.
        teamSlots[0][2] |= 0x1000;
        teamSlots[1][2] |= 0x1000;
        // pointerBase switches at sprite 0 and sprite 16 and dataIdx restarts, so entries 0-15
        // come from side 0's table and 16-31 from side 1's.
        final int spriteCount = 32;
        int[] playerOffsets = new int[spriteCount];
        int pointerBase = 0;
        int dataIdx = 0;
        for (int i = 0; i < spriteCount; i++) {
            if (i == 0) {
                dataIdx = 0;
                pointerBase = teamSlots[0][0] + 116;
            } else if (i == spriteCount >> 1) {
                dataIdx = 0;
                pointerBase = teamSlots[1][0] + 116;
            }

            playerOffsets[i] = (resourceBuffer[pointerBase + dataIdx++] & 0xFF) << 8 | resourceBuffer[pointerBase + dataIdx++] & 0xFF;
        }

        // /o is released before /p is loaded; playerOffsets keeps everything still needed from it.
        releaseResources();
        UnitSprite.formationOffsets = new byte[44];
        int i = spriteCount;
        players = new UnitSprite[spriteCount];
        openResource("/p");
        loadResource(0, 27514);
        closeResource();

        // Counts down from 31 to 0. UnitSprite gets i & 15, so both sides reuse ids 0-15, while
        // playerIndex stays the array position.
        do {
            i--;
            players[i] = new UnitSprite(i & 15);
            UnitSprite player = players[i];
            int idx = playerOffsets[i];
            player.playerIndex = i;
            // Three bytes hold six 4-bit stats, with stat q in bits 4q to 4q+3. Bytes 0x12 0x34
            // 0x56 give stats 6, 5, 4, 3, 2 and 1 for q = 0 to 5.
            int packedStats = (resourceBuffer[idx++] & 0xFF) << 16 | (resourceBuffer[idx++] & 0xFF) << 8 | resourceBuffer[idx++] & 0xFF;
            int q = 6;

            while (q-- > 0) {
                player.stats[q] = (byte) (packedStats >> (q << 2) & 0xF);
            }

            player.roleMask = 1 << ((resourceBuffer[idx] & 0xF0) >> 4);
            player.appearance = resourceBuffer[idx++] & 0xF;
            player.secondaryRoles = resourceBuffer[idx++];

            try {
                int length = ((resourceBuffer[idx] & 0xFF) << 8 | resourceBuffer[idx + 1] & 0xFF) + 2;
                player.name = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBuffer, idx, length)));
            } catch (Throwable e) {
            }
        } while (0 != i);

        if (gameType != 3) {
            applyRoster();
        }

        releaseResources();
    }

    public static final void setupTeamColors() {
        int colorIdx0 = (teamSlots[0][4] >> (leftSlot << 2) & 0x7) * 6;
        int colorIdx1;

        if ((colorIdx1 = (teamSlots[1][4] >> (rightSlot << 2) & 0x7) * 6) == colorIdx0) {
            colorIdx1 = (teamSlots[1][4] >> (1 - rightSlot << 2) & 0x7) * 6;
        }

        loadRecordBuffer(15239, 48);
        GameEngine.lineColors[0] = (recordBuffer[colorIdx0] & 0xFF) << 16 | (recordBuffer[colorIdx0 + 1] & 0xFF) << 8 | recordBuffer[colorIdx0 + 2] & 0xFF;
        GameEngine.lineColors[1] = (recordBuffer[colorIdx0 + 3] & 0xFF) << 16 | (recordBuffer[colorIdx0 + 4] & 0xFF) << 8 | recordBuffer[colorIdx0 + 5] & 0xFF;
        GameEngine.lineColors[2] = (recordBuffer[colorIdx1] & 0xFF) << 16 | (recordBuffer[colorIdx1 + 1] & 0xFF) << 8 | recordBuffer[colorIdx1 + 2] & 0xFF;
        GameEngine.lineColors[3] = (recordBuffer[colorIdx1 + 3] & 0xFF) << 16 | (recordBuffer[colorIdx1 + 4] & 0xFF) << 8 | recordBuffer[colorIdx1 + 5] & 0xFF;
    }

    public static final Image loadImage(int position, int length) {
        loadResource(position, length);
        return createImage(0, length);
    }

    // Patches a palette into the loaded PNG and recomputes the chunk CRC
    private static Image createChecksummedImage(int destOffset, int sourceOffset, int length) {
        System.arraycopy(recordBuffer, sourceOffset, resourceBuffer, destOffset, length);
        int crcInsertPos = destOffset + length;
        if (null == crcTable) {
            crcTable = new int[256];
            for (int tablePtr = 0; tablePtr != 256; tablePtr++) {
                int value = tablePtr;
                for (int bitCount = 8; bitCount != 0; bitCount--) {
                    if (0 == (value & 1)) {
                        value >>>= 1;
                    } else {
                        value = 0xedb88320 ^ value >>> 1;
                    }
                }
                crcTable[tablePtr] = value;
            }
        }
        int crc = -1;
        for (int dataPtr = 37; dataPtr != crcInsertPos; dataPtr++) {
            crc = crcTable[(crc ^ resourceBuffer[dataPtr]) & 0xFF] ^ crc >>> 8;
        }
        crc = ~crc;
        resourceBuffer[crcInsertPos] = (byte) (crc >> 24);
        resourceBuffer[crcInsertPos + 1] = (byte) (crc >> 16);
        resourceBuffer[crcInsertPos + 2] = (byte) (crc >> 8);
        resourceBuffer[crcInsertPos + 3] = (byte) crc;
        return createImage(0, resourceBuffer.length);
    }

    private static byte[] loadRecord(String recordName) {
        byte[] record;
        if (recordName.equals("fkcp")) {
            record = new byte[9];
        } else if (recordName.equals("fgc")) {
            record = new byte[25];
        } else if (recordName.equals("fkc")) {
            record = new byte[25];
        } else if (recordName.equals("cnf")) {
            record = new byte[19];
        } else if (recordName.equals("cup")) {
            record = new byte[recordSizeA];
        } else if (recordName.equals("ml")) {
            record = new byte[recordSizeC];
        } else {
            record = new byte[recordSizeB];
        }

        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            if (recordStore.getNumRecords() > 0) {
                recordStore.getRecord(1, record, 0);
            } else {
                if (recordName.equals("fgc")) {
                    record = buildDefaultRecord(true);
                    saveRecord("fgc", record, 25);
                } else if (recordName.equals("fkc")) {
                    record = buildDefaultRecord(false);
                    saveRecord("fkc", record, 25);
                } else {
                    record = buildConfig();
                    saveRecord("cnf", record, 19);
                }
            }
            recordStore.closeRecordStore();
        } catch (Throwable t) {
        }
        return record;
    }

    /**
     * Overwrites record 1 when it exists and adds it otherwise. The store is closed even when the
     * write fails, and the result tells whether the save was made.
     */
    public static final boolean saveRecord(String recordName, byte[] data, int length) {
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            try {
                if (recordStore.getNumRecords() > 0) {
                    recordStore.setRecord(1, data, 0, length);
                } else {
                    recordStore.addRecord(data, 0, length);
                }
            } finally {
                recordStore.closeRecordStore();
            }
            return true;
        } catch (Throwable te) {
        }
        return false;
    }

    private static void loadTitleImage() {
        openResource("/n");
        imageFlagSheet = loadImage(0, 3225);
        releaseResources();
    }

    public static final void loadTeamSlot(int slot, int offset) {
        teamSlots[slot] = new int[5];
        teamSlots[slot][0] = offset;
        teamSlots[slot][1] = resourceBuffer[offset] & 0xFF;
        // Shifting left by 6 puts the value in bits 6 and up. getFormationTile decodes the result
        // without bit 12 unless a caller sets that bit.
        teamSlots[slot][2] = (resourceBuffer[offset + 112] & 0xFF) << 6;
        teamSlots[slot][3] = (resourceBuffer[offset + 113] & 0xFF) << 16 | (resourceBuffer[offset + 113 + 1] & 0xFF) << 8 | resourceBuffer[offset + 113 + 2] & 0xFF;
        teamSlots[slot][4] = resourceBuffer[offset + 148] & 0xFF;

        try {
            offset += 149;
            int firstLength = ((resourceBuffer[offset] & 0xFF) << 8 | resourceBuffer[offset + 1] & 0xFF) + 2;
            shortNames[slot << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBuffer, offset, firstLength)));
            int secondPos = offset + firstLength;
            int secondLength = ((resourceBuffer[secondPos] & 0xFF) << 8 | resourceBuffer[secondPos + 1] & 0xFF) + 2;
            shortNames[(slot << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBuffer, secondPos, secondLength)));
        } catch (Throwable t) {
        }
    }

    /**
     * Reads the roster list at index listIndex of teamListOffsets into teamNames (two strings per team)
     * and teamData (five ints per team, in the same layout as teamSlots).
     */
    public static final void loadTeamList(int listIndex) {
        openResource("/m");
        loadResource(1409, 821);
        closeResource();
        String[] names = new String[(rosterSize = resourceBuffer[teamListOffsets[listIndex]] & 0xFF) << 1];
        int[] data = new int[rosterSize * 5];
        int idx = teamListOffsets[listIndex] + 1;
        int dataIdx = 0;
        int nameIdx = 0;
        openResource("/o");
        loadRecordBuffer(0, 23010);
        closeResource();

        for (int i = 0; i < rosterSize; i++) {
            int teamOffset = (resourceBuffer[idx++] & 0xFF) << 8 | resourceBuffer[idx++] & 0xFF;
            data[dataIdx++] = teamOffset;
            data[dataIdx++] = recordBuffer[teamOffset] & 0xFF;
            data[dataIdx++] = (recordBuffer[teamOffset + 112] & 0xFF) << 6;
            data[dataIdx++] = (recordBuffer[teamOffset + 113] & 0xFF) << 16 | (recordBuffer[teamOffset + 113 + 1] & 0xFF) << 8 | recordBuffer[teamOffset + 113 + 2] & 0xFF;
            data[dataIdx++] = recordBuffer[teamOffset + 148] & 0xFF;

            try {
                teamOffset += 149;
                int dataLen = ((recordBuffer[teamOffset] & 0xFF) << 8 | recordBuffer[teamOffset + 1] & 0xFF) + 2;
                names[nameIdx << 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(recordBuffer, teamOffset, dataLen)));
                int nameOffset = teamOffset + dataLen;
                int secondLen = ((recordBuffer[nameOffset] & 0xFF) << 8 | recordBuffer[nameOffset + 1] & 0xFF) + 2;
                names[(nameIdx << 1) + 1] = DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(recordBuffer, nameOffset, secondLen)));
            } catch (Throwable t1) {
            }

            nameIdx++;
        }

        releaseResources();
        teamNames = names;
        teamData = data;
    }

    private static void checkUnlocks() {
        if (demoMode) {
            return;
        }

        int oldFlags = saveFlags;
        String unlockMsg = "";

        if ((saveFlags & 0x2) == 0 && GameEngine.scoreBoard[0] > GameEngine.scoreBoard[1]) {
            saveFlags |= 0x2;
            unlockMsg = unlockMsg + stringTable[5] + '|';
            ListScreen.setLocked(74, false);
            ListScreen.setLocked(78, false);
        }

        if (saveFlags != oldFlags) {
            if (messageText == null) {
                if (stateStack == 0L) {
                    GameStateDisplay.pushState(stateNext);
                    stateNext = 54;
                }

                GameStateDisplay.pushState(stateNext);
                stateNext = 50;
                messageId = 73;
                messageText = stringTable[4] + '|';
            }

            messageText += unlockMsg;
        }
    }

    /**
     * The pre-increment skips the list's count byte, so entry 0 starts at listOffset + 1.
     */
    private static int readShortAt(int listOffset, int entryIndex) {
        return (resourceBuffer[++listOffset + (entryIndex << 1)] & 0xFF) << 8 | resourceBuffer[listOffset + (entryIndex << 1) + 1] & 0xFF;
    }

    private static void loadMenuAssets() {
        nameCache = readStringArray('x', 14);
        namePool = readStringArray('y', 34);
        openResource("/m");
        loadResource(0, 1409);
        closeResource();
        int idx = 0;
        teamListOffsets = new int[11];

        for (int i = 0; i < 11; i++) {
            teamListOffsets[i] = (resourceBuffer[idx++] & 0xFF) << 8 | resourceBuffer[idx++] & 0xFF;
        }

        imageRoster = Image.createImage(resourceBuffer, 22, 1387);
        releaseResources();
        openResource("/k");
        imageRegionThumbnails = loadImage(3083, 184);

        if (demoMode) {
            imageCursor = loadImage(3267, 89);
        }

        imageBanner = loadImage(9325, 760);
        releaseResources();
    }

    private static void loadTeamScreenImages(boolean loadExtended) {
        if (loadExtended) {
            loadFormations();
        }

        openResource("/l");
        imageScrollArrow = loadImage(0, 112);

        if (loadExtended) {
            imageRadarChart = loadImage(112, 149);
            imageComparisonChart = loadImage(261, 178);
            imageFormationPitch = loadImage(439, 200);
            imageRoleMarkers = loadImage(639, 171);
        }

        releaseResources();
    }

    /**
     * Frees the engine images, then reloads the team screen images and, when asked, both sides'
     * sprite tables.
     */
    public static final void reloadAssets(boolean loadImages) {
        GameEngine.releaseImages();
        loadTeamScreenImages(loadImages);

        if (loadImages) {
            formationLayoutA = buildFormationLayout(0);
            formationLayoutB = buildFormationLayout(1);
        }

        System.gc();
        targetFps = 18;
    }

    public static final void initGameSession() {
        if (players == null) {
            leftSlot = 0;
            rightSlot = 1;

            if (leftPick == -1) {
                openResource("/m");
                loadResource(1409, 821);
                int listIndex;
                if (MathUtil.randomBelow(2) == 0) {
                    listIndex = 0;
                } else {
                    listIndex = 6;
                }
                int listOffset = teamListOffsets[listIndex];
                int randIndex0 = MathUtil.randomBelow(resourceBuffer[listOffset] & 0xFF);
                int teamOffset0 = readShortAt(listOffset, randIndex0);
                int listSize = resourceBuffer[listOffset] & 0xFF;
                int randIndex1;

                while ((randIndex1 = MathUtil.randomBelow(listSize)) == randIndex0) {
                }

                int teamOffset1 = readShortAt(listOffset, randIndex1);
                releaseResources();
                openResource("/o");
                loadResource(0, 23010);
                closeResource();
                loadTeamSlot(0, teamOffset0);
                loadTeamSlot(1, teamOffset1);
                // Use the opponent's first kit when its second kit is closer to the home kit
                int kitOff0 = teamOffset0 + 1;
                int kitOff1 = teamOffset1 + 1;
                int kitOff2 = kitOff1 + 33;
                int diffFirst = 0;
                int diffSecond = 0;

                for (int j = 0; 33 != j; j++) {
                    int e0 = resourceBuffer[kitOff0 + j] & 0xFF;
                    diffFirst += MathUtil.absValue(e0 - (resourceBuffer[kitOff1 + j] & 0xFF));
                    diffSecond += MathUtil.absValue(e0 - (resourceBuffer[kitOff2 + j] & 0xFF));
                }

                if (diffSecond < 2112 && diffSecond < diffFirst) {
                    rightSlot = 0;
                }

                releaseResources();
                loadTitleImage();
                imageFlagA = createFlag(imageFlagSheet, teamSlots[0][1], 17, 11, 9);
                flagsData[5] = MathUtil.randomBelow(5);
            }

            if (imageFlagSheet == null) {
                loadTitleImage();
            }

            imageFlagB = createFlag(imageFlagSheet, teamSlots[1][1], 17, 11, 9);
            imageFlagSheet = null;
            loadUnitSprites();
        }
    }

    public static final void releaseMenuImages() {
        imageScrollArrow = null;
        imageRegionThumbnails = null;
        imageCursor = null;
        imageBanner = null;
        imageRoster = null;
        imageTrophy = null;
        imageFrames = null;
        imageFramesAlt = null;
        currentMenuData = null;
        teamData = null;
        teamNames = null;
        nameCache = null;
        namePool = null;
    }

    public static final void releaseTeamScreenImages() {
        imageRadarChart = null;
        imageComparisonChart = null;
        imageRoleMarkers = null;
        imageFormationPitch = null;
        formationLayoutA = null;
        formationLayoutB = null;
    }

    private static void releaseGameImages() {
        formationPositions = null;
        formationVariants = null;
        formationLines = null;
        releaseTeamScreenImages();
        GameEngine.loadImages(true);
        System.gc();
    }

    public static final void resetToMenu(boolean loadImages) {
        GameEngine.release();
        players = null;
        loadMenuAssets();

        if (loadImages) {
            loadTeamScreenImages(true);
        }

        System.gc();
    }

    public static final void runMenuStep(boolean checkValid) {
        if (inputMode == 1) {
            GameStateDisplay.setNextState(-1);
            return;
        }

        if (menuSelection >= menuCount) {
            return;
        }

        short itemAction = stateTable[currentMenuData[menuSelection] * 3 + 2];

        if (inputMode == 0) {
            if ((itemAction & 0x2) != 0) {
                inputMode = 1;
                GameStateDisplay.setNextState(-1);
            } else {
                GameStateDisplay.setNextState(itemAction >> 4 & 0x7F);
            }

            switch (itemAction & 0xC) {
                case 4:
                    flagsData[itemAction >> 11 & 0xF] = menuSelection;
                    break;
                case 8:
                    gameType = itemAction >> 11 & 0xF;
                    break;
                case 12:
                    selectedMode = itemAction >> 11 & 0xF;
                    break;
                default:
                    break;
            }
        } else if ((inputHistory[4] & 0x8203) != 0) {
            previousSelection = menuSelection;

            do {
                if ((inputHistory[4] & 0x8002) != 0) {
                    menuSelection = (menuSelection + 1) % menuCount;
                } else if (--menuSelection < 0) {
                    menuSelection = menuCount - 1;
                }
            } while ((stateTable[currentMenuData[menuSelection] * 3 + 2] & 0x8000) != 0);

            if (menuCount > 10) {
                if (menuSelection < scrollStart) {
                    scrollStart = menuSelection;
                    dirtyFlags |= 0x20;
                } else if (menuSelection >= scrollEnd) {
                    scrollStart = menuSelection - 10 + 1;
                    dirtyFlags |= 0x20;
                }

                scrollEnd = scrollStart + 10;
            }

            AppMain.playSound(1, false);
        } else if ((itemAction & 0x3) == 1 && (inputHistory[4] & 0x280C) != 0) {
            int optionCount = itemAction >> 4 & 0x7F;
            int flagIndex = itemAction >> 11 & 0xF;
            int newValue = flagsData[flagIndex];

            if ((inputHistory[4] & 0x2008) != 0) {
                newValue = (newValue + 1) % optionCount;
            } else if (--newValue < 0) {
                newValue = optionCount - 1;
            }

            flagsData[flagIndex] = newValue;

            if (flagIndex == 2) {
                if (newValue == 0) {
                    AppMain.playSound(0, false);
                } else {
                    AppMain.stopMusic();
                }
            }
        }

        if (checkValid) {
            if ((stateTable[currentMenuData[menuSelection] * 3 + 2] & 0x3) != 1) {
                softKeyIndex = 235;
                return;
            }
            softKeyIndex = -1;
        }
    }

    public static final void drawTeamPanel(int rowCount, int startY) {
        int panelHeight = rowCount * 24;
        ListScreen.drawProgressBar(0, 0, startY, 176, 10, false);
        graphics.setColor(2236962);
        graphics.fillRect(0, startY + 12, 176, panelHeight);
        graphics.setColor(13369361);
        graphics.fillRect(0, startY + 12, 176, 1);
        drawText(stringTable[86] + ' ' + String.valueOf(roundIndex + 1), 2, startY + 6, 6);
        int statX = 36;

        for (int i = 0; i < 7; i++) {
            drawText(stringTable[statLabelIds[i]], statX + 10, startY + 6, 3);

            if ((i & 1) != 0) {
                graphics.setColor(7829367);
            } else {
                graphics.setColor(13421772);
            }

            graphics.fillRect(statX, startY + 13, 20, panelHeight);
            statX += 20;
        }

        int rowY = startY + 13;

        for (int r = 0; r < rowCount; r++) {
            int rank = scrollStart + r;
            String rankText;

            if (gameType == 7) {
                rankText = String.valueOf((scrollStart + r & 0x3) + 1);
            } else {
                rankText = String.valueOf(scrollStart + r + 1);
            }

            drawText(rankText + '.', 14, rowY + 15, 40);
            ListScreen.drawColorBox(15, rowY + 2, teamEntries[standings[rank] * 3 + 1], 0);
            drawText(teamNames[standings[rank]], 23, rowY + 15, 17);
            statX = 36;

            for (int v = 0; v < 7; v++) {
                if (standings[rank] == 0) {
                    if ((v & 1) != 0) {
                        graphics.setColor(7838122);
                    } else {
                        graphics.setColor(10083822);
                    }

                    graphics.fillRect(statX, rowY, 20, 24);
                    graphics.setColor(2236962);
                }

                // Each team has 8 shorts in teamStats, and the seven columns show slots 0-6.
                drawText(String.valueOf(teamStats[(standings[rank] << 3) + v]), statX + 10, rowY + 12, 3);
                statX += 20;
            }

            graphics.setColor(2236962);
            graphics.fillRect(36, rowY + 23, 176, 1);
            rowY += 24;
        }

        ListScreen.drawDivider(rowY);
    }

    public static final void drawMessageOverlay() {
        if (dirtyFlags != 0) {
            if (tooltipId != -1) {
                graphics.drawImage(imageTooltip, 176, 220, 40);
                drawText(stringTable[tooltipId], 171, 219, 40);
            }

            if (softKeyIndex != -1) {
                graphics.drawRegion(imageTooltip, 0, 0, 50, 11, 2, 0, 220, 36);
                drawText(stringTable[softKeyIndex], 5, 219, 36);
            }
        }
    }

    public static final void handleMenuInput() {
        if (softKeyIndex != -1 && (inputHistory[4] & 0x1030) != 0) {
            inputMode = 0;
            AppMain.playSound(0, false);
        }

        if (tooltipId != -1 && (inputHistory[4] & 0x40) != 0) {
            inputMode = 1;
            if (tooltipId == 1) {
                AppMain.playSound(2, false);
            }
        }
    }

    /**
     * Maps a single role bit to the text id of its position abbreviation. Combined or unknown bits
     * give 0.
     */
    public static final int roleLabelId(int roleBit) {
        if (1 == roleBit) {
            return 250;
        }

        if (2 == roleBit) {
            return 247;
        }

        if (4 == roleBit) {
            return 252;
        }

        if (8 == roleBit) {
            return 249;
        }

        if (16 == roleBit) {
            return 253;
        }

        if (32 == roleBit) {
            return 251;
        }

        if (128 == roleBit) {
            return 254;
        }

        if (64 == roleBit) {
            return 248;
        }

        return 0;
    }

    /**
     * Maps role bits to a group, testing from the lowest bit up: bit 0 gives 0, bits 1-2 give 1,
     * bits 3-5 give 2, bits 6-7 give 3, and nothing gives 0. The masks match the role bits set in
     * loadUnitSprites.
     */
    public static final int roleGroup(int roleBits) {
        if ((roleBits & 0x1) != 0) {
            return 0;
        }

        if ((roleBits & 0x6) != 0) {
            return 1;
        }

        if ((roleBits & 0x38) != 0) {
            return 2;
        }

        if ((roleBits & 0xC0) != 0) {
            return 3;
        }

        return 0;
    }

    /**
     * Swaps two sprites and updates each one's playerIndex to its new array position, so
     * playerIndex always equals the sprite's index.
     */
    public static final void swapPlayers(int indexA, int indexB) {
        UnitSprite tmp;
        (tmp = players[indexA]).playerIndex = indexB;
        players[indexB].playerIndex = indexA;
        players[indexA] = players[indexB];
        players[indexB] = tmp;
    }

    /**
     * Loads the trophy image for the current mode and sets the message id. Only a won trophy adds
     * the mode's bit to trophyFlags.
     */
    private static void loadTrophyImage(boolean won) {
        int trophyBit = 0;
        openResource("/k");

        if (gameType == 6) {
            if (selectedMode == 1) {
                imageTrophy = loadImage(4285, 908);

                if (won) {
                    messageId = 69;
                } else {
                    messageId = 231;
                }

                trophyBit = 16;
            } else {
                imageTrophy = loadImage(3356, 929);

                if (won) {
                    messageId = 62;
                } else {
                    messageId = 58;
                }

                trophyBit = 32;
            }
        } else if (gameType == 8) {
            if (divisionChange) {
                // While divisionChange is set in game type 8, no message or unlock bit is chosen, and
                // nothing is loaded when topDivision is set.
                if (!topDivision) {
                    imageTrophy = loadImage(11957, 730);
                }
            } else if (selectedMode == 1) {
                imageTrophy = loadImage(10085, 999);
                trophyBit = 64;

                if (won) {
                    messageId = 68;
                } else {
                    messageId = 286;
                }
            } else {
                imageTrophy = loadImage(11084, 873);
                trophyBit = 128;

                if (won) {
                    messageId = 67;
                } else {
                    messageId = 284;
                }
            }
        } else {
            switch (selectedMode) {
                case 1:
                    imageTrophy = loadImage(6591, 661);

                    if (won) {
                        messageId = 66;
                    } else {
                        messageId = 82;
                    }

                    trophyBit = 1;
                    break;
                case 2:
                    imageTrophy = loadImage(5193, 852);

                    if (won) {
                        messageId = 63;
                    } else {
                        messageId = 78;
                    }

                    trophyBit = 4;
                    break;
                case 3:
                    imageTrophy = loadImage(6045, 546);

                    if (won) {
                        messageId = 64;
                    } else {
                        messageId = 79;
                    }

                    trophyBit = 8;
                    break;
                case 4:
                    imageTrophy = loadImage(7252, 846);

                    if (won) {
                        messageId = 65;
                    } else {
                        messageId = 81;
                    }

                    trophyBit = 2;
                    break;
                default:
                    break;
            }
        }

        if (won) {
            trophyFlags |= trophyBit;
        }

        releaseResources();
    }

    private static void setCompetitionTitle() {
        switch (gameType) {
            case 6:
                messageId = 122;
                break;
            case 7:
                messageId = 121;
                break;
            case 8:
                messageId = 123;
                break;
            default:
                messageId = 224;
                break;
        }
    }

    public static final int getCompetitionFrame() {
        switch (selectedMode) {
            case 1:
                return 2;
            case 2:
                return 0;
            case 3:
                return 1;
            default:
                return 3;
        }
    }

    /**
     * Copies a team's five ints and both names from the roster loaded by loadTeamList, so that
     * call must come first.
     */
    public static final Image loadOpponentTeam(int slotIndex, int teamIndex) {
        teamSlots[slotIndex] = new int[5];

        for (int i = 0; i < 5; i++) {
            teamSlots[slotIndex][i] = teamData[teamIndex * 5 + i];
        }

        shortNames[slotIndex << 1] = teamNames[teamIndex << 1];
        shortNames[(slotIndex << 1) + 1] = teamNames[(teamIndex << 1) + 1];
        return createFlag(imageFlagSheet, teamSlots[slotIndex][1], 17, 11, 9);
    }

    public static final Image createFlag(Image source, int spriteIndex, int flagWidth, int flagHeight, int cellHeight) {
        Image flag;
        Graphics g;
        (g = (flag = Image.createImage(flagWidth, flagHeight)).getGraphics()).drawImage(source, 1, 1 + spriteIndex * -cellHeight, 20);
        g.setColor(7829367);
        g.drawRect(0, 0, flagWidth - 1, flagHeight - 1);
        return flag;
    }

    /**
     * Reads ten formation entries from /r and then the position bytes. tileCount must stay below
     * 128, because it is kept in a byte.
     */
    public static final void loadFormations() {
        openResource("/r");
        loadResource(0, 808);
        closeResource();
        byte tileCount = 0;
        formationVariants = new byte[20];
        formationLines = new byte[30];
        int srcIdx = 0;
        int j = 0;
        int i = 0;

        // Entries alternate: three range bytes, then one weight byte
        while (i < 10) {
            if (j == 0) {
                int k = i * 3;
                formationLines[k++] = resourceBuffer[srcIdx++];
                formationLines[k++] = resourceBuffer[srcIdx++];
                formationLines[k] = resourceBuffer[srcIdx++];
                j = 1;
                continue;
            }

            formationVariants[i] = resourceBuffer[srcIdx++];
            formationVariants[i + 10] = tileCount;
            tileCount += formationVariants[i];
            i++;
            j = 0;
        }

        int x;
        formationPositions = new byte[x = tileCount << 5];

        while (x != 0) {
            formationPositions[formationPositions.length - x--] = resourceBuffer[srcIdx++];
        }

        releaseResources();
    }

    public static final int getFormationTile(int spriteVal) {
        if ((spriteVal & 0x1000) != 0) {
            return formationVariants[(spriteVal >> 8 & 0xF) + 10] + (spriteVal >> 6 & 0x3);
        }

        return formationVariants[(spriteVal >> 2 & 0xF) + 10] + (spriteVal & 0x3);
    }

    public static final int[] buildFormationLayout(int side) {
        int[] layout = new int[33];
        int tile = getFormationTile(teamSlots[side][2]);
        int cellIdx = 0;
        layout[cellIdx++] = -34;
        layout[cellIdx++] = 0;
        layout[cellIdx++] = 1;
        int statStart = tile << 5;

        for (int i = 1; i < 11; i++) {
            layout[cellIdx++] = formationPositions[statStart++] * 37 + 64 >> 7;
            layout[cellIdx++] = formationPositions[statStart++] * 24 + 64 >> 7;
            layout[cellIdx++] = 1 << formationPositions[statStart++];
        }

        return layout;
    }

    public static final void setupMenuItem(int itemIndex, int labelId, int windowTop, int windowHeight, int labelCount, boolean centered) {
        menuItemPos[0] = labelId;
        menuItemPos[4] = textHeight(stringTable[labelId]);
        menuItemPos[5] = windowTop + 1;
        int horizontalAnchor;
        int textX;
        if (labelId != 186 && labelId != 189) {
            horizontalAnchor = Graphics.HCENTER;
            textX = 88;
        } else {
            horizontalAnchor = Graphics.LEFT;
            textX = 10;
        }

        if (labelCount > 1) {
            menuItemPos[1] = textX;

            for (int li = 1; li < labelCount; li++) {
                menuItemPos[4] += 8 + textHeight(stringTable[labelId + li]);
            }

            if (menuItemPos[4] > windowHeight) {
                textBoxHeight = windowHeight;
                menuItemPos[2] = menuItemPos[5] + 1;
            } else {
                if (centered) {
                    textBoxHeight = menuItemPos[4] + 10;
                } else {
                    textBoxHeight = windowHeight;
                }

                menuItemPos[2] = menuItemPos[5] + (textBoxHeight - menuItemPos[4] >> 1);
            }

            menuItemPos[3] = Graphics.TOP | horizontalAnchor;
        } else {
            menuItemPos[1] = textX;

            if (menuItemPos[4] > windowHeight) {
                textBoxHeight = windowHeight;
                menuItemPos[2] = menuItemPos[5] + 1;
                menuItemPos[3] = 17;
            } else {
                if (centered) {
                    textBoxHeight = menuItemPos[4] + 10;
                } else {
                    textBoxHeight = windowHeight;
                }

                menuItemPos[2] = windowTop + (textBoxHeight >> 1);
                menuItemPos[3] = Graphics.VCENTER | horizontalAnchor;
            }
        }

        menuItemPos[6] = textBoxHeight - 1;
        menuOffset = 45;
    }

    public static final void updateScroll(int unused) {
        if (menuItemPos[4] > menuItemPos[6]) {
            if (menuOffset == 0) {
                int scrollPos = menuItemPos[2];

                if (frameCounter % 2 == 0) {
                    --scrollPos;
                }

                if (scrollPos + menuItemPos[4] < menuItemPos[5] + 1) {
                    scrollPos = menuItemPos[5] + menuItemPos[6];
                }

                menuItemPos[2] = scrollPos;
                return;
            }
            --menuOffset;
        }
    }

    public static final void reloadPalettes() {
        loadUnitSprites();
        formationLayoutA = buildFormationLayout(0);
        formationLayoutB = buildFormationLayout(1);
        System.gc();
    }

    public static final void loadTrophyPageImage() {
        openResource("/k");

        if ((trophyFlags & 1 << pageIndex) != 0) {
            imageTrophy = loadImage(trophyImageRanges[pageIndex][0], trophyImageRanges[pageIndex][1]);
        } else {
            imageTrophy = loadImage(12687, 212);
        }

        releaseResources();
    }

    public static final void buildLookup(byte[] lookup, int position, int length) {
        loadResource(position, length);
        int i = 0;

        for (; i < lookup.length; i++) {
            lookup[i] = -1;
        }

        for (i = 0; i < length; i++) {
            lookup[resourceBuffer[i] & 0xFF] = (byte) i;
        }
    }

    public static final void setFont(ActionQueue font, byte[] lookup) {
        activeFont = font;
        glyphMap = lookup;
        fontLineHeight = font.getHeight(0, 0);
    }

    public static final int glyphWidth(char ch) {
        return activeFont.getWidth(0, glyphMap[ch]);
    }

    public static final int stringWidth(String str) {
        int width = 0;
        int c;

        if (str == null) {
            return 0;
        }

        if ((c = str.length()) == 0) {
            return 0;
        }

        char[] chars = new char[c];
        str.getChars(0, c, chars, 0);

        while (c-- > 0) {
            width += (chars[c] == ' ' || chars[c] == '|') ? 4 : activeFont.getWidth(0, glyphMap[chars[c] & 0xFF] == -1 ? glyphMap['Z'] : glyphMap[chars[c] & 0xFF]);
        }

        return width - (str.length() - 1);
    }

    /**
     * Reads length UTF strings from the one-letter resource. If any string fails to read, the
     * whole result is null, with no partial array. The stream is closed either way.
     */
    public static final String[] readStringArray(char type, int length) {
        String[] result = new String[length];
        DataInputStream stream = new DataInputStream(AppMain.appInstance.getClass().getResourceAsStream("/" + String.valueOf(type)));
        int i = 0;

        while (i < length) {
            try {
                result[i] = stream.readUTF();
                i++;
            } catch (Throwable t) {
                result = null;
                break;
            }
        }

        try {
            stream.close();
        } catch (Throwable t) {
        }
        return result;
    }

    private static int countLines(String text, char separator) {
        int count = 0;
        int start = 0;

        do {
            start = text.indexOf(124, start);
            count++;

            if (start != -1) {
                start++;
            }
        } while (start != -1);

        return count;
    }

    public static final int textHeight(String text) {
        return countLines(text, '|') * (fontLineHeight + 4) - 4;
    }

    public static final void drawMenuItems() {
        drawWrappedText(stringTable[menuItemPos[0]], '|', menuItemPos[1], menuItemPos[2], menuItemPos[3], 0);
    }

    /**
     * Draws '|'-separated lines one below another, clipped to the full screen (windowIndex -1) or
     * to the window of a menuItemPos entry.
     */
    public static final void drawWrappedText(String text, char delimiter, int x, int y, int anchor, int windowIndex) {
        int lines = countLines(text, '|');
        int length = text.length();
        int lineStart = 0;
        if ((anchor & 0x42) != 0) {
            y -= lines * fontLineHeight + (lines - 1 << 2) >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * fontLineHeight + (lines - 1 << 2);
        }

        anchor ^= anchor & 0x32;
        int clipTop;
        int clipHeight;
        if (windowIndex == -1) {
            clipTop = 0;
            clipHeight = 220;
        } else {
            int itemBase = windowIndex * 7;
            clipTop = menuItemPos[itemBase + 5];
            clipHeight = menuItemPos[itemBase + 6];
        }

        graphics.setClip(0, clipTop, 176, clipHeight);

        for (int lineEnd; lineStart < length && y < clipTop + clipHeight; y += fontLineHeight + 4) {
            if ((lineEnd = text.indexOf(124, lineStart)) == -1) {
                lineEnd = length;
            }

            if (y + fontLineHeight >= clipTop) {
                drawText(text.substring(lineStart, lineEnd), x, y, anchor | Graphics.TOP);
            }

            lineStart = lineEnd + 1;
        }

        graphics.setClip(0, 0, 176, 220);
    }

    public static final void drawText(String str, int x, int y, int anchor) {
        int len;
        char[] chars = new char[len = str.length()];
        int[][] cache = new int[len][2];
        int i;
        int width = 0;
        str.getChars(0, len, chars, 0);

        for (i = 0; i < len; i++) {
            if (chars[i] != ' ' && chars[i] != '|') {
                byte glyph;

                if ((glyph = glyphMap[chars[i] & 0xFF]) == -1) {
                    glyph = glyphMap[90];
                }

                cache[i][0] = glyph;
                cache[i][1] = activeFont.getWidth(0, glyph);
                width += cache[i][1];
            } else {
                cache[i][0] = -1;
                cache[i][1] = 4;
                width += 4;
            }
        }

        width -= len - 1;

        if ((anchor & 0x42) != 0) {
            y -= fontLineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontLineHeight;
        }

        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }

        for (i = 0; i < len; i++) {
            if (cache[i][0] != -1) {
                ActionQueue font = activeFont;
                font.frame = cache[i][0];
                font.frameOffset = font.dataOffset + font.frame * (4 * font.frameSize);
                activeFont.draw(x, y, 0, false);
            }

            x += cache[i][1] - 1;
        }
    }

    /**
     * cnf layout: bytes 0-3 hold the version-string hash, 4 the save version, 5 the language slot,
     * 6 the packed option flags, 7-9 flags, 10-15 the three progress record sizes, 16-17
     * trophyFlags, and 18 extraFlags.
     */
    private static byte[] buildConfig() {
        int hash = midlet.getAppProperty("MIDlet-Version").hashCode();
        byte[] config = new byte[19];
        config[0] = (byte) (hash >> 24);
        config[1] = (byte) (hash >> 16);
        config[2] = (byte) (hash >> 8);
        config[3] = (byte) hash;
        config[4] = saveVersion;
        config[5] = (byte) flagsData[9];
        config[6] = (byte) ((flagsData[3] << 1) + (flagsData[1] << 2) + (flagsData[0] << 4));
        config[7] = firstRunFlag;
        config[8] = (byte) saveFlags;
        config[9] = progressFlags;
        config[10] = (byte) (recordSizeA >> 8);
        config[11] = (byte) recordSizeA;
        config[12] = (byte) (recordSizeB >> 8);
        config[13] = (byte) recordSizeB;
        config[14] = (byte) (recordSizeC >> 8);
        config[15] = (byte) recordSizeC;
        config[16] = (byte) (trophyFlags >> 8);
        config[17] = (byte) trophyFlags;
        config[18] = extraFlags;
        return config;
    }

    public static final void saveConfig() {
        saveRecord("cnf", buildConfig(), 19);
    }

    private static byte[] buildDefaultRecord(boolean fastestGoal) {
        byte[] saveData = new byte[25];
        openResource("/m");
        loadResource(1409, 821);
        closeResource();
        rosterSize = resourceBuffer[teamListOffsets[0]] & 0xFF;
        int idx = teamListOffsets[0] + 1;
        openResource("/o");
        loadRecordBuffer(0, 23010);
        closeResource();
        int[] teamOffsets = new int[5];
        int[] picks = new int[5];
        int i;

        for (i = 0; i < 5; i++) {
            picks[i] = MathUtil.randomBelow(rosterSize);
        }

        int found = 0;

        for (i = 0; i < rosterSize; i++) {
            for (int j = 0; j < 5; j++) {
                if (picks[j] == i) {
                    teamOffsets[found++] = (resourceBuffer[idx++] & 0xFF) << 8 | resourceBuffer[idx++] & 0xFF;
                }
            }
        }

        releaseResources();

        int saveIndex = 0;

        for (i = 0; i < 5; i++) {
            saveData[saveIndex] = (byte) i;
            saveData[saveIndex + 1] = (byte) (teamOffsets[i] >> 8);
            saveData[saveIndex + 2] = (byte) teamOffsets[i];

            if (fastestGoal) {
                saveData[saveIndex + 3] = (byte) (defaultGoalTimes[i] >> 8);
                saveData[saveIndex + 4] = (byte) defaultGoalTimes[i];
            } else {
                saveData[saveIndex + 3] = (byte) (defaultFreeKickScores[i] >> 8);
                saveData[saveIndex + 4] = (byte) defaultFreeKickScores[i];
            }

            saveIndex += 5;
        }

        return saveData;
    }

    public static final void loadRecordData(boolean fastestGoal) {
        byte[] record;
        if (fastestGoal) {
            record = loadRecord("fgc");
        } else {
            record = loadRecord("fkc");
        }

        recordTable = new int[15];
        int outIdx = 0;

        for (int inIdx = 0; inIdx < 25; inIdx += 5) {
            recordTable[outIdx] = record[inIdx];
            recordTable[outIdx + 1] = ((record[inIdx + 1] & 0xFF) << 8) + (record[inIdx + 2] & 0xFF);
            recordTable[outIdx + 2] = ((record[inIdx + 3] & 0xFF) << 8) + (record[inIdx + 4] & 0xFF);
            outIdx += 3;
        }
    }

    public static final void clearRecordData() {
        recordTable = null;
    }

    public static final void resetRecords() {
        extraFlags = 0;
        saveRecord("fgc", buildDefaultRecord(true), 25);
        saveRecord("fkc", buildDefaultRecord(false), 25);
    }

    /**
     * Sizes the competition tables for gameType and selectedMode. Each team gets 8 stat shorts, or
     * 2 in the knockout layout of type 7 (statShift 1).
     */
    private static void initRoundSetup() {
        eliminated = false;
        pairCount = 0;
        int totalTeams;
        int statCount;
        if (gameType == 7) {
            int statShift;

            if (selectedMode != 3) {
                if (selectedMode == 4) {
                    totalTeams = 16;
                    roundLimit = 6;
                    splitShift = 2;
                } else {
                    totalTeams = 32;
                    roundLimit = 7;
                    splitShift = 3;
                }

                if (roundIndex > 3) {
                    statShift = 1;
                    totalTeams >>= 1;
                    groupStage = false;
                    flagsData[4] = 0;
                } else {
                    statShift = 3;
                    groupStage = true;
                    standings = new byte[totalTeams];
                    int teamId = totalTeams;

                    while (teamId-- > 0) {
                        standings[teamId] = (byte) teamId;
                    }

                    flagsData[4] = 1;
                }
            } else {
                statShift = 1;
                totalTeams = 16;
                roundLimit = 4;
                splitShift = 3;
                groupStage = false;
                flagsData[4] = 0;
            }

            // For example, 32 teams with statShift 3 give 256 shorts.
            statCount = totalTeams << statShift;
        } else {
            if (gameType == 8) {
                totalTeams = 16;
                statCount = 128;
                roundLimit = 15;
                topDivision = false;
                otherDivision = new int[16];
                standings = new byte[16];
                int teamId = 16;

                while (teamId-- > 0) {
                    standings[teamId] = (byte) teamId;
                }

                divisionChange = false;
            } else {
                totalTeams = 32;
                statCount = 256;
                roundLimit = 31;
                standings = new byte[32];
                int teamId = 32;

                while (teamId-- > 0) {
                    standings[teamId] = (byte) teamId;
                }
            }

            groupStage = false;
            splitShift = 0;
            flagsData[4] = 1;
        }

        teamEntries = new int[totalTeams * 3];
        teamStats = new short[statCount];
        teamCount = totalTeams;
    }

    /**
     * Fills teams 1 and up with random opponents from a roster list that is not team 0. In game
     * type 8 it also fills otherDivision with replacement teams.
     */
    private static void setupRoster() {
        openResource("/m");
        loadResource(1409, 821);
        closeResource();
        int listIndex;

        if (selectedMode != 2 && selectedMode != 3) {
            if (selectedMode == 4) {
                listIndex = 8;
            } else {
                listIndex = 0;
            }
        } else {
            listIndex = 6;
        }

        int idx = teamListOffsets[listIndex] + 1;
        int count;
        int[] offsets;
        if (flagsData[6] == 0) {
            offsets = new int[count = resourceBuffer[teamListOffsets[listIndex]] & 0xFF];

            for (int i = 0; i < count; i++) {
                offsets[i] = (resourceBuffer[idx++] & 0xFF) << 8 | resourceBuffer[idx++] & 0xFF;
            }

            if (gameType == 8) {
                int i = teamCount;

                while (i-- > 0) {
                    int pick;
                    int candidateOffset;

                    do {
                        pick = MathUtil.randomBelow(count);
                    } while ((candidateOffset = offsets[pick]) == -1 || candidateOffset == teamEntries[0]);

                    otherDivision[i] = candidateOffset;
                    offsets[pick] = -1;
                }
            }
        } else {
            int listSize = resourceBuffer[teamListOffsets[listIndex]] & 0xFF;
            int maxSlots;
            if (gameType == 8) {
                maxSlots = teamCount << 1;
            } else {
                maxSlots = teamCount;
            }

            offsets = new int[count = teamCount - 1];

            if (listSize > maxSlots && listIndex != 6) {
                idx += listSize << 1;
            }

            for (int i = 0; i < maxSlots - 1; i++) {
                int candOffset;

                while ((candOffset = (resourceBuffer[idx++] & 0xFF) << 8 | resourceBuffer[idx++] & 0xFF) == teamEntries[0]) {
                }

                if (gameType != 8) {
                    offsets[i] = candOffset;
                } else if (i < teamCount) {
                    otherDivision[i] = candOffset;
                } else {
                    offsets[i - teamCount] = candOffset;
                }
            }
        }

        openResource("/o");
        loadResource(0, 23010);
        closeResource();
        int i = teamCount;

        while (i-- > 1) {
            int pick;
            int candidateOffset;

            do {
                pick = MathUtil.randomBelow(count);
            } while ((candidateOffset = offsets[pick]) == -1 || candidateOffset == teamEntries[0]);

            teamEntries[i * 3] = candidateOffset;
            teamEntries[i * 3 + 1] = resourceBuffer[candidateOffset] & 0xFF;
            teamEntries[i * 3 + 2] = (resourceBuffer[candidateOffset + 113] & 0xFF) << 16 | (resourceBuffer[candidateOffset + 113 + 1] & 0xFF) << 8 | resourceBuffer[candidateOffset + 113 + 2] & 0xFF;
            teamNames[i] = readTeamName(candidateOffset);
            offsets[pick] = -1;
        }

        releaseResources();
    }

    private static String readTeamName(int offset) {
        try {
            offset += 149;
            int namePos = offset + (((resourceBuffer[offset] & 0xFF) << 8 | resourceBuffer[offset + 1] & 0xFF) + 2);
            int dataLen = ((resourceBuffer[namePos] & 0xFF) << 8 | resourceBuffer[namePos + 1] & 0xFF) + 2;
            return DataInputStream.readUTF(new DataInputStream(new ByteArrayInputStream(resourceBuffer, namePos, dataLen)));
        } catch (Throwable t) {
            return null;
        }
    }

    private static void loadNames() {
        openResource("/o");
        loadResource(0, 23010);
        closeResource();
        teamNames = new String[teamCount];

        for (int i = 0; i < teamCount; i++) {
            teamNames[i] = readTeamName(teamEntries[i * 3]);
        }

        releaseResources();
    }

    private static int[] computeMatchup(int slotA, int slotB) {
        int packedStatsA = teamEntries[slotA * 3 + 2];
        int packedStatsB = teamEntries[slotB * 3 + 2];
        int ratingA = 0;
        int ratingB = 0;

        for (int i = 0; i < 5; i++) {
            ratingA += packedStatsA >> (i << 2) & 0xF;
            ratingB += packedStatsB >> (i << 2) & 0xF;
        }

        ratingA <<= 10;
        ratingB <<= 10;
        int extraGoals;

        if (MathUtil.randomBelow(6) == 5) {
            extraGoals = MathUtil.randomBelow(3);
        } else {
            extraGoals = 0;
        }

        int drawWeight;

        if (gameType != 6 && gameType != 8 && (selectedMode == 3 || roundIndex >= 3)) {
            drawWeight = 0;
        } else {
            drawWeight = ratingA + ratingB >> 1;
        }

        int roll;
        int goalsA;
        int goalsB;
        if ((roll = MathUtil.randomBelow(ratingA + ratingB + drawWeight)) < ratingA) {
            goalsB = MathUtil.randomBelow(2);
            goalsA = 1 + goalsB + MathUtil.randomBelow(3 - goalsB + extraGoals);
        } else if (roll < ratingA + ratingB) {
            goalsA = MathUtil.randomBelow(2);
            goalsB = 1 + goalsA + MathUtil.randomBelow(3 - goalsA + extraGoals);
        } else {
            goalsB = MathUtil.randomBelow(2);
            goalsA = goalsB;
        }

        int[] output = new int[8];
        output[0] = goalsA;
        output[1] = goalsB;
        int i;
        if (goalsA != 0) {
            i = goalsA;

            while (i-- > 0) {
                output[2 + MathUtil.randomBelow(3)]++;
            }
        }

        if (goalsB != 0) {
            i = goalsB;

            while (i-- > 0) {
                output[5 + MathUtil.randomBelow(3)]++;
            }
        }

        return output;
    }

    // Orders teams by points, then goal difference, then goals scored
    private static void sortRange(int start, int end) {
        int mask = 0;

        for (int i = start; end != i; i++) {
            short bestPoints = -1;
            short bestDiff = -128;
            short bestGoals = -1;
            int best = -1;

            for (int j = start; end != j; j++) {
                if ((mask & 1 << j) == 0) {
                    int base = j << 3;
                    short points = teamStats[base];
                    short diff = teamStats[base + 6];
                    short goals = teamStats[base + 4];

                    if (points > bestPoints) {
                        bestPoints = points;
                        bestDiff = diff;
                        bestGoals = goals;
                        best = j;
                    } else if (points == bestPoints) {
                        bestPoints = points;
                        if (diff > bestDiff) {
                            bestDiff = diff;
                            bestGoals = goals;
                            best = j;
                        } else if (diff == bestDiff) {
                            bestDiff = diff;
                            if (goals > bestGoals) {
                                bestGoals = goals;
                                bestPoints = points;
                                best = j;
                            }
                        }
                    }
                }
            }

            standings[i] = (byte) best;
            mask |= 1 << best;
        }
    }

    private static void playRound() {
        applyResult(0, pairData[1] << 3, (short) GameEngine.scoreBoard[0], (short) GameEngine.scoreBoard[1]);
        updatePlayerRecords();
        int i = 1;

        while (pairCount != i) {
            byte teamA = pairData[i << 1];
            byte teamB = pairData[(i << 1) + 1];
            int[] result = computeMatchup(teamA, teamB);
            applyResult(teamA << 3, teamB << 3, (short) result[0], (short) result[1]);
            addScorerRecords(result, teamA, teamB);
            i++;
        }

        if (!groupStage) {
            sortRange(0, teamCount);
        } else {
            int groupCount = teamCount >> 2;
            i = 0;

            while (groupCount != i) {
                int groupStart = i << 2;
                sortRange(groupStart, groupStart + 4);
                i++;
            }

            if (roundIndex == 2 && standings[0] != 0 && standings[1] != 0) {
                eliminated = true;
            }
        }

        if (!eliminated) {
            roundIndex++;
        }

        sortRecordsByGoals();
        compactPlayerRecords(false);
    }

    private static void applyResult(int slotA, int slotB, short scoreA, short scoreB) {
        teamStats[slotA + 7] = scoreA;
        teamStats[slotB + 7] = scoreB;
        teamStats[slotA + 4] += scoreA;
        teamStats[slotA + 5] += scoreB;
        teamStats[slotA + 6] += scoreA;
        teamStats[slotA + 6] -= scoreB;
        teamStats[slotB + 4] += scoreB;
        teamStats[slotB + 5] += scoreA;
        teamStats[slotB + 6] += scoreB;
        teamStats[slotB + 6] -= scoreA;

        if (scoreA > scoreB) {
            teamStats[slotA + 1]++;
            teamStats[slotA] += 3;
            teamStats[slotB + 3]++;
        } else if (scoreB > scoreA) {
            teamStats[slotB + 1]++;
            teamStats[slotB] += 3;
            teamStats[slotA + 3]++;
        } else {
            teamStats[slotB + 2]++;
            teamStats[slotB]++;
            teamStats[slotA + 2]++;
            teamStats[slotA]++;
        }
    }

    private static void saveProgress() {
        int recordCount;
        byte[] saveData;
        String recordName;
        int size;

        if (playerRecords == null) {
            recordCount = 0;
        } else {
            recordCount = playerRecords.length;
        }

        size = 2 + (teamCount << 1) + 1 + (recordCount << 2);
        int presentBit;

        if (gameType == 7) {
            if (groupStage) {
                size += 1 + teamCount * 6;
            } else {
                size += 1 + teamCount;
            }

            presentBit = 2;
            recordName = "cup";
        } else if (gameType == 6) {
            size += teamCount * 6;
            presentBit = 1;
            recordName = "lg";
        } else {
            size += (teamCount << 3) + 1;
            presentBit = 4;
            recordName = "ml";
        }

        saveData = new byte[size];
        int offset = 0;
        saveData[offset++] = (byte) (((selectedMode & 0xF) << 4) + flagsData[1]);
        saveData[offset++] = (byte) roundIndex;

        if (gameType == 7) {
            if (groupStage) {
                saveData[offset++] = 15;
            } else {
                saveData[offset++] = 0;
            }
        }

        for (int i = 0; teamCount != i; i++) {
            saveData[offset++] = (byte) (teamEntries[i * 3] >> 8);
            saveData[offset++] = (byte) teamEntries[i * 3];
        }

        int recordsOffset;
        if (gameType == 7) {
            if (groupStage) {
                recordsOffset = writeStats(saveData, offset);
            } else {
                for (int id = 0; teamCount != id; id++) {
                    saveData[offset++] = (byte) teamStats[id << 1];
                }

                recordsOffset = offset;
            }

            recordSizeA = size;
        } else if (gameType == 6) {
            recordsOffset = writeStats(saveData, offset);
            recordSizeB = size;
        } else {
            for (int id = 0; teamCount != id; id++) {
                saveData[offset++] = (byte) (otherDivision[id] >> 8);
                saveData[offset++] = (byte) otherDivision[id];
            }

            if (topDivision) {
                saveData[offset++] = 15;
            } else {
                saveData[offset++] = 0;
            }

            recordsOffset = writeStats(saveData, offset);
            recordSizeC = size;
        }

        saveData[recordsOffset++] = (byte) recordCount;

        for (int id = 0; recordCount != id; id++) {
            saveData[recordsOffset++] = (byte) (playerRecords[id] >> 24);
            saveData[recordsOffset++] = (byte) (playerRecords[id] >> 16);
            saveData[recordsOffset++] = (byte) (playerRecords[id] >> 8);
            saveData[recordsOffset++] = (byte) playerRecords[id];
        }

        // Sets the bit that marks this record as present once it is saved, before cnf is saved
        // with it.
        if (saveRecord(recordName, saveData, size)) {
            progressFlags |= presentBit;
        }
        saveConfig();
    }

    public static final void deleteSave(boolean deleteAll) {
        String recordName;

        if (gameType == 7 || deleteAll) {
            progressFlags &= ~0x2;
            recordSizeA = 0;
            recordName = "cup";
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (Throwable t) {
            }
        }

        if (gameType == 6 || deleteAll) {
            progressFlags &= ~0x1;
            recordSizeB = 0;
            recordName = "lg";
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (Throwable t) {
            }
        }

        if (gameType == 8 || deleteAll) {
            progressFlags &= ~0x4;
            recordSizeC = 0;
            recordName = "ml";
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch (Throwable t) {
            }
        }

        saveConfig();
    }

    private static void loadProgress() {
        byte[] save;
        int idx = 0;

        if (gameType == 7) {
            save = loadRecord("cup");
        } else if (gameType == 6) {
            save = loadRecord("lg");
        } else {
            save = loadRecord("ml");
        }

        selectedMode = (save[idx] & 0xF0) >> 4;
        flagsData[1] = save[idx++] & 0xF;
        roundIndex = save[idx++] & 0xFF;
        initRoundSetup();

        if (gameType == 7) {
            groupStage = save[idx++] == 15;
        }

        openResource("/o");
        loadResource(0, 23010);
        closeResource();
        teamNames = new String[teamCount];
        int i;

        for (i = 0; teamCount != i; i++) {
            int offset = (save[idx++] & 0xFF) << 8 | save[idx++] & 0xFF;
            teamEntries[i * 3] = offset;
            teamEntries[i * 3 + 1] = resourceBuffer[offset] & 0xFF;
            teamEntries[i * 3 + 2] = (resourceBuffer[offset + 113] & 0xFF) << 16 | (resourceBuffer[offset + 113 + 1] & 0xFF) << 8 | resourceBuffer[offset + 113 + 2] & 0xFF;
            teamNames[i] = readTeamName(offset);
        }

        loadTeamSlot(0, teamEntries[0]);
        releaseResources();

        if (gameType == 7) {
            if (!groupStage) {
                for (i = 0; teamCount != i; i++) {
                    teamStats[i << 1] = (short) (save[idx++] & 0xFF);
                }
            }
        } else if (gameType != 6) {
            for (i = 0; teamCount != i; i++) {
                otherDivision[i] = (save[idx++] & 0xFF) << 8 | save[idx++] & 0xFF;
            }

            if (save[idx++] == 15) {
                topDivision = true;
            }
        }

        if (gameType != 7 || groupStage) {
            for (i = 0; teamCount != i; i++) {
                short wins = (short) (save[idx++] & 0xFF);
                short draws = (short) (save[idx++] & 0xFF);
                short goalsFor = (short) ((save[idx++] & 0xFF) << 8 | save[idx++] & 0xFF);
                short goalsAgainst = (short) ((save[idx++] & 0xFF) << 8 | save[idx++] & 0xFF);
                int base = i << 3;
                teamStats[base + 1] = wins;
                teamStats[base + 2] = draws;
                teamStats[base + 4] = goalsFor;
                teamStats[base + 5] = goalsAgainst;
                teamStats[base + 3] = (short) (roundIndex - wins - draws);
                teamStats[base] = (short) (wins * 3 + draws);
                teamStats[base + 6] = (short) (goalsFor - goalsAgainst);
            }
        }

        int recordCount;

        if ((recordCount = save[idx++] & 0xFF) != 0) {
            playerRecords = new int[recordCount];

            for (i = 0; recordCount != i; i++) {
                playerRecords[i] = (save[idx++] & 0xFF) << 24 | (save[idx++] & 0xFF) << 16 | (save[idx++] & 0xFF) << 8 | save[idx++] & 0xFF;
            }
        }

        if (gameType == 7 && groupStage) {
            int quarter = teamCount >> 2;

            for (i = 0; quarter != i; i++) {
                int start = i << 2;
                sortRange(start, start + 4);
            }
            return;
        }

        if (gameType == 6 || gameType == 8) {
            sortRange(0, teamCount);
        }
    }

    public static final void drawFrameBackground(int x, int y, int align) {
        if ((align & Graphics.RIGHT) != 0) {
            x -= 176;
        } else if ((align & Graphics.HCENTER) != 0) {
            x -= 176 >> 1;
        }

        if ((align & Graphics.BOTTOM) != 0) {
            y -= 108;
        } else if ((align & Graphics.VCENTER) != 0) {
            y -= 108 >> 1;
        }

        graphics.setColor(2236962);
        graphics.fillRect(x, y, 176, 108);
        graphics.setColor(4473924);

        for (int i = 0; i < 106; i += 2) {
            graphics.fillRect(x, y + i, 176, 1);
        }

        graphics.setColor(14535884);
        graphics.fillRect(x, y, 176, 2);
        graphics.fillRect(x, y + 108 - 2, 176, 2);
    }

    private static byte[] buildGroupPairs(int pairs) {
        int groupCount = pairs >> 1;
        byte[] result = new byte[pairs << 1];
        System.arraycopy(buildPairTable(2), 0, result, 0, 4);

        for (int i = 1; groupCount != i; i++) {
            for (int j = 0; 4 != j; j++) {
                result[(i << 2) + j] = (byte) (result[j] + (i << 2));
            }
        }

        return result;
    }

    private static byte[] buildKnockoutPairs(int blockSize) {
        int i = pairCount << 1;
        byte[] indices = new byte[i];
        int winsNeeded;

        if (selectedMode != 3) {
            winsNeeded = roundIndex - 3;
        } else {
            winsNeeded = roundIndex;
        }

        int blockStart = 0;
        int idx = 0;

        while (i != idx) {
            for (int j = 0; blockSize != j; j++) {
                int slot = blockStart + j;

                if (!eliminated && teamStats[slot << 1] == winsNeeded || eliminated && teamStats[slot << 1] >= winsNeeded) {
                    indices[idx] = (byte) slot;
                    idx++;
                }
            }

            blockStart += blockSize;
        }

        return indices;
    }

    public static final boolean keepGroupQualifiers() {
        int offset;

        if (standings[0] == 0) {
            offset = 0;
        } else {
            if (standings[1] != 0) {
                return false;
            }
            offset = 1;
        }

        flagsData[4] = 0;
        int count = teamCount >> 1;
        int[] qualifiers = new int[count];
        int idx = 0;

        for (int i = 0; i < teamCount; i += 8) {
            qualifiers[idx] = standings[i + offset];
            qualifiers[idx + 1] = standings[i + 5 - offset];
            qualifiers[idx + (count >> 1)] = standings[i + 1 - offset];
            qualifiers[idx + (count >> 1) + 1] = standings[i + 4 + offset];
            idx += 2;
        }

        String[] newNames = new String[count];
        int[] newData = new int[count * 3];
        int writeIdx = 0;

        for (int i2 = 0; i2 < count; i2++) {
            int slot = qualifiers[i2];
            newNames[i2] = teamNames[slot];
            int srcIdx = slot * 3;
            newData[writeIdx++] = teamEntries[srcIdx];
            newData[writeIdx++] = teamEntries[srcIdx + 1];
            newData[writeIdx++] = teamEntries[srcIdx + 2];
        }

        teamNames = newNames;
        teamEntries = newData;
        teamCount = count;
        teamStats = new short[count << 1];
        groupStage = false;
        return true;
    }

    /**
     * Knockout round: records both scores, and the winner gets a point in its win count. The
     * player's winner is the side in bit 0 of GameEngine.frameCounter, set at full time or after
     * the shoot-out.
     */
    private static void playKnockoutRound() {
        teamStats[1] = (short) GameEngine.scoreBoard[0];
        teamStats[(pairData[1] << 1) + 1] = (short) GameEngine.scoreBoard[1];

        if ((GameEngine.frameCounter & 1) == 0) {
            teamStats[0]++;
        } else {
            teamStats[pairData[1] << 1]++;
            eliminated = true;
        }

        updatePlayerRecords();

        for (int i = 1; pairCount != i; i++) {
            byte teamA = pairData[i << 1];
            byte teamB = pairData[(i << 1) + 1];
            int[] result = computeMatchup(teamA, teamB);
            teamStats[(teamA << 1) + 1] = (short) result[0];
            teamStats[(teamB << 1) + 1] = (short) result[1];

            if (result[0] > result[1]) {
                teamStats[teamA << 1]++;
            } else {
                teamStats[teamB << 1]++;
            }

            addScorerRecords(result, teamA, teamB);
        }

        if (!eliminated) {
            roundIndex++;
        }

        sortRecordsByGoals();
        compactPlayerRecords(false);
    }

    private static void drawBracketRoute(int baseX, int baseY, int spread, int teamIndex, int maxDepth, boolean leftToRight) {
        short wins;

        if ((wins = teamStats[teamIndex << 1]) > 0) {
            graphics.setColor(16711680);

            for (int i = 0; i < wins; i++) {
                if (i >= maxDepth) {
                    if (!leftToRight) {
                        graphics.fillRect(baseX, baseY, 29, 1);
                    } else {
                        graphics.fillRect(baseX - 29, baseY, 29, 1);
                    }
                } else {
                    if (leftToRight) {
                        baseX -= 7;
                    }

                    graphics.fillRect(baseX, baseY, 7, 1);
                    if (!leftToRight) {
                        baseX += 7;
                    }

                    if ((teamIndex & 1 << i) != 0) {
                        graphics.drawLine(baseX, baseY, baseX, baseY - spread);
                        baseY -= spread;
                    } else {
                        graphics.drawLine(baseX, baseY, baseX, baseY + spread);
                        baseY += spread;
                    }

                    spread <<= 1;
                }
            }
        }
    }

    public static final void drawBracket(int baseX, int baseY, int nodeIndex, int levelIndex, int maxDepth, boolean leftToRight) {
        int half = 96 >> levelIndex;
        int topY = baseY - (half >> 1);
        int botY = baseY + (half >> 1);
        graphics.setColor(6710886);
        graphics.drawLine(baseX, topY, baseX, botY);

        if (!leftToRight) {
            baseX -= 7;
        }

        graphics.fillRect(baseX, topY, 7, 1);
        graphics.fillRect(baseX, botY, 7, 1);

        if (leftToRight) {
            baseX += 7;
        }

        nodeIndex <<= 1;

        if (++levelIndex >= maxDepth) {
            if (leftToRight) {
                nodeIndex += 1 << maxDepth;
            }

            drawBracketRoute(baseX, topY, half >> 1, nodeIndex, maxDepth, leftToRight);
            drawBracketRoute(baseX, botY, half >> 1, nodeIndex + 1, maxDepth, leftToRight);

            if (!leftToRight) {
                baseX -= 19;
            }

            int topBoxY = topY - 6;
            int bottomBoxY = botY - 6;
            graphics.setColor(15658734);
            graphics.drawRect(baseX, topBoxY, 18, 12);
            graphics.drawRect(baseX, bottomBoxY, 18, 12);
            ListScreen.drawColorBox(baseX + 1, topBoxY + 1, teamEntries[nodeIndex * 3 + 1], 0);
            ListScreen.drawColorBox(baseX + 1, bottomBoxY + 1, teamEntries[(nodeIndex + 1) * 3 + 1], 0);
            return;
        }

        drawBracket(baseX, topY, nodeIndex, levelIndex, maxDepth, leftToRight);
        drawBracket(baseX, botY, nodeIndex + 1, levelIndex, maxDepth, leftToRight);
    }

    // Round-robin pairing rotated by the current round
    private static byte[] buildPairTable(int count) {
        int teamCount = count << 1;
        byte[] firstTeams = new byte[count];
        byte[] secondTeams = new byte[count];
        byte[] result = new byte[teamCount];
        byte nextTeam = (byte) (roundIndex + 1);
        firstTeams[0] = 0;

        for (int i = 1; i < count; i++) {
            firstTeams[i] = nextTeam++;

            if (nextTeam == teamCount) {
                nextTeam = 1;
            }
        }

        for (int i = count; i-- > 0;) {
            secondTeams[i] = nextTeam++;

            if (nextTeam == teamCount) {
                nextTeam = 1;
            }
        }

        for (int i = 0; i < count; i++) {
            result[i << 1] = firstTeams[i];
            result[(i << 1) + 1] = secondTeams[i];
        }

        return result;
    }

    private static int writeStats(byte[] output, int offset) {
        for (int i = 0; teamCount != i; i++) {
            output[offset++] = (byte) teamStats[(i << 3) + 1];
            output[offset++] = (byte) teamStats[(i << 3) + 2];
            output[offset++] = (byte) (teamStats[(i << 3) + 4] >> 8);
            output[offset++] = (byte) teamStats[(i << 3) + 4];
            output[offset++] = (byte) (teamStats[(i << 3) + 5] >> 8);
            output[offset++] = (byte) teamStats[(i << 3) + 5];
        }

        return offset;
    }

    /**
     * Moves to the next season in game type 8 by trading the teams at the chosen table positions
     * with their bench replacements. When one of the pair is team 0, every team except those two
     * is traded and topDivision flips.
     */
    private static void startNextSeason() {
        if (topDivision && 0 == standings[0]) {
            return;
        }

        int firstTraded;
        if (topDivision) {
            firstTraded = 14;
        } else {
            firstTraded = 0;
        }

        byte slotA = standings[firstTraded];
        byte slotB = standings[firstTraded + 1];
        boolean tradeOthers = 0 == slotA || 0 == slotB;

        if (tradeOthers) {
            topDivision = !topDivision;
        }

        openResource("/o");
        loadResource(0, 23010);
        closeResource();
        int idx = 0;

        for (int i = 0; i < teamCount; i++) {
            int previousTeam = teamEntries[idx];
            boolean benchSwap = tradeOthers ^ (slotA == i || slotB == i);

            if (benchSwap) {
                int benchTeam = otherDivision[i];
                teamEntries[idx++] = benchTeam;
                teamEntries[idx++] = resourceBuffer[benchTeam] & 0xFF;
                teamEntries[idx++] = (resourceBuffer[benchTeam + 113] & 0xFF) << 16 | (resourceBuffer[benchTeam + 113 + 1] & 0xFF) << 8 | resourceBuffer[benchTeam + 113 + 2] & 0xFF;
                teamNames[i] = readTeamName(benchTeam);
                otherDivision[i] = previousTeam;
            } else {
                idx += 3;
            }

            standings[i] = (byte) i;
        }

        releaseResources();
        roundIndex = 0;
        teamStats = new short[128];
        playerRecords = null;
    }

    // Applies saved player states and replaces unavailable starters with fitting substitutes
    private static void applyRoster() {
        if (playerRecords != null) {
            int teamKey = teamEntries[0];
            int n = playerRecords.length;

            while (n-- > 0) {
                int entry;
                byte flags;

                if (((entry = playerRecords[n]) & 0xFFFF0) >> 4 == teamKey && (flags = (byte) ((entry & 0x700000) >> 20)) != 0) {
                    int playerId = entry & 0xF;
                    int s = 16;

                    while (s-- > 0) {
                        UnitSprite player = players[s];

                        if (playerId == player.id) {
                            player.cardFlags = flags;

                            if ((flags & 4) != 4 && (flags & 3) != 3) {
                                break;
                            }

                            player.inactive = true;
                            break;
                        }
                    }
                }
            }
        }

        int formation = getFormationTile(teamSlots[0][2]);
        int statStart = formation << 5;

        for (int starter = 0; starter < 11; starter++) {
            if (players[starter].inactive) {
                int roleMask = 0;

                for (int pass = 0; pass < 3; pass++) {
                    if (pass == 0) {
                        if (starter == 0) {
                            roleMask = 1;
                        } else {
                            roleMask = 1 << formationPositions[statStart + starter * 3 - 1];
                        }
                    } else if (pass == 1) {
                        if ((roleMask & 0xC0) != 0) {
                            roleMask = 192;
                        } else if ((roleMask & 0x38) != 0) {
                            roleMask = 56;
                        } else {
                            roleMask = 6;
                        }
                    } else {
                        roleMask = -1;
                    }

                    for (int sub = 11; sub < 16; sub++) {
                        UnitSprite bench;

                        if (!(bench = players[sub]).inactive && (bench.roleMask & roleMask) != 0) {
                            swapPlayers(starter, sub);
                            pass = 3;
                            break;
                        }
                    }
                }
            }
        }
    }

    public static final void compactPlayerRecords(boolean filterInactive) {
        if (playerRecords == null) {
            return;
        }

        int entryCount = playerRecords.length;
        int count = 0;

        for (int i = 0; i < entryCount; i++) {
            int entry = playerRecords[i];
            byte flags;

            if (filterInactive && ((flags = (byte) ((entry & 0x700000) >> 20)) & 0x4) != 4 && (flags & 0x3) != 3) {
                entry &= ~0x700000;
            }

            if ((entry & ~0xFFFFF) != 0) {
                playerRecords[count++] = entry;
            }
        }

        int[] newList = new int[count];
        System.arraycopy(playerRecords, 0, newList, 0, count);
        playerRecords = newList;
    }

    private static void updatePlayerRecords() {
        int teamA = teamSlots[0][0];
        int teamB = teamSlots[1][0];
        int goalCount;

        if (GameEngine.goalScorers[0] != null) {
            goalCount = GameEngine.scoreBoard[0] + GameEngine.scoreBoard[1];
        } else {
            goalCount = 0;
        }

        for (int entry = 0; goalCount + 16 != entry; entry++) {
            int recordKey;
            int update;

            if (entry < 16) {
                int flags;

                if ((flags = players[entry].cardFlags) == 0) {
                    continue;
                }

                recordKey = (teamA << 4) + players[entry].id;
                int storedFlags;

                if ((flags & 0x4) != 4 && (flags & 0x3) != 3) {
                    if ((flags & 0x10) != 0) {
                        storedFlags = 4;
                    } else {
                        if ((flags & 0x1) != 0) {
                            flags |= 0x2;
                        }

                        if ((flags & 0x8) != 0) {
                            storedFlags = flags | 0x1;
                        } else {
                            storedFlags = flags & ~0x1;
                        }
                    }
                } else {
                    storedFlags = 0;
                }

                update = (storedFlags & ~0x18) << 20;
            } else {
                UnitSprite scorer;

                if ((scorer = GameEngine.goalScorers[entry - 16]).side == 0) {
                    recordKey = (teamA << 4) + scorer.id;
                } else {
                    recordKey = (teamB << 4) + scorer.id;
                }

                update = 8388608;
            }

            if (playerRecords != null) {
                int entryCount;
                int i1 = entryCount = playerRecords.length;

                while (i1-- > 0) {
                    int existing = playerRecords[i1] & 0xFFFFF;

                    if (existing != recordKey) {
                        continue;
                    }

                    if (entry < 16) {
                        playerRecords[i1] &= ~0x700000;
                        playerRecords[i1] |= update;
                    } else {
                        playerRecords[i1] += update;
                    }

                    break;
                }

                if (i1 < 0) {
                    int[] oldList = playerRecords;
                    playerRecords = new int[entryCount + 1];
                    System.arraycopy(oldList, 0, playerRecords, 0, entryCount);
                    playerRecords[entryCount] = update | recordKey;
                }
                continue;
            }

            (playerRecords = new int[1])[0] = update | recordKey;
        }
    }

    private static void addScorerRecords(int[] matchResults, int slotA, int slotB) {
        if (matchResults[0] == 0 && matchResults[1] == 0) {
            return;
        }

        int entryCount;

        if (playerRecords == null) {
            entryCount = 0;
        } else {
            entryCount = playerRecords.length;
        }

        int keyA = teamEntries[slotA * 3];
        int keyB = teamEntries[slotB * 3];

        for (int i = 0; i < 6; i++) {
            int goals;

            if ((goals = matchResults[i + 2]) != 0) {
                int targetKey;

                if (i < 3) {
                    targetKey = (keyA << 4) + 10 - i;
                } else {
                    targetKey = (keyB << 4) + 10 - (i - 3);
                }

                int j;

                for (j = 0; j < entryCount; j++) {
                    int existingKey = playerRecords[j] & 0xFFFFF;

                    if (existingKey == targetKey) {
                        playerRecords[j] += goals << 23;
                        break;
                    }
                }

                if (j == entryCount) {
                    int[] oldList = playerRecords;
                    entryCount++;
                    playerRecords = new int[entryCount];

                    if (j != 0) {
                        System.arraycopy(oldList, 0, playerRecords, 0, j);
                    }

                    playerRecords[j] = targetKey | goals << 23;
                }
            }
        }
    }

    private static void sortRecordsByGoals() {
        if (playerRecords == null) {
            return;
        }

        int i = playerRecords.length;

        while (i-- > 1) {
            int goals = playerRecords[i] >>> 23;
            int j = i;

            while (j-- > 0) {
                int otherGoals = playerRecords[j] >>> 23;

                if (goals > otherGoals) {
                    goals = otherGoals;
                    int swap = playerRecords[i];
                    playerRecords[i] = playerRecords[j];
                    playerRecords[j] = swap;
                }
            }
        }
    }

    public static final void startBanner(String text, int type) {
        bannerText = text;
        bannerType = type;

        switch (type) {
            case 1:
            case 2:
                bannerTimer = 36;
                return;
            case 3:
                bannerTimer = 81;
                return;
            default:
                bannerTimer = 36 + targetFps;
                return;
        }
    }

    public static final void drawBanner(int centerY, boolean holdWhenPaused) {
        if (0 == bannerTimer) {
            return;
        }

        int offset;

        if (bannerType == 3) {
            offset = 36;
        } else {
            offset = 0;
        }

        if (bannerTimer - offset <= 36) {
            int barHeight;

            switch (bannerType) {
                case 1:
                    barHeight = 21;
                    break;
                case 3:
                    barHeight = 26;
                    break;
                default:
                    barHeight = 17;
                    break;
            }

            if (bannerTimer - offset >= 32) {
                barHeight = (36 - bannerTimer + offset) * barHeight / 4;
            } else if (4 >= bannerTimer) {
                barHeight = bannerTimer * barHeight / 4;
            }

            int barY;
            int barBottom = (barY = 110 - (barHeight >> 1)) + barHeight;

            if (4 < bannerTimer && bannerTimer - offset < 32) {
                int animWidth;

                if (bannerTimer - offset >= 27) {
                    animWidth = (32 - bannerTimer + offset << 7) / 5;
                } else if (9 < bannerTimer) {
                    animWidth = 128;
                } else {
                    animWidth = (bannerTimer - 4 << 7) / 5;
                }

                graphics.setColor(13421772);
                graphics.fillRect(176 - animWidth, barY - 1, animWidth, 1);
                graphics.fillRect(176 - animWidth + 2, barY - 3, animWidth, 1);
                graphics.fillRect(0, barBottom, animWidth, 1);
                graphics.fillRect(0, barBottom + 2, animWidth - 2, 1);
                graphics.setColor(13369361);
                graphics.fillRect(176 - animWidth + 1, barY - 2, animWidth, 1);
                graphics.fillRect(0, barBottom + 1, animWidth - 1, 1);

                if (9 < bannerTimer && bannerTimer - offset < 27) {
                    switch (bannerType) {
                        case 1:
                            setFont(fontSmall, charMapB);
                            drawText("G O A L !", 88, 110, 3);
                            setFont(fontBig, charMapA);
                            break;
                        case 3: {
                            int topY = barY + (fontLineHeight | 1);
                            int bottomY = barBottom - 1 - fontLineHeight;
                            graphics.drawImage(imageFlagA, 15, topY, 3);
                            graphics.drawImage(imageFlagB, 161, bottomY, 3);
                            drawText(shortNames[0], 30, topY, 6);
                            drawText(shortNames[2], 146, bottomY, 10);
                            break;
                        }
                        case 4:
                            graphics.setColor(GameEngine.hudColor);
                            graphics.fillRect(84, 104, 8, 12);
                            graphics.setColor(0);
                            graphics.drawRect(83, 103, 9, 13);
                            break;
                        default:
                            setFont(fontSmall, charMapB);
                            drawText(bannerText, 88, 110, 3);
                            setFont(fontBig, charMapA);
                            break;
                    }
                }
            }
        }

        // The timer stops only while the game is paused and holdWhenPaused is true.
        if (!holdWhenPaused || !GameEngine.paused) {
            bannerTimer--;
        }
    }

    public static final void loadMatchAssets() {
        openResource("/n");
        imageSmallFlagSheet = loadImage(3225, 1982);
        GameEngine.createTeamIcons();
        releaseResources();
        openResource("/o");
        byte[] kitBuffer = new byte[66];
        int srcA = teamSlots[0][0] + 1 + leftSlot * 33;
        int srcB = teamSlots[1][0] + 1 + rightSlot * 33;

        if (teamSlots[0][0] == teamSlots[1][0]) {
            if (srcA >= srcB) {
                System.arraycopy(readResource(srcB, 33), 0, kitBuffer, 33, 33);

                if (srcA == srcB) {
                    System.arraycopy(kitBuffer, 33, kitBuffer, 0, 33);
                } else {
                    System.arraycopy(readResource(srcA, 33), 0, kitBuffer, 0, 33);
                }
            } else {
                System.arraycopy(readResource(srcA, 33), 0, kitBuffer, 0, 33);
                System.arraycopy(readResource(srcB, 33), 0, kitBuffer, 33, 33);
            }

            loadRecordBuffer(teamSlots[0][0] + 67, 45);
        } else if (teamSlots[0][0] > teamSlots[1][0]) {
            System.arraycopy(readResource(srcB, 33), 0, kitBuffer, 33, 33);
            System.arraycopy(readResource(srcA, 33), 0, kitBuffer, 0, 33);
            loadRecordBuffer(teamSlots[0][0] + 67, 45);
        } else {
            System.arraycopy(readResource(srcA, 33), 0, kitBuffer, 0, 33);
            loadRecordBuffer(teamSlots[0][0] + 67, 45);
            System.arraycopy(readResource(srcB, 33), 0, kitBuffer, 33, 33);
        }

        closeResource();
        openResource("/q");
        System.arraycopy(kitBuffer, 0, TeamKit.colors, 0, 9);
        System.arraycopy(kitBuffer, 33, TeamKit.colors, 9, 9);
        recordBuffer = kitBuffer;
        loadResource(854, 30995);
        GameEngine.iconSetC[0] = GameEngine.readImageFrames(47, 0, 33, 36);
        GameEngine.iconSetC[1] = GameEngine.readImageFrames(47, 33, 33, 36);
        GameEngine.rawRows[0] = GameEngine.readBytes(31849, 318);
        GameEngine.rawRows[1] = GameEngine.rawRows[0];
        releaseResources();
    }

    public static final void loadDemoAssets() {
        (GameEngine.iconSetA = new Image[1][])[0] = GameEngine.readImages(1622, 4643);
        GameEngine.sideBytes = GameEngine.readBytes(6265, 88);
        (GameEngine.iconSetB = new Image[3][])[2] = GameEngine.readImages(6353, 2091);
        loadRecordBuffer(8444, 6);
        GameEngine.iconSetB[1] = GameEngine.readImageFrames(44, 0, 3, 6);
        GameEngine.iconSetB[0] = GameEngine.readImageFrames(44, 3, 3, 6);
        GameEngine.tableBytes = GameEngine.readBytes(8450, 40);
        GameEngine.iconSetC = new Image[3][];
        GameEngine.rawRows = new byte[3][];
        GameEngine.iconSetC[2] = GameEngine.readImages(8490, 6661);
        GameEngine.rawRows[2] = GameEngine.readBytes(15151, 88);
    }

    public static final void initUnits() {
        openResource("/v");
        int i = 22;

        do {
            i--;
            GameEngine.unitSlots[i].initType(i);
        } while (0 != i);

        releaseResources();
    }

    public final void run() {
        long now = System.currentTimeMillis();
        if (leftHoldUntil > 0L && now >= leftHoldUntil) {
            keyReleased(-6);
            leftHoldUntil = 0L;
        }
        if (rightHoldUntil > 0L && now >= rightHoldUntil) {
            keyReleased(-7);
            rightHoldUntil = 0L;
        }
        repaint();

        long timer = frameStartMillis + 1000 / targetFps;

        do {
            Thread.yield();
        } while ((frameStartMillis = System.currentTimeMillis()) < timer);
    }

    public final void paint(Graphics graphics_) {
        if (graphics != graphics_) {
            graphics = graphics_;
            dirtyFlags |= 0x4;
        }

        if (++frameCounter % targetFps == 0) {
            dirtyFlags |= 0x10;
        }

        inputHistory[0] = inputState;
        inputHistory[3] = ~inputHistory[0];
        inputHistory[4] &= inputHistory[0];
        inputHistory[9] &= inputHistory[3];
        inputHistory[5] = 0;
        inputHistory[6] = 0;

        if (inputHistory[4] != 0) {
            if (inputHistory[4] != inputHistory[7]) {
                inputHistory[7] = inputHistory[4];
            } else if (inputHistory[8] < 6) {
                inputHistory[6] = inputHistory[7];
            }

            inputHistory[8] = 0;
            dirtyFlags |= 0x1;
        } else {
            inputHistory[8]++;

            if (inputHistory[8] == 6) {
                inputHistory[5] = inputHistory[7];
            }

            if (inputHistory[9] != 0) {
                dirtyFlags |= 0x1;
            }
        }

        int heldKeys;

        if ((heldKeys = inputHistory[0] & 0x1EF0F) != 0) {
            inputHistory[1] = heldKeys;
            inputHistory[2] = 14;
        } else if (inputHistory[2] != 0) {
            inputHistory[2]--;
        } else {
            inputHistory[1] = 0;
        }

        stateUpdate: {
            if (stateNext != stateCurrent) {
                new StringBuffer().append("Exit state: ").append(stateCurrent).toString();
                dirtyFlags |= 0x8;
                // Some states first show a loading marker for one frame before switching
                if (!exitFlag && (0x600eff0100470L & 1L << stateNext) != 0L) {
                    exitFlag = true;
                    graphics.drawImage(imageGlow, 175, 1, 24);
                    break stateUpdate;
                }

                exitFlag = false;

                switch (stateCurrent) {
                    case 0:
                        stringTable = readStringArray((char) (49 + flagsData[9]), 340);
                        ListScreen.setValue(67, 199);
                        ListScreen.setMode(2);
                        ListScreen.setLevel(67, 0);
                        saveVersion = 1;
                        saveConfig();
                        break;
                    case 2:
                        imageIntro = null;
                        imageIntroBody = null;
                        loadMenuAssets();
                        loadTeamScreenImages(true);
                        System.gc();
                        break;
                    case 3:
                        imageLogo = null;
                        System.gc();
                        break;
                    case 5:
                        statusMessage = null;
                        inputState = 0;
                        break;
                    case 11:
                        saveConfig();
                        break;
                    case 13:
                        if (stateNext == 59) {
                            releaseGameImages();
                        }
                        break;
                    case 17:
                    case 18:
                        menuItemPos = null;
                        break;
                    case 19:
                        menuItemPos = null;
                        break;
                    case 23:
                    case 47:
                        statusMessage = null;

                        if (inputMode == 0 && statePrevious != 4) {
                            resetToMenu(true);

                            if (demoMode) {
                                GameStateDisplay.pushState(stateNext);
                                stateNext = 21;
                            }
                        }
                        break;
                    case 24:
                        saveConfig();

                        if (gameType <= 5) {
                            imageStadiumThumbnails = null;
                            System.gc();
                        }
                        break;
                    case 25:
                        statusMessage = null;

                        if (inputMode == 0) {
                            if (gameType == 3) {
                                if (currentMenuData[menuSelection] != 25) {
                                    byte[] challengeSave;
                                    // The fkcp record: 0-1 are fields, 2-3 a 16-bit value, 4 the
                                    // team list, 5-6 the team offset, 7 the player slot and 8 a
                                    // flag.
                                    leftTeamList = (challengeSave = loadRecord("fkcp"))[4] & 0xFF;
                                    int playerTeam = ((challengeSave[5] & 0xFF) << 8) + (challengeSave[6] & 0xFF);
                                    int takerSlot = challengeSave[7] & 0xFF;
                                    openResource("/m");
                                    loadResource(1409, 821);
                                    int entryOffset = teamListOffsets[7] + 1;
                                    int opponentTeam = (resourceBuffer[entryOffset] & 0xFF) << 8 | resourceBuffer[entryOffset + 1] & 0xFF;
                                    releaseResources();
                                    openResource("/o");
                                    loadResource(0, 23010);
                                    closeResource();
                                    loadTeamSlot(0, playerTeam);
                                    loadTeamSlot(1, opponentTeam);
                                    releaseResources();
                                    reloadPalettes();
                                    loadTitleImage();
                                    imageFlagA = createFlag(imageFlagSheet, teamSlots[0][1], 17, 11, 9);
                                    imageFlagSheet = null;

                                    if (takerSlot >= 11) {
                                        if (takerSlot == 11) {
                                            pendingIndex = 0;
                                        } else {
                                            pendingIndex = 10;
                                        }

                                        swapPlayers(pendingIndex, takerSlot);
                                        GameEngine.freeKickTakerIndex = pendingIndex;
                                    } else {
                                        GameEngine.freeKickTakerIndex = takerSlot;
                                    }

                                    GameEngine.drillIndex = savedDrillIndex;
                                    GameEngine.attemptCount = savedAttemptCount;
                                    GameEngine.scoreSum = savedScoreSum;
                                    flagsData[1] = savedDifficulty;
                                }

                                break;
                            }

                            if (currentMenuData[menuSelection] == 25) {
                                deleteSave(false);
                                stateStack = 0L;
                                GameStateDisplay.pushState(4);
                                break;
                            }

                            loadProgress();
                        }
                        break;
                    case 26:
                        if (inputMode == 0 && selectedMode == 1) {
                            leftTeamList = 0;
                        }
                        break;
                    case 28:
                        imageFlagSheet = null;
                        releaseResources();
                        break;
                    case 29:
                    case 30:
                        if (inputMode == 0) {
                            messageId = stateTable[currentMenuData[menuSelection] * 3];
                            int rosterList;
                            switch (selectedMode) {
                                case 1:
                                    rosterList = 0;
                                    break;
                                case 4:
                                    rosterList = 8;
                                    break;
                                default:
                                    rosterList = -1;
                                    break;
                            }
                            leftTeamList = rosterList;
                            roundIndex = 0;
                        }
                        break;
                    case 31:
                        if (inputMode == 0) {
                            stateStack = 0L;
                            GameStateDisplay.pushState(4);
                        }

                        imageTrophy = null;
                        System.gc();
                        break;
                    case 32:
                        imageFlagSheet = null;
                        imageCompetitionFrames = null;
                        System.gc();
                        break;
                    case 33:
                        imageFlagSheet = null;
                        System.gc();
                        break;
                    case 34:
                        imageFlagSheet = null;
                        System.gc();
                        break;
                    case 35:
                        imageFlagSheet = null;
                        System.gc();
                        break;
                    case 37:
                        if (inputMode == 0) {
                            int teamSlotIndex;

                            if (!demoMode) {
                                teamSlotIndex = keyMap[selectionLimit << 1];
                            } else if (!demoTypeOne) {
                                teamSlotIndex = 9;
                            } else {
                                teamSlotIndex = 10;
                            }

                            if (teamSlots[0] == null) {
                                leftTeamList = teamSlotIndex;
                                break;
                            }

                            rightTeamList = teamSlotIndex;
                        }
                        break;
                    case 38:
                        imageFlagSheet = null;
                        System.gc();
                        break;
                    case 40:
                        if (inputMode == 0 && currentMenuData[menuSelection] == 65) {
                            GameEngine.resetMatch(3);
                        }
                        break;
                    case 42:
                        menuItemPos = null;
                        break;
                    case 43:
                        if (stateNext == 59) {
                            releaseGameImages();
                        }
                        break;
                    case 44:
                        ListScreen.setLocked(51, false);

                        if (inputMode == 1) {
                            GameEngine.updateKitFlags(true);
                            releaseGameImages();
                        }
                        break;
                    case 48: {
                        short currentItem;

                        if ((currentItem = currentMenuData[menuSelection]) != 57 && currentItem != 58 && currentItem != 0) {
                            stateStack = 0L;

                            if (demoMode) {
                                GameStateDisplay.pushState(stateNext);
                                stateNext = 21;
                            }

                            if (gameType > 5) {
                                if (gameType == 7 && !groupStage) {
                                    playKnockoutRound();
                                } else {
                                    playRound();
                                }

                                if (eliminated) {
                                    stateNext = 51;
                                    deleteSave(false);
                                }

                                GameStateDisplay.pushState(stateNext);
                                stateNext = 54;

                                if (!eliminated) {
                                    int seasonOver;
                                    if (roundIndex == roundLimit && (gameType != 8 || topDivision && standings[0] == 0)) {
                                        seasonOver = 1;
                                        deleteSave(false);

                                        if (gameType == 7 || standings[0] == 0) {
                                            GameStateDisplay.pushState(stateNext);
                                            stateNext = 49;
                                        }
                                    } else {
                                        seasonOver = 0;
                                        saveProgress();
                                    }

                                    int oldFlags = saveFlags;
                                    String unlockMsg = "";

                                    if (seasonOver != 0) {
                                        int titleWon;
                                        if (gameType != 7) {
                                            titleWon = standings[0] == 0 ? 1 : 0;
                                        } else if (selectedMode != 3) {
                                            titleWon = teamStats[0] == roundLimit - 3 ? 1 : 0;
                                        } else {
                                            titleWon = teamStats[0] == roundLimit ? 1 : 0;
                                        }

                                        if (titleWon != 0) {
                                            if ((saveFlags & 0x1) == 0 && flagsData[1] == 2) {
                                                saveFlags |= 0x1;
                                                ListScreen.setLevel(13, 4);
                                                unlockMsg = unlockMsg + stringTable[6] + '|';
                                            }

                                            messageId = 73;
                                        }
                                    } else if (roundIndex == roundLimit && gameType == 8) {
                                        if (!topDivision && (standings[0] == 0 || standings[1] == 0)) {
                                            divisionChange = true;
                                            messageId = 73;
                                            GameStateDisplay.pushState(stateNext);
                                            stateNext = 49;
                                        } else if (topDivision && (standings[15] == 0 || standings[14] == 0)) {
                                            divisionChange = true;
                                            messageId = 318;
                                            GameStateDisplay.pushState(stateNext);
                                            stateNext = 49;
                                        }
                                    }

                                    if (saveFlags != oldFlags) {
                                        messageText = stringTable[4] + '|' + unlockMsg;
                                    }
                                }

                                checkUnlocks();
                                resetToMenu(false);
                                loadNames();
                                break;
                            }

                            checkUnlocks();
                            resetToMenu(false);
                        }
                        break;
                    }
                    case 49:
                        if (divisionChange) {
                            divisionChange = false;
                        }

                        imageTrophy = null;
                        messageText = null;
                        System.gc();
                        break;
                    case 50:
                        messageText = null;
                        System.gc();
                        break;
                    case 51:
                        if (currentMenuData[menuSelection] == 63) {
                            stateStack = 0L;
                            GameStateDisplay.pushState(4);
                            startNextSeason();
                        }
                        break;
                    case 53:
                        if (inputMode == 0) {
                            if (currentMenuData[menuSelection] == 72) {
                                upsellFlag = true;
                                break;
                            }
                            firstRunFlag = 1;
                            ListScreen.setLevel(1, 5);
                            ListScreen.setLevel(18, 5);
                            saveConfig();
                        }
                        break;
                    case 58:
                        if (selectionLimit != flagsData[9]) {
                            stringTable = readStringArray((char) (49 + flagsData[9]), 340);
                            saveConfig();
                        }
                        break;
                    case 59:
                        if (inputMode == 1) {
                            if (gameType == 3 && GameEngine.takerChanged) {
                                GameEngine.nextState = 11;
                                GameEngine.takerChanged = false;
                                break;
                            }

                            if (gameType == 4) {
                                frameCounter = savedFrameCounter;
                                break;
                            }

                            if (currentMenuData[menuSelection] == 54) {
                                gameType = savedGameType;
                                firstRunFlag = 1;
                                ListScreen.setLevel(1, 5);
                                ListScreen.setLevel(18, 5);
                                saveConfig();
                                GameEngine.setupTiming();
                                GameEngine.resetMatch(0);
                                GameEngine.showOpponents(true, false);
                                GameEngine.nextState = 0;
                                break;
                            }

                            if (gameType == 2) {
                                GameEngine.showOpponents(false, true);
                            }
                            break;
                        }

                        if (currentMenuData[menuSelection] == 52) {
                            GameEngine.startReplay(false);
                        }
                        break;
                    case 60:
                        inputHistory[4] = 0;
                        AppMain.stopMusic();
                        break;
                    case 63:
                        statusMessage = null;
                        break;
                    case 64:
                        if (gameType > 5) {
                            selectedMode = 0;
                        }
                        break;
                    case 65:
                        statusMessage = null;
                        break;
                    case 66:
                        if (GameEngine.currentState != -1) {
                            releaseGameImages();
                        }
                        break;
                    case 67:
                        if (GameEngine.drillIndex < GameEngine.drillCount - 1) {
                            releaseGameImages();
                        }
                        break;
                    case 70:
                        if (currentMenuData[menuSelection] != 61 && currentMenuData[menuSelection] != 62) {
                            break;
                        }
                        stateStack = 0L;
                        break;
                    case 71:
                    case 72:
                        imageFlagSheet = null;
                        releaseResources();
                        recordTable = null;
                        break;
                    case 73:
                        if (inputMode == 0) {
                            resetToMenu(true);
                            stateStack = 0L;
                        }
                        break;
                    case 74:
                        imageTrophy = null;
                        System.gc();
                        break;
                    default:
                        break;
                }

                statePrevious = stateCurrent;
                new StringBuffer().append("Enter state: ").append(stateNext).toString();

                switch (stateCurrent = stateNext) {
                    case 0:
                        stringTable = namePool;
                        currentMenuData = stateMenuData[0];
                        ListScreen.setValue(67, 21);
                        ListScreen.setMode(0);
                        ListScreen.setLevel(67, 1);
                        ListScreen.initList(-1);
                        softKeyIndex = 33;
                        tooltipId = -1;
                        break;
                    case 1:
                        stateStack = 0L;
                        currentMenuData = stateMenuData[1];
                        ListScreen.initList(-1);
                        tooltipId = -1;
                        break;
                    case 2: {
                        openResource("/0");
                        imageIntro = loadImage(0, 243);
                        imageIntroBody = loadImage(243, 426);
                        releaseResources();
                        byte[] cnf;

                        if (midlet.getAppProperty("MIDlet-Version").hashCode() != (((cnf = loadRecord("cnf"))[0] & 0xFF) << 24) + ((cnf[1] & 0xFF) << 16) + ((cnf[2] & 0xFF) << 8) + (cnf[3] & 0xFF)) {
                            extraFlags = 0;
                            try {
                                RecordStore.deleteRecordStore("fgc");
                            } catch (Throwable th) {
                            }

                            try {
                                RecordStore.deleteRecordStore("fkc");
                            } catch (Throwable th) {
                            }

                            deleteSave(true);
                        } else {
                            saveVersion = cnf[4];
                            flagsData[9] = cnf[5];
                            flagsData[3] = cnf[6] >> 1 & 0x1;
                            flagsData[1] = cnf[6] >> 2 & 0x3;
                            flagsData[0] = cnf[6] >> 4 & 0x3;
                            firstRunFlag = cnf[7];
                            saveFlags = cnf[8] & 0xFF;
                            progressFlags = cnf[9];
                            recordSizeA = ((cnf[10] & 0xFF) << 8) + (cnf[11] & 0xFF);
                            recordSizeB = ((cnf[12] & 0xFF) << 8) + (cnf[13] & 0xFF);
                            recordSizeC = ((cnf[14] & 0xFF) << 8) + (cnf[15] & 0xFF);
                            trophyFlags = (short) (((cnf[16] & 0xFF) << 8) + (cnf[17] & 0xFF));
                            extraFlags = cnf[18];

                            if (!demoMode) {
                                if ((saveFlags & 0x1) != 0) {
                                    ListScreen.setLevel(13, 4);
                                }
                                if ((saveFlags & 0x2) != 0) {
                                    ListScreen.setLocked(74, false);
                                    ListScreen.setLocked(78, false);
                                }
                            }
                        }

                        System.gc();
                        menuOffset = -1;
                        timerDeadline = frameStartMillis + 1500L;
                        break;
                    }
                    case 3:
                        AppMain.playSound(10);
                        break;
                    case 4:
                        stateStack = 0L;

                        if (upsellMode) {
                            if (demoMode) {
                                currentMenuData = stateMenuData[5];
                            } else {
                                currentMenuData = stateMenuData[4];
                            }
                        } else if (demoMode) {
                            currentMenuData = stateMenuData[3];
                        } else {
                            currentMenuData = stateMenuData[2];
                        }

                        if (!demoMode && firstRunFlag == 0) {
                            ListScreen.setLevel(1, 53);
                        } else {
                            ListScreen.setLevel(1, 5);
                        }

                        ListScreen.initList(65);
                        tooltipId = -1;
                        flagsData[5] = 0;
                        flagsData[4] = 0;
                        gameType = -1;
                        selectedMode = -1;
                        leftPick = -1;
                        rightPick = -1;
                        leftTeamList = -1;
                        rightTeamList = -1;
                        imageFlagA = null;
                        imageFlagB = null;
                        imageFrames = null;
                        imageFramesAlt = null;
                        players = null;
                        teamSlots[0] = null;
                        teamSlots[1] = null;
                        teamEntries = null;
                        teamStats = null;
                        standings = null;
                        otherDivision = null;
                        playerRecords = null;
                        System.gc();
                        break;
                    case 5:
                        loadingStep = -1;

                        if (AppMain.getCurrentSoundId() >= 10) {
                            AppMain.stopMusic();
                        }

                        stateStack = 0L;
                        GameStateDisplay.pushState(60);

                        if (0 == gameType) {
                            statusMessage = stringTable[91] + ' ' + stringTable[92 + flagsData[1]] + '|' + stringTable[117] + ' ' + stringTable[226 + flagsData[0]];
                            break;
                        }

                        statusMessage = null;
                        break;
                    case 10:
                        if (gameType == 2) {
                            currentMenuData = stateMenuData[9];
                            upsellFlag = false;
                        } else {
                            if (stateStack == 0L) {
                                GameStateDisplay.pushState(4);
                                GameStateDisplay.pushState(65);
                                GameStateDisplay.pushState(37);
                                GameStateDisplay.pushState(38);

                                if (gameType == 3) {
                                    GameStateDisplay.pushState(66);
                                } else {
                                    GameStateDisplay.pushState(37);
                                    GameStateDisplay.pushState(38);
                                    GameStateDisplay.pushState(39);
                                }

                                reloadPalettes();
                            }

                            currentMenuData = stateMenuData[10];
                        }

                        ListScreen.initList(65);
                        softKeyIndex = 235;
                        tooltipId = 1;
                        break;
                    case 11:
                        if (gameType == -1) {
                            currentMenuData = stateMenuData[11];
                            ListScreen.initList(65);
                        } else {
                            if (gameType == 2) {
                                currentMenuData = stateMenuData[20];
                            } else if (gameType == 5) {
                                currentMenuData = stateMenuData[21];
                            } else {
                                currentMenuData = stateMenuData[19];
                            }

                            ListScreen.initList(-1);
                            dirtyFlags |= 0xD0;
                        }

                        tooltipId = 1;
                        break;
                    case 13:
                        if (statePrevious == 59) {
                            reloadAssets(false);
                        }

                        if (namePool != null && nameCache != null) {
                            currentMenuData = stateMenuData[39];
                        } else {
                            currentMenuData = stateMenuData[40];
                        }

                        ListScreen.initList(65);
                        tooltipId = 1;
                        break;
                    case 14:
                    case 15:
                    case 16:
                        if (stateCurrent == 16) {
                            currentMenuData = stateMenuData[42];
                            selectionLimit = 74;
                        } else if (stateCurrent == 14) {
                            currentMenuData = stateMenuData[41];
                            selectionLimit = 118;
                        } else {
                            currentMenuData = stateMenuData[43];
                            selectionLimit = 195;
                        }

                        ListScreen.initList(65);
                        tooltipId = 1;
                        break;
                    case 17:
                    case 18:
                        menuItemPos = new int[7];

                        if (stateCurrent == 18) {
                            selectionLimit = infoHelpPages[(menuSelection << 1) + 1];
                            setupMenuItem(0, infoHelpPages[menuSelection << 1], 58, 130, selectionLimit, true);
                            messageId = 192;
                        } else {
                            selectionLimit = modeHelpPages[(menuSelection << 1) + 1];
                            setupMenuItem(0, modeHelpPages[menuSelection << 1], 58, 130, selectionLimit, true);
                            messageId = 119;
                        }

                        softKeyIndex = -1;
                        tooltipId = 1;
                        break;
                    case 19:
                        menuItemPos = new int[7];
                        setupMenuItem(0, helpTextIds[menuSelection], 56, 70, 0, false);
                        softKeyIndex = -1;
                        tooltipId = 1;
                        break;
                    case 20:
                        pageIndex = 0;
                        menuSelection = 0;
                        softKeyIndex = -1;
                        tooltipId = 1;
                        ListScreen.setVisibleStart(0);
                        break;
                    case 21:
                    case 22: {
                        menuCount = 0;
                        menuItemPos = new int[7];
                        int id;

                        if (stateCurrent == 22) {
                            id = 133;
                            softKeyIndex = -1;
                            tooltipId = 1;
                        } else if ((stateStack & 0x7FL) == statePrevious) {
                            id = 131;
                            softKeyIndex = -1;
                            tooltipId = 1;
                        } else {
                            softKeyIndex = 235;
                            if (demoUrl == null) {
                                id = 131;
                                tooltipId = -1;
                            } else {
                                id = 129;
                                if (statePrevious == 23) {
                                    tooltipId = 99;
                                } else {
                                    tooltipId = 272;
                                }
                            }
                        }

                        setupMenuItem(0, id, 65, 130, 0, true);
                        break;
                    }
                    case 23:
                    case 47: {
                        currentMenuData = stateMenuData[12];
                        int id;

                        if (stateCurrent == 23) {
                            ListScreen.setLevel(11, 62);
                            messageId = 99;
                            if (gameType == 3) {
                                id = 22;
                            } else {
                                id = 100;
                            }
                        } else {
                            ListScreen.setLevel(11, 4);
                            messageId = 221;
                            if (gameType == 3) {
                                id = 27;
                            } else {
                                id = 262;
                            }
                        }

                        if (gameType == 3) {
                            statusMessage = stringTable[id];
                        } else if (gameType != -1 && (gameType != 2 || upsellFlag) && gameType != 5 && !demoMode) {
                            if (gameType != 0 && gameType != 1 && !upsellFlag) {
                                statusMessage = stringTable[id].replace('*', ' ');
                            } else {
                                statusMessage = stringTable[id].substring(0, stringTable[id].lastIndexOf('*')).replace('*', ' ');
                            }
                        } else {
                            statusMessage = stringTable[id].substring(0, stringTable[id].indexOf('*'));
                        }

                        textBoxHeight = textHeight(statusMessage) + 10;

                        if (statePrevious != 59) {
                            ListScreen.initList(65 + textBoxHeight + 8);
                        } else {
                            ListScreen.initList(-1);
                            menuTop += textBoxHeight + 8 >> 1;
                        }

                        tooltipId = 1;
                        break;
                    }
                    case 24:
                        if (gameType > 5) {
                            currentMenuData = stateMenuData[7];
                        } else {
                            currentMenuData = stateMenuData[6];
                            openResource("/k");
                            imageStadiumThumbnails = loadImage(0, 3083);
                            releaseResources();
                        }

                        ListScreen.initList(65);
                        tooltipId = 1;
                        softKeyIndex = 235;
                        break;
                    case 25:
                        currentMenuData = stateMenuData[29];
                        if (gameType == 3) {
                            messageId = 14;
                            ListScreen.setValue(25, 39);
                            ListScreen.setLevel(25, 37);
                            ListScreen.setLevel(26, 5);
                            byte[] challengeSave;
                            savedDrillIndex = (challengeSave = loadRecord("fkcp"))[0] & 0xFF;
                            savedAttemptCount = challengeSave[1] & 0xFF;
                            savedScoreSum = ((challengeSave[2] & 0xFF) << 8) + (challengeSave[3] & 0xFF);
                            savedDifficulty = challengeSave[8] & 0xFF;
                            statusMessage = stringTable[12] + ' ' + (savedDrillIndex + 1) + " - " + stringTable[34] + ' ' + savedAttemptCount + '|' + stringTable[30] + ' ' + savedScoreSum + " - " + stringTable[16] + ' ' + stringTable[17 + savedDifficulty];
                        } else {
                            setCompetitionTitle();
                            byte[] modeBytes;

                            if (gameType == 7) {
                                modeBytes = loadRecord("cup");
                            } else if (gameType == 6) {
                                modeBytes = loadRecord("lg");
                            } else {
                                modeBytes = loadRecord("ml");
                            }

                            savedRoundLimit = (byte) ((modeBytes[0] & 0xF0) >> 4);
                            savedSelected = modeBytes[0] & 0xF;
                            roundIndex = modeBytes[1] & 0xFF;

                            if (gameType == 7) {
                                groupStage = modeBytes[2] == 15;
                                switch (savedRoundLimit) {
                                    case 1:
                                        titleTextId = 82;
                                        break;
                                    case 2:
                                        titleTextId = 78;
                                        break;
                                    case 3:
                                        titleTextId = 79;
                                        break;
                                    default:
                                        titleTextId = 81;
                                        break;
                                }
                            } else if (savedRoundLimit == 1) {
                                if (gameType == 6) {
                                    titleTextId = 231;
                                } else {
                                    titleTextId = 286;
                                }
                            } else if (gameType == 6) {
                                titleTextId = 54;
                            } else {
                                titleTextId = 284;
                            }

                            if (gameType == 7) {
                                ListScreen.setValue(25, 233);
                                if (groupStage) {
                                    ListScreen.setLevel(26, 34);
                                } else {
                                    ListScreen.setLevel(26, 32);
                                }
                            } else if (gameType == 8 && roundIndex == 15) {
                                ListScreen.setValue(25, 234);
                                ListScreen.setLevel(26, 51);
                            } else {
                                ListScreen.setValue(25, 234);
                                ListScreen.setLevel(26, 33);
                            }

                            teamSlots[0] = null;
                            statusMessage = stringTable[titleTextId] + " - " + stringTable[86] + ' ' + String.valueOf(roundIndex + 1) + '|' + stringTable[91] + ' ' + stringTable[92 + savedSelected];
                        }

                        ListScreen.initList(65);
                        menuSelection = 1;
                        softKeyIndex = 235;
                        tooltipId = 1;
                        break;
                    case 26:
                        roundIndex = 0;
                        selectedMode = -1;
                        setCompetitionTitle();
                        leftTeamList = -1;
                        if (gameType != 7) {
                            currentMenuData = stateMenuData[31];
                        } else {
                            currentMenuData = stateMenuData[30];
                        }
                        ListScreen.initList(65);
                        tooltipId = 1;
                        break;
                    case 27:
                        setCompetitionTitle();
                        currentMenuData = stateMenuData[34];
                        ListScreen.initList(65);
                        tooltipId = 1;
                        break;
                    case 28:
                        softKeyIndex = -1;
                        tooltipId = 1;
                        openResource("/n");
                        imageFlagSheet = loadImage(0, 3225);
                        releaseResources();
                        openResource("/o");
                        loadResource(0, 23010);
                        closeResource();
                        openResource("/p");
                        loadRecordBuffer(0, 27514);
                        closeResource();
                        break;
                    case 29:
                    case 30:
                        leftTeamList = -1;

                        if (stateCurrent == 30) {
                            currentMenuData = stateMenuData[33];
                        } else {
                            currentMenuData = stateMenuData[32];
                        }

                        ListScreen.initList(65);
                        tooltipId = 1;
                        selectionLimit = 0;
                        break;
                    case 31:
                        softKeyIndex = 272;
                        tooltipId = 1;
                        loadTrophyImage(false);
                        startBanner(stringTable[messageId], 2);
                        initRoundSetup();
                        teamEntries[0] = teamSlots[0][0];
                        teamEntries[1] = teamSlots[0][1];
                        teamEntries[2] = teamSlots[0][3];
                        (teamNames = new String[teamCount])[0] = shortNames[1];
                        setupRoster();
                        break;
                    case 32:
                        softKeyIndex = 235;
                        tooltipId = 1;
                        loadTitleImage();
                        openResource("/k");
                        imageCompetitionFrames = loadImage(8098, 1227);
                        releaseResources();
                        System.gc();
                        break;
                    case 33:
                        scrollStart = 0;

                        if (gameType == 6) {
                            selectionLimit = 6;
                        } else {
                            selectionLimit = 5;
                        }

                        scrollEnd = scrollStart + selectionLimit;
                        tooltipId = 1;

                        if (gameType == 8 && roundIndex == 15 && pairCount == 0) {
                            softKeyIndex = -1;
                        } else {
                            softKeyIndex = 235;
                        }

                        loadTitleImage();
                        break;
                    case 34:
                        menuSelection = 0;
                        scrollStart = 0;
                        softKeyIndex = 235;
                        tooltipId = 1;
                        loadTitleImage();
                        break;
                    case 35: {
                        if (roundIndex != roundLimit && !eliminated) {
                            softKeyIndex = 235;
                        } else {
                            softKeyIndex = -1;
                        }

                        if (stateStack != 0L) {
                            if (roundIndex != roundLimit) {
                                if (gameType == 7) {
                                    int blockSize;

                                    if (groupStage) {
                                        pairCount = teamCount >> 1;
                                        blockSize = -1;
                                    } else {
                                        int shift = roundLimit - roundIndex - 1;
                                        int groupSize;

                                        if (selectedMode == 3) {
                                            groupSize = 1 << roundIndex + 1;
                                        } else {
                                            groupSize = 1 << roundIndex - 3 + 1;
                                        }

                                        pairCount = (byte) (1 << shift);
                                        blockSize = groupSize;
                                    }

                                    pairData = new byte[pairCount << 1];

                                    if (!groupStage) {
                                        pairData = buildKnockoutPairs(blockSize);
                                    } else {
                                        pairData = buildGroupPairs(pairCount);
                                    }
                                } else {
                                    if (gameType == 6) {
                                        pairCount = 16;
                                    } else {
                                        pairCount = 8;
                                    }

                                    pairData = new byte[pairCount << 1];
                                    pairData = buildPairTable(pairCount);
                                }
                            }

                            tooltipId = 1;
                        } else {
                            tooltipId = -1;
                        }

                        scrollStart = 0;
                        scrollEnd = 8;
                        loadTitleImage();
                        break;
                    }
                    case 37:
                        GameStateDisplay.initRegionSelect();
                        break;
                    case 38: {
                        softKeyIndex = 235;
                        tooltipId = 1;

                        if (rightPick != -1) {
                            if (gameType == 2) {
                                menuSelection = leftPick;
                                leftPick = -1;
                                teamSlots[0] = null;
                                imageFlagA = null;
                            } else {
                                menuSelection = rightPick;
                            }
                            rightPick = -1;
                            teamSlots[1] = null;
                            imageFlagB = null;
                        } else if (leftPick != -1 && rightTeamList == -1) {
                            menuSelection = leftPick;
                            leftPick = -1;
                            teamSlots[0] = null;
                            imageFlagA = null;
                        } else {
                            menuSelection = 0;
                        }

                        if (leftPick == -1) {
                            messageId = 268;
                            loadTeamList(leftTeamList);
                        } else {
                            messageId = 267;
                            loadTeamList(rightTeamList);
                        }

                        pageCount = rosterSize / 8;
                        if (rosterSize % 8 != 0) {
                            ++pageCount;
                        }

                        int visiblePages;
                        if (!demoMode) {
                            visiblePages = pageCount;
                        } else {
                            visiblePages = 1;
                        }

                        if (visiblePages > 4) {
                            if ((scrollStart = menuSelection / 8 << 3) + 32 > rosterSize) {
                                scrollStart = visiblePages - 4 << 3;
                            }
                        } else {
                            scrollStart = 0;
                        }

                        if ((scrollEnd = scrollStart + 32) > rosterSize) {
                            scrollEnd = rosterSize;
                        }

                        loadTitleImage();
                        break;
                    }
                    case 39:
                        if (players == null) {
                            selectorSlot = 1;
                            leftSlot = 0;
                            rightSlot = 1;
                        }

                        if (imageFrames == null) {
                            openResource("/o");
                            imageFrames = new Image[4];
                            imageFramesAlt = new Image[4];
                            recordBuffer = new byte[132];
                            int homeOffset = teamSlots[0][0] + 1;
                            int awayOffset = teamSlots[1][0] + 1;
                            if (homeOffset >= awayOffset) {
                                System.arraycopy(readResource(awayOffset, 66), 0, recordBuffer, 66, 66);
                                if (awayOffset == homeOffset) {
                                    System.arraycopy(recordBuffer, 66, recordBuffer, 0, 66);
                                } else {
                                    System.arraycopy(readResource(homeOffset, 66), 0, recordBuffer, 0, 66);
                                }
                            } else {
                                System.arraycopy(readResource(homeOffset, 66), 0, recordBuffer, 0, 66);
                                System.arraycopy(readResource(awayOffset, 66), 0, recordBuffer, 66, 66);
                            }

                            closeResource();
                            openResource("/q");
                            loadResource(0, 632);
                            imageFrames[0] = createChecksummedImage(56, 0, 33);
                            imageFrames[1] = createChecksummedImage(56, 33, 33);
                            imageFramesAlt[0] = createChecksummedImage(56, 66, 33);
                            imageFramesAlt[1] = createChecksummedImage(56, 99, 33);
                            loadResource(632, 222);
                            imageFrames[2] = createChecksummedImage(50, 0, 27);
                            imageFrames[3] = createChecksummedImage(50, 33, 27);
                            imageFramesAlt[2] = createChecksummedImage(50, 66, 27);
                            imageFramesAlt[3] = createChecksummedImage(50, 99, 27);
                            releaseResources();
                            System.gc();
                        }

                        tooltipId = 1;
                        softKeyIndex = 235;
                        break;
                    case 40:
                        GameStateDisplay.initPreMatchMenu();
                        break;
                    case 41:
                        menuSelection = 0;
                        softKeyIndex = -1;
                        tooltipId = 1;
                        scrollStart = 0;
                        scrollEnd = 11;
                        pendingIndex = -1;
                        highlightColor = 14483473;
                        break;
                    case 42:
                        GameStateDisplay.initFormationSelect();
                        break;
                    case 43:
                        if (statePrevious == 59) {
                            reloadAssets(true);
                        }
                        currentMenuData = stateMenuData[22];
                        ListScreen.initList(65);
                        tooltipId = 1;
                        break;
                    case 44:
                        if (inputMode == -1) {
                            reloadAssets(true);
                        }
                        if (demoMode) {
                            currentMenuData = stateMenuData[24];
                        } else {
                            currentMenuData = stateMenuData[23];
                        }
                        ListScreen.setLocked(51, demoMode && !demoTypeOne);
                        ListScreen.setValue(51, spareValue);
                        ListScreen.initList(64);
                        tooltipId = -1;
                        break;
                    case 45:
                        if (inputMode == -1) {
                            if (gameType != 5 && (GameEngine.frameCounter & 2) == 0) {
                                if ((GameEngine.frameCounter & 3) == 0) {
                                    AppMain.playSound(11);
                                } else {
                                    AppMain.playSound(12);
                                }
                            }
                            reloadAssets(true);
                            softKeyIndex = 235;
                            tooltipId = -1;
                            break;
                        }
                        softKeyIndex = -1;
                        tooltipId = 1;
                        break;
                    case 46:
                        softKeyIndex = -1;
                        tooltipId = 1;
                        scrollStart = 0;
                        scrollEnd = 8;
                        break;
                    case 48:
                        if (inputMode == -1) {
                            reloadAssets(true);
                        }
                        if (demoMode) {
                            currentMenuData = stateMenuData[25];
                        } else if (gameType == 1) {
                            currentMenuData = stateMenuData[26];
                            ListScreen.setLevel(60, 40);
                        } else if (gameType == 5) {
                            currentMenuData = stateMenuData[27];
                            ListScreen.setLevel(60, 10);
                        } else {
                            currentMenuData = stateMenuData[25];
                            if (gameType > 5) {
                                currentMenuData[0] = 66;
                                if (gameType == 7) {
                                    ListScreen.setValue(66, 83);
                                } else {
                                    ListScreen.setValue(66, 209);
                                }
                                if (roundIndex < roundLimit - 1) {
                                    ListScreen.setLevel(66, 35);
                                } else {
                                    ListScreen.setLevel(66, 51);
                                }
                            } else {
                                currentMenuData[0] = 59;
                                ListScreen.setLevel(59, 5);
                            }
                        }

                        ListScreen.initList(64);
                        softKeyIndex = 235;
                        tooltipId = -1;
                        break;
                    case 49:
                        AppMain.playSound(13);
                        softKeyIndex = 235;
                        tooltipId = -1;
                        pageIndex = 0;
                        startBanner(stringTable[messageId], 2);
                        loadTrophyImage(true);
                        // falls through to save the configuration
                    case 62:
                        saveConfig();
                        break;
                    case 50:
                        saveConfig();
                        AppMain.playSound(13);
                        softKeyIndex = 235;
                        tooltipId = -1;
                        pageIndex = 0;
                        break;
                    case 51:
                        if (gameType == 7) {
                            messageId = 83;
                        } else {
                            messageId = 209;
                        }

                        if (gameType == 8 && (!topDivision || standings[0] != 0)) {
                            currentMenuData = stateMenuData[36];
                            ListScreen.setValue(64, 210);
                            ListScreen.setLevel(64, 33);
                        } else {
                            currentMenuData = stateMenuData[35];

                            if (gameType == 7) {
                                if (!groupStage) {
                                    ListScreen.setLevel(64, 32);
                                } else {
                                    ListScreen.setLevel(64, 34);
                                }

                                ListScreen.setValue(64, 80);
                            } else {
                                ListScreen.setValue(64, 210);
                                ListScreen.setLevel(64, 33);
                            }
                        }

                        ListScreen.initList(65);
                        tooltipId = -1;
                        break;
                    case 53:
                        GameStateDisplay.initTrainingPrompt();
                        break;
                    case 54:
                        menuOffset = 27;
                        break;
                    case 55:
                        currentMenuData = stateMenuData[44];
                        ListScreen.initList(65);
                        tooltipId = 1;
                        break;
                    case 56:
                        GameStateDisplay.initResetPrompt();
                        break;
                    case 57:
                        GameStateDisplay.resetAllData();
                        break;
                    case 58:
                        GameStateDisplay.initLanguageMenu();
                        break;
                    case 59:
                        GameStateDisplay.initPauseMenu();
                        break;
                    case 60:
                        GameStateDisplay.resumeMatch();
                        break;
                    case 61:
                        GameStateDisplay.initReplayScreen();
                        break;
                    case 63:
                        GameStateDisplay.loadDisclaimer();
                        break;
                    case 64:
                        ListScreen.setNextStateBySave(22, (byte) 1);
                        ListScreen.setNextStateBySave(23, (byte) 2);
                        ListScreen.setNextStateBySave(24, (byte) 4);
                        currentMenuData = stateMenuData[28];
                        ListScreen.initList(65);
                        tooltipId = 1;
                        break;
                    case 65:
                        GameStateDisplay.initChallengesMenu();
                        break;
                    case 66:
                        GameStateDisplay.initTakerSelect();
                        break;
                    case 67:
                        GameStateDisplay.initFreeKickResult();
                        break;
                    case 68:
                        GameStateDisplay.initFastestGoalResult();
                        break;
                    case 69:
                        GameStateDisplay.saveRanking();
                        break;
                    case 70:
                        GameStateDisplay.initChallengeEndMenu();
                        break;
                    case 71:
                    case 72:
                        GameStateDisplay.initRecordsTable();
                        break;
                    case 73:
                        GameStateDisplay.initRestartPrompt();
                        break;
                    case 74:
                        GameStateDisplay.initTrophyCabinet();
                        break;
                    case 75:
                        textBoxHeight = textHeight(stringTable[89]) + 10;
                        softKeyIndex = 235;
                        tooltipId = 1;
                        break;
                    default:
                        break;
                }

                inputMode = -1;
            }

            switch (stateCurrent) {
                case 0:
                    GameStateDisplay.drawLanguagePrompt();
                    break;
                case 1:
                    GameStateDisplay.drawSoundPrompt();
                    break;
                case 2:
                    GameStateDisplay.drawIntroLogo();
                    break;
                case 3:
                    GameStateDisplay.drawPressAnyKey();
                    break;
                case 4:
                    GameStateDisplay.drawMainMenuScreen();
                    break;
                case 5:
                    GameStateDisplay.runLoadingStep();
                    break;
                case 10:
                    GameStateDisplay.drawPracticeSettings();
                    break;
                case 11:
                    GameStateDisplay.drawOptionsScreen();
                    break;
                case 13:
                    GameStateDisplay.drawHelpMenu();
                    break;
                case 14:
                case 15:
                case 16:
                    GameStateDisplay.drawHelpTopicList();
                    break;
                case 17:
                case 18:
                    GameStateDisplay.drawHelpPages();
                    break;
                case 19:
                    GameStateDisplay.drawGlossary();
                    break;
                case 20:
                    GameStateDisplay.drawAboutPages();
                    break;
                case 21:
                case 22:
                    GameStateDisplay.drawWebLinkScreen();
                    break;
                case 23:
                case 47:
                    GameStateDisplay.drawDialogScreen();
                    break;
                case 24:
                    GameStateDisplay.drawMatchSettings();
                    break;
                case 25:
                    GameStateDisplay.drawNewOrContinue();
                    break;
                case 26:
                    GameStateDisplay.drawCompetitionChoice();
                    break;
                case 27:
                    GameStateDisplay.drawCompetitionMenu();
                    break;
                case 28:
                    GameStateDisplay.drawTopScorers();
                    break;
                case 29:
                case 30:
                    GameStateDisplay.drawCompetitionChoice();
                    break;
                case 31:
                    GameStateDisplay.drawCompetitionStart();
                    break;
                case 32:
                    GameStateDisplay.drawCupBracket();
                    break;
                case 33:
                    GameStateDisplay.drawLeagueTable();
                    break;
                case 34:
                    GameStateDisplay.drawGroupTables();
                    break;
                case 35:
                    GameStateDisplay.drawFixtures();
                    break;
                case 37:
                    GameStateDisplay.drawRegionSelect();
                    break;
                case 38:
                    GameStateDisplay.drawTeamSelect();
                    break;
                case 39:
                    GameStateDisplay.drawKitSelect();
                    break;
                case 40:
                    GameStateDisplay.drawPreMatchMenu();
                    break;
                case 41:
                    GameStateDisplay.drawLineup();
                    break;
                case 42:
                    GameStateDisplay.drawFormationSelect();
                    break;
                case 43:
                    GameStateDisplay.drawTeamMenu();
                    break;
                case 44:
                    GameStateDisplay.drawBreakMenu();
                    break;
                case 45:
                    GameStateDisplay.drawStatsScreen();
                    break;
                case 46:
                    GameStateDisplay.drawGoalList();
                    break;
                case 48:
                    GameStateDisplay.drawFullTimeMenu();
                    break;
                case 49:
                    GameStateDisplay.drawSeasonEnd();
                    break;
                case 50:
                    GameStateDisplay.drawUnlockNotice();
                    break;
                case 51:
                    GameStateDisplay.drawResultsMenu();
                    break;
                case 53:
                    GameStateDisplay.drawTrainingPrompt();
                    break;
                case 54:
                    GameStateDisplay.drawSavingNotice();
                    break;
                case 55:
                    GameStateDisplay.drawRecordsMenu();
                    break;
                case 56:
                    GameStateDisplay.drawResetPrompt();
                    break;
                case 57:
                    GameStateDisplay.drawResetNotice();
                    break;
                case 58:
                    GameStateDisplay.drawLanguageMenu();
                    break;
                case 59:
                    GameStateDisplay.drawPauseMenu();
                    break;
                case 60:
                    GameStateDisplay.runMatch();
                    break;
                case 61:
                    GameStateDisplay.drawReplay();
                    break;
                case 62:
                    midlet.notifyDestroyed();
                    break;
                case 63:
                    GameStateDisplay.drawDisclaimer();
                    break;
                case 64:
                    GameStateDisplay.drawCompetitionsMenu();
                    break;
                case 65:
                    GameStateDisplay.drawChallengesMenu();
                    break;
                case 66:
                    GameStateDisplay.drawTakerSelect();
                    break;
                case 67:
                    GameStateDisplay.drawFreeKickResult();
                    break;
                case 68:
                    GameStateDisplay.drawFastestGoalResult();
                    break;
                case 69:
                    GameStateDisplay.drawSaveMessage();
                    break;
                case 70:
                    GameStateDisplay.drawChallengeEndMenu();
                    break;
                case 71:
                case 72:
                    GameStateDisplay.drawRecordsTable();
                    break;
                case 73:
                    GameStateDisplay.drawRestartPrompt();
                    break;
                case 74:
                    GameStateDisplay.drawTrophyCabinet();
                    break;
                case 75:
                    GameStateDisplay.drawVersionScreen();
                    break;
                default:
                    break;
            }

            syncInputHistory();
            dirtyFlags = 0;
        }

        AppMain.display.callSerially(this);

        // Recover from a stalled paint loop while paused
        if (stateCurrent == 60 && System.currentTimeMillis() - lastPaintMillis > 1500L) {
            hideNotify();
            showNotify();
        }

        lastPaintMillis = System.currentTimeMillis();
    }

    public final void hideNotify() {
        AppMain.stopMusic();
        if (stateCurrent == 60) {
            GameEngine.paused = true;
        }
    }

    public final void showNotify() {
        dirtyFlags |= 0x2;
        AppMain.startMusic();
        inputState = 0;
        repaint();
        serviceRepaints();
    }
}
