import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private String siteUrl = "http://portal.example";
    private Image screenImage;
    private static int counter;
    private int tick = 0;
    public static int[] keyStates;
    private static int boardWidth = 117;
    private static int cellWidth2 = 24;
    private static int cellHeight2 = 24;
    private static int blueBits = 24;
    // The four components above packed into one 32-bit colour value
    private static int packedColor = (boardWidth << 24) + (cellWidth2 << 16) + (cellHeight2 << 8) + blueBits;
    public static int hitCount = 0;
    private static boolean paused;
    private int[] buffer;
    private byte gameState;
    private static boolean globalFlag;
    public static Image iconImage;
    public static Image backgroundImage;
    private static Image cursorImage;
    public static Image bannerImage;
    private Image menuBackground;
    private Image buttonImage;
    private Image panelImage;
    private Image frameImage;
    private Image[] characterImages;
    private Image equalsImage;
    private Image[] disImages;
    private Image bossBar;
    private Image coinImage;
    private Image background;
    private Image footer;
    private Image headerImage;
    private byte dialogIndex2;
    private int animFrame2;
    private int offsetY;
    private int scrollPhase;
    private int animX;
    private int animY;
    private int cameraY2;
    private int bonusOffset;
    private RecordStore recordStore;
    private static int elapsed = 0;
    private char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    private int[] highScores = {500, 400, 300, 200, 100};
    private int cursorLetter;
    private int blinkTimer2;
    private boolean dirty;
    private boolean loaded;
    private boolean isPaused;
    private boolean editing;
    private int counter2;
    private int[][] grid = new int[3][5];
    private static Player[] musicPlayers;
    private static boolean isMenuOpen;
    private int animCounter;
    private static Image backgroundImage2;
    private static Image menuImage;
    private static Graphics bufferGraphics;
    private static Graphics bufferGraphics2;
    private static String[] helpTexts = {"Tr\u01a1\u0323 giu\u0301p:\n\u3010Phi\u0301m \u0111i\u00ea\u0300u h\u01b0\u01a1\u0301ng\u3011\u0110i\u00ea\u0300u khi\u00ea\u0309n b\u01b0\u01a1\u0301c \u0111i cu\u0309a nh\u00e2n v\u00e2\u0323t\n\u3010Phi\u0301m m\u00ea\u0300m tra\u0301i\u3011Xa\u0301c \u0111i\u0323nh;Trong khi \u0111ang ch\u01a1i se\u0303 va\u0300o Menu\n\u3010Phi\u0301m m\u00ea\u0300m pha\u0309i\u3011Hu\u0309y bo\u0309\n\u3010OK/5\u3011C\u00f4ng ki\u0301ch\n\u30102 l\u00e2\u0300n 4,6\u3011Nh\u00e2n v\u00e2\u0323t chi\u0301nh se\u0303 t\u01b0\u0323 \u0111\u00f4\u0323ng cha\u0323y\n\u3010Phi\u0301m 2\u3011Nha\u0309y l\u00ean c\u00f4ng ki\u0301ch\n\u3010Phi\u0301m 1\u3011Nha\u0309y tra\u0301i c\u00f4ng ki\u0301ch\n\u3010Phi\u0301m 3\u3011Nha\u0309y pha\u0309i c\u00f4ng ki\u0301ch\n\u3010Phi\u0301m 0\u3011S\u01b0\u0309 du\u0323ng ky\u0303 n\u0103ng\n\u3010Phi\u0301m *\u3011S\u01b0\u0309 fu\u0323ng \u0111a\u0323o cu\u0323\n",
            "\n\u661f\u6cb3\u8f6f\u4ef6\u4e3a\u4e09\u56fd\u67ad\u96c4\u4e4b\u66f9\u64cd\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba\uff0c\u661f\u6cb3\u8f6f\u4ef6\u6388\u6743\u84dd\u6d77\u7f51\u7edc\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b\u672c\u6e38\u620f\u7684\u5546\u4e1a\u8fd0\u8425\u3002\u84dd\u6d77\u7f51\u7edc\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684\u76f8\u5173\u5ba2\u6237\u670d\u52a1\u53ca\u6280\u672f\u652f\u6301\u3002\n\u6e38\u620f\u540d\u79f0\uff1a\u4e09\u56fd\u67ad\u96c4\u4e4b\u66f9\u64cd\n\u84dd\u6d77\u7f51\u7edc\u96c6\u56e2\n\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@service.example\n",
            "Tha\u0301ng gi\u00eang 25 n\u0103m sau (n\u0103m 220), Ta\u0300o Tha\u0301o \u0111o\u0301ng qu\u00e2n va\u0300 b\u00ea\u0323nh ch\u00ea\u0301t \u01a1\u0309 La\u0323c D\u01b0\u01a1ng, tho\u0323 66 tu\u00f4\u0309i. N\u0103m na\u0300y tha\u0301ng 10, Ta\u0300o Phi thay m\u0103\u0323t nha\u0300 Ha\u0301n x\u01b0ng \u0111\u00ea\u0301, qu\u00f4\u0301c hi\u00ea\u0323u Ngu\u0323y...\nCa\u0301m \u01a1n ca\u0301c ba\u0323n \u0111a\u0303 ch\u01a1i game Tam Qu\u00f4\u0301c Ki\u00eau Hu\u0300ng-Ma\u0303nh T\u01b0\u01a1\u0301ng Ta\u0300o Tha\u0301o,"};
    private static String[] storyTexts = {"C\u00f4ng nguy\u00ean n\u0103m 218, Ta\u0300o Tha\u0301o va\u0300 L\u01b0u Bi\u0323 vi\u0300 tranh \u0111oa\u0323t Ha\u0301n Trung ma\u0300 xa\u0303y ra tranh \u0111\u00e2\u0301u, hai b\u00ean gi\u0103\u0300ng co qua la\u0323i, chi\u00ea\u0301n tranh \u0111ang trong ti\u0300nh tra\u0323ng kh\u00e2\u0309n c\u00e2\u0301p nh\u00e2\u0301t thi\u0300 Ta\u0300o Tha\u0301o mang qu\u00e2n quy\u00ea\u0301t \u0111i\u0323nh t\u01b0\u0323 mi\u0300nh xu\u00e2\u0301t chi\u00ea\u0301n, gia\u0309i quy\u00ea\u0301t cu\u00f4\u0323c chi\u00ea\u0301n kho\u0303i l\u00e2u da\u0300i."};
    private static String[] dialogTexts = {"Tr\u01b0\u01a1ng Phi: Co\u0301 Tr\u01b0\u01a1ng Phi ta \u01a1\u0309 ch\u00f4\u0303 na\u0300y, \u0111\u00ea\u0309 ma\u0323ng ng\u01b0\u01a1i la\u0323i!",
            "L\u01b0\u0303 B\u00f4\u0301: Chu\u0301ng ta ca\u0301c vi\u0323 ky\u0300 chu\u0309, h\u00f4m nay ta mu\u00f4\u0301n cu\u0300ng ng\u01b0\u01a1i \u0111a\u0301nh c\u00f4ng b\u0103\u0300ng m\u00f4\u0323t tr\u00e2\u0323n.",
            "Tr\u01b0\u01a1ng Phi: Th\u00e2\u0323t anh du\u0303ng, nhi\u0300n mau......"};
    public static String[] menuItems;
    public static String[] messages;
    private static byte gameState2;
    private boolean leftPressed;
    private boolean downPressed;
    private boolean isTouchDown;
    private boolean isKeyLocked;
    private boolean isMenuOpen2;
    private boolean actionHeld;
    private boolean isWon;
    public static boolean attackHeld;
    private boolean isConfirmed;
    private boolean isCancelled;
    private boolean isQuestDone;
    private boolean isRunning;
    private boolean isFocused;
    private boolean isConfirming;
    private byte blinkState;
    private byte blinkTimer;
    private final int[] animDelays = {54, 54};
    private final int[] animOffsets = {-4, -4};
    private final int[] frameHeights = {52, 52};
    private final int[] frameOffsets = {-3, -3};
    private static Font smallFont;
    private static Font textFont;
    public static int lineHeight;
    private static int cjkCharWidth;
    private Thread gameThread;
    private static int frameDelay;
    static ResourceLoader mainPak;
    static ResourceLoader coPak;
    public static int screenWidth;
    public static int screenHeight;
    static Random random;
    private static Image spImage;
    static Image focusImage;
    private Image backArrowImage;
    private Image arrowImage;
    private static Image[] cachedFrames;
    private static Image fadeImage;
    private static Image titleImage;
    private static Image[] menuImages;
    private static Image[] barImages;
    private static Image[] effectImages;
    private static Image backgroundImage3;
    private static Image[] drawImages;
    private static Image anyKeyImage;
    private static Image bonusDigits;
    private static Image numberImage;
    static Image overlayImage;
    static Image footerBar;
    static int currentMapId;
    private byte[][] groundLayer;
    private byte[][] tileFlags;
    public static byte difficulty;
    public static byte[] levelData;
    private Image bufferImage;
    static Character player;
    private static int actorCount;
    private static int effectCount;
    private static int blockCount;
    private static Character[] actors;
    private static Enemy[] blocks;
    private static Sprite[] effects;
    private byte blockSerial;
    private static int scrollX;
    static int scrollY;
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private int healthMax;
    private int manaMax;
    private static byte cacheCount;
    private static byte cacheCapacity;
    private static String[] cacheKeys;
    private static Image[] cacheImages;
    public static int cameraY;
    private int dataPos;
    private int lastTileKey;
    private int spriteSerial;
    private static int battleRound;
    private int spawnCounter;
    private static String[] dialogLines;
    private int animFrame;
    private boolean hasInput;
    private int keyCode;
    private int lastTileX;
    private int lastTileY;
    private boolean isEnding;
    private static int menuCount;
    private static byte[] dropChances;
    private static byte[] costValues;
    private DialogBox dialogBox;
    private int textScroll = 0;
    private static int frameReady;
    private boolean isCursorVisible = true;
    private static int currentLevel;
    private static String[] messages2;
    private static int introSteps;
    private static int chapter;
    public static LabeledValue[] actors2;
    private static int dialogIndex;
    private static int dialogCount;
    private String[] levelFiles;
    private int[] levelKeys;
    static int dialogLineCount;
    private static byte bgmId;
    private static byte soundMode;
    static byte bonusCountdown;
    static boolean autoAttacking;
    private int attackTimer;
    private byte returnState;
    private int exitCode;
    private int lastY;
    private int lastWidth;
    private int lastHeight;
    private Image[] animImages;
    private int cellWidth = 8;
    private int cellHeight = 8;
    private int fadeWidth = 0;
    private int fadeHeight = 0;
    private int minLevel;
    private int maxLevel;
    private int bonusPoints;

    static {
        // A trailing lowercase letter follows each label here (s, l, m, h, a, t, e). These letters
        // are part of the string and will be drawn unless the calling code strips them.
        String[] mainMenuLabels = {"B\u0103\u0301t \u0111\u00e2\u0300us", "\u0110o\u0323c ti\u00ea\u0301n \u0111\u00f4\u0323l",
                "\u00c2m thanh: m", "Tr\u01a1\u0323 giu\u0301ph", "Li\u00ean quan t\u01a1\u0301i tro\u0300 ch\u01a1ia",
                "Gia\u0309ng da\u0323yt", "Thoa\u0301te"};
        String[] combineOptions = {"H\u01a1\u0323p", "Hu\u0309y"};
        String[] enterOptions = {"Va\u0300o \u0111a\u0323o", "Hu\u0309y"};
        String[] leaveOptions = {"Ra", "Hu\u0309y"};
        String[] equipSlotLabels = {"Mu\u0303", "Vu\u0303 khi\u0301", "Gia\u0301p", "Nh\u00e2\u0303n", "Trang bi\u0323"};
        String[] shopTabLabels = {"V\u00e2\u0323t ph\u00e2\u0309m c\u01b0\u0309a ha\u0300ng",
                "Trang bi\u0323 c\u01b0\u0309a ha\u0300ng", "V\u00e2\u0323t ph\u00e2\u0309m h\u01a1\u0323p tha\u0300nh"};
        String[] buyOptions = {"Mua", "Hu\u0309y"};
        String[] sellOptions = {"Ba\u0301n", "Hu\u0309y"};
        String[] useOptions = {"S\u01b0\u0309 du\u0323ng", "Hu\u0309y"};
        String[] unequipOptions = {"Tha\u0301o", "Hu\u0309y"};
        String[] pauseMenuLabels = {"Tr\u01a1\u0309 v\u00ea\u0300 Game", "\u00c2m thanh: ", "L\u01b0u game", "Thoa\u0301t"};
        String[] toggleLabels = {"Quan", "Khai"};
        String[] infoTabLabels = {"Thu\u00f4\u0323c ti\u0301nh", "Thuy\u00ea\u0301t minh"};
        String[] statLabels = {"Sinh ma\u0323ng", "C\u00f4ng ki\u0301ch", "Pho\u0300ng ng\u01b0\u0323", "May m\u0103\u0301n",
                "C\u00e2\u0301p"};
        String[] barLabels = {"Ma\u0301u", "N\u00f4\u0323i l\u01b0\u0323c"};
        // These tables are local to the static block, so they are unreachable once it finishes and
        // have no effect beyond their construction.
        byte[] itemIndices = {0, 1, 3, 8, 9, 8, 13};
        byte[] itemOrder = {0, 1, 2, 3, 4, 5, 6};
        byte[][] equipmentStats = {{0, 3, 0, 8, 5, 10, 0}, {0, 10, 0, 12, 10, 30, 0}, {0, 20, 0, 16, 20, 80, 0},
                {1, 0, 20, 0, 0, 15, 0}, {1, 0, 10, 0, 0, 30, 0}, {1, 0, 30, 0, 0, 50, 0}, {1, 0, 60, 0, 0, 80, 0},
                {1, 0, 100, 0, 0, 120, 0}, {2, 5, 0, 20, 5, 10, 0}, {2, 15, 0, 25, 8, 20, 0}, {2, 30, 0, 30, 10, 40, 0},
                {2, 60, 0, 35, 20, 80, 0}, {2, 100, 0, 40, 40, 127, 0}, {3, 8, 0, 20, 5, 20, 0},
                {3, 15, 0, 20, 10, 50, 0}, {3, 30, 0, 20, 25, 90, 0}};
        String[][] itemTexts = {{"B\u00f4\u0309 Huy\u00ea\u0301t \u0111an", "S\u01b0\u0309 du\u0323ng item",
                "Du\u0300ng linh chi, hoa l\u00f4\u0323 thu\u0309y luy\u00ea\u0323n ch\u00ea\u0301 ma\u0300 tha\u0300nh, co\u0301 th\u00ea\u0309 mau cho\u0301ng kh\u00f4i phu\u0323c huy\u00ea\u0301t khi\u0301"},
                {"Hoa\u0300n H\u00f4\u0300n \u0111an", "S\u01b0\u0309 du\u0323ng item",
                "\u0110em l\u00f4\u0323c nhung, nh\u00e2n s\u00e2m tr\u00e2n quy\u0301 h\u00f4\u0303n h\u01a1\u0323p, l\u00e2\u0301y th\u00eam linh chi, l\u00f4\u0323 thu\u0309y luy\u00ea\u0323n ch\u00ea\u0301 tha\u0300nh tr\u00e2n qu\u0301y d\u01b0\u01a1\u0323c li\u00ea\u0323u, nhanh cho\u0301ng kh\u00f4i phu\u0323c huy\u00ea\u0301t khi\u0301, hi\u00ea\u0323u qu\u0309a cao h\u01a1n so v\u01a1\u0301i ti\u00ea\u0309u Huy\u00ea\u0301t bi\u0300nh."},
                {"H\u00f4\u0300i Thi\u00ean \u0111an", "S\u01b0\u0309 du\u0323ng item",
                "Du\u0300ng ha\u0300ng nga\u0300n nh\u00e2n t\u00f4\u0301, ha\u0300ng nga\u0300n linh chi, ma\u0301u ma\u0303ng xa\u0300, tuy\u00ea\u0301t ca\u0301p tr\u00f4\u0323n v\u01a1\u0301i hoa lan th\u00e2\u0300n l\u00f4\u0323 luy\u00ea\u0323n ch\u00ea\u0301 ma\u0300 tha\u0300nh, luy\u00ea\u0323n ch\u00ea\u0301 c\u01b0\u0323c ki\u0300 kh\u00f4ng d\u00ea\u0303, la\u0300 ba\u0309o v\u00e2\u0323t hi\u00ea\u0301m th\u00e2\u0301y."},
                {"H\u00f4\u0300i Tri\u0300nh cu\u00f4\u0301n", "S\u01b0\u0309 du\u0323ng item",
                "Lo\u0300 luy\u00ea\u0323n \u0111\u01a1n cu\u0309a Tha\u0301i Th\u01b0\u01a1\u0323ng La\u0303o Qu\u00e2n, \u01a1\u0309 b\u00e2\u0301t ky\u0300 n\u01a1i na\u0300o n\u00ea\u0301u s\u01b0\u0309 du\u0323ng se\u0303 l\u00e2\u0323p t\u01b0\u0301c tr\u01a1\u0309 v\u00ea\u0300 Chi\u00eau L\u00f4\u0323 T\u01b0\u0323."},
                {"K\u00eau Linh \u0111an", "S\u01b0\u0309 du\u0323ng item",
                "H\u00f4\u0300i phu\u0323c th\u00ea\u0309 l\u01b0\u0323c, la\u0300m tinh th\u00e2\u0300n thoa\u0303i ma\u0301i, pha\u0301t huy uy l\u01b0\u0323c l\u01a1\u0301n h\u01a1n."},
                {"Hoa Lan \u0111an", "S\u01b0\u0309 du\u0323ng item",
                "Co\u0301 th\u00ea\u0309 nhanh cho\u0301ng kh\u00f4i phu\u0323c th\u00ea\u0309 khi\u0301, hi\u00ea\u0323u qua\u0309 t\u00f4\u0301t h\u01a1n so v\u01a1\u0301i trung bi\u0300nh."},
                {"B\u00f4\u0309 Thi\u00ean \u0111an", "S\u01b0\u0309 du\u0323ng item",
                "Tuy\u00ea\u0301t Lan Trung no\u0301i luy\u00ea\u0323n ra c\u01b0\u0323c ph\u00e2\u0309m, la\u0300 thu\u00f4\u0301c trung v\u01b0\u01a1ng sau, lay ba\u0309o thu\u00f4\u0301c tr\u0103m n\u0103m co\u0301 m\u00f4\u0323t."}};
        int[][] itemEffects = {{0, 30, 0, 0, 0, 10}, {0, 60, 0, 0, 0, 20}, {0, 100, 0, 0, 0, 30}, {3, 0, 0, 0, 0, 20},
                {1, 0, 0, 0, 20, 15}, {1, 0, 0, 0, 30, 20}, {1, 0, 0, 0, 60, 30}};
        // Both fonts are face 64 (FACE_PROPORTIONAL), style 0 (plain) and size 8 (SIZE_SMALL). All
        // text metrics below come from textFont.
        smallFont = Font.getFont(64, 0, 8);
        // lineHeight is cached once here. drawCenteredLines reads the height from textFont
        // directly instead of using this field.
        lineHeight = (textFont = Font.getFont(64, 0, 8)).getHeight();
        // The width of one CJK ideograph, which is a uniform width for laying out Chinese text.
        cjkCharWidth = textFont.charWidth('\u4e2d');
        random = new Random();
        difficulty = 28;
        // Fixed pools of 30 characters, 20 enemies and 20 sprites are created once. The counts
        // actorCount, blockCount and effectCount must stay within these sizes.
        actors = new Character[30];
        blocks = new Enemy[20];
        effects = new Sprite[20];
        cacheCapacity = 20;
        cacheKeys = new String[20];
        // Sized from cacheCapacity (20), which matches the literal 20 used for cacheKeys. If
        // either size changes, both must change together so the key and image slots stay paired by
        // index.
        cacheImages = new Image[cacheCapacity];
        dropChances = new byte[]{1, 6, 2, 5, 20, 21, 22};
        costValues = new byte[]{-1, -2, -3, -4, -5, -6, -7};
        byte[][] shopStock = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
        byte[] potionOrder = {0, 1, 2, 3, 4, 5, 6};
        frameReady = 0;
        messages2 = new String[100];
        actors2 = new LabeledValue[4];
    }

    // Splits the text into lines that fit maxWidth, also breaking at each '\n'
    private static String[] wrapText(final String text, final int maxWidth, final Font font, final char ch) {
        // The counter is reset here and bumped once per pass of the outer loop. Since it is
        // static, a concurrent call from another thread would mix the counts.
        GameCanvas.counter = 0;
        final Vector vector = new Vector();
        final int length = text.length();
        int pos = 0;
        while (pos < length) {
            ++GameCanvas.counter;
            // A newline at the start of a line yields an empty line, so "\n\n" gives two empty
            // entries. This is also how the leading "\n" in the second help text turns into a
            // blank first line.
            if (text.charAt(pos) == '\n') {
                vector.addElement("");
                ++pos;
                continue;
            }
            int broken = 0;
            // Grows the candidate line one character at a time until a newline or the width limit
            // ends it. If the loop reaches the end of the text without either, broken stays 0 and
            // the remainder becomes the last line.
            for (int len = 1; pos + len < length; ++len) {
                if (text.charAt(pos + len) == '\n') {
                    vector.addElement(text.substring(pos, pos + len));
                    // Skips past the newline itself so it never starts the next line; a newline
                    // found here ends the current line without adding the extra empty entry the
                    // check at the top of the loop would add.
                    pos += len + 1;
                    broken = 1;
                    break;
                }
                // Measures the run from pos through pos+len inclusive, so the first width test
                // covers two characters. A single character wider than maxWidth is still emitted
                // as its own line and never causes an empty line or a stall.
                if (font.charsWidth(text.toCharArray(), pos, len + 1) > maxWidth) {
                    vector.addElement(text.substring(pos, pos + len));
                    // Breaks before the character that overflowed, without looking for a word
                    // boundary, so words may be split across lines. This suits the CJK text, which
                    // has no spaces to break at.
                    pos += len;
                    broken = 1;
                    break;
                }
            }
            if (broken == 0) {
                // The last piece is added whole even if it ends with text wider than maxWidth is
                // never tested for; the final character of the text is only measured when it joins
                // a longer run.
                vector.addElement(text.substring(pos));
                break;
            }
        }
        int size;
        // The Vector is copied into a String array because the CLDC Vector has no toArray.
        final String[] lines = new String[size = vector.size()];
        for (int k = 0; k < size; ++k) {
            lines[k] = (String)vector.elementAt(k);
        }
        return lines;
    }

    private void drawCenteredLines(final Graphics graphics, final int width, final int height, final String[] lines) {
        // The clip keeps the lines out of a strip at the bottom one text line plus 5 pixels tall.
        // Any lines that run past it are cut off rather than reflowed.
        graphics.setClip(0, 0, width, height - GameCanvas.textFont.getHeight() - 5);
        for (int i = 0; i < lines.length; ++i) {
            // Anchor 17 is HCENTER|TOP, so each line is centred on width/2. The first line starts
            // 20 pixels above the vertical middle, and each further line moves down one text-font
            // height. With a font 12 pixels high, line 2 is drawn at height/2 + 4.
            graphics.drawString(lines[i], width >> 1, (height >> 1) - 20 + i * GameCanvas.textFont.getHeight(), 17);
        }
        // Restores the full-canvas clip so later drawing is not confined to the text area.
        graphics.setClip(0, 0, width, height);
    }

}
