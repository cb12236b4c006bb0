import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.media.Manager;

public final class GameCanvas extends Canvas implements Runnable {
    private String siteUrl = "http://portal.example";
    private Image screenImage;
    private static int counter;
    private int tick = 0;
    public static int[] pixelBuffer;
    private static int overlayAlpha = 117;
    private static int overlayRed = 24;
    private static int overlayGreen = 24;
    private static int overlayBlue = 24;
    // The four components above packed into one 32-bit colour value
    private static int packedColor = (overlayAlpha << 24) + (overlayRed << 16) + (overlayGreen << 8) + overlayBlue;
    public static int bufferColor = 0;
    private static boolean gameCompleted;
    private int[] menuSlideX;
    private byte nextLevel;
    private static boolean hitLanded;
    public static Image slashImage;
    public static Image playerSlashImage;
    private static Image deathMarkImage;
    public static Image starImage;
    private Image soundOnImage;
    private Image soundOffImage;
    private Image yesImage;
    private Image noImage;
    private Image[] characterImages;
    private Image equalsImage;
    private Image[] disImages;
    private Image comboBar;
    private Image hitsImage;
    private Image continueImage;
    private Image footer;
    private Image storyImage;
    private byte dialogPage;
    private int dialogTicks;
    private int comboX;
    private int scrollPhase;
    private int maxCombo;
    private int comboBonusTicks;
    private int finalScore;
    private int bonusOffset;
    private RecordStore recordStore;
    private static int recordId = 0;
    private char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    private int[] highScores = {500, 400, 300, 200, 100};
    private int cursorLetter;
    private int letterBlinkTimer;
    private boolean firstLetterSet;
    private boolean secondLetterSet;
    private boolean thirdLetterSet;
    private boolean editing;
    private int newRank;
    private int[][] grid = new int[3][5];
    private static Player[] musicPlayers;
    private static boolean isMenuOpen;
    private int animCounter;
    private static Image tileBufferImage;
    private static Image stripImage;
    private static Graphics bufferGraphics;
    private static Graphics stripGraphics;
    private static String[] helpTexts = {"Tr\u01a1\u0323 giu\u0301p:\n\u3010Phi\u0301m \u0111i\u00ea\u0300u h\u01b0\u01a1\u0301ng\u3011\u0110i\u00ea\u0300u khi\u00ea\u0309n b\u01b0\u01a1\u0301c \u0111i cu\u0309a nh\u00e2n v\u00e2\u0323t\n\u3010Phi\u0301m m\u00ea\u0300m tra\u0301i\u3011Xa\u0301c \u0111i\u0323nh;Trong khi \u0111ang ch\u01a1i se\u0303 va\u0300o Menu\n\u3010Phi\u0301m m\u00ea\u0300m pha\u0309i\u3011Hu\u0309y bo\u0309\n\u3010OK/5\u3011C\u00f4ng ki\u0301ch\n\u30102 l\u00e2\u0300n 4,6\u3011Nh\u00e2n v\u00e2\u0323t chi\u0301nh se\u0303 t\u01b0\u0323 \u0111\u00f4\u0323ng cha\u0323y\n\u3010Phi\u0301m 2\u3011Nha\u0309y l\u00ean c\u00f4ng ki\u0301ch\n\u3010Phi\u0301m 1\u3011Nha\u0309y tra\u0301i c\u00f4ng ki\u0301ch\n\u3010Phi\u0301m 3\u3011Nha\u0309y pha\u0309i c\u00f4ng ki\u0301ch\n\u3010Phi\u0301m 0\u3011S\u01b0\u0309 du\u0323ng ky\u0303 n\u0103ng\n\u3010Phi\u0301m *\u3011S\u01b0\u0309 fu\u0323ng \u0111a\u0323o cu\u0323\n",
            "\n\u661f\u6cb3\u8f6f\u4ef6\u4e3a\u4e09\u56fd\u67ad\u96c4\u4e4b\u66f9\u64cd\u7684\u8f6f\u4ef6\u8457\u4f5c\u6743\u4eba\uff0c\u661f\u6cb3\u8f6f\u4ef6\u6388\u6743\u84dd\u6d77\u7f51\u7edc\u5728\u4e2d\u56fd\u5927\u9646\u4ece\u4e8b\u672c\u6e38\u620f\u7684\u5546\u4e1a\u8fd0\u8425\u3002\u84dd\u6d77\u7f51\u7edc\u540c\u65f6\u8d1f\u8d23\u5904\u7406\u672c\u6e38\u620f\u8fd0\u8425\u7684\u76f8\u5173\u5ba2\u6237\u670d\u52a1\u53ca\u6280\u672f\u652f\u6301\u3002\n\u6e38\u620f\u540d\u79f0\uff1a\u4e09\u56fd\u67ad\u96c4\u4e4b\u66f9\u64cd\n\u84dd\u6d77\u7f51\u7edc\u96c6\u56e2\n\u5ba2\u670d\u7535\u8bdd\uff1a4000000000\n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@service.example\n",
            "Tha\u0301ng gi\u00eang 25 n\u0103m sau (n\u0103m 220), Ta\u0300o Tha\u0301o \u0111o\u0301ng qu\u00e2n va\u0300 b\u00ea\u0323nh ch\u00ea\u0301t \u01a1\u0309 La\u0323c D\u01b0\u01a1ng, tho\u0323 66 tu\u00f4\u0309i. N\u0103m na\u0300y tha\u0301ng 10, Ta\u0300o Phi thay m\u0103\u0323t nha\u0300 Ha\u0301n x\u01b0ng \u0111\u00ea\u0301, qu\u00f4\u0301c hi\u00ea\u0323u Ngu\u0323y...\nCa\u0301m \u01a1n ca\u0301c ba\u0323n \u0111a\u0303 ch\u01a1i game Tam Qu\u00f4\u0301c Ki\u00eau Hu\u0300ng-Ma\u0303nh T\u01b0\u01a1\u0301ng Ta\u0300o Tha\u0301o,"};
    private static String[] storyTexts = {"C\u00f4ng nguy\u00ean n\u0103m 218, Ta\u0300o Tha\u0301o va\u0300 L\u01b0u Bi\u0323 vi\u0300 tranh \u0111oa\u0323t Ha\u0301n Trung ma\u0300 xa\u0303y ra tranh \u0111\u00e2\u0301u, hai b\u00ean gi\u0103\u0300ng co qua la\u0323i, chi\u00ea\u0301n tranh \u0111ang trong ti\u0300nh tra\u0323ng kh\u00e2\u0309n c\u00e2\u0301p nh\u00e2\u0301t thi\u0300 Ta\u0300o Tha\u0301o mang qu\u00e2n quy\u00ea\u0301t \u0111i\u0323nh t\u01b0\u0323 mi\u0300nh xu\u00e2\u0301t chi\u00ea\u0301n, gia\u0309i quy\u00ea\u0301t cu\u00f4\u0323c chi\u00ea\u0301n kho\u0303i l\u00e2u da\u0300i."};
    private static String[] dialogTexts = {"Tr\u01b0\u01a1ng Phi: Co\u0301 Tr\u01b0\u01a1ng Phi ta \u01a1\u0309 ch\u00f4\u0303 na\u0300y, \u0111\u00ea\u0309 ma\u0323ng ng\u01b0\u01a1i la\u0323i!",
            "L\u01b0\u0303 B\u00f4\u0301: Chu\u0301ng ta ca\u0301c vi\u0323 ky\u0300 chu\u0309, h\u00f4m nay ta mu\u00f4\u0301n cu\u0300ng ng\u01b0\u01a1i \u0111a\u0301nh c\u00f4ng b\u0103\u0300ng m\u00f4\u0323t tr\u00e2\u0323n.",
            "Tr\u01b0\u01a1ng Phi: Th\u00e2\u0323t anh du\u0303ng, nhi\u0300n mau......"};
    public static String[] spriteNames;
    public static String[] imageNames;
    private static byte gameState;
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean isLoading;
    private boolean throwPressed;
    private boolean isWon;
    public static boolean attackHeld;
    private boolean doubleTapLeft;
    private boolean doubleTapRight;
    private boolean jumpLeftPressed;
    private boolean jumpPressed;
    private boolean jumpRightPressed;
    private boolean skillPressed;
    private byte tapCount;
    private byte tapTimer;
    private final int[] rightKeys = {KEY_NUM6, KEY_NUM6};
    private final int[] rightActions = {-4, -4};
    private final int[] leftKeys = {KEY_NUM4, KEY_NUM4};
    private final int[] leftActions = {-3, -3};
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
    private static Image[] loadingImages;
    private static Image backdropImage;
    private static Image[] drawImages;
    private static Image anyKeyImage;
    private static Image bonusDigits;
    private static Image numberImage;
    static Image kind1Image;
    static Image kind2Image;
    static int soundOn;
    private byte[][] groundLayer;
    private byte[][] tileFlags;
    public static byte recordSize;
    public static byte[] spriteTable;
    private Image tileAtlasImage;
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
    private int screenCols;
    private int screenRows;
    private static byte cacheCount;
    private static byte cacheCapacity;
    private static String[] cacheKeys;
    private static Image[] cacheImages;
    public static int targetSlot;
    private int dataPos;
    private int lastTileKey;
    private int spriteSerial;
    private static int stateTicks;
    private int menuIndex;
    private static String[] dialogLines;
    private int animFrame;
    private boolean hasInput;
    private int keyCode;
    private int lastTileX;
    private int lastTileY;
    private boolean fullRedraw;
    private static int keyMapMode;
    private static byte[] remapFrom;
    private static byte[] remapTo;
    private DialogBox dialogBox;
    private int textScroll = 0;
    private static volatile int frameReady;
    private boolean isCursorVisible = true;
    private static int scriptState;
    private static String[] scriptLines;
    private static int scriptLineCount;
    private static int scriptIndex;
    public static LabeledValue[] scriptVars;
    private static int nextVarSlot;
    private static int scriptVarCount;
    private String[] doorScripts;
    private int[] doorTiles;
    static int dialogLineCount;
    private static byte chainHits;
    private static byte comboCount;
    static byte lastCombo;
    static boolean autoAttacking;
    private int attackTimer;
    private byte returnState;
    private int exitCode;
    private int savedLevel;
    private int savedScore;
    private int mappedKey;
    private Image[] animImages;
    private int fadeX = 8;
    private int fadeY = 8;
    private int fadeWidth = 0;
    private int fadeHeight = 0;
    private int stripCount;
    private int stripHeight;
    private int shutterTicks;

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
        // Both fonts are the same small proportional plain font. All text metrics below come from
        // textFont.
        smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // lineHeight is cached once here. drawCenteredLines reads the height from textFont
        // directly instead of using this field.
        lineHeight = (textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight();
        // The width of one CJK ideograph, which is a uniform width for laying out Chinese text.
        cjkCharWidth = textFont.charWidth('\u4e2d');
        random = new Random();
        recordSize = 28;
        // Fixed pools of 30 characters, 20 enemies and 20 sprites are created once. The counts
        // actorCount, blockCount and effectCount must stay within these sizes.
        actors = new Character[30];
        blocks = new Enemy[20];
        effects = new Sprite[20];
        cacheCapacity = 20;
        cacheKeys = new String[cacheCapacity];
        // Both cache arrays are sized from cacheCapacity, so the key and image slots stay paired by
        // index.
        cacheImages = new Image[cacheCapacity];
        remapFrom = new byte[]{1, 6, 2, 5, 20, 21, 22};
        remapTo = new byte[]{-1, -2, -3, -4, -5, -6, -7};
        byte[][] shopStock = {{0, 1, 2, 5, 6, 7, 10, 13, 14}, {2, 3, 4, 7, 8, 9, 11, 12, 14, 15, 16}};
        byte[] potionOrder = {0, 1, 2, 3, 4, 5, 6};
        frameReady = 0;
        scriptLines = new String[100];
        scriptVars = new LabeledValue[4];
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
        // The Vector is copied into a String array because the CLDC Vector has no toArray.
        final String[] lines = new String[vector.size()];
        for (int k = 0; k < lines.length; ++k) {
            lines[k] = (String)vector.elementAt(k);
        }
        return lines;
    }

    private void drawCenteredLines(final Graphics graphics, final int width, final int height, final String[] lines) {
        // The clip keeps the lines out of a strip at the bottom one text line plus 5 pixels tall.
        // Any lines that run past it are cut off rather than reflowed.
        graphics.setClip(0, 0, width, height - GameCanvas.textFont.getHeight() - 5);
        for (int i = 0; i < lines.length; ++i) {
            // Each line is centred on width/2. The first line starts
            // 20 pixels above the vertical middle, and each further line moves down one text-font
            // height. With a font 12 pixels high, line 2 is drawn at height/2 + 4.
            graphics.drawString(lines[i], width >> 1, (height >> 1) - 20 + i * GameCanvas.textFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
        }
        // Restores the full-canvas clip so later drawing is not confined to the text area.
        graphics.setClip(0, 0, width, height);
    }


    public GameCanvas() {
        setFullScreenMode(true);


        screenWidth = 320;
        screenHeight = 240;
        if (screenHeight == 182) {
            keyMapMode = 1;
            screenHeight = 204;
        } else if (screenHeight == 144) {
            keyMapMode = 0;
            screenHeight = 208;
        } else if (screenHeight == 220) {
            keyMapMode = 2;
            screenHeight = 220;
        }
        animImages = new Image[5];
        for (int i = 0; i < animImages.length; ++i) {
            animImages[i] = loadImage("/anj" + i + ".png");
        }

        // Example: 320 * (240 >> 2) = 19200 entries.
        pixelBuffer = new int[screenWidth * (screenHeight >> 2)];

        initMusic();

        gameState = 1;
        for (int i = 0; i < actors.length; ++i) {
            actors[i] = null;
        }
        for (int i = 0; i < effects.length; ++i) {
            effects[i] = null;
        }
        for (int i = 0; i < blocks.length; ++i) {
            blocks[i] = null;
        }
        frameDelay = 20;

        loadScores();

        editing = false;

        RecordStore rs;
        byte[] record;
        // A missing store or record falls back to level 0 and score 0.
        try{
            rs = RecordStore.openRecordStore("level", false);
            record = rs.getRecord(1);
            this.savedLevel = record[0];
            this.savedScore = ((record[1] & 0xff) << 24) | ((record[2] & 0xff) << 16) | ((record[3] & 0xff) << 8) | (record[4] & 0xff);
            rs.closeRecordStore();
        }catch(Exception E){
            this.savedLevel = 0;
            this.savedScore = 0;
        }

        gameThread = new Thread(this);
        gameThread.start();
    }


    private void initMusic(){
        musicPlayers = new Player[5];
        try {
            if( musicPlayers[0] == null ){
                musicPlayers[0] = Manager.createPlayer(GameCanvas.class.getResourceAsStream("0.mid"), "audio/midi");
                musicPlayers[0].realize();
            }
        } catch( Exception ex2 ) {}
        for( int i = 1; i < 5; i++ ) try{
            musicPlayers[i] = Manager.createPlayer(GameCanvas.class.getResourceAsStream(i +".wav"),"audio/x-wav");
            musicPlayers[i].realize();
        }catch( Exception ex2 ){}
        try{
            // A loop count of -1 makes track 0 repeat indefinitely.
            musicPlayers[0].setLoopCount( -1 );
        }catch( Exception ex2 ){}
    }

    /**
     * Tracks only change when soundOn is 1. Every player is stopped first, so only one sound
     * plays at a time.
     */
    private static void playTrack(int index ){
        if (soundOn == 1) {
            switch( index ){
                case 1:
                    stopAllPlayers();
                    startPlayer( 1 );
                    break;
                case 0:
                    stopAllPlayers();
                    startPlayer( 0 );
                    return;
                default:
                    break;
            }
        }
    }

    private static void startPlayer( int index ){
        try{
            musicPlayers[ index ].start();
        }catch( Exception e){
        }
    }


    private static void stopAllPlayers() {
        // Each stop has its own try, so a null or failed player does not keep the rest from
        // stopping.
        for( int i = 0; i < musicPlayers.length; i++ ) try{
            musicPlayers[i].stop();
        }catch( Exception e ){}
    }


    private void initScrollOffsets(){
    	menuSlideX = new int[7];
    	for (int i = 0; i < menuSlideX.length; ++i) {
            menuSlideX[i] = 320 + i * 5;
        }
    }


	protected final void hideNotify() {
		// Remembers the state to resume into unless the game is already in state 85, 82 or 80, or
		// is exiting. Sound is stopped in every case.
		if (gameState != 85 && gameState != 82 && gameState != 80 && exitCode == 0) {
            returnState = gameState;
            gameState = 85;
        }
		stopAllPlayers();
	}


	private void loadSpriteTable() {
        spriteTable = mainPak.loadBytes("/spr.spr");
        // The entry count is a big-endian 16-bit value made from the first two bytes.
        spriteNames = new String[((spriteTable[0] << 8) | (spriteTable[1] & 0xFF))];
		imageNames = new String[spriteNames.length];
        String path = "/spr.sps";
		String text = null;
		if (mainPak != null) {
			text = mainPak.readText(path);
		}
		if (null == text) {
			text = coPak.readText(path);
		}
		// Entries are separated by '|' and alternate between the two tables
		int fieldIndex = 0;
		int fieldStart = 0;
		for (int pos = 0; pos < text.length(); ++pos) {
			if (text.charAt(pos) == '|') {
				if (fieldIndex % 2 == 0) {
					spriteNames[fieldIndex / 2] = new String(text.substring(fieldStart, pos));
				} else {
					imageNames[fieldIndex / 2] = new String(text.substring(fieldStart, pos));
				}
				++fieldIndex;
				fieldStart = pos + 1;
			}
		}
	}


	public static Image loadImage(String fileName) {
        try {
            return Image.createImage(fileName);
        } catch (Exception e) {
        	System.out.println("Not find Image "+fileName);
            return null;
        }
    }


	private static void loadTitleScreen() {
		fadeImage = null;
        System.gc();

		// Load title screen images
		titleImage = loadImage("/title.png");
        anyKeyImage = loadImage("/anykey.png");

		// Play music track 0 when enabled
		if(soundOn==1) startPlayer(0);
        gameState = 5;
	}

    /**
     * Deletes and recreates the store so the single record gets id 1, which the constructor reads
     * back. The level is kept in one byte and the score in four, high byte first.
     */
    private void saveLevel() {

        try{
            RecordStore.deleteRecordStore("level");
        }catch(Exception E){}

        try{
            RecordStore rs = RecordStore.openRecordStore("level", true);
            byte[] record = new byte[5];

            record[0] = (byte)savedLevel;
            record[1] = (byte)(savedScore >> 24);
            record[2] = (byte)(savedScore >> 16);
            record[3] = (byte)(savedScore >> 8);
            record[4] = (byte)savedScore;

            rs.addRecord(record, 0, record.length);
            rs.closeRecordStore();
        }catch (Exception E) {

        }
    }

	private void loadMenu() {

		// Stop all sound
        stopAllPlayers();
        stateTicks = 0;
		anyKeyImage = null;
		fadeImage = null;
        initScrollOffsets();
		System.gc();
		menuImages = new Image[8];

		menuImages[0] = loadImage("/menu0.png");
		menuImages[1] = loadImage("/menu8.png");
		menuImages[2] = loadImage("/menu9.png");
		menuImages[3] = loadImage("/menu1.png");
		menuImages[4] = loadImage("/menu2.png");
		menuImages[5] = loadImage("/menu3.png");
		menuImages[6] = loadImage("/menu4.png");
		menuImages[7] = loadImage("/menu5.png");

		// Shared images are loaded only once
		if(titleImage == null) titleImage = loadImage("/title.png");
		if(focusImage == null) focusImage = loadImage("/focus.png");
        if(backArrowImage == null) backArrowImage = loadImage("/fback.png");
        if(arrowImage == null) arrowImage = loadImage("/arr.png");
		menuIndex = 0;
        gameState = 2;
        playTrack(0);
    }


	/**
	 * Case-insensitive lookup over the declared variables; returns -1 when the name is absent.
	 */
	private static int indexOfVariable(String varName) {
		int index = 0;
		while (true) {
			if (index < scriptVarCount) {
				if (scriptVars[index].text.toLowerCase().compareTo(varName.toLowerCase()) != 0) {
					++index;
					continue;
				}
			} else {
				index = -1;
			}
			return index;
		}
	}


	private boolean evalComparison(String expr) {
		String[] operators = new String[]{"<", "=", ">", "!", "]", "["};
		int op = 0;

		int pos = -1;
		// Operators are tried in list order, not by position in the text. The first one present
		// anywhere in expr decides the split.
		for(int i = 0; i < operators.length; ++i) {
			pos = expr.indexOf(operators[i]);
			if(pos >= 0) {
				op = i;
				break;
			}
		}

		if(pos == -1) {
			return false;
		} else {
			String left = expr.substring(0, pos).trim();
			int leftVal = valueOfVariable(left);
			String right = expr.substring(pos + 1, expr.length()).trim();
			int rightVal = valueOfVariable(right);
			// A side that names no variable is parsed as a literal.
			if(indexOfVariable(left) < 0) {
				leftVal = Integer.parseInt(left);
			}
			if(indexOfVariable(right) < 0) {
				rightVal = Integer.parseInt(right);
			}

			// "]" means >= and "[" means <=
			switch(op) {
			case 0:
				return leftVal < rightVal;
			case 1:
				return leftVal == rightVal;
			case 2:
				return leftVal > rightVal;
			case 3:
				return leftVal != rightVal;
			case 4:
				return leftVal >= rightVal;
			case 5:
				return leftVal <= rightVal;
			default:
				return true;
			}
		}
	}


	private boolean evalCondition(String expr) {
		String[] operators = new String[]{"&&", "||"};
		int ope = -1;
		int pos = -1;
		for(int i = 0; i < operators.length; ++i) {
			pos = expr.indexOf(operators[i]);
			if(pos >= 0) {
				ope = i;
				break;
			}
		}

		if(ope < 0) {
			return evalComparison(expr);
		} else {
			// One character before the operator is dropped as well, so the script text must have a
			// space before "&&" or "||". Only the first operator found is split on, so conditions
			// do not nest.
			String left = expr.substring(0, pos - 1).trim();
			String right = expr.substring(pos + 2, expr.length()).trim();
			if(ope == 0) {
				if(evalComparison(left) && evalComparison(right)) {
					return true;
				}

				return false;
			} else {
				if(!evalComparison(left) && !evalComparison(right)) {
					return false;
				}
				return true;
			}
		}
	}


	/**
	 * Unrecognised text maps to 3, the same as "d_l".
	 */
	private static int parseDirection(String dirText) {
		int direction = 3;
		if(dirText.compareTo("u_l") == 0) {
			direction = 1;
		} else if(dirText.compareTo("u_r") == 0) {
			direction = 4;
		} else if(dirText.compareTo("d_l") == 0) {
			direction = 3;
		} else if(dirText.compareTo("d_r") == 0) {
			direction = 2;
		}
		return direction;
    }



    /**
     * Returns the variable's value, or -1 when no variable has that name.
     */
    private static int valueOfVariable(String varName) {
        int index = -1;
        for (int i = 0; i < scriptVarCount; ++i) {
            if (scriptVars[i].text.toLowerCase().compareTo(varName.toLowerCase()) == 0) {
                index = scriptVars[i].value;
                break;
            }
        }
        return index;
    }

    private static String getArgument(String cmd, int argIndex) {
        // Drops the first character, which is the command code, before splitting. The trailing
        // comma added below lets the last argument be found like the others. For example, "4
        // 2,1,3" becomes "2,1,3,".
        cmd = new String(cmd.substring(1, cmd.length()).trim());

        if (cmd.length() <= 0) return null;

        cmd = cmd + ",";

        return splitArgument(cmd, argIndex, ",");
    }


    /**
     * A bare variable name yields its stored value. Anything else must parse as a decimal integer,
     * or Integer.parseInt throws NumberFormatException.
     */
    private int getIntArgument(String cmd, int argIndex) {
        String arg = getArgument(cmd, argIndex).trim();
        if (indexOfVariable(arg) >= 0) {
            return valueOfVariable(arg);
        }
		return Integer.parseInt(arg);
    }


	// Returns the index-th (1-based) field of source split by delimiter
	private static String splitArgument(String source, int index, String delimiter) {
		int itemCount = 0;
        int startPos = 0;
		if (index != 1) {
			int searchPos = 0;
			itemCount = 1;
			while (true) {
				int delimPos;
				if ((delimPos = source.indexOf(delimiter, searchPos)) == -1) {
					startPos = -1;
					break;
				}
				++itemCount;
				searchPos = delimPos + delimiter.length();
				if (itemCount == index) {
					startPos = searchPos;
					break;
				}
			}
		}
		int endPos = 0;
		itemCount = 0;
		int searchPos = 0;
		while (true) {
			int delimPos;
			if ((delimPos = source.indexOf(delimiter, searchPos)) == -1) {
				endPos = source.length();
				break;
			}
			++itemCount;
			if (itemCount == index) {
				endPos = delimPos;
				break;
			}
			searchPos = delimPos + delimiter.length();
		}
		return new String(source.substring(startPos, endPos));
	}


	/**
	 * Advances the script by one line per call while scriptState is 3. A line starting with '1'
	 * loads a new script, and loadScript resets scriptIndex to 0 through clearScript, so scriptIndex must
	 * not be incremented after it. Once all lines have run, the script is cleared and scriptState
	 * becomes 5.
	 */
	private void stepScript() {
		if (scriptState == 3) {
			if (scriptIndex < scriptLineCount) {
				if (scriptLines[scriptIndex].charAt(0) == '1') {
					runScriptCommand(scriptLines[scriptIndex]);
                } else {
					runScriptCommand(scriptLines[scriptIndex]);
					++scriptIndex;
				}
			} else {
				clearScript();
				scriptState = 5;
			}
		}
	}


	// Executes one script line; its first character selects the command
	private void runScriptCommand(String cmdStr) {
		// Lines ending in ':' are jump labels and do nothing when reached.
		if (cmdStr.charAt(cmdStr.length() - 1) == ':') {
			return;
		}
		switch(cmdStr.charAt(0)) {
		case '0':
			String pakName = getArgument(cmdStr, 1);
			resetGame();
			clearEffects();
			mainPak = new ResourceLoader(pakName);
			break;
		case '1':
			// A blank name loads nothing, so the line is passed over instead of run again.
			if (!loadScript(mainPak, getArgument(cmdStr, 1))) {
				++scriptIndex;
			}
			break;
		case '2':
			beginLoading(getArgument(cmdStr, 1));
			break;
		case '3':
			String mapFile = getArgument(cmdStr, 1);
			String tileImageFile = getArgument(cmdStr, 2);

			scrollY = 0;
			scrollX = 0;
			fullRedraw = true;
			resetGame();
			clearEffects();
			System.gc();

			spriteSerial = 0;
			targetSlot = 0;
			if (player == null) {
				player = new Character(0, 0);
				actors[actorCount++] = player;
				player.reset();
				player.action = 0;
			} else {
                actors[actorCount++] = player;
			}

			dataPos = 0;
			tileAtlasImage = loadImage(tileImageFile);
			byte[] mapBytes = mainPak.loadBytes(mapFile);
			// Map header: width, height, tile width and tile height, one signed byte each, so the
			// values are limited to 127.
			mapWidth = mapBytes[dataPos++];
			mapHeight = mapBytes[dataPos++];
			tileWidth = mapBytes[dataPos++];
			tileHeight = mapBytes[dataPos++];

			groundLayer = new byte[this.mapWidth][this.mapHeight];
			tileFlags = new byte[this.mapWidth][this.mapHeight];

			// The file stores cells row by row, each as a ground byte followed by a flag byte. The
			// arrays are indexed [col][row].
			for (int row = 0; row < this.mapHeight; ++row) {
				for (int col = 0; col < this.mapWidth; ++col) {
					groundLayer[col][row] = mapBytes[dataPos++];
					tileFlags[col][row] = mapBytes[dataPos++];
				}
			}
            byte fileCount = mapBytes[dataPos++];
			this.doorScripts = new String[fileCount];
			this.doorTiles = new int[fileCount];
			for (int fileIndex = 0; fileIndex < fileCount; ++fileIndex) {
				// 16-bit big-endian key; the high byte keeps its sign. The name that follows is
				// nameLength bytes in the platform default encoding.
				int fileKey = mapBytes[dataPos++] << 8 | mapBytes[dataPos++] & 255;
                byte nameLength = mapBytes[dataPos++];
                this.doorTiles[fileIndex] = fileKey;
                this.doorScripts[ fileIndex ] = new String( mapBytes, dataPos, nameLength );
				dataPos += nameLength;
			}

			// Tile columns needed to cover the screen
			if( screenWidth / tileWidth == 0 ){
				this.screenCols = screenWidth / tileWidth;
			} else {
				this.screenCols = screenWidth / tileWidth + 1;
			}

			// Tile rows needed to cover the screen
			if (screenHeight / tileHeight == 0) {
                this.screenRows = screenHeight / this.tileHeight;
			} else {
                this.screenRows = screenHeight / tileHeight + 1;
			}
			if (tileBufferImage == null) {
                // '+' binds tighter than '<<', so with 21 columns the width is 22 << 4 = 352. The
                // buffer is sized in 16-pixel units and is created only once, for the first map
                // loaded.
                tileBufferImage = Image.createImage(this.screenCols + 1 << 4, this.screenRows + 1 << 4);
			}

			if (stripImage == null) {
                stripImage = Image.createImage(this.screenCols + 1 << 4, this.tileHeight);
			}
			bufferGraphics = tileBufferImage.getGraphics();
            stripGraphics = stripImage.getGraphics();
			this.tileAtlasImage.getWidth();
			this.tileAtlasImage.getHeight();

			break;
        case '4':
            int kind = getIntArgument(cmdStr, 1);
            int dirFlag = getIntArgument(cmdStr, 2);
            int x = getIntArgument(cmdStr, 3);
            int y = getIntArgument(cmdStr, 4);
            int startActive = getIntArgument(cmdStr, 5);
            int action = getIntArgument(cmdStr, 6);
            int dropItem = getIntArgument(cmdStr, 7);
            ++spriteSerial;
            Character actor = new Character(kind, this.spriteSerial);
            actor.setDirection(dirFlag == 1 ? 4 : 3);
            if (dirFlag != 1) {
                actor.flip();
            }
            actor.posX = x * this.tileWidth;
            // Script Y coordinates are shifted down by 7 tile rows. The '@' command applies the
            // same offset to enemies.
            actor.posY = (y + 7) * this.tileHeight;
            actor.active = startActive == 1;
            if (actor.kind != 2) {
                actor.action = action;
            }
            actor.dropItem = dropItem;
            actors[actorCount] = actor;
            ++actorCount;
        break;
		case '5':
			player.setDirection(parseDirection(getArgument(cmdStr, 1).toLowerCase()));
			break;
		case '6':
			Character target = findActor(getIntArgument(cmdStr, 1));
			target.direction = (byte)parseDirection(getArgument(cmdStr, 2).toLowerCase());
			break;
		case '7':
			loadHeadImages();
			break;
		case '8':
			scrollToTile(getIntArgument(cmdStr, 1), getIntArgument(cmdStr, 2));
			break;
		case '9':
			getArgument(cmdStr, 1);
			String dialogText = getArgument(cmdStr, 2);
            int pictureId = getIntArgument(cmdStr, 3);
			dialogLines = wrapText(dialogText, screenWidth - 45);
			dialogLineCount = dialogLines.length;
			this.dialogBox = new DialogBox(null, dialogLines, -screenWidth, screenHeight, 0, screenHeight, 0, 0, 20, (byte)0);
			if (0 != pictureId) {
				this.dialogBox.picture = loadImage("/" + pictureId + ".png");
            }
            gameState = 8;
			scriptState = 4;
			break;
		case ':':
			// Assignment: name = value, or name = a op b
			String[] arithOps = new String[]{"+", "-", "*", "/", "%"};
			String assignment = cmdStr.substring(1, cmdStr.length());

			// Index of the target variable; it must already be declared with '?', or the store
			// below fails.
			int targetIndex = indexOfVariable(splitArgument(assignment, 1, "=").trim());
			int equalsPos = assignment.indexOf('=');
			int opPos = 0;
			int opIndex = -1;

			// The operator is likewise chosen by list order. It is looked for from the second
			// character after the '=', so a leading minus stays part of a literal such as -5.
			for (int i = 0; i < arithOps.length; ++i) {
				if ((opPos = assignment.indexOf(arithOps[i], equalsPos + 2)) >= 0) {
					opIndex = i;
					break;
				}
			}

			if (opIndex >= 0) {
				String leftText = assignment.substring(equalsPos + 1, opPos).trim();
				String rightText = assignment.substring(opPos + 1, assignment.length()).trim();
				int leftVal = valueOfVariable(leftText);
				if (indexOfVariable(leftText) < 0) {
					leftVal = Integer.parseInt(leftText);
				}
				int rightVal = valueOfVariable(rightText);
				if (indexOfVariable(rightText) < 0) {
					rightVal = Integer.parseInt(rightText);
				}

				int result;
				switch(opIndex) {
				case 0:
					result = leftVal + rightVal;
					break;
				case 1:
					result = leftVal - rightVal;
					break;
				case 2:
					result = leftVal * rightVal;
					break;
				case 3:
					// Division or modulo by zero stores 0 instead of throwing.
					if (rightVal != 0) {
						result = leftVal / rightVal;
					} else {
						result = 0;
						System.out.println("cmd error!");
					}
					break;
				case 4:
					if (rightVal != 0) {
						result = leftVal % rightVal;
					} else {
						result = 0;
						System.out.println("cmd error!");
					}
					break;
				default:
				result = 0;
				}
					scriptVars[targetIndex].value = result;
				} else {
					String valueText = assignment.substring(equalsPos + 1, assignment.length()).trim();
					if (indexOfVariable(valueText) >= 0) {
						scriptVars[targetIndex].value = valueOfVariable(valueText);
					} else {
                        scriptVars[targetIndex].value = Integer.parseInt(valueText);
					}
				}
			break;
        case '?':
            String varName = getArgument(cmdStr, 1);
            int varValue = getIntArgument(cmdStr, 2);
            LabeledValue variable = new LabeledValue();
            variable.text = varName;
            variable.value = varValue;
            // Declares a new script variable; later lookups match its name case-insensitively.
            scriptVars[nextVarSlot++] = variable;
            ++scriptVarCount;
            break;
		case ';':
            String condition = getArgument(cmdStr, 1);
			if (!evalCondition(condition)) {
                // Skip ahead to the next "<" line
                for (int line = scriptIndex; line < scriptLineCount && scriptLines[line].compareTo("<") != 0; ++line) {
                    ++scriptIndex;
                }
            } break;
        case '<':
            break;
        case '=':
            gotoLabel(getArgument(cmdStr, 1));
            break;
        case '>':
            scriptState = 5;
            clearScript();
            break;
		case '@':
            int enemyType = getIntArgument(cmdStr, 1);
            int enemyX = getIntArgument(cmdStr, 2);
            int enemyY = getIntArgument(cmdStr, 3);
            ++this.blockSerial;
            Enemy enemy = new Enemy(enemyType, this.blockSerial);
            enemy.x = enemyX * this.tileWidth;
            enemy.y =(enemyY + 7) * this.tileHeight;
            blocks[blockCount] = enemy;
            ++blockCount;
			break;
        case 'H':
            gameState = (byte)getIntArgument(cmdStr, 1);
            break;
		}

	}


	private static void clearScript() {
		for (int i = 0; i < scriptLineCount; ++i) {
            scriptLines[i] = null;
        }
		scriptIndex = 0;
		scriptLineCount = 0;
	}


	/**
	 * Falls back to coPak when the name is not found in the given loader. Returns false without
	 * touching the current script when the name is null or blank.
	 */
	private boolean loadScript(ResourceLoader loader, String name) {
		if ((null == name) || (name.trim().length() <= 0))
			return false;
		if (loader.findResource(name) < 0) {
            loader = coPak;
		}
        String fullText = loader.readText(name);
		// The appended '\r' makes the last line end with a terminator, so it is collected even
		// when the file has no trailing newline.
		fullText = fullText + '\r';
		int lineStart = 0;
		clearScript();
        for (int i = 0; i < fullText.length(); ++i) {
            if (fullText.charAt(i) == '\r') {
                String line = new String(fullText.substring(lineStart, i).trim());
                // lineStart points at the '\r' itself, so each later line begins with it; the
                // trim() above removes it. Blank lines, including the empty piece between '\r' and
                // '\n', are dropped.
                lineStart = i;
                if (line.trim().length() > 0) {
                    scriptLines[scriptLineCount++] = line;
				}
			}
		}

        scriptState = 3;
		return true;
    }

	/**
	 * Jumps scriptIndex to the line "label:" (case-insensitive). The following ++scriptIndex in stepScript
	 * starts execution after the label, and runScriptCommand ignores label lines anyway. An
	 * unknown label leaves scriptIndex unchanged.
	 */
	private static void gotoLabel(String label) {
		for (int i = 0; i < scriptLineCount; ++i) {
            if (scriptLines[i].toLowerCase().compareTo(label.toLowerCase() + ":") == 0) {
                scriptIndex  = i ;
                break;
            }
        }
	}


    // main loop: handle the pending key press, update the current state, then wait for the next frame
    public final void run() {
        while (true) {
            long frameStartTime = System.currentTimeMillis();
            // stateTicks counts frames since it was last zeroed; the update code keys timed work
            // off it, such as one energy refill every 31 frames and the music and image loads on
            // frames 4 and 5 of state 1.
            stateTicks++;
            stepScript();
            // Input is taken once per frame: keyCode is read here and hasInput is cleared after
            // the switch, so a second key press arriving within the same frame replaces the first.
            if (this.hasInput) {
                switch (gameState) {
                case 2:
                    switch (normalizeKey(this.keyCode)) {
                    case -5:
                        switch (this.menuIndex) {
                        // The story begins by freeing the title images before loading the
                        // character portraits, so the two sets are not both in memory at once.
                        case 0:
                            menuImages = null;
                            titleImage = null;
                            System.gc();
                            this.characterImages = new Image[3];
                            this.characterImages[0] = loadImage("/h_6.png");
                            this.characterImages[1] = loadImage("/h_7.png");
                            this.characterImages[2] = loadImage("/h_0.png");
                            this.dialogPage = 0;
                            this.dialogTicks = 0;
                            dialogLines = wrapText(storyTexts[0], screenWidth - 35);
                            dialogLineCount = dialogLines.length;
                            gameState = 105;
                            break;
                        case 1:
                            // Continue loads the saved level and brings back the saved score.
                            loadLevel((byte) this.savedLevel);
                            player.score = this.savedScore;
                            break;
                        case 2:
                            // Exit saves the scores, asks the platform to open siteUrl, ignores
                            // any failure, then frees the level and sound before the MIDlet ends
                            // itself.
                            exitCode = 2;
                            saveScores();
                            try {
                                ARPGMIDlet.midlet.platformRequest(this.siteUrl);
                            } catch (Exception e) {
                            }
                            unloadLevel(true);
                            stopAllPlayers();
                            ARPGMIDlet.midlet.notifyDestroyed();
                            break;
                        case 3:
                            titleImage = null;
                            if (backdropImage == null) {
                                backdropImage = loadImage("/red.png");
                            }
                            dialogLines = wrapText(helpTexts[0], screenWidth - 10);
                            this.textScroll = 45;
                            gameState = 3;
                            break;
                        case 4:
                            titleImage = null;
                            if (backdropImage == null) {
                                backdropImage = loadImage("/red.png");
                            }
                            gameState = 103;
                            break;
                        case 5:
                            titleImage = null;
                            if (backdropImage == null) {
                                backdropImage = loadImage("/red.png");
                            }
                            this.characterImages = new Image[1];
                            gameState = 40;
                            break;
                        case 6:
                            titleImage = null;
                            if (backdropImage == null) {
                                backdropImage = loadImage("/red.png");
                            }
                            dialogLines = wrapText(helpTexts[1], screenWidth - 10);
                            this.textScroll = 35;
                            gameState = 44;
                            break;
                        case 7:
                            gameState = 81;
                            break;
                        }
                        break;
                    case -2:
                        // Moving through the title menu skips entry 1, continue, when savedLevel shows
                        // no saved level, which leaves it only reachable through the next entry.
                        if (this.menuIndex < menuImages.length - 1) {
                            this.menuIndex++;
                        }
                        //skip the continue entry when there is no saved level
                        if (menuIndex == 1) {
                            if (this.savedLevel == 0) {
                                this.menuIndex = 2;
                            } else {
                                this.menuIndex = 1;
                            }
                        }
                        break;
                    case -1:
                        if (this.menuIndex > 0) {
                            this.menuIndex--;
                        }
                        //skip the continue entry when there is no saved level
                        if (menuIndex == 1) {
                            if (this.savedLevel == 0) {
                                this.menuIndex = 0;
                            } else {
                                this.menuIndex = 1;
                            }
                        }
                        break;
                    }
                    break;
                case 3:
                    if (this.keyCode == -7) {
                        dialogLines = null;
                        backdropImage = null;
                        System.gc();
                        gameState = 2;
                    } else if (this.keyCode != -2 && this.keyCode != KEY_NUM8) {
                        if (this.keyCode == -1 || this.keyCode == KEY_NUM2) {
                            this.upPressed = true;
                        }
                    } else {
                        this.downPressed = true;
                    }
                    break;
                case 6:
                    switch (this.keyCode) {
                        case -6:
                            menuImages = new Image[4];
                            menuImages[0] = loadImage("/menu6.png");
                            menuImages[1] = loadImage("/menu2.png");
                            menuImages[2] = loadImage("/menu1.png");
                            menuImages[3] = loadImage("/menu7.png");
                            this.menuIndex = 0;
                            gameState = 11;
                            this.animCounter = 0;
                            stateTicks = 0;
                            break;
                        case -5:
                        case KEY_NUM5:
                            attackHeld = true;
                            break;
                        case -4:
                        case KEY_NUM6:
                            this.rightPressed = true;
                            break;
                        case -3:
                        case KEY_NUM4:
                            this.leftPressed = true;
                            break;
                        case -2:
                        case KEY_NUM8:
                            this.downPressed = true;
                            break;
                        case -1:
                            this.upPressed = true;
                            break;
                        case KEY_STAR:
                            this.throwPressed = true;
                            break;
                        case KEY_NUM0:
                            this.skillPressed = true;
                            break;
                        case KEY_NUM1:
                            this.jumpLeftPressed = true;
                            break;
                        case KEY_NUM2:
                            this.jumpPressed = true;
                            break;
                        case KEY_NUM3:
                            this.jumpRightPressed = true;
                            break;
                    }
                    break;
                case 8:
                    if (normalizeKey(this.keyCode) == -5) {
                        // Confirm uses up the shown dialog lines one at a time, then moves to the
                        // next text; after the last text it returns to play in state 6.
                        if (dialogLineCount > 1) {
                            dialogLineCount--;
                        } else {
                            dialogLineCount = 1;
                            this.dialogPage++;
                            this.dialogTicks = 0;
                            if (this.dialogPage < dialogTexts.length) {
                                dialogLines = wrapText(dialogTexts[this.dialogPage], screenWidth - 35);
                                dialogLineCount = dialogLines.length;
                            } else {
                                this.dialogPage = 0;
                                gameState = 6;
                            }
                        }
                    } else if (this.keyCode == -7) {
                        gameState = 6;
                    }
                    break;
                case 11:
                    switch (normalizeKey(this.keyCode)) {
                    case -7:
                        menuIndex = 0;
                        gameState = 6;
                        break;
                    case -5:
                        switch (menuIndex)  {
                        case 0:
                            menuIndex = 0; 
                            gameState = 6;
                            break;
                        case 1:
                           // The toggle flips soundOn between 0 and 1: 0 stops every player and 1
                           // plays track 0.
                           soundOn = 1 - soundOn;
                           if (soundOn == 0) {
                              stopAllPlayers();
                           } else if (soundOn == 1) {
                              playTrack(0);
                           }
                           break;
                        case 2:
                            dialogLines = wrapText(helpTexts[0], screenWidth - 10);
                            this.textScroll = 45;
                            gameState = 104;
                            break;
                        case 3:
                            gameState = 83;
                            break;
                        }
                        break;
                    case -2: //down
                        this.menuIndex++;
                        if (menuIndex > 3) menuIndex = 0;
                        this.animCounter = 0;
                        break;
                    case -1: //up
                        this.menuIndex--;
                        if (menuIndex < 0) menuIndex = 3;
                        this.animCounter = 0;
                        break;
                    }
                    break;
                case 40:
                    if (normalizeKey(this.keyCode) == -5) {
                        // Name entry fills the three columns of grid in order, one confirm per
                        // letter, and editing ends after the third letter; cursorLetter wraps
                        // between 0 and 25.
                        if (this.editing) {
                            if (!this.firstLetterSet) {
                                this.firstLetterSet = true;
                                this.grid[0][this.newRank] = this.cursorLetter;
                            } else if (!this.secondLetterSet) {
                                this.secondLetterSet = true;
                                this.grid[1][this.newRank] = this.cursorLetter;
                            } else if (!this.thirdLetterSet) {
                                this.thirdLetterSet = true;
                                this.grid[2][this.newRank] = this.cursorLetter;
                                this.editing = false;
                            }

                            this.cursorLetter = 0;
                        }
                    } else if (this.keyCode == -7) {
                        if (!this.editing) {
                            // The menu array is cleared and then loaded again every time, so the
                            // check that follows always passes.
                            menuImages = null;
                            if (menuImages == null) {
                                menuImages = new Image[8];
                                menuImages[0] = loadImage("/menu0.png");
                                menuImages[1] = loadImage("/menu8.png");
                                menuImages[2] = loadImage("/menu9.png");
                                menuImages[3] = loadImage("/menu1.png");
                                menuImages[4] = loadImage("/menu2.png");
                                menuImages[5] = loadImage("/menu3.png");
                                menuImages[6] = loadImage("/menu4.png");
                                menuImages[7] = loadImage("/menu5.png");
                            }
                            if (titleImage == null)
                                titleImage = loadImage("/title.png");
                            if (focusImage == null)
                                focusImage = loadImage("/focus.png");
                            if (this.backArrowImage == null)
                                this.backArrowImage = loadImage("/fback.png");
                            if (this.arrowImage == null)
                                this.arrowImage = loadImage("/arr.png");
                        }
                        gameState = 2;
                    } else if (normalizeKey(this.keyCode) == -3) {
                        if (this.editing) {
                            if (this.cursorLetter == 0) {
                                this.cursorLetter = 25;
                            } else {
                                this.cursorLetter--;
                            }
                        }
                    } else if (normalizeKey(this.keyCode) == -4) {
                        if (this.editing)
                            if (this.cursorLetter == 25) {
                                this.cursorLetter = 0;
                            } else {
                                this.cursorLetter++;
                            }
                    }
                    break;
                case 44:
                    if (this.keyCode == -7) {
                        dialogLines = null;
                        backdropImage = null;
                        System.gc();
                        gameState = 2;
                    } else if (this.keyCode != -2 && this.keyCode != KEY_NUM8) {
                        if (this.keyCode == -1 || this.keyCode == KEY_NUM2) {
                            this.upPressed = true;
                        }
                    } else {
                        this.downPressed = true;
                    }
                    break;
                case 81:
                    if (normalizeKey(this.keyCode) == -5) {
                        gameState = 82;
                    }
                    if (normalizeKey(this.keyCode) == -7) {
                        screenImage = null;
                        gameState = 2;
                    }
                    break;
                case 82:
                    if (normalizeKey(this.keyCode) == -5) {
                        exitCode = 2;
                        saveScores();
                        try {
                           ARPGMIDlet.midlet.platformRequest(this.siteUrl);
                        } catch (Exception e) {
                        }
                        unloadLevel(true);
                        stopAllPlayers();
                        ARPGMIDlet.midlet.notifyDestroyed();
                    }
                    if (normalizeKey(this.keyCode) == -7) {
                        saveScores();
                        unloadLevel(true);
                        stopAllPlayers();
                        ARPGMIDlet.midlet.notifyDestroyed();
                    }
                    break;
                case 83:
                    if (normalizeKey(this.keyCode) == -5) {
                        unloadLevel(true);
                        initScrollOffsets();
                        loadMenu();
                    }
                    if (normalizeKey(this.keyCode) == -7) {
                        gameState = 11;
                    }
                    break;
                case 85:
                    if (normalizeKey(this.keyCode) == -7) {
                        gameState = this.returnState;
                    }
                    // Track 0 is played again on every key press while in state 85, not only when
                    // it leaves.
                    playTrack(0);
                    break;

                case 88:
                    if (normalizeKey(this.keyCode) == -5) {
                        // Saving a checkpoint adds finalScore to the score and stores the level
                        // number and score before the level loads again.
                        player.score += this.finalScore;
                        this.savedLevel = this.nextLevel;
                        this.savedScore = player.score;
                        saveLevel();
                        loadLevel(this.nextLevel);
                    }
                    if (normalizeKey(this.keyCode) == -7) {
                        loadLevel(this.nextLevel);
                    }
                    break;
                case 102:
                    if (normalizeKey(this.keyCode) == -5) {
                        soundOn = 1;
                        soundOnImage = null;
                        loadTitleScreen();
                    } else if (this.keyCode == -7) {
                        soundOn = 0;
                        soundOnImage = null;
                        loadTitleScreen();
                    }
                    break;
                case 103:
                    if (normalizeKey(this.keyCode) == -5) {
                        soundOn = 1 - soundOn;
                         if (soundOn == 0) {
                             stopAllPlayers();
                         } else {
                             playTrack(0);
                         }
                    } else if (normalizeKey(this.keyCode) == -7) {
                         gameState = 2;
                    }
                    break;
                case 104:
                    if (this.keyCode == -7) {
                         gameState = 11;
                    } else if (this.keyCode != -2 && this.keyCode != KEY_NUM8) {
                         if (this.keyCode == -1 || this.keyCode == KEY_NUM2)
                             this.upPressed = true;
                    } else {
                         this.downPressed = true;
                    }
                    break;
                case 105:
                    if (normalizeKey(this.keyCode) == -5) {
                        if (dialogLineCount > 1) {
                             dialogLineCount--;
                        } else {
                            dialogLineCount = 1;
                            this.dialogPage++;
                            this.dialogTicks = 0;
                            if (this.dialogPage < storyTexts.length) {
                                dialogLines = wrapText(storyTexts[this.dialogPage], screenWidth - 35);
                                dialogLineCount = dialogLines.length;
                            } else {
                                this.dialogPage = 0;
                                this.storyImage = null;
                                loadLevel((byte) 0);
                            }
                        }
                    } else if (this.keyCode == -7) {
                        this.storyImage = null;
                        loadLevel((byte) 0);
                    }
                    break;
                case 106:
                    if (normalizeKey(this.keyCode) == -5) {
                        player.diamonds = 0;
                        this.comboBonusTicks = 0;
                        this.maxCombo = 0;
                        player.hp = player.maxHp;
                        player.energy = player.maxEnergy;
                        // When gameCompleted is false play carries on to the checkpoint state 88;
                        // otherwise the ending text is shown and finalScore added.
                        if (!gameCompleted) {
                             gameState = 88;
                        } else {
                            dialogLines = wrapText(helpTexts[2], screenWidth - 10);
                            player.score += this.finalScore;
                            this.textScroll = screenHeight;
                            gameState = 109;
                        }
                     }
                     break;

                case 109:
                    if (normalizeKey(this.keyCode) == -7) {
                         this.finalScore = player.score;
                         updateHighScores();
                         // After the ending, name entry opens only if editing is still set;
                         // otherwise the game returns to the menu.
                         if (this.editing) {
                            this.characterImages = new Image[1];
                            gameState = 40;
                         } else {
                            backdropImage = null;
                            loadMenu();
                         }
                    } else if (this.keyCode == -2 || this.keyCode == KEY_NUM8) {
                        this.downPressed = true;
                    }
                    break;
                }
                this.hasInput = false;
            }
            // update
           switch (gameState) {
           case 1:
               if (stateTicks == 4) {
                   initMusic();
               } else if (stateTicks == 5) {
                   fadeImage = loadImage("/net.png");
               } else if (this.shutterTicks > 160) {
                   gameState = 101;
                   fadeImage = null;
                   this.shutterTicks = 0;
                   System.gc();
               }
               break;
           case 4:
               // After 30 frames the chaser is steered with a target picked by the level value;
               // levels 2 and 6 get none.
               if (stateTicks > 30) {
                   if (scriptVars[2].value == 0) {
                       autoWalk(player, 48, 15, 1);
                   } else if (scriptVars[2].value == 1) {
                       autoWalk(player, 31, 15, 1);
                   } else if (scriptVars[2].value == 3) {
                       autoWalk(player, 42, 15, 1);
                   } else if (scriptVars[2].value == 4) {
                       autoWalk(player, 53, 15, 1);
                   } else if (scriptVars[2].value == 5) {
                       autoWalk(player, 53, 15, 1);
                   } else if (scriptVars[2].value == 7) {
                       autoWalk(player, 53, 15, 1);
                   } else if (scriptVars[2].value == 8) {
                       autoWalk(player, 31, 15, 1);
                   }
               }
               break;
           case 6:
           case 30:
               if (autoAttacking) break;
               if (stateTicks % 31 == 0)
               player.energy += 4;
               // collisions between live effects and actors
               for (int j = 0; j < actorCount; j++) {
                   if (actors[j].hidden) continue;
                   for (int i = 0; i < effectCount; i++) {
                       if (effects[i] == null) continue;
                       Sprite eff = effects[i];
                       Character enemy = actors[j];
                       if (eff.done) continue;
                       // The label lets the armour cases below leave the particle scan for this
                       // effect and actor at once, after undoing the damage they just applied.
                       particleLoop:
                       for (int k = 0; k < eff.frames.length; k++) {
                           int partX = eff.frames[k].x;
                           int partY = eff.frames[k].y;
                           // Effect types below 10 hurt actors, types 10 to 19 are pickups the
                           // player collects, and higher types hurt only the player, through
                           // actors of kind 0.
                           if (eff.type < 10) {
                               // Type 3 deals one point to every vulnerable actor on the other
                               // side, on each particle, with no hit test, so a many-particle type
                               // 3 effect can take several points a frame.
                               if (eff.type == 3) {
                                   if (eff.ownerSlot != enemy.slot && enemy.active) {
                                       targetSlot = enemy.slot;
                                       eff.damage = 1;
                                       enemy.hp--;
                                       if (enemy.hp > 0) {
                                           if (enemy.action != 7) {
                                                enemy.setAction(7);
                                           }
                                       } else {
                                           enemy.setAction(8);
                                           if (enemy.kind == 7 || enemy.kind == 8 || enemy.kind == 9) {
                                                winStage(scriptVars[2].value, enemy.kind);
                                           }
                                       }
                                   }
                               } else if (eff.ownerSlot != enemy.slot && (eff.type != 4 && eff.type != 3
                                       && (enemy.contains(partX + eff.frameWidth / 2, partY)
                                       || enemy.contains(partX, partY + eff.frameHeight / 2)
                                       || enemy.contains(partX + eff.frameWidth, partY + eff.frameHeight / 2)
                                       || enemy.contains(partX + eff.frameWidth / 2, partY + eff.frameHeight)
                                       || enemy.contains(partX + eff.frameWidth / 2, partY + eff.frameHeight / 2))
                                       && Math.abs(partY - 10 - enemy.posY) < 10 && enemy.active
                                       || (eff.type == 4 || eff.type == 3)
                                       && (enemy.contains(partX + eff.frameWidth / 2, partY)
                                       || enemy.contains(partX, partY + eff.frameHeight / 2)
                                       || enemy.contains(partX + eff.frameWidth, partY + eff.frameHeight / 2)
                                       || enemy.contains(partX + eff.frameWidth / 2, partY + eff.frameHeight)
                                       || enemy.contains(partX + eff.frameWidth / 2, partY + eff.frameHeight / 2))
                                       && enemy.active))
                                   {
                                       // When defense is at least as high as the effect damage,
                                       // the hit still lands for a random 11 to 20; the unsigned
                                       // shift keeps the value from nextInt non-negative so the
                                       // modulo gives 0 to 9.
                                       int damage = eff.damage - enemy.defense;
                                       if (damage <= 0) {
                                            damage = (random.nextInt() >>> 1) % 10 + 11;
                                       }
                                       enemy.hp -= damage;
                                       // Types 3 and 4 take an extra 10 points on top of the
                                       // normal damage.
                                       if (eff.type == 3 || eff.type == 4) enemy.hp -= 10;
                                       if (enemy.hp > 0) {
                                           switch (enemy.kind) {
                                           case 1:
                                           case 2:
                                           case 7:
                                               // Kinds 1, 2 and 7 ignore hits while in actions 6, 7
                                               // or 8; the damage is given back and the scan stops
                                               // so the particle is not spent.
                                               if (enemy.action == 6 || enemy.action == 7 || enemy.action == 8) {
                                                    enemy.hp += damage;
                                                    break particleLoop;
                                               }
                                                enemy.setAction(7);
                                                break;
                                           default:
                                               break;
                                           }
                                       } else {
                                           switch (enemy.kind) {
                                           case 1:
                                           case 2:
                                           case 7:
                                           case 8:
                                           case 9:
                                               if (enemy.action == 6 || enemy.action == 7 || enemy.action == 8) {
                                                    enemy.hp += damage;
                                                    break particleLoop;
                                               }
                                                enemy.setAction(8);
                                                // Knocking out kind 7, 8 or 9 ends the stage;
                                                // winStage gets the level value from scriptVars[2].
                                                if (enemy.kind == 7 || enemy.kind == 8 || enemy.kind == 9)
                                               winStage(scriptVars[2].value, enemy.kind);
                                                break;
                                           default:
                                               break;
                                           }
                                       }
                                       // A particle from types 3 and 4 passes through and can hit
                                       // again, while one from the other types is used up on its
                                       // first hit.
                                       if (!(eff.type == 4 || eff.type == 3)) {
                                            eff.frames[k].done = true;
                                       }
                                       // targetSlot records the slot of the last actor hit.
                                       targetSlot = enemy.slot;
                                       break;
                                   }
                           } else if (eff.type < 20) {
                               // A pickup is collected only by a side 0 actor touching it while
                               // the attack flag is set and the player is in action 0; every other
                               // case skips to the next particle.
                               if (enemy.slot != 0 || !enemy.contains(partX + eff.frameWidth / 2, partY) && !enemy.contains(partX + eff.frameWidth, partY + eff.frameHeight / 2) && !enemy.contains(partX + eff.frameWidth / 2, partY + eff.frameHeight) && !enemy.contains(partX + eff.frameWidth / 2, partY + eff.frameHeight / 2) || !attackHeld || player.action != 0) continue;
                               if (enemy.hp > 0) {
                                    enemy.setAction(12);
                               }
                               if (eff.type == 10) {
                                   // Picking up the ammo type already held adds 3 while ammo is
                                   // left; any other case replaces the ammo with 3 of the new
                                   // type.
                                   if (player.ammoType == 0 && player.ammo > 0) {
                                        player.ammo += 3;
                                   } else {
                                        player.ammo = 3;
                                        player.ammoType = 0;
                                   }
                               } else if (eff.type == 11) {
                                   if (player.ammoType == 1 && player.ammo > 0) {
                                        player.ammo += 3;
                                   } else {
                                        player.ammo = 3;
                                        player.ammoType = 1;
                                   }
                               } else if (eff.type == 12) {
                                   if (player.ammoType == 2 && player.ammo > 0) {
                                        player.ammo += 3;
                                   } else {
                                        player.ammo = 3;
                                        player.ammoType = 2;
                                   }
                               } else if (eff.type == 13) {
                                   int bonus = 30;
                                   // lastCombo is set to -1 only when energy is already full,
                                   // and health is capped at maxHp.
                                   if (player.energy >= player.maxEnergy) {
                                        lastCombo = -1;
                                   }
                                   player.hp += bonus;
                                   if (player.hp >= player.maxHp) player.hp = player.maxHp;
                               } else if (eff.type == 14) {
                                   int bonus = 50;
                                   if (player.energy >= player.maxEnergy) {
                                        lastCombo = -1;
                                   }
                                   player.energy += bonus;
                                   if (player.energy > player.maxEnergy) player.energy = player.maxEnergy;
                               } else if (eff.type == 15) {
                                    player.score += 500;
                                    lastCombo = -1;
                                    player.diamonds++;
                               }
                               eff.frames[k].done = true;
                               break;
                           } else if (enemy.kind == 0 && (enemy.contains(partX + eff.frameWidth / 2, partY) || enemy.contains(partX, partY + eff.frameHeight / 2) || enemy.contains(partX + eff.frameWidth, partY + eff.frameHeight / 2) || enemy.contains(partX + eff.frameWidth / 2, partY + eff.frameHeight) || enemy.contains(partX + eff.frameWidth / 2, partY + eff.frameHeight / 2))) {
                               if (player.hp > 0) {
                                   if (player.action != 13) {
                                       player.stopped = true;
                                       player.setAction(13);
                                   }
                               } else if (enemy.action != 14) {
                                   player.stopped = true;
                                   player.setAction(14);
                               }
                               --player.hp;
                               eff.frames[k].done = true;
                               break;
                           }
                       }
                   }
               }
               // Only one held direction or action key is acted on per frame, in this order of
               // priority; the flag for a key stays set until the player leaves the walking or
               // turning action it started, and then animDone is set unless the player is
               // being hurt or is dying.
               if (this.upPressed) {
                   if (player.action == 2) {
                       movePlayer(1);
                   } else if (player.action == 0) {
                       player.setAction(2);
                   }
                   player.direction = 1;
                   if (player.action != 2) {
                       this.upPressed = false;
                       if (player.action != 13 && player.action != 14) {
                           player.animDone = true;
                       }
                   }
               } else if (this.rightPressed) {
                   // Facing the other way while standing or walking makes the player turn first,
                   // then start walking, and only later move; action 3 is the turn in this
                   // handling.
                   if (player.facing < 0 && (player.action == 0 || player.action == 2)) {
                        player.flip();
                   } else if (player.action == 0) {
                        player.setAction(2);
                   } else if (player.action == 2 || player.action == 3) {
                        movePlayer(4);
                   }
                   if (this.doubleTapRight) {
                       this.doubleTapRight = false;
                       player.setAction(3);
                   } else if (player.action == 3 && player.facing > 0) {
                        movePlayer(4);
                   }
                   player.direction = 4;
                   if (player.action != 2 && player.action != 3) {
                       this.rightPressed = false;
                       if (player.action != 13 && player.action != 14) {
                           player.animDone = true;
                       }
                   } else if (player.action == 3 && player.facing < 0) {
                       this.rightPressed = false;
                       if (player.action != 13 && player.action != 14) {
                           player.animDone = true;
                       }
                   }
               } else if (this.leftPressed) {
                   if (player.facing > 0 && (player.action == 0 || player.action == 2)) {
                        player.flip();
                   } else if (player.action == 0) {
                        player.setAction(2);
                   } else if (player.action == 2 || player.action == 3) {
                        movePlayer(3);
                   }
                   if (this.doubleTapLeft) {
                       this.doubleTapLeft = false;
                       player.setAction(3);
                   } else if (player.action == 3 && player.facing < 0) {
                        movePlayer(3);
                   }
                   player.direction = 3;
                   if (player.action != 2 && player.action != 3) {
                       this.leftPressed = false;
                       if (player.action != 13 && player.action != 14) {
                           player.animDone = true;
                       }
                   } else if (player.action == 3 && player.facing > 0) {
                       this.leftPressed = false;
                       if (player.action != 13 && player.action != 14) {
                           player.animDone = true;
                       }
                   }
               } else if (this.downPressed) {
                   if (player.action == 2) {
                       movePlayer(2);
                   } else if (player.action == 0) {
                       player.setAction(2);
                   }
                   if (player.action != 2) {
                       this.downPressed = false;
                       if (player.action != 13 && player.action != 14) {
                           player.animDone = true;
                       }
                   }
                   player.direction = 2;
               } else if (this.jumpPressed) {
                   this.jumpPressed = false;
                   if (player.action == 0) {
                        player.setAction(4);
                   }
               } else if (this.jumpLeftPressed) {
                   this.jumpLeftPressed = false;
                   if (player.facing > 0) {
                        player.flip();
                   }
                   if (player.action == 0) {
                        player.setAction(5);
                   }
               } else if (this.jumpRightPressed) {
                   this.jumpRightPressed = false;
                   if (player.facing < 0) {
                        player.flip();
                   }
                   if (player.action == 0) {
                        player.setAction(5);
                   }
               } else if (attackHeld) {
                   if (player.action == 6) {
                        player.setAction(7);
                   } else if (player.action == 0) {
                        player.setAction(8);
                   }
                   attackHeld = false;
               } else if (this.throwPressed) {
                   if (player.action == 0) {
                        player.setAction(1);
                        if (player.ammo > 0) {
                            spawnEffect(player.ammoType, player);
                            player.ammo--;
                        }
                   }
               } else if (this.skillPressed) {
                   // The special move in action 16 only starts when energy is full.
                   if (player.action == 0 && player.energy >= player.maxEnergy) {
                        player.setAction(16);
                   }
                   this.skillPressed = false;
               } else if (player.animDone) {
                   if (chainHits > 7 && player.action != 10) {
                        autoAttacking = true;
                        player.setAction(10);
                        chainHits = 0;
                   } else if (chainHits > 2 && player.action == 8) {
                        player.setAction(9);
                   } else if (player.action == 3) {
                        player.setAction(11);
                   } else if (player.action == 16) {
                        autoAttacking = true;
                        spawnEffect(3, player);
                        player.setAction(17);
                   } else {
                        player.setAction(0);
                        player.stopped = false;
                   }
                   // Facing 1 maps to direction 4 and any other facing to 3, the same mapping the
                   // movement code below uses.
                   player.direction = (byte) (player.facing == 1 ? 4 : 3);
                   player.animDone = false;
               }
               hitLanded = false;
               for (int i = 0; i < actorCount; i++) {
                   if (actors[i].hidden) continue;
                    updateActor(actors[i]);
                    checkCollisions(actors[i]);
                    actors[i].attacking = false;
                    actors[i].hasTurn = false;
                   // Only actors with kind above 0 get the second update, and that runs on even
                   // frames only, so it happens at half the frame rate.
                   if (actors[i].kind <= 0) continue;
                   if (stateTicks % 2 == 0)
                    updateEnemyAi(actors[i]);
               }
               for (int i = 0; i < effectCount; i++) {
                   if (effects[i] == null) continue;
                   if (effects[i].done) {
                        effects[i] = null;
                        continue;
                   }
                   if (effects[i].active) {
                       Sprite eff = effects[i];
                       int particles = 0;
                       for (int k = 0; k < eff.frames.length; k++) {
                           if (eff.frames[k].done) continue;
                           eff.frames[k].x += eff.frames[k].dx;
                           eff.frames[k].y += eff.frames[k].dy;
                           // A particle moves by its dx and dy every frame and finishes once age
                           // goes past life; an effect whose particles have all finished is
                           // marked, its frames are freed, and the slot is set to null on the
                           // following frame.
                           if (++eff.frames[k].age > eff.frames[k].life) {
                               eff.frames[k].done = true;
                           }
                           ++particles;
                           // Particles of a type 3 effect shake scrollY by 2 pixels up or down,
                           // depending on whether their age is odd or even.
                           if (eff.type != 3) continue;
                           if (eff.frames[k].age % 2 != 0) {
                               scrollY += 2;
                               continue;
                           }
                           scrollY -= 2;
                       }
                       if (particles == 0) {
                           eff.done = true;
                           eff.image = null;
                           System.gc();
                       }
                   }
                   // Effects of type 100 and up stay inactive until the player comes within 30
                   // pixels on x and 100 on y, counting attackOffsetX on x and bodyOffsetX on y.
                   if (effects[i].type < 100 || Math.abs(effects[i].x - player.posX - player.attackOffsetX) >= 30 || Math.abs(effects[i].y - player.posY - player.bodyOffsetX) >= 100) continue;
                    effects[i].active = true;
               }
               // During the middle frames of the dash, when the player is past the centre of the
               // screen the camera scrolls if it can and the player only steps in place; otherwise
               // the player moves 2 pixels inside the screen bounds.
               if (player.action == 5 && player.frameIndex > 2 && player.frameIndex < 9 && !player.animDone) {
                   if (isPlayerMovedHalf(player.facing == 1 ? 3 : 4)) {
                       if (scrollMap(player.facing == 1 ? 3 : 4, 2)) {
                           player.step(player.facing == 1 ? 3 : 4);
                       } else {
                           player.move(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                       }
                   } else {
                       player.move(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                   }
               } else if (player.action == 14 && player.frameIndex > 6) {
                   stateTicks = 0;
                   this.finalScore = player.score;
                   updateHighScores();
                   gameState = 13;
               } else if (player.action == 10 && (player.frameIndex > 7 && player.frameIndex < 18 || player.frameIndex > 20) && !player.animDone) {
                   player.direction = (byte) (player.facing == 1 ? 3 : 4);
                   if (canMove(player)) {
                       if (isPlayerMovedHalf(player.facing == 1 ? 3 : 4)) {
                           if (scrollMap(player.facing == 1 ? 3 : 4, 2)) {
                               player.step(player.facing == 1 ? 3 : 4);
                           } else {
                               player.move(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                           }
                       } else {
                           player.move(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                       }
                   }
               } else if ((player.action == 14 || player.action == 13) && player.frameIndex > 0 && player.frameIndex < 6 && !player.animDone) {
                   if (canMove(player)) {
                       if (isPlayerMovedHalf(player.facing == -1 ? 3 : 4)) {
                           if (scrollMap(player.facing == -1 ? 3 : 4, 2)) {
                               player.step(player.facing == -1 ? 3 : 4);
                           } else {
                               player.move(player.facing == -1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                           }
                       } else {
                           player.move(player.facing == -1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                       }
                   }
               } else if (player.action == 20) {
                   movePlayer(4);
               }
               ++this.attackTimer;
               // The combo window grows by 18 frames for each combo step; for example a comboCount
               // of 2 allows 54 frames. When it runs out, the combo passes to lastCombo and
               // the counters are reset.
               if (this.attackTimer > (comboCount + 1) * 18) {
                   lastCombo = comboCount;
                   this.attackTimer = 0;
                   chainHits = 0;
                   comboCount = 0;
                   this.comboX = -20;
                   this.scrollPhase = -20;
               }
               // The tap count is cleared every 8 frames.
               if (++this.tapTimer <= 7) break;
               this.tapCount = 0;
               this.tapTimer = 0;
               break;
           case 9:
               ++this.animFrame;
               break;
           case 46:
               ++this.animFrame;
               // Quits on frame 50, with the extra increment stopping this from running again if
               // the loop goes on.
               if (this.animFrame == 50) {
                   ++this.animFrame;
                   ARPGMIDlet.quit();
               }
               break;
           case 101:
               // The image loads in its own frame, and the state waits for shutterTicks to go past
               // 140 before moving to state 102.
               if (fadeImage == null) {
                   fadeImage = loadImage("/sp.png");
                   break;
               }
               if (this.shutterTicks > 140) {
                   gameState = 102;
                   fadeImage = null;
                   System.gc();
               }
               break;
           }
           repaint();
           // Waits until frameReady becomes nonzero before clearing it, so the next update never
           // starts before the repaint requested above has signalled it is done; if nothing sets
           // frameReady, this loop spins forever.
           while (frameReady == 0) {
               Thread.yield();
           }
           // Cleared only after the wait, so one signal releases exactly one frame.
           frameReady = 0;
           // Pads the frame out to frameDelay milliseconds measured from frameStartTime, so a
           // frame that already took longer than frameDelay moves on at once.
           while (System.currentTimeMillis() - frameStartTime < frameDelay) {
               Thread.yield();
           }
        }
    }


    private static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        // A trailing '\n' is appended so the last line is always flushed; an empty text yields one
        // empty line.
        text = text + '\n';
        for (int index = 0; index < text.length(); index++) {
            lineWidth += smallFont.charWidth(text.charAt(index));
            // A line breaks once its accumulated width reaches maxWidth, so a line is always
            // narrower than maxWidth unless a single character exceeds it.
            if (lineWidth >= maxWidth || text.charAt(index) == '\n') {
                // The character that overflowed the width is excluded from this line, since
                // substring ends before index.
                lines.addElement(new String(text.substring(lineStart, index)));
                // On a width break the current character starts the next line and its width counts
                // toward it; on a newline the '\n' itself is skipped.
                lineStart = index;
                lineWidth = smallFont.charWidth(text.charAt(index));
                if (text.charAt(index) == '\n') {
                    lineStart++;
                    lineWidth = 0;
                }
            }
        }
        String[] result = new String[lines.size()];

        for (int index = 0; index < lines.size(); index++) {
            result[index] = (String) lines.elementAt(index);
        }
        return result;
    }


    private void saveScores() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            int i;
            // Record layout is five ints of high scores followed by the 3x5 grid row by row, 80
            // bytes in all; loadScores reads the same order.
            for (i = 0; i < 5; i++) {
                out.writeInt(highScores[i]);
                System.out.println(highScores[i]);
            }

            for (i = 0; i < 3; i++) {
                for (int j = 0; j < 5; j++) {
                    out.writeInt(grid[i][j]);
                }
            }

            recordStore = RecordStore.openRecordStore("HiScore", true);
            byte[] scoreData = baos.toByteArray();
            // The first save adds a record and keeps its id; later saves overwrite the record at
            // recordId, so loadScores must have set recordId to that record first.
            if (recordStore.getNumRecords() == 0) {
                recordId = recordStore.addRecord(scoreData, 0, scoreData.length);
            } else {
                recordStore.setRecord(recordId, scoreData, 0, scoreData.length);
            }

            recordStore.closeRecordStore();

            out.close();
            baos.close();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

    }


    private void loadScores() {
        // A fresh store gets this 4-byte placeholder, which is shorter than the 80 bytes the
        // reader expects.
        byte[] emptyRecord = new byte[4];

        try {
            recordStore = RecordStore.openRecordStore("HiScore", true);
            // The last added record is taken to have id getNextRecordID() minus one, e.g. 2 after
            // one add, giving 1.
            recordId = recordStore.getNextRecordID();
            if (recordId > 0) {
                --recordId;
            }

            // On an empty store the placeholder is added and scores keep their in-memory defaults,
            // as they do while the store holds only that placeholder.
            if (recordStore.getNumRecords() == 0) {
                recordId = recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
            } else if (recordStore.getRecordSize(recordId) > emptyRecord.length) {
                byte[] record = recordStore.getRecord(recordId);
                ByteArrayInputStream bais = new ByteArrayInputStream(record);

                DataInputStream in = new DataInputStream(bais);
                int i;
                // Reading a record shorter than 80 bytes throws, which the catch below swallows
                // after the fields read so far were already overwritten.
                for (i = 0; i < 5; i++) {
                    highScores[i] = in.readInt();
                }

                for (i = 0; i < 3; ++i) {
                    for (int j = 0; j < 5; j++) {
                        grid[i][j] = in.readInt();
                    }
                }
                in.close();
                bais.close();
            }

            recordStore.closeRecordStore();
        } catch (Exception e) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception ignored) {
            }
        }

    }



    public static void winStage(int stage, int bossKind) {

        gameState = 30;
        // Index 0 is skipped because loadLevel always puts the player into actors first.
        for (int i = 1; i < actorCount; i++) {
            if (actors[i] != null && actors[i].action != 8) {
                actors[i].setAction(8);
            }
        }
        stateTicks = 0;
        frameDelay = 300;
        // Beating the boss of kind 9 marks the whole game as completed.
        if (bossKind == 9) {
            gameCompleted = true;
        }
        System.out.println("gameWin");
    }


    /**
     * Resets per-level state, loads level images, replays the variable script, then runs the
     * opening script and dialog for level 0, 1 or 2.
     */
    private void loadLevel(byte level) {

        this.thirdLetterSet = false;
        this.secondLetterSet = false;
        this.firstLetterSet = false;
        gameCompleted = false;
        frameDelay = 40;
        this.comboX = -20;
        targetSlot = 0;
        this.comboBonusTicks = 0;
        this.maxCombo = 0;

        this.equalsImage = loadImage("/=.png");
        this.disImages = new Image[7];

        for (int i = 0; i < this.disImages.length; i++) {
            this.disImages[i] = loadImage("/dis" + i + ".png");
        }

        slashImage = loadImage("/slash.png");

        playerSlashImage = loadImage("/slash1.png");

        this.footer = loadImage("/rightpad.png");

        deathMarkImage = loadImage("/x.png");

        starImage = loadImage("/star.png");

        // These images are loaded only once and kept across levels, unlike the ones above, which
        // are reloaded on every call.
        if (bonusDigits == null) {
            bonusDigits = loadImage("/number.png");
        }

        if (numberImage == null) {
            numberImage = loadImage("/number1.png");
        }

        if (this.comboBar == null) {
            this.comboBar = loadImage("/hits.png");
        }

        if (this.hitsImage == null) {
            this.hitsImage = loadImage("/hits1.png");
        }

        isMenuOpen = false;
        clearScript();
        scriptState = 5;
        nextVarSlot = 0;
        scriptVarCount = 0;
        scriptVars = new LabeledValue[4];
        loadingImages = new Image[1];

        int i;
        for (i = 0; i < loadingImages.length; i++) {
            loadingImages[i] = loadImage("/load" + i + ".png");
        }


        this.beginLoading("");
        dialogLines = null;
        mainPak = new ResourceLoader("/m.pak");
        barImages = new Image[4];

        for (i = 0; i < barImages.length; i++) {
            barImages[i] = loadImage("/hp" + i + ".png");
        }

        if (focusImage == null) {
            focusImage = loadImage("/focus.png");
        }

        this.loadSpriteTable();

        mainPak.open();
        coPak = new ResourceLoader("/co");

        scrollY = 0;
        scrollX = 0;
        // The player object is created once and reused across levels; both branches add it to
        // actors, so actorCount must be reset before this runs.
        if (player == null) {
            player = new Character(0, 0);
            actors[actorCount++] = player;
            player.reset();
            player.action = 0;
        } else {
            actors[actorCount++] = player;
        }

        this.loadScript(coPak, "/var.s");

        // scriptLineCount is taken as set by the /var.s script just loaded, so this loop must follow
        // that load.
        for (i = 0; i < scriptLineCount; i++) {
            this.stepScript();
        }

        if (level == 0) {
            this.loadScript(coPak, "/start.s");
            dialogTexts[0] = "Tr\u01b0\u01a1ng Phi: Ta khuy\u00ean ng\u01b0\u01a1i \u0111\u00ea\u0309 ba\u0309o toa\u0300n ta\u0301nh ma\u0323ng tr\u01a1\u0309 v\u00ea\u0300. Kh\u00f4ng t\u01b0\u0323 l\u01b0\u01a1\u0323ng s\u01b0\u0301c";
            dialogTexts[1] = "Ta\u0300o Tha\u0301o: Ta nh\u00e2\u0301t quy\u00ea\u0301t kh\u00f4ng \u0111\u00f4\u0309i y\u0301";
            dialogTexts[2] = "Tr\u01b0\u01a1ng Phi: V\u00e2\u0323y chi\u0309 co\u0301 th\u00ea\u0309 ph\u00e2n cao th\u00e2\u0301p";
        } else if (level == 1) {
            this.loadScript(coPak, "/start1.s");
            dialogTexts[0] = "Quan Vu\u0303: Ta lu\u00f4n lu\u00f4n r\u00e2\u0301t coi tro\u0323ng ng\u01b0\u01a1i, cho n\u00ean th\u01b0\u0300a di\u0323p ta co\u0300n ch\u01b0a khai chi\u00ea\u0301n, m\u01a1\u0300i ng\u01b0\u01a1i tr\u01a1\u0309 v\u00ea\u0300.";
            dialogTexts[1] = "Ta\u0300o Tha\u0301o: \u0110\u01b0\u0300ng cho la\u0300 ta chi\u0309 gio\u0309i v\u0103n, h\u00f4m nay ta se\u0303 cho ng\u01b0\u01a1i bi\u00ea\u0301t chu\u0301t i\u0301t v\u00ea\u0300 vo\u0303 c\u00f4ng cu\u0309a ta";
            dialogTexts[2] = "Quan Vu\u0303: .....";
        } else if (level == 2) {
            this.loadScript(coPak, "/start2.s");
            dialogTexts[0] = "L\u01b0u Bi\u0323: Ha ha, th\u00e2\u0323t la\u0300 kh\u00f4ng t\u01b0\u0323 l\u01b0\u01a1\u0323ng s\u01b0\u0301c mi\u0300nh";
            dialogTexts[1] = "Ta\u0300o Tha\u0301o: Ta bi\u00ea\u0301t ng\u01b0\u01a1i co\u0301 vo\u0303 c\u00f4ng n\u00ean ta se\u0303 la\u0303nh gia\u0301o";
            dialogTexts[2] = "L\u01b0u Bi\u0323: V\u00e2\u0323y thi\u0300 co\u0300n kh\u00f4ng mau mau t\u01a1\u0301i \u0111\u00e2y!";
        }


        // nextLevel becomes 1, 2 or 3 for level 0, 1 or 2; other levels load no start
        // script but still set nextLevel.
        this.nextLevel = (byte) (level + 1);
        playTrack(0);
        this.isLoading = false;
    }


    /**
     * Drops all actors and the image cache, then rebuilds the cache arrays at cacheCapacity with
     * no entries.
     */
    private static void resetGame() {

        for (int i = 0; i < actorCount; i++) actors[i] = null;
        kind1Image = null;
        kind2Image = null;
        actorCount = 0;
        cacheKeys = null;
        cacheImages = null;
        // The old cache is nulled before gc and reallocation so both sets of images are not held
        // at once.
        System.gc();
        cacheKeys = new String[cacheCapacity];
        cacheImages = new Image[cacheCapacity];
        cacheCount = 0;
    }


    /**
     * Returns the image for key, loading and caching it on a miss; a slot whose key is the empty
     * string is reused before the cache grows.
     */
    public static Image getCachedImage(ResourceLoader loader, String key) {
        int found = -1;

        int freeSlot;
        for (freeSlot = 0; freeSlot < cacheCount; ++freeSlot) {
            // compareTo needs every cached key to be non-null; keys are only ever stored from the
            // key argument.
            if (key.compareTo(cacheKeys[freeSlot]) == 0) {
                found = freeSlot;
                break;
            }
        }

        if (found == -1) {
            freeSlot = -1;
            int slot;
            for (int i = 0; i < cacheCount; ++i) {
                // This is a reference comparison, so only a slot holding the same interned
                // empty-string literal counts as free.
                if (cacheKeys[i] == "") {
                    freeSlot = i;
                }
            }

            slot = cacheCount;
            if (freeSlot != -1) {
                slot = freeSlot;
            }

            cacheKeys[slot] = key;
            cacheImages[slot] = loadImage(key);

            // With no free slot the image goes at cacheCount, which must stay below cacheCapacity
            // or the store throws.
            if (freeSlot == -1) {
                ++cacheCount;
                return cacheImages[cacheCount - 1];
            } else {
                return cacheImages[slot];
            }
        } else {
            return cacheImages[found];
        }
    }


    private void clearEffects() {

        int i;
        for (i = 0; i < effectCount; i++) {
            effects[i] = null;
        }

        // All block slots are cleared, not just the first blockCount, so stale entries beyond the
        // count are dropped too.
        for (i = 0; i < blocks.length; i++) {
            blocks[i] = null;
        }

        blockCount = 0;
        this.blockSerial = 0;
        effectCount = 0;
        this.tileAtlasImage = null;
        System.gc();
    }


    /**
     * Folds numeric keypad keys onto the negative action codes, e.g. KEY_NUM4 to -3 and KEY_NUM6
     * to -4; any unknown key becomes -1.
     */
    private static int normalizeKey(int key) {

        switch (key) {
            case -7:
                return -7;
            case -6:
            case -5:
            case KEY_NUM5:
                return -5;
            case -4:
            case KEY_NUM6:
                return -4;
            case -3:
            case KEY_NUM4:
                return -3;
            case -2:
            case KEY_NUM8:
                return -2;
            case -1:
            case KEY_NUM2:
                return -1;
            default:
                return -1;
        }

    }


    // Maps a raw key code to a game action or numeric key, also accepting QWERTY letter keys.
    private int mapKey(int rawKey) {
        // The absolute value lets negative raw codes match the positive cases in the switches
        // below.
        this.mappedKey = Math.abs(rawKey);
        int absKey = this.mappedKey;

        try {
            // getGameAction may throw for codes the device does not recognize, so failure leaves
            // the absolute raw key in place.
            switch (this.getGameAction(rawKey)) {
                case UP:
                    this.mappedKey = -1;
                    break;
                case LEFT:
                    this.mappedKey = -3;
                    break;
                case RIGHT:
                    this.mappedKey = -4;
                    break;
                case DOWN:
                    this.mappedKey = -2;
            }
        } catch (Exception ignored) {
        }

        switch (this.mappedKey) {
            case 5:
            case 8:
            case 20:
                this.mappedKey = -5;
                break;
            case 6:
            case 21:
                this.mappedKey = -6;
                break;
            case 7:
            case 22:
                this.mappedKey = -7;
        }

        // Keyed on absKey, this switch runs last and overrides the earlier mappings, so a digit or
        // its letter always ends as the digit code.
        switch (absKey) {
            case KEY_POUND:
            case 106:
                this.mappedKey = KEY_POUND;
                break;
            case KEY_STAR:
            case 117:
                this.mappedKey = KEY_STAR;
                break;
            case KEY_NUM0:
            case 109:
                this.mappedKey = KEY_NUM0;
                break;
            case KEY_NUM1:
            case 114:
                this.mappedKey = KEY_NUM1;
                break;
            case KEY_NUM2:
            case 116:
                this.mappedKey = KEY_NUM2;
                break;
            case KEY_NUM3:
            case 121:
                this.mappedKey = KEY_NUM3;
                break;
            case KEY_NUM4:
            case 102:
                this.mappedKey = KEY_NUM4;
                break;
            case KEY_NUM5:
            case 103:
                this.mappedKey = KEY_NUM5;
                break;
            case KEY_NUM6:
            case 104:
                this.mappedKey = KEY_NUM6;
                break;
            case KEY_NUM7:
            case 118:
                this.mappedKey = KEY_NUM7;
                break;
            case KEY_NUM8:
            case 98:
                this.mappedKey = KEY_NUM8;
                break;
            case KEY_NUM9:
            case 110:
                this.mappedKey = KEY_NUM9;
        }

        return this.mappedKey;
    }


    private static boolean isInside(int px, int py, int x, int y, int w, int h) {
        // Bounds are exclusive on every edge, so a touch exactly on a button's border misses it.
        return (px > x && px < x + w && py > y) && py < y + h;
    }


    protected final void pointerPressed(int x, int y) {
        int width = screenWidth;
        int height = screenHeight;
        // Touch regions are the two bottom corners for soft keys and a column of 25-pixel buttons
        // 35 pixels apart down the right edge.
        if (isInside(x, y, 0, height - 40, 40, 40)) {
            this.keyPressed(-6);
        } else if (isInside(x, y, width - 40, height - 40, 40, 40)) {
            this.keyPressed(-7);
        } else if (isInside(x, y, width - 30, 30, 25, 25)) {
            this.keyPressed(KEY_NUM1);
        } else if (isInside(x, y, width - 30, 65, 25, 25)) {
            this.keyPressed(KEY_NUM2);
        } else if (isInside(x, y, width - 30, 100, 25, 25)) {
            this.keyPressed(KEY_NUM3);
        } else if (isInside(x, y, width - 30, 135, 25, 25)) {
            this.keyPressed(KEY_NUM0);
        } else if (isInside(x, y, width - 30, 170, 25, 25)) {
            this.keyPressed(KEY_STAR);
        }
    }


    protected final void pointerReleased(int x, int y) {
        int width = screenWidth;
        int height = screenHeight;
        if (isInside(x, y, 0, height - 40, 40, 40)) {
            this.keyReleased(-6);
        } else if (isInside(x, y, width - 40, height - 40, 40, 40)) {
            this.keyReleased(-7);
        } else if (isInside(x, y, width - 30, 30, 25, 25)) {
            this.keyReleased(KEY_NUM1);
        } else if (isInside(x, y, width - 30, 65, 25, 25)) {
            this.keyReleased(KEY_NUM2);
        } else if (isInside(x, y, width - 30, 100, 25, 25)) {
            this.keyReleased(KEY_NUM3);
        } else if (isInside(x, y, width - 30, 135, 25, 25)) {
            this.keyReleased(KEY_NUM0);
        } else if (isInside(x, y, width - 30, 170, 25, 25)) {
            this.keyReleased(KEY_STAR);
        }
    }


    public final void keyPressed(int rawKey) {
        int mapped = this.mapKey(rawKey);
        if (!this.isLoading && !autoAttacking) {
            this.hasInput = true;
            boolean notRemapped = true;
            int key = mapped;
            if (keyMapMode == 1) {
                // In remap mode the key is compared as an absolute value, so negative action codes
                // can match positive entries in remapFrom.
                key = Math.abs(mapped);

                for (int i = 0; i < remapFrom.length; ++i) {
                    if (key == remapFrom[i]) {
                        key = remapTo[i];
                        notRemapped = false;
                        break;
                    }
                }
            }

            // -11 is turned into -7 only when no remap entry matched.
            if (notRemapped) {
                if (key == -11) {
                    key = -7;
                }
            }

            this.keyCode = key;
            if (gameState == 5) {
                this.loadMenu();
            }

        }
    }


    // Draws digits, '/' and '%' from a glyph strip image, one glyph of the given width per character.
    private static void drawNumber(Graphics g, String text, Image digits, int x, int y, int glyphWidth) {
        int height = digits.getHeight();


        for (int i = 0; i < text.length(); ++i) {
            int glyph;
            if (text.charAt(i) == '/') {
                glyph = 10;
            } else if (text.charAt(i) == '%') {
                glyph = 11;
            } else {
                // Digits index glyphs 0-9 by their code minus '0', e.g. '7' gives 7; '/' and '%'
                // are glyphs 10 and 11.
                glyph = text.charAt(i) - '0';
            }

            // The clip shows one glyph cell while the strip is shifted left by glyph widths, e.g.
            // glyph 3 at i=0 draws the strip at x minus 3 widths.
            g.setClip(x + i * glyphWidth, y, glyphWidth, height);
            g.drawImage(digits, x + (i - glyph) * glyphWidth, y, 0);
        }

    }


    // Two releases of the same direction key in a row set a double-tap flag.
    protected final void keyReleased(int rawKey) {
        int mapped = this.mapKey(rawKey);
        this.hasInput = false;
        attackHeld = false;
        this.isWon = false;
        this.throwPressed = false;
        this.rightPressed = false;
        this.leftPressed = false;
        this.downPressed = false;
        this.upPressed = false;
        // tapCount stays 0 or 1 here, so it always indexes inside the two-entry key arrays; a
        // release of any other key resets the count.
        if (this.rightKeys[this.tapCount] != mapped && this.rightActions[this.tapCount] != mapped) {
            if (this.leftKeys[this.tapCount] == mapped || this.leftActions[this.tapCount] == mapped) {
                ++this.tapCount;
                if (this.tapCount > 1) {
                    this.doubleTapLeft = true;
                    this.tapCount = 0;
                }
            } else {
                this.tapCount = 0;
            }
        } else {
            ++this.tapCount;
            if (this.tapCount > 1) {
                this.doubleTapRight = true;
                this.tapCount = 0;
            }
        }

        // tapTimer is cleared on every release, so any timing limit on a double tap starts from
        // the latest release.
        this.tapTimer = 0;
    }


    /**
     * Per-tick update for one actor, dispatched on actor.kind; hidden or inactive actors are
     * skipped, and kinds other than 1, 2, 3, 7, 8 and 9 do nothing.
     */
    private void updateActor(Character actor) {
        if (!actor.hidden && actor.active) {
            switch (actor.kind) {
                case 1:
                case 3:
                    // An actor in action 9 moves to action 10 while the player is in action 7;
                    // this runs before the animDone check, so it applies even on the tick an
                    // animation finishes.
                    if (actor.action == 9 && player.action == 7) {
                        actor.setAction(10);
                    }
                    // A finished animation is handled once: the actor picks its follow-up action,
                    // turns to face by facing, and animDone is cleared so the next tick starts
                    // fresh.
                    if (actor.animDone) {
                        // Action 8 ending hides the actor, after which scriptVars[2].value decides
                        // which actors are activated next; actors[1] to actors[6] must exist for
                        // these lookups.
                        if (actor.action == 8) {
                            actor.hidden = true;
                            actor.hasTurn = false;
                            // With value 0, 1 or 7 the battle ends once actors 1 to 6 are all
                            // hidden: the player returns to action 0, gameState becomes 4 and
                            // stateTicks is reset. The early return also skips spawnEffect for
                            // the actor that hid last.
                            if (scriptVars[2].value == 0) {
                                // every actor is gone: reset the player and switch state
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                        && actors[6].hidden) {
                                    player.setAction(0);
                                    gameState = 4;
                                    stateTicks = 0;
                                    return;
                                }
                                // Hiding the actor in slot 2 activates slots 3 and 4, and slot 4
                                // activates 5 and 6, so the group is brought in stage by stage;
                                // the active checks only avoid rewriting a value that is already
                                // true.
                                if (actor.slot == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (actor.slot == 4) {
                                    if (!actors[5].active) {
                                        actors[5].active = true;
                                    }
                                    if (!actors[6].active) {
                                        actors[6].active = true;
                                    }
                                }
                            } else if (scriptVars[2].value == 1) {
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                        && actors[6].hidden) {
                                    player.setAction(0);
                                    gameState = 4;
                                    stateTicks = 0;
                                    return;
                                }
                                if (actor.slot == 2) {
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (actor.slot == 4) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[5].active) {
                                        actors[5].active = true;
                                    }
                                    if (!actors[6].active) {
                                        actors[6].active = true;
                                    }
                                }
                            } else if (scriptVars[2].value == 2) {
                                if (gameState != 30) {
                                    if (actor.slot == 2) {
                                        if (!actors[3].active) {
                                            actors[3].active = true;
                                        }
                                    } else if (actor.slot == 3 && !actors[4].active) {
                                        actors[4].active = true;
                                    }
                                }
                            } else if (scriptVars[2].value == 7) {
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                        && actors[6].hidden) {
                                    player.setAction(0);
                                    gameState = 4;
                                    stateTicks = 0;
                                    return;
                                }
                                if (actor.slot == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (actor.slot == 4) {
                                    if (!actors[5].active) {
                                        actors[5].active = true;
                                    }
                                    if (!actors[6].active) {
                                        actors[6].active = true;
                                    }
                                }
                            } else if (scriptVars[2].value == 9 && gameState != 30) {
                                if (actor.slot == 1) {
                                    if (!actors[2].active) {
                                        actors[2].active = true;
                                    }
                                } else if (actor.slot == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (actor.slot == 3) {
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (actor.slot == 4) {
                                    if (!actors[5].active) {
                                        actors[5].active = true;
                                    }
                                    if (!actors[6].active) {
                                        actors[6].active = true;
                                    }
                                }
                            }
                            // A negative dropItem means none; otherwise an effect is spawned
                            // for that target when the actor is removed.
                            if (actor.dropItem >= 0) {
                                this.spawnEffect(actor.dropItem, actor);
                            }
                        } else if (actor.action == 7) {
                            actor.setAction(3);
                        } else if (actor.action != 9) {
                            actor.setAction(0);
                            actor.stopped = false;
                        }
                        // Facing is set opposite to the movement branches below: facing 1 gives
                        // state 4 here, while in the movement branches facing -1 gives state 4.
                        actor.direction = actor.facing == 1 ? (byte) 4 : (byte) 3;
                        actor.animDone = false;
                        return;
                    }
                    // For kinds 1 and 3, action 4 moves by actor.move with step 3, but only when
                    // the actor stays at least two actor widths from the left map edge, its
                    // right edge stays inside the map, and canMove allows it.
                    if (actor.action == 4 && actor.frameIndex > 0 && !actor.animDone) {
                        if (actor.posX >= 2 * actor.width && actor.posX + actor.width < this.mapWidth * this.tileWidth && this.canMove(actor)) {
                            actor.move(actor.direction, 0, 0, screenWidth, screenHeight, 3);
                            return;
                        }
                        return;
                    }
                    // Actions 7 and 8 with frameIndex in 1..4 and the animation still running skip
                    // this block and fall through to the step taken after it.
                    if (actor.action != 7 && actor.action != 8 || actor.frameIndex <= 0 || actor.frameIndex >= 5 || actor.animDone) {
                        if (actor.action == 11 && actor.frameIndex > 0 && actor.frameIndex < 5 && !actor.animDone) {
                            actor.direction = 2;
                            // The map extent in pixels is mapWidth * tileWidth by mapHeight *
                            // tileHeight; half the actor's width counts against the right edge and
                            // the full height against the bottom.
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapWidth * this.tileWidth && actor.posY + actor.height < this.mapHeight * this.tileHeight) {
                                this.moveActor(actor);
                                return;
                            }
                            return;
                        }
                        // The actor is pushed while the player is in action 10 past frame 5 and
                        // hitLanded is set. Kinds 1 and 3 have no upper frame limit here; the other
                        // kinds stop at frame 14.
                        if (player.action == 10 && player.frameIndex > 5 && hitLanded && actor.stopped) {
                            actor.direction = actor.facing == -1 ? (byte) 4 : (byte) 3;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapWidth * this.tileWidth && actor.posY + actor.height < this.mapHeight * this.tileHeight) {
                                this.moveActor(actor);
                                return;
                            }
                        }
                        return;
                    }
                    actor.direction = actor.facing == -1 ? (byte) 4 : (byte) 3;
                    if (actor.posX >= 2 * actor.width && actor.posX + actor.width < this.mapWidth * this.tileWidth && this.canMove(actor)) {
                        // Breaks out of the switch so the shared moveActor call after it moves
                        // the actor; the other kinds call moveActor inline instead.
                        break;
                    }
                    return;
                case 2:
                    if (actor.action == 9 && player.action == 7) {
                        actor.setAction(10);
                    }
                    if (actor.animDone) {
                        if (actor.action == 8) {
                            actor.hidden = true;
                            actor.hasTurn = false;
                            if (scriptVars[2].value == 3) {
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                        && actors[6].hidden) {
                                    player.setAction(0);
                                    gameState = 4;
                                    stateTicks = 0;
                                    return;
                                }
                                if (gameState != 30) {
                                    if (actor.slot == 2) {
                                        if (!actors[3].active) {
                                            actors[3].active = true;
                                        }
                                        if (!actors[4].active) {
                                            actors[4].active = true;
                                        }
                                    } else if (actor.slot == 4) {
                                        if (!actors[5].active) {
                                            actors[5].active = true;
                                        }
                                        if (!actors[6].active) {
                                            actors[6].active = true;
                                        }
                                    }
                                }
                            } else if (scriptVars[2].value == 4) {
                                // Values 4 and 8 check only actors 1 to 4, so the battle can end
                                // while slots 5 and 6 are still showing.
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden) {
                                    player.setAction(0);
                                    gameState = 4;
                                    stateTicks = 0;
                                    return;
                                }
                                if (actor.slot == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                }
                            } else if (scriptVars[2].value == 5) {
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                        && actors[6].hidden) {
                                    player.setAction(0);
                                    gameState = 4;
                                    stateTicks = 0;
                                    return;
                                }
                                if (gameState != 30) {
                                    if (actor.slot == 2) {
                                        if (!actors[3].active) {
                                            actors[3].active = true;
                                        }
                                        if (!actors[4].active) {
                                            actors[4].active = true;
                                        }
                                    } else if (actor.slot == 4) {
                                        if (!actors[5].active) {
                                            actors[5].active = true;
                                        }
                                        if (!actors[6].active) {
                                            actors[6].active = true;
                                        }
                                    }
                                }
                            } else if (scriptVars[2].value == 6) {
                                if (gameState != 30) {
                                    if (actor.slot == 2) {
                                        if (!actors[3].active) {
                                            actors[3].active = true;
                                        }
                                    } else if (actor.slot == 3) {
                                        if (!actors[4].active) {
                                            actors[4].active = true;
                                        }
                                    } else if (actor.slot == 4 && !actors[5].active) {
                                        actors[5].active = true;
                                    }
                                }
                            } else if (scriptVars[2].value == 8) {
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden) {
                                    player.setAction(0);
                                    gameState = 4;
                                    stateTicks = 0;
                                    return;
                                }
                                if (actor.slot == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                }
                            }
                            if (actor.dropItem >= 0) {
                                this.spawnEffect(actor.dropItem, actor);
                            }
                        } else if (actor.action == 7) {
                            actor.setAction(3);
                        } else if (actor.action != 9) {
                            actor.setAction(0);
                            actor.stopped = false;
                        }
                        // After action 10 the actor moves back 72 pixels against facing if
                        // room allows. Example: posX 100 and facing 1 gives posX 28. prevAction
                        // is cleared either way, so this is done only once.
                        if (actor.prevAction == 10) {
                            if (actor.posX >= 72 && actor.posY >= 0 && actor.posX + (actor.width >> 1) - 72 < this.mapWidth * this.tileWidth) {
                                actor.posX -= actor.facing * 72;
                            }
                            actor.prevAction = 0;
                        }
                        actor.direction = actor.facing == 1 ? (byte) 4 : (byte) 3;
                        actor.animDone = false;
                        return;
                    }
                    // Kind 2 does not move during action 4.
                    if (actor.action == 4 && actor.frameIndex > 0 && !actor.animDone) {
                        return;
                    }
                    // As for the other kinds, action 11 in the frame 1..4 window passes this test and
                    // takes state 2 in the test just below.
                    if (actor.action != 7 && actor.action != 8 || actor.frameIndex <= 0 || actor.frameIndex >= 5 || actor.animDone) {
                        if (actor.action == 11 && actor.frameIndex > 0 && actor.frameIndex < 5 && !actor.animDone) {
                            actor.direction = 2;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapWidth * this.tileWidth && actor.posY + actor.height < this.mapHeight * this.tileHeight) {
                                this.moveActor(actor);
                                return;
                            }
                            return;
                        }
                        if (player.action == 10 && player.frameIndex > 5 && player.frameIndex < 15 && hitLanded && actor.stopped) {
                            actor.direction = actor.facing == -1 ? (byte) 4 : (byte) 3;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapWidth * this.tileWidth && actor.posY + actor.height < this.mapHeight * this.tileHeight) {
                                this.moveActor(actor);
                                return;
                            }
                        }
                        return;
                    }
                    actor.direction = actor.facing == -1 ? (byte) 4 : (byte) 3;
                    if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapWidth * this.tileWidth && actor.posY + actor.height < this.mapHeight * this.tileHeight) {
                        this.moveActor(actor);
                        return;
                    }
                    return;
                case 7:
                    if (actor.animDone) {
                        if (actor.action == 8) {
                            actor.hidden = true;
                            actor.hasTurn = false;
                        } else if (actor.action == 7) {
                            // For kinds 7 and 8, action 7 ending switches to action 4 and
                            // activates actors[2].
                            actor.setAction(4);
                            if (!actors[2].active) {
                                actors[2].active = true;
                            }
                        } else {
                            actor.setAction(0);
                            actor.stopped = false;
                        }
                        actor.direction = actor.facing == 1 ? (byte) 4 : (byte) 3;
                        actor.animDone = false;
                        return;
                    }
                    if (actor.action != 7 && actor.action != 8 || actor.frameIndex <= 0 || actor.frameIndex >= 5 || actor.animDone) {
                        // For kind 7, action 11 at frameIndex 4 opens the dialog: it wraps
                        // dialogTexts[0] to screenWidth - 35 pixels, sets gameState to 8, and
                        // marks the animation done so the next tick takes the animDone path.
                        if (actor.action == 11 && actor.frameIndex > 0 && actor.frameIndex < 7) {
                            if (actor.frameIndex == 4) {
                                // start the dialog with the first text
                                this.dialogPage = 0;
                                this.dialogTicks = 0;
                                dialogLines = wrapText(dialogTexts[0], screenWidth - 35);
                                dialogLineCount = dialogLines.length;
                                gameState = 8;
                                actor.animDone = true;
                            }
                            actor.direction = 2;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapWidth * this.tileWidth && actor.posY + actor.height < this.mapHeight * this.tileHeight) {
                                this.moveActor(actor);
                                return;
                            }
                            return;
                        }
                        if (player.action == 10 && player.frameIndex > 5 && player.frameIndex < 15 && hitLanded && actor.stopped) {
                            actor.direction = actor.facing == -1 ? (byte) 4 : (byte) 3;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapWidth * this.tileWidth && actor.posY + actor.height < this.mapHeight * this.tileHeight) {
                                this.moveActor(actor);
                                return;
                            }
                        }
                        return;
                    }
                    actor.direction = actor.facing == -1 ? (byte) 4 : (byte) 3;
                    if (actor.posX >= 2 * actor.width && actor.posX + actor.width < this.mapWidth * this.tileWidth) {
                        this.moveActor(actor);
                        return;
                    }
                    return;
                case 8:
                    if (actor.animDone) {
                        if (actor.action == 8) {
                            actor.hidden = true;
                            actor.hasTurn = false;
                        } else if (actor.action == 7) {
                            actor.setAction(4);
                            if (!actors[2].active) {
                                actors[2].active = true;
                            }
                        } else {
                            // Kind 8 keeps action 2 running when its animation ends instead of
                            // resetting it to 0.
                            if (actor.action != 2) {
                                actor.setAction(0);
                            }
                            actor.stopped = false;
                        }
                        actor.direction = actor.facing == 1 ? (byte) 4 : (byte) 3;
                        actor.animDone = false;
                        return;
                    }
                    if (actor.action != 7 && actor.action != 8 || actor.frameIndex <= 0 || actor.frameIndex >= 5 || actor.animDone) {
                        // Kind 8 opens the dialog on action 9 at frame 5, unlike kind 7, which
                        // uses action 11 at frame 4.
                        if (actor.action == 9 && actor.frameIndex > 0 && actor.frameIndex < 7) {
                            if (actor.frameIndex == 5) {
                                this.dialogPage = 0;
                                this.dialogTicks = 0;
                                dialogLines = wrapText(dialogTexts[0], screenWidth - 35);
                                dialogLineCount = dialogLines.length;
                                gameState = 8;
                                actor.animDone = true;
                            }
                            actor.direction = 2;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapWidth * this.tileWidth && actor.posY + actor.height < this.mapHeight * this.tileHeight) {
                                this.moveActor(actor);
                                return;
                            }
                            return;
                        }
                        if (player.action == 10 && hitLanded && player.frameIndex > 5 && player.frameIndex < 15 && actor.stopped) {
                            actor.direction = actor.facing == -1 ? (byte) 4 : (byte) 3;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapWidth * this.tileWidth && actor.posY + actor.height < this.mapHeight * this.tileHeight) {
                                this.moveActor(actor);
                                return;
                            }
                        }
                        return;
                    }
                    actor.direction = actor.facing == -1 ? (byte) 4 : (byte) 3;
                    if (actor.posX >= 2 * actor.width && actor.posX + actor.width < this.mapWidth * this.tileWidth) {
                        this.moveActor(actor);
                        return;
                    }
                    return;
                case 9:
                    if (actor.animDone) {
                        if (actor.action == 8) {
                            actor.hidden = true;
                            actor.hasTurn = false;
                        } else if (actor.action == 7) {
                            actor.setAction(3);
                        } else if (actor.action != 9) {
                            actor.setAction(0);
                            actor.stopped = false;
                        }
                        actor.direction = actor.facing == 1 ? (byte) 4 : (byte) 3;
                        actor.animDone = false;
                        return;
                    }
                    // Kind 9 does not check animDone here, since a finished animation has already
                    // returned above.
                    if (actor.action != 7 && actor.action != 8 || actor.frameIndex <= 0 || actor.frameIndex >= 5) {
                        if (actor.action == 11 && actor.frameIndex > 0 && actor.frameIndex < 5) {
                            actor.direction = 2;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapWidth * this.tileWidth && actor.posY + actor.height < this.mapHeight * this.tileHeight) {
                                this.moveActor(actor);
                            }
                            // Kind 9 steps the actor before it tests the dialog frame, so the
                            // movement still happens on the tick the dialog opens.
                            if (actor.frameIndex == 4) {
                                this.dialogPage = 0;
                                this.dialogTicks = 0;
                                dialogLines = wrapText(dialogTexts[0], screenWidth - 35);
                                dialogLineCount = dialogLines.length;
                                gameState = 8;
                                actor.animDone = true;
                                return;
                            }
                            return;
                        }
                        if (player.action == 10 && hitLanded && player.frameIndex > 5 && player.frameIndex < 15 && actor.stopped) {
                            actor.direction = actor.facing == -1 ? (byte) 4 : (byte) 3;
                            if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapWidth * this.tileWidth && actor.posY + actor.height < this.mapHeight * this.tileHeight) {
                                // Leaves the switch so the shared moveActor call below runs; kind
                                // 9 is the only kind that reaches it from this branch.
                                break;
                            }
                        }
                        return;
                    }
                    actor.direction = actor.facing == -1 ? (byte) 4 : (byte) 3;
                    if (actor.posX >= 0 && actor.posY >= 0 && actor.posX + (actor.width >> 1) < this.mapWidth * this.tileWidth && actor.posY + actor.height < this.mapHeight * this.tileHeight) {
                        this.moveActor(actor);
                        return;
                    }
                    return;
                default:
                    return;
            }
            // Only reached by a break: from kinds 1 and 3 after the bounds and canMove check
            // passes, and from kind 9 when the player is in action 10 with frameIndex in 6..14,
            // hitLanded is set and the actor is stopped and inside the map.
            this.moveActor(actor);
            return;
        }
    }


    /**
     * 执行 Tile 的重绘操作（双缓冲区）
     *
     *    fullRedraw 为 true 时全量重绘可视区域；
     *    否则按滚动方向平移缓冲区内容，只补画新露出的行/列。
     */
    private void repaintTiles() {

        if (fullRedraw) {
            // 全量重绘
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, tileBufferImage.getWidth(), tileBufferImage.getHeight());

            // 计算可视区域（以tile为单位）
            int startTileX = -scrollX >> 4;
            // The arithmetic shift floors toward negative infinity, so a positive scroll gives a
            // negative start tile. For example, scrollX = 20 gives -20 >> 4 = -2, and scrollX =
            // -40 gives 40 >> 4 = 2. Tiles are taken as 16 pixels here, whatever tileWidth and
            // tileHeight hold.
            int startTileY = -scrollY >> 4;
            // The end bounds are exclusive, so screenCols + 1 columns and screenRows + 1 rows are
            // walked. The extra tile covers the part-tile that shows when the scroll is not a
            // multiple of 16.
            int endTileX = startTileX + screenCols + 1;
            int endTileY = startTileY + screenRows + 1;

            // This is the number of 16-pixel cells in one atlas row. For example, a 128-pixel-wide
            // atlas gives 8 columns; a width under 16 gives 0, and the % and / below would then
            // throw.
            int atlasColumns = tileAtlasImage.getWidth() >> 4;

            // 渲染每一层可视区域的 tile
            for (int tileY = startTileY; tileY < endTileY; tileY++) {
                int yPos = (tileY - startTileY) << 4;

                // Off-map rows and columns are skipped rather than clamped. They keep the black
                // from the fill above, and the buffer slot still moves on, because yPos is
                // computed first.
                if (tileY < 0 || tileY >= mapHeight) continue;

                for (int tileX = startTileX; tileX < endTileX; tileX++) {
                    if (tileX < 0 || tileX >= mapWidth) continue;

                    // Map arrays are indexed [x][y]. The sign of a stored byte is dropped, so -5
                    // and 5 draw the same cell. Id 0 means nothing is drawn.
                    int tileId = Math.abs(groundLayer[tileX][tileY]);
                    int xPos = (tileX - startTileX) << 4;

                    // 渲染地面层
                    bufferGraphics.setClip(xPos, yPos, tileWidth, tileHeight);
                    // Id n maps to atlas cell n - 1, counted row by row. With 8 columns, id 10
                    // gives cell 9, which is column 1, row 1. The whole atlas is then drawn at
                    // (xPos - 16, yPos - 16), and the clip set just above lets only that 16x16
                    // cell through.
                    if (tileId != 0) {
                        bufferGraphics.drawImage(
                                tileAtlasImage,
                                xPos - (((tileId - 1) % atlasColumns) << 4),
                                yPos - (((tileId - 1) / atlasColumns) << 4),
                                0
                        );
                    }

                    // 渲染装饰物层
                    int decoId = Math.abs(tileFlags[tileX][tileY]);
                    // The decoration layer is drawn after the ground with the same clip, so it
                    // overlays the ground tile in the same slot.
                    if (decoId != 0) {
                        bufferGraphics.drawImage(
                                tileAtlasImage,
                                xPos - (((decoId - 1) % atlasColumns) << 4),
                                yPos - (((decoId - 1) / atlasColumns) << 4),
                                0
                        );
                    }
                }
            }

            // These record which tile sits at the buffer's top-left corner. Later incremental
            // calls compare against them to find the scroll direction.
            lastTileX = startTileX;
            lastTileY = startTileY;
            // The clip is put back to the screen size, not to the buffer size used by the fill
            // above.
            bufferGraphics.setClip(0, 0, screenWidth, screenHeight);
            // Clearing the flag makes the following calls take the incremental path until
            // something sets it again.
            fullRedraw = false;
            return;
        }


        // 计算当前可视区域（单位：tile）
        int currentTileX = -scrollX >> 4;
        int currentTileY = -scrollY >> 4;

        // These give the visible columns and rows, screenCols + 1 and screenRows + 1, matching the
        // full redraw.
        int visibleTilesPerRow = screenCols + 1;
        int visibleTilesPerCol = screenRows + 1;

        // 如果场景未滚动，则不重绘
        if (lastTileX == currentTileX && lastTileY == currentTileY) return;

        // bottomRow and rightCol are the last visible tile indices, inclusive. They are the strips
        // newly exposed when moving down or right.
        int bottomRow = currentTileY + visibleTilesPerCol - 1;
        int rightCol = currentTileX + visibleTilesPerRow - 1;

        int atlasColumns = tileAtlasImage.getWidth() >> 4;

        // The clip must cover the whole buffer before the strip copies below. Otherwise a one-tile
        // clip left by an earlier call would cut them off.
        bufferGraphics.setClip(0, 0, tileBufferImage.getWidth(), tileBufferImage.getHeight());

        // Only one axis changed. The buffer content is moved by exactly one tile along that axis
        // per call, and just the newly exposed strip is redrawn.
        if (lastTileX == currentTileX || lastTileY == currentTileY) {
            if (lastTileX < currentTileX) {
                // 向右移动
                for (int i = screenRows; i >= 0; i--) {
                    // Each pass copies one tile row of the buffer into stripImage, offset one tile
                    // to the left, then draws it back at the same row. The scratch image keeps the
                    // source and destination from being the same surface. Row order does not
                    // matter here, because each row only reads itself.
                    int yOffset = i * tileWidth;
                    // The scratch strip is cleared first, so the part not covered by the copy is
                    // filled rather than left holding an older row.
                    stripGraphics.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                    stripGraphics.drawImage(tileBufferImage, -tileWidth, -yOffset, 0);
                    bufferGraphics.drawImage(stripImage, 0, yOffset, 0);
                }

                // The exposed column is redrawn only when it lies on the map. Otherwise it keeps
                // whatever the shift left there.
                if (rightCol >= 0 && rightCol < mapWidth) {
                    for (int y = currentTileY; y < currentTileY + visibleTilesPerCol; y++) {
                        if (y < 0 || y >= mapHeight) continue;

                        int tileId = Math.abs(groundLayer[rightCol][y]);
                        int rowOffset = (y - currentTileY) << 4;

                        // The clip limits the atlas draw to this one slot. The fill under it
                        // clears the slot with the context's current colour before the tiles go on
                        // top.
                        bufferGraphics.setClip(((rightCol - currentTileX) << 4), rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(((rightCol - currentTileX) << 4), rowOffset, tileWidth, tileHeight);

                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    (((rightCol - currentTileX) << 4) - (((tileId - 1) % atlasColumns) << 4)),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[rightCol][y]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    (((rightCol - currentTileX) << 4) - (((decoId - 1) % atlasColumns) << 4)),
                                    (rowOffset - (((decoId - 1) / atlasColumns) << 4)),
                                    0
                            );
                        }
                    }
                }

                // Only the x anchor moves here. lastTileY is unchanged, because y was equal on
                // entry.
                lastTileX = currentTileX;

            } else if (lastTileX > currentTileX) {
                // 向左移动
                for (int i = screenRows; i >= 0; i--) {
                    // Rows are shifted one tile to the right. This is done by drawing the copied
                    // row back at x = tileWidth, and column 0 is then refilled from the map.
                    int yOffset = i << 4;
                    stripGraphics.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                    stripGraphics.drawImage(tileBufferImage, 0, -yOffset, 0);
                    bufferGraphics.drawImage(stripImage, tileWidth, yOffset, 0);
                }

                if (currentTileX >= 0 && currentTileX < mapWidth) {
                    for (int y = currentTileY; y < currentTileY + visibleTilesPerCol; y++) {
                        if (y < 0 || y >= mapHeight) continue;

                        int tileId = Math.abs(groundLayer[currentTileX][y]);
                        int rowOffset = (y - currentTileY) << 4;

                        bufferGraphics.setClip(0, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(0, rowOffset, tileWidth, tileHeight);

                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    -(((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[currentTileX][y]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    -(((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                lastTileX = currentTileX;

            } else if (lastTileY < currentTileY) {
                // 向下移动
                for (int i = 1; i <= screenRows; i++) {
                    // Moving down, row i is copied to row i - 1. Going from i = 1 upward means
                    // each row is read before the row above it overwrites it. Reversing the order
                    // would smear one row across the screen.
                    int yOffset = i * tileHeight;
                    stripGraphics.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                    stripGraphics.drawImage(tileBufferImage, 0, -yOffset, 0);
                    // Row 0 is the one dropped. The last row, at screenRows, is refilled from
                    // bottomRow below.
                    bufferGraphics.drawImage(stripImage, 0, (i - 1) * tileHeight, 0);
                }

                if (bottomRow >= 0 && bottomRow < mapHeight) {
                    for (int x = currentTileX; x < currentTileX + visibleTilesPerRow; x++) {
                        if (x < 0 || x >= mapWidth) continue;

                        int tileId = Math.abs(groundLayer[x][bottomRow]);
                        int yOffset = (bottomRow - currentTileY) << 4;

                        bufferGraphics.setClip((x - currentTileX) << 4, yOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect((x - currentTileX) << 4, yOffset, tileWidth, tileHeight);

                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    ((x - currentTileX) << 4) - (((tileId - 1) % atlasColumns) << 4),
                                    yOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[x][bottomRow]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    ((x - currentTileX) << 4) - (((decoId - 1) % atlasColumns) << 4),
                                    yOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                lastTileY = currentTileY;

            } else if (lastTileY > currentTileY) {
                // 向上移动
                for (int i = screenRows; i >= 0; i--) {
                    // Moving up, row i is copied to row i + 1. Going from the bottom row upward
                    // reads each row before it is overwritten. The top row, row 0, is then
                    // refilled from currentTileY.
                    int yOffset = i << 4;
                    stripGraphics.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                    stripGraphics.drawImage(tileBufferImage, 0, -yOffset, 0);
                    bufferGraphics.drawImage(stripImage, 0, (i + 1) << 4, 0);
                }

                if (currentTileY >= 0 && currentTileY < mapHeight) {
                    for (int x = currentTileX; x < currentTileX + visibleTilesPerRow; x++) {
                        if (x < 0 || x >= mapWidth) continue;

                        int tileId = Math.abs(groundLayer[x][currentTileY]);
                        int xOffset = (x - currentTileX) << 4;

                        bufferGraphics.setClip(xOffset, 0, tileWidth, tileHeight);
                        bufferGraphics.fillRect(xOffset, 0, tileWidth, tileHeight);

                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    xOffset - (((tileId - 1) % atlasColumns) << 4),
                                    -(((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[x][currentTileY]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    xOffset - (((decoId - 1) % atlasColumns) << 4),
                                    -(((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                // After one of these four branches, exactly one anchor has moved, so the next call
                // compares against the updated pair.
                lastTileY = currentTileY;
            }
        } else {

            /* 斜向滚动处理 */
            bufferGraphics.setColor(0);
            // Both contexts are set to black here, so the fills in the diagonal branches and the
            // scratch clears use black.
            stripGraphics.setColor(0);

            // In the diagonal cases, both the x and the y anchor changed. Content moves one tile
            // on each axis, then one column and one row are refilled.
            if (lastTileX > currentTileX && lastTileY > currentTileY) {
                // 右下 → 左上
                for (int i = screenRows - 1; i >= 0; i--) {
                    stripGraphics.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                    stripGraphics.drawImage(tileBufferImage, 0, -i * tileHeight, 0);
                    // Rows are drawn back one tile right and one tile down. Going from the highest
                    // row downward keeps each row from being overwritten before it is read.
                    bufferGraphics.drawImage(stripImage, tileWidth, (i + 1) * tileHeight, 0);
                }

                // 渲染左侧边界列
                if (currentTileX >= 0 && currentTileX < mapWidth) {
                    for (int y = currentTileY; y < currentTileY + visibleTilesPerCol; y++) {
                        if (y < 0 || y >= mapHeight) continue;

                        int rowOffset = (y - currentTileY) << 4;
                        bufferGraphics.setClip(0, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(0, rowOffset, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[currentTileX][y]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    -(((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[currentTileX][y]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    -(((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                // 渲染上边界行
                if (currentTileY >= 0 && currentTileY < mapHeight) {
                    // The row starts one past the column just drawn, so the shared corner tile is
                    // not painted twice.
                    for (int x = currentTileX + 1; x < currentTileX + visibleTilesPerRow; x++) {
                        if (x < 0 || x >= mapWidth) continue;

                        int colOffset = (x - currentTileX) << 4;
                        bufferGraphics.setClip(colOffset, 0, tileWidth, tileHeight);
                        bufferGraphics.fillRect(colOffset, 0, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[x][currentTileY]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    colOffset - (((tileId - 1) % atlasColumns) << 4),
                                    -(((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[x][currentTileY]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    colOffset - (((decoId - 1) % atlasColumns) << 4),
                                    -(((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

            } else if (lastTileX < currentTileX && lastTileY > currentTileY) {
                // 左下 → 右上
                for (int i = screenRows - 1; i >= 0; i--) {
                    // Each row, shifted one tile left, is drawn back one row lower. The descending
                    // loop keeps source rows from being overwritten before they are copied.
                    int yOffset = i * tileHeight;
                    stripGraphics.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                    stripGraphics.drawImage(tileBufferImage, -tileWidth, -yOffset, 0);
                    bufferGraphics.drawImage(stripImage, 0, (i + 1) * tileHeight, 0);
                }

                // 渲染右侧边界列
                if (rightCol >= 0 && rightCol < mapWidth) {
                    // This starts below the top row, which the loop after this one paints in full,
                    // including the corner.
                    for (int y = currentTileY + 1; y < currentTileY + visibleTilesPerCol; y++) {
                        if (y < 0 || y >= mapHeight) continue;

                        int colOffset = (rightCol - currentTileX) << 4;
                        int rowOffset = (y - currentTileY) << 4;
                        bufferGraphics.setClip(colOffset, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(colOffset, rowOffset, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[rightCol][y]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    colOffset - (((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[rightCol][y]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    colOffset - (((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                // 渲染顶部边界行
                if (currentTileY >= 0 && currentTileY < mapHeight) {
                    for (int x = currentTileX; x < currentTileX + visibleTilesPerRow; x++) {
                        if (x < 0 || x >= mapWidth) continue;

                        int colOffset = (x - currentTileX) << 4;
                        bufferGraphics.setClip(colOffset, 0, tileWidth, tileHeight);
                        bufferGraphics.fillRect(colOffset, 0, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[x][currentTileY]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    colOffset - (((tileId - 1) % atlasColumns) << 4),
                                    -(((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[x][currentTileY]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    colOffset - (((decoId - 1) % atlasColumns) << 4),
                                    -(((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

            } else if (lastTileX > currentTileX && lastTileY < currentTileY) {
                // 右上 → 左下
                for (int i = 1; i <= screenRows; i++) {
                    // Row i, shifted one tile right through the scratch strip, is drawn back one
                    // row higher. The ascending loop reads each row before it is overwritten.
                    stripGraphics.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                    stripGraphics.drawImage(tileBufferImage, 0, -i * tileHeight, 0);
                    bufferGraphics.drawImage(stripImage, tileWidth, (i - 1) * tileHeight, 0);
                }

                // 渲染左侧边界列
                if (currentTileX >= 0 && currentTileX < mapWidth) {
                    for (int y = currentTileY; y < currentTileY + visibleTilesPerCol; y++) {
                        if (y < 0 || y >= mapHeight) continue;

                        int rowOffset = (y - currentTileY) << 4;
                        bufferGraphics.setClip(0, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(0, rowOffset, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[currentTileX][y]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    -(((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[currentTileX][y]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    -(((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                // 渲染底部边界行
                if (bottomRow >= 0 && bottomRow < mapHeight) {
                    for (int x = currentTileX + 1; x < currentTileX + visibleTilesPerRow; x++) {
                        if (x < 0 || x >= mapWidth) continue;

                        int colOffset = (x - currentTileX) << 4;
                        int rowOffset = (bottomRow - currentTileY) << 4;
                        bufferGraphics.setClip(colOffset, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(colOffset, rowOffset, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[x][bottomRow]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    colOffset - (((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[x][bottomRow]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    colOffset - (((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

            } else if (lastTileX < currentTileX && lastTileY < currentTileY) {
                // 左上 → 右下
                for (int i = 1; i <= screenRows; i++) {
                    // Row i, shifted one tile left through the scratch strip, is drawn back one
                    // row higher, in the same ascending order.
                    stripGraphics.fillRect(0, 0, stripImage.getWidth(), stripImage.getHeight());
                    stripGraphics.drawImage(tileBufferImage, -tileWidth, -i * tileHeight, 0);
                    bufferGraphics.drawImage(stripImage, 0, (i - 1) * tileHeight, 0);
                }

                // 渲染右侧边界列
                if (rightCol >= 0 && rightCol < mapWidth) {
                    for (int y = currentTileY; y < currentTileY + visibleTilesPerCol; y++) {
                        if (y < 0 || y >= mapHeight) continue;

                        int colOffset = (rightCol - currentTileX) << 4;
                        int rowOffset = (y - currentTileY) << 4;
                        bufferGraphics.setClip(colOffset, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(colOffset, rowOffset, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[rightCol][y]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    colOffset - (((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[rightCol][y]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    colOffset - (((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }

                // 渲染底部边界行
                if (bottomRow >= 0 && bottomRow < mapHeight) {
                    // rightCol itself is excluded here, because the column loop above already drew
                    // the corner tile where the right column meets the bottom row.
                    for (int x = currentTileX; x < rightCol; x++) {
                        if (x < 0 || x >= mapWidth) continue;

                        int colOffset = (x - currentTileX) << 4;
                        int rowOffset = (bottomRow - currentTileY) << 4;
                        bufferGraphics.setClip(colOffset, rowOffset, tileWidth, tileHeight);
                        bufferGraphics.fillRect(colOffset, rowOffset, tileWidth, tileHeight);

                        int tileId = Math.abs(groundLayer[x][bottomRow]);
                        if (tileId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    colOffset - (((tileId - 1) % atlasColumns) << 4),
                                    rowOffset - (((tileId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }

                        int decoId = Math.abs(tileFlags[x][bottomRow]);
                        if (decoId != 0) {
                            bufferGraphics.drawImage(
                                    tileAtlasImage,
                                    colOffset - (((decoId - 1) % atlasColumns) << 4),
                                    rowOffset - (((decoId - 1) / atlasColumns) << 4),
                                    0
                            );
                        }
                    }
                }
            }

            // Both anchors are updated together, since both axes moved in the diagonal cases.
            lastTileX = currentTileX;
            lastTileY = currentTileY;
        }

    }


    /**
     * Picks the screen to draw from gameState; states that share a screen share a case. Every
     * path ends by setting frameReady to 1, so the flag only shows that one paint call has
     * finished, whatever state was drawn.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(textFont);
        switch (gameState) {
           
            case 1:
                if (fadeImage != null) {
                   
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawShutter(graphics, fadeImage);
                }
                break;
            case 2: {
                backdropImage = null;
                if (titleImage == null) {
                    titleImage = loadImage("/title.png");
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight);
               
                graphics.drawImage(titleImage, 0, 0, 0);              
                // Only the first seven menu rows have positions. menuIndex indexes menuImages,
                // which has 8 entries, so it must stay between 0 and 7.
                int[] menuY = new int[]{113 + 30, 113 + 46, 113 + 62, 113 + 78, 113 + 94, 113 + 110, 113 + 126};
               
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Menu images are loaded the first time they are needed. After that, any slot that
                // has been cleared is loaded again with the same path. The slot order (menu0, 8,
                // 9, 1-5) is the same in both branches and must stay the same.
                if (menuImages == null) {
                    menuImages = new Image[8];
                    menuImages[0] = GameCanvas.loadImage("/menu0.png");
                    menuImages[1] = GameCanvas.loadImage("/menu8.png");
                    menuImages[2] = GameCanvas.loadImage("/menu9.png");
                    menuImages[3] = GameCanvas.loadImage("/menu1.png");
                    menuImages[4] = GameCanvas.loadImage("/menu2.png");
                    menuImages[5] = GameCanvas.loadImage("/menu3.png");
                    menuImages[6] = GameCanvas.loadImage("/menu4.png");
                    menuImages[7] = GameCanvas.loadImage("/menu5.png");
                } else {
                    
                    for (int slot = 0; slot < menuImages.length; slot++) {
                        if (menuImages[slot] == null) {
                            switch (slot) {
                                case 0:
                                    menuImages[0] = GameCanvas.loadImage("/menu0.png");
                                    break;
                                case 1:
                                    menuImages[1] = GameCanvas.loadImage("/menu8.png");
                                    break;
                                case 2:
                                    menuImages[2] = GameCanvas.loadImage("/menu9.png");
                                    break;
                                case 3:
                                    menuImages[3] = GameCanvas.loadImage("/menu1.png");
                                    break;
                                case 4:
                                    menuImages[4] = GameCanvas.loadImage("/menu2.png");
                                    break;
                                case 5:
                                    menuImages[5] = GameCanvas.loadImage("/menu3.png");
                                    break;
                                case 6:
                                    menuImages[6] = GameCanvas.loadImage("/menu4.png");
                                    break;
                                case 7:
                                    menuImages[7] = GameCanvas.loadImage("/menu5.png");
                                    break;
                            }
                        }
                    }
                }
                
                   
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(menuImages[menuIndex], screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.TOP);
               
                break;
            }
            case 3: case 44:
                
                 graphics.setFont(textFont);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth,screenHeight);
                graphics.drawImage(backdropImage, 0, 0, 0);
                drawScrollText(graphics, dialogLines, 0, 0, screenWidth,screenHeight);
                if (noImage == null) {
                    noImage = GameCanvas.loadImage("/no.png");
                }
                graphics.drawImage(noImage, screenWidth,screenHeight,Graphics.BOTTOM | Graphics.RIGHT);
                if (downPressed) {
                    textScroll -= 5;
                }
                if (upPressed) {
                    textScroll += 5;
                }
                break;
        case 4: case 6: case 8: case 11: case 13: case 30: case 47: case 104:
        {
            // The full-screen backdrop is not used in play, so it is dropped to free its memory;
            // the menu and score screens load it again on demand.
            if (backdropImage != null) {
                backdropImage = null;
            }
            // The tile buffer is refreshed before it is drawn, so the background matches the
            // current scroll values for this frame.
            repaintTiles();
            // Keeps only the part of the scroll offset that is not a whole 16-pixel tile, so the
            // tile buffer is drawn at most 15 pixels off in each direction. For example, scrollX =
            // -37 gives 37 >> 4 = 2, then 2 << 4 = 32, and bgX = -37 + 32 = -5. The arithmetic
            // shift keeps this right for positive scroll values too.
            int bgX = scrollX + ((-scrollX >> 4) << 4);
            int bgY = scrollY + ((-scrollY >> 4) << 4);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(tileBufferImage, bgX, bgY, 0);
            for (int di = 0; di < blockCount; di++) {
                        Enemy enemy;
                        // Blocks are culled against the view using the absolute scroll values. The
                        // test compares the block's world x and y with them, which only
                        // works while the scroll values are zero or negative. Null slots below
                        // blockCount are skipped.
                        if(!(((enemy = blocks[di]) != null && enemy.x + enemy.frameWidth > Math.abs(scrollX) && enemy.y + enemy.frameHeight > Math.abs(scrollY) && enemy.x < Math.abs(scrollX) + screenWidth && enemy.y < Math.abs(scrollY) + screenHeight))) {
                         continue;
                        }
                        int drawX = scrollX + enemy.x, drawY = scrollY + enemy.y;
                        
                        switch (enemy.type) {
                            case 10:
                                graphics.setClip(drawX, drawY, enemy.frameWidth, enemy.frameHeight);
                                // Frame 0 % frameCount is always zero, so these block types always
                                // show their first frame. The clip rectangle limits the strip
                                // image to one frame cell.
                                graphics.drawImage(enemy.images[0], drawX - (0 % enemy.frameCount) * enemy.frameWidth, drawY, 0);
                                break;
                            case 11:
                                // This type is clipped to a fixed height of 163 instead of
                                // frameHeight, so only the top 163 rows of its frame are drawn.
                                graphics.setClip(drawX, drawY, enemy.frameWidth, 163);
                                graphics.drawImage(enemy.images[0], drawX - (0 % enemy.frameCount) * enemy.frameWidth, drawY, 0);
                                break;
                            case 12:
                                // This type is drawn 11 pixels below its stored position. The clip
                                // and the image are moved by the same amount so the frame window
                                // stays lined up.
                                graphics.setClip(drawX, drawY + 11, enemy.frameWidth, enemy.frameHeight);
                                graphics.drawImage(enemy.images[0], drawX - (enemy.frameIndex % enemy.frameCount) * enemy.frameWidth, drawY + 11, 0);
                                // The frame moves on once every third paint: frameTick counts 0,
                                // 1, 2 and on the next call goes past 2, resets, and frameIndex
                                // advances. frameIndex keeps growing and is reduced with %
                                // frameCount when drawn.
                                enemy.frameTick++;
                                if (enemy.frameTick > 2) {
                                    enemy.frameTick = 0;
                                    enemy.frameIndex++;
                                }
                                break;
                            case 13:
                                graphics.setClip(drawX, drawY, enemy.frameWidth, enemy.frameHeight);
                                graphics.drawImage(enemy.images[0], drawX - (enemy.frameIndex % enemy.frameCount) * enemy.frameWidth, drawY, 0);
                                enemy.frameTick++;
                                if (enemy.frameTick > 2) {
                                    enemy.frameTick = 0;
                                    enemy.frameIndex++;
                                }
                                break;
                            case 14:
                                graphics.setClip(drawX, drawY, enemy.frameWidth, enemy.frameHeight);
                                graphics.drawImage(enemy.images[0], drawX - (0 % enemy.frameCount) * enemy.frameWidth, drawY, 0);
                                break;
                        }
                       
                    }
                    // Effect sprites are drawn after the blocks and before the actors, so actors
                    // appear on top of them. The type ranges decide how each one is drawn: below
                    // 10, below 20, below 200, and everything else.
                    for (int si = 0; si < effectCount; si++) {
                        if (effects[si] != null) {
                            Sprite fx = effects[si];
                            int camX = scrollX, camY = scrollY;
                            for (int k= 0; k < fx.frames.length; k++) {
                                if (!fx.frames[k].done) {
                                    if (fx.type < 10) {
                                        graphics.setClip(fx.frames[k].x + camX, fx.frames[k].y + camY, fx.frameWidth, fx.frameHeight);
                                        if (fx.frames[k].dx > 0) {
                                            // The strip is moved left by frameWidth times the
                                            // current frame so that the clip shows one cell. For
                                            // example, frameWidth 16, frameCount 4 and tick 6 give
                                            // a shift of 16 * 2 = 32 pixels.
                                            graphics.drawImage(fx.image, fx.frames[k].x + camX - (fx.frameWidth * (fx.tick % fx.frameCount)), fx.frames[k].y + camY, 0);
                                        } else {
                                            // Particles with dx zero or below go through
                                            // drawMirror instead of a plain drawImage. The
                                            // offset and clip are the same as in the other branch.
                                            drawMirror(graphics, fx.image, fx.frames[k].x + camX - (fx.frameWidth * (fx.tick % fx.frameCount)), fx.frames[k].y + camY, 0);
                                        }
                                    } else if (fx.type < 20) {
                                        graphics.setClip(fx.frames[k].x + camX, fx.frames[k].y + camY, fx.frameWidth, fx.frameHeight);
                                        // Once age reaches 250 the particle is drawn only on
                                        // even age values, which makes it flicker.
                                        if (fx.frames[k].age < 250 || fx.frames[k].age % 2 == 0) {
                                            graphics.drawImage(fx.image, fx.frames[k].x + camX, fx.frames[k].y + camY, 0);
                                        }
                                        // A 12x11 window shows one cell of starImage. Shifting
                                        // the image 12 pixels left shows its second cell.
                                        graphics.setClip(fx.frames[k].x + camX, fx.frames[k].y + camY, 12, 11);
                                        // The banner shows cell 0 for ticks 0-3, cell 1 for ticks
                                        // 4-7 and cell 0 again for ticks 8-11. Nothing is drawn
                                        // for ticks 12-19, and at tick 20 or more the tick wraps
                                        // to 0, so the cycle lasts about 21 paints. The tick is
                                        // shared by all frames of the sprite.
                                        if (fx.tick < 4) {
                                            graphics.drawImage(starImage, fx.frames[k].x + camX, fx.frames[k].y + camY, 0);
                                        } else if (fx.tick < 8) {
                                            graphics.drawImage(starImage, fx.frames[k].x + camX - 12, fx.frames[k].y + camY, 0);
                                        } else if (fx.tick < 12) {
                                            graphics.drawImage(starImage, fx.frames[k].x + camX, fx.frames[k].y + camY, 0);
                                        } else if (fx.tick >= 20) {
                                            fx.tick = 0;
                                        }
                                    } else if (fx.type < 200) {
                                        graphics.setClip(fx.frames[k].x + camX, fx.frames[k].y + camY, fx.frameWidth, fx.frameHeight);
                                        // An inactive effect in this range draws the top-left
                                        // cell of its image and never animates.
                                        if (!fx.active) {
                                            graphics.drawImage(fx.image, fx.frames[k].x + camX, fx.frames[k].y + camY, 0);
                                        } else {
                                            graphics.drawImage(fx.image, fx.frames[k].x + camX - (fx.frameWidth * (fx.tick % fx.frameCount)), fx.frames[k].y + camY, 0);
                                        }
                                    } else {
                                        graphics.setClip(fx.frames[k].x + camX, fx.frames[k].y + camY, fx.frameWidth, fx.frameHeight);
                                        if (fx.frames[k].dx > 0) {
                                            graphics.drawImage(fx.image, fx.frames[k].x + camX - (fx.frameWidth * (fx.tick % fx.frameCount)), fx.frames[k].y + camY, 0);
                                        } else {
                                            drawMirror(graphics, fx.image, fx.frames[k].x + camX - (fx.frameWidth * (fx.tick % fx.frameCount)), fx.frames[k].y + camY, 0);
                                        }
                                    }
                                }
                            }
                            // The tick advances once per paint for each sprite, not once per
                            // particle, so every particle of one sprite shows the same frame.
                            // Because it advances here, the speed of the animation depends on how
                            // often the screen is painted.
                            fx.tick++;
                        }
                    }
                    // During auto-attack the screen flashes white on even stateTicks values and
                    // black on odd ones. The flash is drawn over the world but before the actors,
                    // so the actors stay visible.
                    if (autoAttacking) {
                        graphics.setClip(0, 0, screenWidth,screenHeight);
                        if (stateTicks % 2 == 0) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(0);
                        }
                        graphics.fillRect(0, 0, screenWidth, screenHeight);
                    }
                    // Visible actors are drawn in order of their bottom edge
                    int[] sortedIdx = new int[actorCount];
                    int[] depth = new int[actorCount];
                    
                    int visible = 0;
                    // Only the first `visible` entries of both arrays are filled. The loop bound
                    // is actorCount, which means actors must hold at least actorCount entries.
                    for (int idx = 0; idx < depth.length; idx++) {
                        if (GameCanvas.isOnScreen(actors[idx])) {
                            depth[visible] = actors[idx].posY + actors[idx].height;
                            sortedIdx[visible] = idx;
                            visible++;
                        }
                    }
                    // A simple exchange sort over the visible entries, O(n²), which is fine for a
                    // small actor count. Equal depths are never swapped, but the exchange steps
                    // can still change their relative order, so ties have no guaranteed draw
                    // order.
                    for (int idx = 0; idx < visible; idx++) {
                        for (int jdx = idx + 1; jdx < visible; jdx++) {
                            if (depth[idx] > depth[jdx]) {
                                int tmpD = depth[idx];
                                depth[idx] = depth[jdx];
                                depth[jdx] = tmpD;
                                int tmpO = sortedIdx[idx];
                                sortedIdx[idx] = sortedIdx[jdx];
                                sortedIdx[jdx] = tmpO;
                            }
                        }
                    }
                    
                    for (int idx = 0; idx < visible; idx++) {
                        actors[sortedIdx[idx]].draw(graphics, scrollX, scrollY);
                    }
                   // The HUD is drawn after the actors so it is never covered by them.
                   drawHud(graphics);
                    
                    // States 11 and 104 freeze the world: actors are drawn but not advanced, and a
                    // menu or text panel is drawn on top. The other play states advance the actors
                    // here, inside paint, so game logic runs at the paint rate.
                    if (gameState != 11 && gameState != 104) {
                        if (gameState == 30) {	
                            // For the first 20 ticks, every active, visible actor that has an
                            // attack box is forced into action 8. After that, frameDelay is set to
                            // 70 until tick 60, and then the game moves to the results screen
                            // (106) and resets. stateTicks is not increased in this branch.
                            if (stateTicks < 20) {
                                for (int idx = 0; idx < actorCount; idx++) {
                                    if (actors[idx].active && !actors[idx].hidden && actors[idx].attackHeight > 0) {
                                        if (actors[idx].action != 8) {
                                            actors[idx].action = 8;
                                        }
                                    }
                                    actors[idx].advanceFrame();
                                }
                            } else if (stateTicks < 60) {
                                GameCanvas.frameDelay = 70;
                                for (int idx = 0; idx < actorCount; idx++) {
                                    actors[idx].advanceFrame();
                                }
                            } else {
                                gameState = 106;
                                resetGame();
                                clearEffects();
                                comboCount = 0;
                            }
                        } else if (gameState == 13) {
                            if (stateTicks < 50) {
                                ++stateTicks;
                                graphics.setClip(0, 0, screenWidth,screenHeight);
                                graphics.setColor(0);
                                // The black bars grow by one pixel per paint from the top and the
                                // bottom. After 50 paints they are 50 pixels tall, and from there
                                // they stay fixed while the message is shown.
                                graphics.fillRect(0, 0, screenWidth, stateTicks);
                                graphics.fillRect(0, screenHeight - stateTicks, screenWidth, stateTicks);
                            } else if (stateTicks < 90) {
                                graphics.setClip(0, 0, screenWidth,screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, screenWidth, 50);
                                graphics.fillRect(0, screenHeight - 50, screenWidth, 50);
                                graphics.setClip(0, 0, screenWidth,screenHeight);
                                graphics.setColor(16777215);
                                graphics.drawString("Nhi\u00eam vu\u0323 th\u00e2\u0301t ba\u0323i", screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.TOP);
                            } else if (stateTicks < 120) {
                                // Between ticks 90 and 119 the state changes to 42, the fade
                                // screen. From tick 90 on this branch does not increase
                                // stateTicks itself.
                                gameState = 42;
                            }
                        } else if (gameState == 8) {
                            if (continueImage== null) {
                                continueImage= GameCanvas.loadImage("/continue.png");
                            }
                            if (noImage == null) {
                                noImage = GameCanvas.loadImage("/no.png");
                            }
                            graphics.setClip(0, 0, screenWidth,screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 40);
                            graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
                            graphics.setColor(255,255,255);
                            // Shows the line that is dialogLineCount lines from the end.
                            // dialogLineCount must be between 1 and dialogLines.length, or the
                            // index is out of bounds.
                            graphics.drawString(dialogLines[dialogLines.length-dialogLineCount], 20, screenHeight-40+10, 0);
                            dialogTicks++;
                            graphics.drawImage(continueImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                            graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                        } else if (!autoAttacking) {
                            for (int idx = 0; idx < actorCount; idx++) {
                                actors[idx].advanceFrame();
                            }
                        }
                    } else {
                        animCounter++;
                        graphics.setColor(0);
                        graphics.setClip(0, 0, screenWidth,screenHeight);
                        // Every second row between the two 40-pixel bars is darkened to dim the
                        // frozen world. State 104 also darkens every second column, which gives a
                        // grid pattern.
                        for (int idx = 40; idx < screenHeight - 40; idx += 2) {
                            graphics.drawLine(0, idx, screenWidth, idx);
                        }
                        if (gameState == 104) {
                            for (int idx = 0; idx < screenWidth; idx += 2) {
                                graphics.drawLine(idx, 0, idx, screenHeight);
                            }
                        }
                        graphics.fillRect(0, 0, screenWidth, 40);
                        graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
                        if (gameState == 11) {
                                 int[] rowY = new int[]{40 + 3,40 + 26,40 + 49,40 + 72,40 + 95,40 + 118}; 
                            // Only menuSlideX.length - 3 rows are drawn, and that count must not
                            // go over the 6 entries of rowY or the length of menuImages.
                            for (int idx = 0; idx < menuSlideX.length - 3; idx++) {
                                // The highlight slides left 10 pixels per paint until its x is 100
                                // or less, then stops.
                                if (menuSlideX[idx] > 100) {
                                    menuSlideX[idx] -= 10;
                                }
                                // On screens taller than 240 pixels the rows are moved down 60
                                // pixels. rowY is built again on every paint, so the shift does
                                // not build up.
                                if(screenHeight>240)
                                     rowY[idx]=rowY[idx]+60;
                                graphics.setClip(0, 0, screenWidth,screenHeight);
                                if (menuIndex != idx) {
                                    // Every row is centred using the width of menuImages[0], so
                                    // all menu images are expected to have the same width. Because
                                    // of precedence, this computes (screenWidth - width) >> 1.
                                    graphics.drawImage(menuImages[idx], screenWidth - menuImages[0].getWidth() >> 1, rowY[idx], 0);
                                } else {
                                    graphics.drawImage(menuImages[idx], (screenWidth - menuImages[0].getWidth() >> 1) - 17, rowY[idx], 0);
                                    // A 54x9 window shows one cell of focusImage. The animCounter
                                    // thresholds choose a shift of 0, 54 or 432 pixels, and from
                                    // animCounter 8 on nothing is drawn.
                                    graphics.setClip(menuSlideX[idx] - 17 + 20, rowY[idx] + 4, 54, 9);
                                    if (animCounter < 3) {
                                        graphics.drawImage(focusImage, menuSlideX[idx] - 17 + 20, rowY[idx] + 4, 0);
                                    } else if (animCounter < 5) {
                                        graphics.drawImage(focusImage, menuSlideX[idx] - 17 + 20 - 54, rowY[idx] + 4, 0);
                                    } else if (animCounter < 8) {
                                        graphics.drawImage(focusImage, menuSlideX[idx] - 17 + 20 - 432, rowY[idx] + 4, 0);
                                    }
                                    graphics.setClip(0, 0, screenWidth,screenHeight);
                                }
                            }
                            if (soundOnImage== null ) {
                               soundOnImage= GameCanvas.loadImage("/sound.png");
                            }
                            if (soundOffImage == null) {
                               soundOffImage = GameCanvas.loadImage("/close.png");
                            }
                            if (yesImage == null) {
                                yesImage = GameCanvas.loadImage("/yes.png");
                            }
                            if (noImage == null) {
                                noImage = GameCanvas.loadImage("/no.png");
                            }
                            graphics.setColor(16777215);
                            if (menuIndex == 0) {
                                // Because of precedence, the y value is (40 - lineHeight) >> 1,
                                // which centres the caption in the 40-pixel top bar.
                                graphics.drawString("Ti\u00ea\u0301p tu\u0323c", screenWidth>>1, 40- lineHeight>>1, Graphics.HCENTER | Graphics.TOP);
                            } else if (menuIndex == 1) {
                                graphics.drawString("Ca\u0300i \u0111\u0103\u0323t", screenWidth>>1, 40- lineHeight>>1, Graphics.HCENTER | Graphics.TOP);
                                // soundOn 1 shows the sound image and any other value shows
                                // the close image. The vertical offset is measured with
                                // soundOnImage's height, so soundOnImage must already be
                                // loaded.
                                graphics.drawImage(soundOn== 1 ?soundOnImage:soundOffImage, screenWidth>>1, screenHeight - 20 - (40 - soundOnImage.getHeight() >> 1), Graphics.HCENTER | Graphics.TOP);
                            } else if (menuIndex == 2) {
                                graphics.drawString("Va\u0300o tr\u01a1\u0323 giu\u0301p", screenWidth>>1, 40- lineHeight>>1, Graphics.HCENTER | Graphics.TOP);
                            } else if (menuIndex == 3) {
                                graphics.drawString("V\u00ea\u0300 Menu chi\u0301nh", screenWidth>>1, 40- lineHeight>>1, Graphics.HCENTER | Graphics.TOP);
                            }
                        } else {
                            // The scrolling text is clipped to the area between the two bars,
                            // which starts at y = 41.
                            graphics.setClip(0, 41, screenWidth,screenHeight - 80);
                            graphics.setColor(16777215);
                            // While a key is held, each paint moves the text by 5 pixels, so the
                            // scroll speed depends on the paint rate.
                            if (downPressed) {
                                textScroll -= 5;
                            }
                            if (upPressed) {
                                textScroll += 5;
                            }
                            drawScrollText(graphics, dialogLines, 0, 0, screenWidth,screenHeight);
                        }
                       
                       
                   
                    
                    graphics.setClip(0, 0,screenWidth ,screenHeight);
                    if (gameState == 11 || gameState == 104) {
                      // The two soft-key images go in the bottom screen corners.
                      graphics.drawImage(noImage,  screenWidth,screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                    if (gameState != 104) {
                        graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                    }
                }
                // The fade is drawn over the whole world frame and its panels, including the menu
                // in state 11.
                drawTransition(graphics, 1);
                if (gameState == 6) {
                    // The combo count has priority over the last combo, and neither is shown
                    // at 1 or below. The combo number slides right 5 pixels per paint and jumps
                    // back to -20 once it goes past 10.
                    if (comboCount > 1) {
                        comboX += 5;
                        this.scrollPhase += 5;
                        if (comboX > 10) {
                            comboX = -20;
                        }
                        graphics.setColor(0);
                        graphics.setClip(0, 0, screenWidth,screenHeight);
                        graphics.drawImage(hitsImage, 36, screenHeight - comboBar.getHeight(), 0);
                        // The width of one digit is the strip width divided by 10, so bonusDigits
                        // must hold exactly ten equal cells for the digits 0-9.
                        drawNumber(graphics, ""+comboCount, bonusDigits, comboX, screenHeight - bonusDigits.getHeight(), bonusDigits.getWidth() / 10);             
                    } else if (lastCombo > 1) {
                            graphics.drawImage(hitsImage, 36,screenHeight - comboBar.getHeight(), 0);
                            drawNumber(graphics, ""+lastCombo, bonusDigits, 0, screenHeight - bonusDigits.getHeight(), bonusDigits.getWidth() / 10);
                            
                    }
                }
                break;
            }
            case 5:
                graphics.drawImage(titleImage, 0,0, 0);
                graphics. drawImage(anyKeyImage, screenWidth-anyKeyImage.getWidth(), screenHeight-anyKeyImage.getHeight() >>1, 0);
                break;
            case 9:
                graphics.setColor(0);
                graphics.fillRect(0, 0,screenWidth ,screenHeight);
                // This clip is replaced straight away by the next setClip call, so it has no
                // effect on what is drawn.
                graphics.setClip(screenWidth- loadingImages[0].getWidth()>>1, (screenHeight-loadingImages[0].getHeight()>>1)+(loadingImages[0].getHeight() / 10 * animFrame)+4, loadingImages[0].getWidth(), loadingImages[0].getHeight());
                // A one-pixel-high bar shows the image a tenth at a time as animFrame goes from 0
                // to 10. The right copy grows from its left edge, and the left copy is clipped so
                // it grows toward its own right end.
                graphics.setClip(screenWidth-loadingImages[0].getWidth(), screenHeight-30, (loadingImages[0].getWidth() / 10 * animFrame), 1);
                graphics.drawImage(loadingImages[0], screenWidth-loadingImages[0].getWidth(), screenHeight-30, 0);
                graphics.setClip(loadingImages[0].getWidth() - (loadingImages[0].getWidth() / 10 * animFrame), screenHeight-30, loadingImages[0].getWidth() / 10 * animFrame, 1);
                graphics.drawImage(loadingImages[0], 0, screenHeight-30, 0);
                break;
            case 40:
                letterBlinkTimer++;
                if (numberImage == null) {
                   numberImage = GameCanvas.loadImage("/number1.png");
                }
                if (backdropImage == null) {
                    backdropImage = GameCanvas.loadImage("/red.png");
                }
               graphics.drawImage(backdropImage, 0, 0,0);
               // packedColor puts four values into one int, one per byte, with the most
               // significant byte first. It is worked out once, when the class is loaded. At that
               // point the static fields it uses must already have values, or they count as zero.
               Sprite.drawScreen(graphics,packedColor, 0, 0,screenWidth, screenHeight,false);
               graphics.setColor(255,255,255);
               graphics.drawString("X\u00ea\u0301p ha\u0323ng", screenWidth>>1, 2, Graphics.HCENTER | Graphics.TOP);
                // While a name is being typed, the row newRank shows the letters entered so far.
                // firstLetterSet, secondLetterSet and thirdLetterSet tell which letters are finished, and the
                // letter at the cursor blinks, showing on one paint out of every four. The other
                // rows show the letters saved in grid.
                if (editing) {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 5; j++) {
                             // Each name has three letters, stored in grid by column and then by
                             // row, and each value is an index into letters, so it must be between
                             // 0 and 25. The five rows match the five entries of highScores.
                             if(j!=newRank){
                                 graphics.drawString(""+letters[grid[i][j]], 65+ i * 12, 50+ j * 18,0);
                             }
                             else{
                                  if(!firstLetterSet){
                                         if (letterBlinkTimer % 4 == 0) {
                                           graphics.drawString(""+letters[cursorLetter], 65, 50+newRank*18,0);
                                        }
                                  }
                                  else if(!secondLetterSet){
                                         graphics.drawString(""+letters[grid[0][newRank]], 65, 50+newRank*18, 0);
                                        if (letterBlinkTimer% 4 == 0) {
                                           graphics.drawString(""+letters[cursorLetter], 77, 50+ newRank * 18, 0);
                                        }
                                  }
                                    else if (!thirdLetterSet) {
                                        graphics.drawString(""+letters[grid[0][newRank]], 65, 50+newRank*18,0);
                                      graphics.drawString(""+letters[grid[1][newRank]], 77, 50+ newRank*18,0);
                                        
                                     if (letterBlinkTimer % 4 == 0) {
                                        graphics.drawString(""+letters[cursorLetter], 89, 50+ newRank * 18, 0);
                                     }
                                    }

                             }
                            
                            drawNumber(graphics,""+highScores[j] , numberImage,111, 56 + j * 18, numberImage.getWidth() / 10);
                            graphics.setClip(0, 0,screenWidth,screenHeight);
                        }
                    }
                  graphics.drawString("Nh\u00e2\u0301n OK nh\u00e2\u0323p t\u00ean",screenWidth/2, screenHeight-20, Graphics.HCENTER | Graphics.TOP);
                } else {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 5; j++) {
                            graphics.drawString(""+letters[grid[i][j]], 65 + i * 12, 50 + j * 18,0);
                            drawNumber(graphics, ""+highScores[j], numberImage, 111,56 + j * 18, numberImage.getWidth() / 10);
                            graphics.setClip(0, 0,screenWidth,screenHeight);
                        }
                    }
                }
                // The rank images all share one picture, characterImages[0], which is loaded the
                // first time it is needed. characterImages itself must not be null.
                if (characterImages[0] == null) {
                    characterImages[0] = GameCanvas.loadImage("/h_0.png");
                }
                graphics.drawString("1.",2,50,0);
                graphics.drawImage(characterImages[0], 24, 45,0);
                graphics.drawString("2.",2,68,0);
                graphics.drawImage(characterImages[0], 24, 63,0);
                graphics.drawString("3.",2,86,0);
                graphics.drawImage(characterImages[0], 24, 81,0);
                graphics.drawString("4.",2,104,0);
                graphics.drawImage(characterImages[0], 24, 99,0);
                graphics.drawString("5.",2,122,0);
                graphics.drawImage(characterImages[0], 24, 117,0);
                if (noImage == null) {
                    noImage = GameCanvas.loadImage("/no.png");
                }
                graphics.drawImage(noImage, screenWidth,screenHeight,Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 42:
                drawTransition(graphics, 0);
                break;
            case 43:
                drawTransition(graphics, 1);
                break;
            case 46:
                if (spImage == null) {
                    spImage = GameCanvas.loadImage("/sp.png");
                }
                if (animFrame <= 50) {
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth,screenHeight);
                    graphics.drawImage(spImage, 0, 0, 0);
                }
                break;
            case 80:
                graphics.setColor(0);
                graphics.fillRect(0,0, screenWidth,screenHeight);
                // The exit logo is optional. If it fails to load, the exception is ignored and
                // only the text is drawn.
                if (screenImage == null) {
                    try {
                        screenImage = Image.createImage("/logo/exit.png");
                    } catch (Exception ex) {
                    }
                }
                if (screenImage != null) {
                    // Because of precedence, the y value is (screenHeight - height) >> 1, so the
                    // logo is centred.
                    graphics.drawImage(screenImage, screenWidth>>1, screenHeight-screenImage.getHeight()>>1, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.setColor(-1);
               
                // The message is wrapped to screenWidth - 20, and the wrapped text is split into
                // lines at '\n' (char 10).
                drawCenteredLines(graphics, screenWidth, screenHeight, wrapText("Truy c\u00e2\u0323p di\u00ea\u0303n \u0111a\u0300n\nVa\u0300 thoa\u0301t kho\u0309i tro\u0300 ch\u01a1i?",screenWidth-20,textFont,(char)10));
                graphics.drawString("Xa\u0301c \u0111i\u0323nh", 2, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("Quay la\u0323i", screenWidth - 2, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 81:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth,screenHeight);
                graphics.setColor(-1);
                graphics.drawString("Xa\u0301c nh\u00e2\u0323n thoa\u0301t?", screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Co\u0301", 5, screenHeight - 30, 0);
                graphics.drawString("Kh\u00f4ng",screenWidth-5,screenHeight - 30, Graphics.TOP | Graphics.RIGHT);
                break;
            case 82:
                graphics.setColor(0);
                graphics.fillRect(0,0, screenWidth,screenHeight);
                if (screenImage == null) {
                    try {
                        screenImage = Image.createImage("/logo/exit.png");
                    } catch (Exception ex) {
                    }
                }
                if (screenImage != null) {
                    graphics.drawImage(screenImage, screenWidth>>1, screenHeight-screenImage.getHeight()>>1, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.setColor(-1);
               
                 drawCenteredLines(graphics, screenWidth, screenHeight, wrapText("Nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 h\u01a1n\nHa\u0303y va\u0300o m.gamezone.example",screenWidth-20,textFont,(char)10));
                graphics.drawString("Xa\u0301c \u0111i\u0323nh", 2, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("Thoa\u0301t", screenWidth - 2, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 83:
              
                graphics.setColor(0);
                graphics.fillRect(0,0, screenWidth,screenHeight);
                graphics.setColor(-1);
                graphics.drawString("Tr\u01a1\u0309 v\u00ea\u0300 Menu?", screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Co\u0301", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("Kh\u00f4ng", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 84:
                graphics.setColor(0);
                graphics.fillRect(0,0, screenWidth,screenHeight);
                if (screenImage == null) {
                    try {
                        screenImage = Image.createImage("/logo/exit.png");
                    } catch (Exception ex) {
                    }
                }
                if (screenImage != null) {
                    graphics.drawImage(screenImage, screenWidth>>1, screenHeight-screenImage.getHeight()>>1, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.setColor(-1);
                drawCenteredLines(graphics, screenWidth, screenHeight, wrapText("Nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 h\u01a1n\nHa\u0303y va\u0300o m.gamezone.example",screenWidth-20,textFont,(char)10));
                graphics.drawString("Xa\u0301c \u0111i\u0323nh", 2, screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("Thoa\u0301t", screenWidth - 2, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 85:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth,screenHeight);
                graphics.setColor(-1);
                graphics.drawString("Ta\u0323m ng\u01b0ng", screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Quay la\u0323i", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 88:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth,screenHeight);
                graphics.setColor(-1);
                graphics.drawString("L\u01b0u ti\u00ea\u0301n \u0111\u00f4\u0323?", screenWidth>>1, screenHeight>>1, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Co\u0301", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("Kh\u00f4ng", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 101:
               if (fadeImage != null) {                  
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawShutter(graphics, fadeImage);
                }
               break;
        
            case 102:
                if (soundOnImage == null) {
                    soundOnImage = GameCanvas.loadImage("/sound.png");
                }
                if (yesImage == null) {
                    yesImage = GameCanvas.loadImage("/yes.png");
                }
                if (noImage == null) {
                    noImage = GameCanvas.loadImage("/no.png");
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(soundOnImage, screenWidth>>1, screenHeight- soundOnImage.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                graphics.setColor(16777215);
                graphics.drawString("M\u01a1\u0309 \u00e2m thanh?", screenWidth>>1, (screenHeight- soundOnImage.getHeight() >> 1) +soundOnImage.getHeight() + 10, Graphics.HCENTER | Graphics.TOP);
                graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(noImage,  screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 103:
                if (soundOnImage == null) {
                    soundOnImage = GameCanvas.loadImage("/sound.png");
                }
                if (soundOffImage == null) {
                    soundOffImage = GameCanvas.loadImage("/close.png");
                }
                if (yesImage == null) {
                    yesImage = GameCanvas.loadImage("/yes.png");
                }
                if (noImage == null) {
                    noImage = GameCanvas.loadImage("/no.png");
                }
                if (backdropImage == null) {
                    backdropImage = GameCanvas.loadImage("/red.png");
                }
                graphics.drawImage(backdropImage, 0, 0, 0);
                Sprite.drawScreen(graphics,packedColor, 0, 0,screenWidth, screenHeight,false);
                if (soundOn == 1) {
                    graphics.drawImage(soundOnImage, screenWidth>>1, screenHeight - soundOnImage.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                } else {
                    graphics.drawImage(soundOffImage, screenWidth>>1, screenHeight - soundOnImage.getHeight() >> 1, Graphics.HCENTER | Graphics.TOP);
                }
                graphics.drawImage(yesImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(noImage,  screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 106: if (backdropImage == null ) {
                    backdropImage = GameCanvas.loadImage("/red.png");
                }               
                graphics.drawImage(backdropImage, 0, 0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(characterImages[0], 6, 12, 0);
                graphics.drawImage(barImages[0], 6 + characterImages[0].getWidth(), 17, 0);
                // player.ammoType picks which disImages entry is drawn, so it must be a valid index
                // into disImages.
                graphics.drawImage(disImages[player.ammoType], 21,  17+ barImages[0].getHeight(), 0);
                graphics.drawImage(equalsImage, 6 + disImages[0].getWidth() + 22, 19 + barImages[0].getHeight(), 0);
               drawNumber(graphics, "" + player.ammo,numberImage,6 + disImages[0].getWidth()+32,17+barImages[0].getHeight(), numberImage.getWidth()/10);
               drawNumber(graphics, "" + player.score,numberImage,30,1,numberImage.getWidth()/10);
               // The bar is 65 pixels at full value. With hp = 30 and maxHp = 60 the clip is 32
               // pixels wide. maxHp and maxEnergy must not be zero, or the division fails.
               graphics.setClip(6 + characterImages[0].getWidth(),17, player.hp * 65 / player.maxHp, 7);
               graphics.drawImage(barImages[1],6 + characterImages[0].getWidth(),17,0);
               graphics.setClip(6 + characterImages[0].getWidth(), 24, player.energy * 65 / player.maxEnergy, 7);
               graphics.drawImage(barImages[1],6 + characterImages[0].getWidth(),17,0);
           int height = smallFont.getHeight();
               String[] labels = { "S.ma\u0323ng th\u01b0\u01a1\u0309ng", "Kim c\u01b0\u01a1ng th\u01b0\u01a1\u0309ng", "Th\u01b0\u01a1\u0309ng li\u00ean ki\u0301ch", "Li\u00ean ki\u0301ch", "T\u00f4\u0309ng" };              
               // The score rows, worked out: the first is hp * 1000 / maxHp, the second is
               // diamonds * 300, the third is comboBonusTicks * 100, and the fourth is (maxCombo / 5) * 500
               // using integer division. For example, maxCombo = 12 gives 2 * 500 = 1000. The last
               // row is the sum of the first four.
               int[] scores = { player.hp * 1000 / player.maxHp,player.diamonds* 300,  comboBonusTicks*100, maxCombo / 5* 500,0 };
                              scores[4]=scores[0]+scores[1]+scores[2]+scores[3];
               graphics.setColor(16777215);
                for (int row = 0; row < labels.length; row++) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);                  
                   graphics.drawString(labels[row], 12, 65+ row*height, 0);
                   // The numbers start at a fixed x, seven wide-character widths in, so all of
                   // them line up after the labels.
                   drawNumber(graphics, "" + scores[row],numberImage, 12 + cjkCharWidth * 7, 65+row*height, numberImage.getWidth()/10);
                }
                break;
            case 105:
                if (storyImage == null) {
                    storyImage = GameCanvas.loadImage("/story.png");
                }
                if (continueImage == null) {
                    continueImage = GameCanvas.loadImage("/continue.png");
                }
                if (noImage == null) {
                    noImage = GameCanvas.loadImage("/no.png");
                }
                graphics.setColor(25,25,25);
                graphics.fillRect(0,0, screenWidth,screenHeight);
                graphics.drawImage(storyImage,0, 0, 0);
                graphics.setClip(0, 0, screenWidth,screenHeight);
                graphics.setColor(255,255,255);
                // Same indexing rule as in state 8: dialogLineCount must be between 1 and the
                // number of lines.
                graphics.drawString(dialogLines[dialogLines.length-dialogLineCount], 5, screenHeight-50, 0);
                graphics.drawImage(continueImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(noImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
           case 109:
                if (noImage == null ) {
                    noImage = GameCanvas.loadImage("/no.png");
                }
                if (backdropImage == null) {
                   backdropImage = GameCanvas.loadImage("/red.png");
                }
                graphics.drawImage(backdropImage, 0, 0, 0);
               drawScrollText(graphics, dialogLines, 0, 0, screenWidth,screenHeight);
                graphics.drawImage(noImage, screenWidth,screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                // On this screen only the down key scrolls, one pixel per paint.
                if (downPressed) {
                    textScroll--;
                }
                break;
        }
     frameReady = 1;
    }


	/**
	 * 绘制状态栏（头像、血条、分数、连击）
	 */
	private void drawHud(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(footer, 0, screenHeight - 3, 0);
		graphics.drawImage(characterImages[0], 6, 12, 0);
		graphics.drawImage(barImages[0], 6 + characterImages[0].getWidth(), 17, 0);
		graphics.drawImage(disImages[player.ammoType], 21, 17 + barImages[0].getHeight(), 0);
		graphics.drawImage(equalsImage, 6 + disImages[0].getWidth() + 22, 19 + barImages[0].getHeight(), 0);
		drawNumber(graphics, "" + player.ammo, numberImage, 6 + disImages[0].getWidth() + 32,
				17 + barImages[0].getHeight(), numberImage.getWidth() / 10);
		// Index 0 is never shown as a target; only a positive index whose actor is still present
		// gets a face and hp bar.
		if (targetSlot > 0 && !actors[targetSlot].hidden) {
			graphics.setClip(0, 0, screenWidth, screenHeight);
			graphics.drawImage(characterImages[actors[targetSlot].kind], 6, 42, 0);
			graphics.drawImage(barImages[2], 6 + characterImages[0].getWidth(), 54, 0);
			// Drawn only on even blink counts, so a dead target's mark flashes.
			if (actors[targetSlot].hp <= 0 && stateTicks % 2 == 0) {
				graphics.drawImage(deathMarkImage, 7, 43, 0);
			}
			// Bar width scales hp to a 40-pixel clip: hp 20 of maxHp 80 gives 20*40/80 = 10
			// pixels; maxHp must be non-zero.
			graphics.setClip(6 + characterImages[0].getWidth(), 54,
					actors[targetSlot].hp * 40 / actors[targetSlot].maxHp, 7);
			graphics.drawImage(barImages[3], 6 + characterImages[0].getWidth(), 54, 0);
		}
		drawNumber(graphics, "" + player.score, numberImage, 30, 1, numberImage.getWidth() / 10);
		if (lastCombo <= 9 && lastCombo != -1) {
			bonusOffset = 0;
		} else {
			// The bonus number slides in 10 pixels a frame from the right edge and stops drawing
			// once it passes the screen centre.
			if (bonusOffset < screenWidth >> 1) {
				bonusOffset += 10;
				// lastCombo -1 shows a flat 500; otherwise the bonus is 500 per full five combo hits,
				// so a 12-hit combo shows 1000.
				drawNumber(graphics, "" + (lastCombo == -1 ? 500 : lastCombo / 5 * 500), bonusDigits,
						screenWidth - bonusOffset, 1, bonusDigits.getWidth() / 10);
			}
			if (lastCombo > 9) {
				comboBonusTicks++;
			}
		}
		// The player bar is clipped to 53 pixels at full hp: hp 30 of maxHp 60 gives 26 pixels.
		// maxHp and maxEnergy must be non-zero.
		graphics.setClip(6 + characterImages[0].getWidth(), 17, player.hp * 53 / player.maxHp, 7);
		graphics.drawImage(barImages[1], 6 + characterImages[0].getWidth(), 17, 0);
		// The mp row is clipped at y 24 but the same image is drawn at y 17, so only the lower
		// half of barImages[1] shows as the mp bar.
		graphics.setClip(6 + characterImages[0].getWidth(), 24, player.energy * 53 / player.maxEnergy, 7);
		graphics.drawImage(barImages[1], 6 + characterImages[0].getWidth(), 17, 0);
		if (comboCount > 1) {
			// Combo bar width shrinks as attackTimer grows: comboCount 3, attackTimer 18 gives
			// (72-18)*39/18 = 117 pixels before the 39-scale shrink reaches zero.
			graphics.setClip(53, screenHeight - 4, ((comboCount + 1) * 18 - attackTimer) * 39 / 18, 4);
			graphics.drawImage(comboBar, 6 + characterImages[0].getWidth(), screenHeight - 23, 0);
			if (maxCombo < comboCount) {
				maxCombo = comboCount;
			}
		}
	}


	private void initMap(int mapIndex) {
		gameState = 42;
		loadingImages = new Image[1];
		for (int k = 0; k < loadingImages.length; k++) {
			if (loadingImages[k] == null) {
				loadingImages[k] = loadImage("/load" + k + ".png");
			}
		}
		animFrame = 0;
		loadScript(mainPak, "/" + doorScripts[mapIndex]);
		scriptState = 3;
	}


	private void movePlayer(int dir) {
		player.setDirection(dir);
		int tile = (player.posY + player.boxY + player.boxHeight / 2) / tileHeight * mapWidth
				+ (player.posX + player.boxX + player.boxWidth / 2) / tileWidth;
		// 查找玩家所在格子是否为传送门
		int door = -1;
		for (int i = 0; i < doorTiles.length; i++) {
			if (tile == doorTiles[i] && doorScripts[i] != null) {
				door = i;
				break;
			}
		}
		// A door fires only in scriptState 5 and only when the player steps onto its tile, not while
		// standing on it, since lastTileKey holds the previous tile.
		if (door != -1 && lastTileKey != tile && scriptState == 5) {
			if (door == 0) {
				playTrack(0);
			} else if (door > 2) {
				stopAllPlayers();
			}
			// In scriptVars[2] values 3, 5 and 12 doors only change the music and never load another
			// map.
			if (scriptVars[2].value != 3 && scriptVars[2].value != 5 && scriptVars[2].value != 12) {
				initMap(door);
				return;
			}
		}
		lastTileKey = tile;
		// canMove for the player (type 0) tests the opposite way from other actors, so the
		// direction is flipped for the test and restored afterwards.
		byte oldDir = player.direction;
		switch (oldDir) {
			case 1:
				player.setDirection(2);
				break;
			case 2:
				player.setDirection(1);
				break;
			case 3:
				player.setDirection(4);
				break;
			case 4:
				player.setDirection(3);
				break;
			default:
				break;
		}
		if (canMove(player)) {
			moveCamera(player.direction);
		}
		player.setDirection(oldDir);
	}


	private boolean canMove(Character actor) {
		int boxX = actor.posX + actor.boxX;
		int boxY = actor.posY + actor.boxY;
		int nextX = actor.posX;
		int nextY = actor.posY;
		switch (actor.direction) {
			case 1:
				// Horizontal steps are twice the speed, vertical steps one speed; moveActor and
				// scrollMap use the same ratio.
				boxY += actor.kind == 0 ? actor.moveStep : -actor.moveStep;
				nextY += actor.kind == 0 ? actor.moveStep : -actor.moveStep;
				break;
			case 2:
				boxY += actor.kind == 0 ? -actor.moveStep : actor.moveStep;
				nextY += actor.kind == 0 ? -actor.moveStep : actor.moveStep;
				break;
			case 3:
				boxX += actor.kind == 0 ? 2 * actor.moveStep : -2 * actor.moveStep;
				nextX += actor.kind == 0 ? 2 * actor.moveStep : -2 * actor.moveStep;
				break;
			case 4:
				boxX += actor.kind == 0 ? -2 * actor.moveStep : 2 * actor.moveStep;
				nextX += actor.kind == 0 ? -2 * actor.moveStep : 2 * actor.moveStep;
				break;
			default:
				break;
		}
		// The left edge keeps a margin of one horizontal step so x never goes below zero after
		// moving.
		if (nextX >= 2 * actor.moveStep && nextY >= 0 && nextX + actor.width < mapWidth * tileWidth
				&& nextY + actor.height < mapHeight * tileHeight) {
			// Nine points of the collision box (corners, edge midpoints, centre) must all be on
			// walkable tiles; any blocked point stops the move.
			if (!isWalkable((boxX + actor.boxWidth / 2) / tileWidth, boxY / tileHeight)) {
				return false;
			}
			if (!isWalkable((boxX + actor.boxWidth / 2) / tileWidth, (boxY + actor.boxHeight) / tileHeight)) {
				return false;
			}
			if (!isWalkable(boxX / tileWidth, (boxY + actor.boxHeight / 2) / tileHeight)) {
				return false;
			}
			if (!isWalkable((boxX + actor.boxWidth) / tileWidth, (boxY + actor.boxHeight / 2) / tileHeight)) {
				return false;
			}
			if (!isWalkable(boxX / tileWidth, boxY / tileHeight)) {
				return false;
			}
			if (!isWalkable((boxX + actor.boxWidth) / tileWidth, boxY / tileHeight)) {
				return false;
			}
			if (!isWalkable((boxX + actor.boxWidth) / tileWidth, (boxY + actor.boxHeight) / tileHeight)) {
				return false;
			}
			if (!isWalkable(boxX / tileWidth, (boxY + actor.boxHeight) / tileHeight)) {
				return false;
			}
			if (!isWalkable((boxX + actor.boxWidth / 2) / tileWidth, (boxY + actor.boxHeight / 2) / tileHeight)) {
				return false;
			}
			// This loop computes distances and discards them, so other actors never block
			// movement.
			for (int i = 0; i < actorCount; i++) {
				if (isOnScreen(actors[i]) && actors[i].kind < 10) {
					Math.abs(actors[i].posX - actor.posX);
					Math.abs(actors[i].posY - actor.posY);
				}
			}
			return true;
		}
		return false;
	}


	private void moveForward(Character actor) {
		actor.direction = actor.facing == 1 ? (byte) 4 : (byte) 3;
		moveActor(actor);
	}


	private void moveBackward(Character actor) {
		actor.direction = actor.facing == -1 ? (byte) 4 : (byte) 3;
		moveActor(actor);
	}


	private void moveUp(Character actor) {
		actor.direction = 1;
		moveActor(actor);
	}


	private void moveDown(Character actor) {
		actor.direction = 2;
		moveActor(actor);
	}


	private static void setSpecialAction(Character actor) {
		if (actor.action != 4) {
			actor.setAction(4);
		}
	}


	private void moveActor(Character actor) {
		if (actor != null && actor.active) {
			// Action 11 moves even when canMove fails, but the map bounds below are still
			// enforced.
			if (!canMove(actor) && actor.action != 11) {
				return;
			}
			// The left bound allows an actor to stand up to half its width off the map.
			if (actor.posX >= -(actor.width >> 1) && actor.posY >= 0 && actor.posX + actor.width < mapWidth * tileWidth
					&& actor.posY + actor.height < mapHeight * tileHeight) {
				if (actor.action == 0) {
					actor.setAction(1);
				}
				switch (actor.direction) {
					case 1:
						actor.viewY -= actor.moveStep;
						actor.posY -= actor.moveStep;
						return;
					case 2:
						actor.viewY += actor.moveStep;
						actor.posY += actor.moveStep;
						return;
					case 3:
						actor.viewX -= 2 * actor.moveStep;
						actor.posX -= 2 * actor.moveStep;
						return;
					case 4:
						actor.viewX += 2 * actor.moveStep;
						actor.posX += 2 * actor.moveStep;
						break;
					default:
						break;
				}
				return;
			}
			return;
		}
	}


	private boolean isWalkable(int col, int row) {
		// groundLayer and tileFlags are indexed [col][row]; a tile is walkable only if its map
		// byte is positive and its special byte is not negative.
		if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && groundLayer[col][row] > 0
				&& tileFlags[col][row] >= 0) {
			return true;
		}
		return false;
	}


	private static boolean isOnScreen(Character actor) {
		if (actor != null && !actor.hidden) {
			// Offsets are non-positive, so their absolute value is the camera's map position;
			// actors count as visible with a margin of one width on the left and two on the right.
			if (actor.posX + 2 * actor.width > Math.abs(scrollX) && actor.posY + actor.height > Math.abs(scrollY)
					&& actor.posX - actor.width < Math.abs(scrollX) + screenWidth
					&& actor.posY < Math.abs(scrollY) + screenHeight) {
				return true;
			}
			return false;
		}
		return false;
	}


	/**
	 * 判断player是否在窗口的某坐标轴上移动到了一半距离
	 *
	 * @param dir
	 * @return
	 */
	private static boolean isPlayerMovedHalf(int dir) {
		int px = player.viewX + player.width / 2;
		int py = player.viewY + player.height / 2;
		int centerX = screenWidth >> 1;
		int centerY = screenHeight >> 1;
		// Directions 3 and 4 are horizontal, 1 and 2 vertical; the map only scrolls once the
		// player's centre has reached the screen centre on that axis.
		if (dir == 3) {
			if (px < centerX) {
				return false;
			}
			return true;
		}
		if (dir == 4) {
			if (px > centerX) {
				return false;
			}
			return true;
		}
		if (dir == 1) {
			if (py < centerY) {
				return false;
			}
			return true;
		}
		if (dir == 2) {
			if (py > centerY) {
				return false;
			}
			return true;
		}
		return true;
	}


	private static Character findActor(int id) {
		if (id < 0) {
			return null;
		}
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].slot == id) {
				return actors[i];
			}
		}
		return null;
	}


	/**
	 * 滚动地图
	 *
	 * @param dir 方向
	 * @return 是否滚动了地图
	 */
	private boolean scrollMap(int dir, int step) {
		switch (dir) {
			case 1:
				// Offset 0 is the map's top-left; the lower bound is screen size minus map size,
				// so the map never scrolls past its far edge.
				if (scrollY > screenHeight - mapHeight * tileHeight) {
					scrollY -= step;
					return true;
				}
				return false;
			case 2:
				if (scrollY < 0) {
					scrollY += step;
					return true;
				}
				return false;
			case 3:
				if (scrollX > screenWidth - mapWidth * tileWidth) {
					scrollX -= step * 2;
					return true;
				}
				return false;
			case 4:
				if (scrollX < 0) {
					scrollX += step * 2;
					return true;
				}
				return false;
			default:
				// Unknown directions report a scroll so moveCamera treats them as map movement.
				return true;
		}
	}


	private void moveCamera(int dir) {
		if (isPlayerMovedHalf(dir)) {
			if (scrollMap(dir, player.moveStep)) {
				player.step(dir);
				return;
			}
			player.move(dir, 0, 0, screenWidth, screenHeight, player.moveStep);
			return;
		}
		player.move(dir, 0, 0, screenWidth, screenHeight, player.moveStep);
	}


	private void scrollToTile(int col, int row) {
		// The camera is reset to the origin and then stepped the same way as live movement, so
		// offsets and the player's screen position stay consistent.
		scrollY = 0;
		scrollX = 0;
		player.reset();
		// Horizontal steps advance 2*speed pixels per call, vertical steps speed pixels; speed
		// must be positive or these loops never end.
		for (int i = 0; i < col * tileWidth; i += 2 * player.moveStep) {
			moveCamera(3);
		}
		for (int i = 0; i < row * tileHeight; i += player.moveStep) {
			moveCamera(1);
		}
	}


	private void autoWalk(Character actor, int targetCol, int unusedA, int unusedB) {
		if (actor.facing == -1) {
			actor.facing = 1;
		}
		// Row 15 is the walking lane: the actor first moves vertically onto it, then right until
		// reaching targetCol, where map 0 is loaded. Only the actor with id 0 is moved.
		if (actor.posY / tileHeight > 15) {
			if (actor.slot == 0) {
				if (player.action != 2) {
					player.setAction(2);
				}
				movePlayer(1);
				return;
			}
		} else if (actor.posY / tileHeight < 15) {
			if (actor.slot == 0) {
				if (player.action != 2) {
					player.setAction(2);
				}
				movePlayer(2);
				return;
			}
		} else if (actor.posY / tileHeight == 15) {
			if (actor.posX / tileWidth < targetCol) {
				if (actor.slot == 0) {
					if (player.action != 3) {
						player.setAction(3);
					}
					// Two steps per call make the automatic walk faster than a single key step.
					movePlayer(4);
					movePlayer(4);
					return;
				}
			} else if (actor.posX / tileWidth == targetCol) {
				initMap(0);
			}
		}
	}


	private void unloadLevel(boolean all) {
		player = null;
		for (int i = 0; i < actorCount; i++) {
			actors[i] = null;
		}
		for (int i = 0; i < effectCount; i++) {
			effects[i] = null;
		}
		// All blocks are cleared by array length, while actors and effects are cleared only up
		// to their counts.
		for (int i = 0; i < blocks.length; i++) {
			blocks[i] = null;
		}
		blockCount = 0;
		actorCount = 0;
		effectCount = 0;
		backdropImage = null;
		tileAtlasImage = null;
		barImages = null;
		tileBufferImage = null;
		stripImage = null;
		cachedFrames = null;
		clearEffects();
		// Image references are dropped before the first collection and map data before the second,
		// to free memory in two passes.
		System.gc();
		tileFlags = null;
		groundLayer = null;
		coPak = null;
		System.gc();
		animFrame = 0;
	}


	private void beginLoading(String text) {
		isLoading = true;
		stateTicks = 0;
		gameState = 9;
	}


	private void loadHeadImages() {
		loadingImages = null;
		coPak = null;
		System.gc();
		isLoading = false;
		animFrame = 0;
		stateTicks = 0;
		// The set of face images depends on scriptVars[2].value; slots not loaded stay null, so an
		// actor type with no face for that state must never become the target.
		if (scriptVars[2].value == 0) {
			characterImages = new Image[4];
			for (int i = 0; i < characterImages.length; i++) {
				characterImages[i] = loadImage("/h_" + i + ".png");
			}
		} else if (scriptVars[2].value == 1) {
			characterImages = new Image[2];
			characterImages[0] = loadImage("/h_0.png");
			characterImages[1] = loadImage("/h_3.png");
		} else if (scriptVars[2].value == 2) {
			characterImages = new Image[9];
			characterImages[8] = loadImage("/h_6.png");
			characterImages[0] = loadImage("/h_0.png");
			characterImages[1] = loadImage("/h_5.png");
		} else if (scriptVars[2].value == 3) {
			characterImages = new Image[3];
			characterImages[2] = loadImage("/h_2.png");
			characterImages[0] = loadImage("/h_0.png");
		} else if (scriptVars[2].value == 4) {
			characterImages = new Image[3];
			characterImages[2] = loadImage("/h_9.png");
			characterImages[0] = loadImage("/h_0.png");
		} else if (scriptVars[2].value == 5) {
			characterImages = new Image[3];
			characterImages[2] = loadImage("/h_10.png");
			characterImages[0] = loadImage("/h_0.png");
		} else if (scriptVars[2].value == 6) {
			characterImages = new Image[9];
			characterImages[7] = loadImage("/h_7.png");
			characterImages[2] = loadImage("/h_10.png");
			characterImages[0] = loadImage("/h_0.png");
		} else if (scriptVars[2].value == 7) {
			characterImages = new Image[9];
			characterImages[1] = loadImage("/h_3.png");
			characterImages[0] = loadImage("/h_0.png");
		} else if (scriptVars[2].value == 8) {
			characterImages = new Image[9];
			characterImages[2] = loadImage("/h_10.png");
			characterImages[0] = loadImage("/h_0.png");
		} else if (scriptVars[2].value == 9) {
			characterImages = new Image[10];
			characterImages[9] = loadImage("/h_11.png");
			characterImages[1] = loadImage("/h_5.png");
			characterImages[0] = loadImage("/h_0.png");
		}
		gameState = 6;
	}


	// 水平镜像绘制
	public static void drawMirror(Graphics graphics, Image image, int x, int y, int anchor) {
		// Transform 2 mirrors horizontally; the anchor argument is ignored and top-left is always
		// used.
		graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x, y, 0);
	}


	/**
	 * 方块渐变转场，mode 0 为渐黑，1 为渐亮
	 */
	private void drawTransition(Graphics graphics, int mode) {
		graphics.setColor(0);
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// One extra column and row of 16-pixel cells covers the screen when its size is not a
		// multiple of 16.
		int cols = screenWidth / 16 + 1;
		int rows = screenHeight / 16 + 1;
		for (int i = 0; i < cols; i++) {
			for (int k = 0; k < rows; k++) {
				graphics.fillRect(fadeX + (i << 4), fadeY + (k << 4), fadeWidth, fadeHeight);
			}
		}
		if (mode == 0) {
			// Each frame grows the black squares three steps from the cell centre at 8; once they
			// fill 16 pixels the level is torn down and either the menu or the next level is
			// loaded.
			for (int i = 0; i < 3; i++) {
				if (fadeX >= 0) {
					fadeX--;
				}
				if (fadeWidth < 16) {
					fadeWidth++;
				}
				if (fadeY >= 0) {
					fadeY--;
				}
				if (fadeHeight < 16) {
					fadeHeight++;
				} else {
					resetGame();
					unloadLevel(true);
					if (editing) {
						characterImages = new Image[1];
						gameState = 40;
						return;
					}
					loadMenu();
				}
			}
			return;
		}
		if (mode == 1) {
			// Fade-in shrinks the squares back to zero size around the cell centre.
			for (int i = 0; i < 3; i++) {
				if (fadeX < 8) {
					fadeX++;
				}
				if (fadeWidth > 0) {
					fadeWidth--;
				}
				if (fadeY < 8) {
					fadeY++;
				}
				if (fadeHeight > 0) {
					fadeHeight--;
				}
			}
		}
	}


	/**
	 * 百叶窗方式显示图片
	 */
	private void drawShutter(Graphics graphics, Image image) {
		shutterTicks++;
		// The image is cut into 6-pixel strips; each strip shows stripHeight rows, so the picture
		// opens from 0 to 6 and closes again.
		stripCount = image.getHeight() / 6;
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		for (int i = 0; i < stripCount; i++) {
			graphics.setClip(screenWidth - image.getWidth() >> 1, (screenHeight - image.getHeight() >> 1) + i * 6,
					screenWidth, stripHeight);
			graphics.drawImage(image, screenWidth - image.getWidth() >> 1, screenHeight - image.getHeight() >> 1, 0);
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// Checks run from the highest threshold down: after 10 frames the strips start opening,
		// they stay fully open from 41 to 90, and after 140 they are shut.
		if (shutterTicks > 140) {
			stripHeight = 0;
			return;
		}
		if (shutterTicks > 130) {
			stripHeight = 1;
			return;
		}
		if (shutterTicks > 120) {
			stripHeight = 2;
			return;
		}
		if (shutterTicks > 110) {
			stripHeight = 3;
			return;
		}
		if (shutterTicks > 100) {
			stripHeight = 4;
			return;
		}
		if (shutterTicks > 90) {
			stripHeight = 5;
			return;
		}
		if (shutterTicks > 60) {
			stripHeight = 6;
			return;
		}
		if (shutterTicks > 50) {
			stripHeight = 6;
			return;
		}
		if (shutterTicks > 40) {
			stripHeight = 6;
			return;
		}
		if (shutterTicks > 30) {
			stripHeight = 3;
			return;
		}
		if (shutterTicks > 20) {
			stripHeight = 2;
			return;
		}
		if (shutterTicks > 10) {
			stripHeight = 1;
		}
	}


	public static int bytesToInt(byte[] bs) {
		// Big-endian: the first byte is the high byte and keeps its sign; the array needs at least
		// four bytes.
		return bs[0] << 24 | (bs[1] & 0xff) << 16 | (bs[2] & 0xff) << 8 | bs[3] & 0xff;
	}


	/**
	 * 在半透明背景上绘制滚动文字
	 */
	private void drawScrollText(Graphics graphics, String[] lines, int x, int y, int width, int height) {
		int color = graphics.getColor();
		Sprite.drawScreen(graphics, packedColor, 0, 0, screenWidth, screenHeight, false);
		graphics.setColor(14211288);
		// States 3, 44 and 104 scroll between wrap limits without advancing; state 109 scrolls up
		// one pixel a frame; any other state draws only the overlay.
		if (gameState != 3 && gameState != 44 && gameState != 104) {
			if (gameState == 109) {
				graphics.setClip(0, 42, width, 237);
				textScroll--;
				// When the last line passes 30 pixels from the top, the text restarts three
				// quarters down the screen.
				if (textScroll + lineHeight * lines.length < 30) {
					textScroll = screenHeight / 4 * 3;
				}
				for (int i = 0; i < lines.length; i++) {
					graphics.drawString(lines[i], screenWidth >> 1, textScroll + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
				}
			}
		} else {
			graphics.setClip(0, 42, width, height - 82);
			if (textScroll + lineHeight * lines.length < 30) {
				textScroll = screenHeight / 4 * 3;
			}
			if (textScroll >= screenHeight - 40) {
				textScroll = -(lines.length * lineHeight) + 40;
			}
			for (int i = 0; i < lines.length; i++) {
				graphics.drawString(lines[i], screenWidth >> 1, textScroll + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.setColor(color);
	}


	private static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges that only touch do not count as intersecting, because all comparisons are strict.
		if (x1 < x2 + w2 && x1 + w1 > x2 && y1 + h1 > y2 && y1 < y2 + h2) {
			return true;
		}
		return false;
	}

    
    // Kind 0 is the player hitting the other actors; the other kinds are enemies hitting the player.
    private void checkCollisions(final Character attacker) {
        switch (attacker.kind) {
            case 0: {
                // Player hit box origin in scrolled coordinates. It uses attackOffsetX horizontally
                // and attackOffsetY vertically, while the target's box uses bodyOffsetX, so the two
                // boxes are offset differently.
                final int attackX = GameCanvas.scrollX + GameCanvas.player.posX + GameCanvas.player.attackOffsetX;
                final int attackY = GameCanvas.scrollY + GameCanvas.player.posY + GameCanvas.player.attackOffsetY;
                // Starts at 1 because slot 0 is taken to be the player. Only slots below
                // actorCount are checked.
                for (int i = 1; i < GameCanvas.actorCount; ++i) {
                    if (this.isOnScreen(GameCanvas.actors[i])) {
                        // Actors whose hp has reached zero or less are skipped. hp works as
                        // remaining hit points: every hit below subtracts from it.
                        if (GameCanvas.actors[i].hp > 0) {
                            if (GameCanvas.actors[i].active) {
                                // Actions 8 to 11 are handled by the second branch, which takes
                                // one point per hit. Actions 4 and 5 get the two-point branch, but
                                // only on frameIndex frames 4 and 5. Every other player action,
                                // and actions 4 and 5 on any other frame, cannot hit.
                                if (GameCanvas.player.action != 8 && GameCanvas.player.action != 11 && GameCanvas.player.action != 9 && GameCanvas.player.action != 10) {
                                    if ((GameCanvas.player.action != 4 && GameCanvas.player.action != 5) || (GameCanvas.player.frameIndex != 4 && GameCanvas.player.frameIndex != 5)) {
                                        continue;
                                    }
                                    final int targetFeetY = GameCanvas.actors[i].posY + GameCanvas.actors[i].height;
                                    final int attackerFeetY = GameCanvas.player.posY + GameCanvas.player.height;
                                    final int bodyX = GameCanvas.scrollX + GameCanvas.actors[i].posX + GameCanvas.actors[i].bodyOffsetX;
                                    final int bodyY = GameCanvas.scrollY + GameCanvas.actors[i].posY;
                                    // A hit needs three things. The feet (posY + height) must be
                                    // less than 7 pixels apart, so both stand on roughly the same
                                    // depth line. The player must face the target: facing < 0
                                    // needs the target to the left, facing > 0 needs it to the
                                    // right. Finally the player's attack box must overlap the
                                    // target's body box.
                                    if (Math.abs(attackerFeetY - targetFeetY) >= 7 || (GameCanvas.player.facing >= 0 || GameCanvas.player.screenX <= GameCanvas.actors[i].screenX) && (GameCanvas.player.facing <= 0 || GameCanvas.player.screenX >= GameCanvas.actors[i].screenX) || !rectsIntersect(bodyX, bodyY, GameCanvas.actors[i].bodyWidth, GameCanvas.actors[i].bodyHeight, attackX, attackY, GameCanvas.player.attackWidth, GameCanvas.player.attackHeight)) {
                                        continue;
                                    }
                                    final int damage = attacker.baseDamage - GameCanvas.actors[i].defense;
                                    if (damage < 0) {
                                        GameCanvas.random.nextInt();
                                    }
                                    // This attack takes 2 points per hit. A target with 3 left
                                    // goes to 1 and plays hit reaction 6 or 7. One with 2 left
                                    // goes to 0 and takes the knockdown action 8.
                                    GameCanvas.actors[i].hp -= 2;
                                    // Action 4 scores 100 and uses reaction 6. Action 5 scores 150
                                    // and uses reaction 7.
                                    if (GameCanvas.player.action == 4) {
                                        if (GameCanvas.actors[i].hp > 0) {
                                            // The reaction is only started if it is not already
                                            // running. This keeps a hit that lands again on the
                                            // next frame from restarting the animation or adding
                                            // score and combo a second time. hp is still
                                            // reduced on every frame the boxes overlap.
                                            if (GameCanvas.actors[i].action != 6) {
                                                GameCanvas.actors[i].setAction(6);
                                                ++GameCanvas.chainHits;
                                                ++GameCanvas.comboCount;
                                                // The combo window grows with the chain: 18 ticks
                                                // per consecutive hit, so a third hit leaves 54
                                                // ticks.
                                                this.attackTimer = GameCanvas.comboCount * 18;
                                                GameCanvas.player.score += 100;
                                            }
                                        }
                                        else {
                                            if (GameCanvas.actors[i].action != 8) {
                                                GameCanvas.actors[i].setAction(8);
                                                ++GameCanvas.chainHits;
                                                ++GameCanvas.comboCount;
                                                this.attackTimer = GameCanvas.comboCount * 18;
                                                GameCanvas.player.score += 100;
                                                // hasTurn is cleared when the knockdown starts. The
                                                // actor is not removed until some other code sets
                                                // it.
                                                GameCanvas.actors[i].hasTurn = false;
                                            }
                                            // Knocking down kind 7, 8 or 9 ends the stage. It
                                            // passes the value of scriptVars[2], so scriptVars must hold
                                            // at least three entries whenever such an actor can be
                                            // hit.
                                            if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                                this.winStage(GameCanvas.scriptVars[2].value, GameCanvas.actors[i].kind);
                                            }
                                        }
                                    }
                                    else if (GameCanvas.actors[i].hp > 0) {
                                        if (GameCanvas.actors[i].action != 7) {
                                            GameCanvas.actors[i].setAction(7);
                                            ++GameCanvas.chainHits;
                                            ++GameCanvas.comboCount;
                                            this.attackTimer = GameCanvas.comboCount * 18;
                                            GameCanvas.player.score += 150;
                                        }
                                    }
                                    else {
                                        if (GameCanvas.actors[i].action != 8) {
                                            GameCanvas.actors[i].setAction(8);
                                            ++GameCanvas.chainHits;
                                            ++GameCanvas.comboCount;
                                            this.attackTimer = GameCanvas.comboCount * 18;
                                            GameCanvas.player.score += 150;
                                            GameCanvas.actors[i].hasTurn = false;
                                        }
                                        if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                            this.winStage(GameCanvas.scriptVars[2].value, GameCanvas.actors[i].kind);
                                        }
                                    }
                                }
                                else {
                                    final int targetFeetY = GameCanvas.actors[i].posY + GameCanvas.actors[i].height;
                                    final int attackerFeetY = GameCanvas.player.posY + GameCanvas.player.height;
                                    final int bodyX = GameCanvas.scrollX + GameCanvas.actors[i].posX + GameCanvas.actors[i].bodyOffsetX;
                                    final int bodyY = GameCanvas.scrollY + GameCanvas.actors[i].posY;
                                    if (Math.abs(attackerFeetY - targetFeetY) >= 7 || (GameCanvas.player.facing >= 0 || GameCanvas.player.screenX <= GameCanvas.actors[i].screenX) && (GameCanvas.player.facing <= 0 || GameCanvas.player.screenX >= GameCanvas.actors[i].screenX) || !rectsIntersect(bodyX, bodyY, GameCanvas.actors[i].bodyWidth, GameCanvas.actors[i].bodyHeight, attackX, attackY, GameCanvas.player.attackWidth, GameCanvas.player.attackHeight)) {
                                        continue;
                                    }
                                    final int damage = attacker.baseDamage - GameCanvas.actors[i].defense;
                                    if (damage < 0) {
                                        GameCanvas.random.nextInt();
                                    }
                                    // Actions 8 to 11 take only 1 point per hit.
                                    GameCanvas.actors[i].hp--;
                                    // Action 8 always takes the light result, and actions 9 and
                                    // 10, which follow it in the chain, take it on frameIndex
                                    // frames below 7: reaction 6, 100 points and track 2. Later
                                    // frames of 9 and 10, and all of action 11, give the heavy
                                    // result: reaction 7, 150 points and track 3.
                                    if (GameCanvas.player.action != 8 && (GameCanvas.player.action != 9 || GameCanvas.player.frameIndex >= 7) && (GameCanvas.player.action != 10 || GameCanvas.player.frameIndex >= 7)) {
                                        if (GameCanvas.actors[i].hp > 0) {
                                            if (GameCanvas.actors[i].action != 7) {
                                                GameCanvas.actors[i].setAction(7);
                                                ++GameCanvas.chainHits;
                                                ++GameCanvas.comboCount;
                                                this.attackTimer = GameCanvas.comboCount * 18;
                                                // The camera value follows the slot of the last
                                                // actor hit, and only in this branch.
                                                GameCanvas.targetSlot = GameCanvas.actors[i].slot;
                                                GameCanvas.player.score += 150;
                                                playTrack(3);
                                            }
                                        }
                                        else {
                                            if (GameCanvas.actors[i].action != 8) {
                                                GameCanvas.actors[i].setAction(8);
                                                ++GameCanvas.chainHits;
                                                ++GameCanvas.comboCount;
                                                this.attackTimer = GameCanvas.comboCount * 18;
                                                GameCanvas.targetSlot = GameCanvas.actors[i].slot;
                                                GameCanvas.player.score += 150;
                                                GameCanvas.actors[i].hasTurn = false;
                                                playTrack(3);
                                            }
                                            if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                                this.winStage(GameCanvas.scriptVars[2].value, GameCanvas.actors[i].kind);
                                            }
                                        }
                                    }
                                    else if (GameCanvas.actors[i].hp > 0) {
                                        if (GameCanvas.actors[i].action != 6) {
                                            GameCanvas.actors[i].setAction(6);
                                            ++GameCanvas.chainHits;
                                            ++GameCanvas.comboCount;
                                            this.attackTimer = GameCanvas.comboCount * 18;
                                            GameCanvas.targetSlot = GameCanvas.actors[i].slot;
                                            GameCanvas.player.score += 100;
                                            playTrack(2);
                                        }
                                    }
                                    else {
                                        if (GameCanvas.actors[i].action != 8) {
                                            GameCanvas.actors[i].setAction(8);
                                            ++GameCanvas.chainHits;
                                            ++GameCanvas.comboCount;
                                            this.attackTimer = GameCanvas.comboCount * 18;
                                            GameCanvas.targetSlot = GameCanvas.actors[i].slot;
                                            GameCanvas.player.score += 100;
                                            playTrack(2);
                                            GameCanvas.actors[i].hasTurn = false;
                                        }
                                        if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                            this.winStage(GameCanvas.scriptVars[2].value, GameCanvas.actors[i].kind);
                                        }
                                    }
                                    // hitLanded is set for any hit landed with actions 8 to 11. The
                                    // two-point attacks above do not set it.
                                    GameCanvas.hitLanded = true;
                                }
                                // Every actor that passed the hit tests is stopped, including one
                                // whose reaction was already running.
                                GameCanvas.actors[i].stopped = true;
                            }
                        }
                    }
                }
                // Kind 0 returns here, so the enemy cases below are never reached for the player.
                return;
            }
            case 1:
            case 3:
                // Enemy kinds 1 and 3 can hurt the player only during action 3 or 4, after
                // frameIndex passes 2. The wind-up frames give no hit.
                if (attacker.active && this.isOnScreen(attacker)) {
                    final int attackX = GameCanvas.scrollX + attacker.posX + attacker.attackOffsetX;
                    final int attackY = GameCanvas.scrollY + attacker.posY + attacker.attackOffsetY;
                    if ((attacker.action == 3 && attacker.frameIndex > 2) || (attacker.action == 4 && attacker.frameIndex > 2)) {
                        final int attackerFeetY = attacker.posY + attacker.height;
                        final int targetFeetY = GameCanvas.player.posY + GameCanvas.player.height;
                        final int bodyX = GameCanvas.scrollX + GameCanvas.player.posX + GameCanvas.player.bodyOffsetX;
                        final int bodyY = GameCanvas.scrollY + GameCanvas.player.posY;
                        // For these kinds the attacker must be more than a quarter of its width
                        // past the player's screenX in the facing direction. Kinds 2, 7, 8 and 9
                        // need half their width.
                        if (Math.abs(targetFeetY - attackerFeetY) < 7 && ((attacker.facing < 0 && attacker.screenX - (attacker.width >> 2) > GameCanvas.player.screenX) || (attacker.facing > 0 && attacker.screenX + (attacker.width >> 2) < GameCanvas.player.screenX)) && rectsIntersect(bodyX, bodyY, GameCanvas.player.bodyWidth, GameCanvas.player.bodyHeight, attackX, attackY, attacker.attackWidth, attacker.attackHeight)) {
                            // While the player has points left, the player gets reaction 13. At
                            // zero or below the player gets 14. The check uses hp before the
                            // decrement below, so the hit that drops it from 1 to 0 still shows
                            // 13.
                            if (GameCanvas.player.hp > 0) {
                                if (GameCanvas.player.action != 13) {
                                    playTrack(4);
                                    GameCanvas.player.stopped = true;
                                    GameCanvas.player.setAction(13);
                                }
                            }
                            else if (GameCanvas.player.action != 14) {
                                playTrack(4);
                                GameCanvas.player.stopped = true;
                                GameCanvas.player.setAction(14);
                            }
                            final int damage = attacker.baseDamage - GameCanvas.player.defense;
                            if (damage < 0) {
                                GameCanvas.random.nextInt();
                            }
                            // The player loses 1 point on every frame the overlap holds, whether
                            // or not the reaction just started.
                            GameCanvas.player.hp--;
                            break;
                        }
                        break;
                    }
                    else {
                        break;
                    }
                }
                else {
                    break;
                }
            case 2:
            case 9: {
                final int attackX = GameCanvas.scrollX + attacker.posX + attacker.attackOffsetX;
                final int attackY = GameCanvas.scrollY + attacker.posY + attacker.attackOffsetY;
                // Kinds 2 and 9 count as attacking during actions 2 to 5. Only actions 2 and 3
                // trigger reaction 13 in a player who is still up. Actions 4 and 5 drain points
                // without an animation.
                if (attacker.active && this.isOnScreen(attacker) && (attacker.action == 2 || attacker.action == 3 || attacker.action == 4 || attacker.action == 5)) {
                    final int attackerFeetY = attacker.posY + attacker.height;
                    final int targetFeetY = GameCanvas.player.posY + GameCanvas.player.height;
                    final int bodyX = GameCanvas.scrollX + GameCanvas.player.posX + GameCanvas.player.bodyOffsetX;
                    final int bodyY = GameCanvas.scrollY + GameCanvas.player.posY;
                    if (Math.abs(targetFeetY - attackerFeetY) < 7 && ((attacker.facing < 0 && attacker.screenX - (attacker.width >> 1) > GameCanvas.player.screenX) || (attacker.facing > 0 && attacker.screenX + (attacker.width >> 1) < GameCanvas.player.screenX)) && rectsIntersect(bodyX, bodyY, GameCanvas.player.bodyWidth, GameCanvas.player.bodyHeight, attackX, attackY, attacker.attackWidth, attacker.attackHeight)) {
                        if (GameCanvas.player.hp > 0) {
                            if (attacker.action == 2) {
                                if (GameCanvas.player.action != 13) {
                                    playTrack(4);
                                    GameCanvas.player.stopped = true;
                                    GameCanvas.player.setAction(13);
                                }
                            }
                            else if (attacker.action == 3 && GameCanvas.player.action != 13) {
                                playTrack(4);
                                GameCanvas.player.stopped = true;
                                GameCanvas.player.setAction(13);
                            }
                        }
                        else if (GameCanvas.player.action != 14) {
                            playTrack(4);
                            GameCanvas.player.stopped = true;
                            GameCanvas.player.setAction(14);
                        }
                        final int damage = attacker.baseDamage - GameCanvas.player.defense;
                        if (damage < 0) {
                            GameCanvas.random.nextInt();
                        }
                        GameCanvas.player.hp--;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 7: {
                if (attacker.active && this.isOnScreen(attacker)) {
                    final int attackX = GameCanvas.scrollX + attacker.posX + attacker.attackOffsetX;
                    final int attackY = GameCanvas.scrollY + attacker.posY + attacker.attackOffsetY;
                    if (attacker.action != 5 && attacker.action != 10 && attacker.action != 4) {
                        break;
                    }
                    final int attackerFeetY = attacker.posY + attacker.height;
                    final int targetFeetY = GameCanvas.player.posY + GameCanvas.player.height;
                    final int bodyX = GameCanvas.scrollX + GameCanvas.player.posX + GameCanvas.player.bodyOffsetX;
                    final int bodyY = GameCanvas.scrollY + GameCanvas.player.posY;
                    // Kind 7 allows a depth gap of exactly 7 (<=). The other kinds need it
                    // strictly below 7.
                    if (Math.abs(targetFeetY - attackerFeetY) <= 7 && ((attacker.facing < 0 && attacker.screenX - (attacker.width >> 1) > GameCanvas.player.screenX) || (attacker.facing > 0 && attacker.screenX + (attacker.width >> 1) < GameCanvas.player.screenX)) && rectsIntersect(bodyX, bodyY, GameCanvas.player.bodyWidth, GameCanvas.player.bodyHeight, attackX, attackY, attacker.attackWidth, attacker.attackHeight)) {
                        if (GameCanvas.player.hp > 0) {
                            // Action 5, and action 10 before frameIndex reaches 4, throw the
                            // player into action 19. Action 4, and action 10 from frame 4 on, give
                            // the normal reaction 13.
                            if (attacker.action != 5 && (attacker.action != 10 || attacker.frameIndex >= 4)) {
                                if ((attacker.action == 4 || (attacker.action == 10 && attacker.frameIndex >= 4)) && GameCanvas.player.action != 13) {
                                    playTrack(4);
                                    GameCanvas.player.stopped = true;
                                    GameCanvas.player.setAction(13);
                                }
                            }
                            else if (GameCanvas.player.action != 19) {
                                playTrack(4);
                                GameCanvas.player.stopped = true;
                                GameCanvas.player.setAction(19);
                            }
                        }
                        else if (GameCanvas.player.action != 14) {
                            playTrack(4);
                            GameCanvas.player.stopped = true;
                            GameCanvas.player.setAction(14);
                        }
                        final int damage = attacker.baseDamage - GameCanvas.player.defense;
                        if (damage < 0) {
                            GameCanvas.random.nextInt();
                        }
                        GameCanvas.player.hp--;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 8: {
                if (attacker.active && this.isOnScreen(attacker)) {
                    final int attackX = GameCanvas.scrollX + attacker.posX + attacker.attackOffsetX;
                    final int attackY = GameCanvas.scrollY + attacker.posY + attacker.attackOffsetY;
                    if (attacker.action != 3 && attacker.action != 4 && attacker.action != 5) {
                        break;
                    }
                    final int attackerFeetY = attacker.posY + attacker.height;
                    final int targetFeetY = GameCanvas.player.posY + GameCanvas.player.height;
                    final int bodyX = GameCanvas.scrollX + GameCanvas.player.posX + GameCanvas.player.bodyOffsetX;
                    final int bodyY = GameCanvas.scrollY + GameCanvas.player.posY;
                    if (Math.abs(targetFeetY - attackerFeetY) < 7 && ((attacker.facing < 0 && attacker.screenX - (attacker.width >> 1) > GameCanvas.player.screenX) || (attacker.facing > 0 && attacker.screenX + (attacker.width >> 1) < GameCanvas.player.screenX)) && rectsIntersect(bodyX, bodyY, GameCanvas.player.bodyWidth, GameCanvas.player.bodyHeight, attackX, attackY, attacker.attackWidth, attacker.attackHeight)) {
                        if (GameCanvas.player.hp > 0) {
                            // Kind 8 shows a reaction only on action 3, action 4 after frame 1, or
                            // action 5 on frames 2 to 5. Other frames in that window still take a
                            // point.
                            if ((attacker.action == 3 || (attacker.action == 4 && attacker.frameIndex > 1) || (attacker.action == 5 && attacker.frameIndex >= 2 && attacker.frameIndex < 6)) && GameCanvas.player.action != 13) {
                                playTrack(4);
                                GameCanvas.player.stopped = true;
                                GameCanvas.player.setAction(13);
                            }
                        }
                        else if (GameCanvas.player.action != 14) {
                            playTrack(4);
                            GameCanvas.player.stopped = true;
                            GameCanvas.player.setAction(14);
                        }
                        final int damage = attacker.baseDamage - GameCanvas.player.defense;
                        if (damage < 0) {
                            GameCanvas.random.nextInt();
                        }
                        GameCanvas.player.hp--;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
        }
    }

    
    // Reuses the first free slot, otherwise appends at the end.
    private static void addEffect(final Sprite sprite) {
        boolean placed = false;
        for (int i = 0; i < GameCanvas.effectCount; ++i) {
            if (GameCanvas.effects[i] == null) {
                placed = true;
                GameCanvas.effects[i] = sprite;
                break;
            }
        }
        if (!placed) {
            GameCanvas.effects[GameCanvas.effectCount] = sprite;
            ++GameCanvas.effectCount;
        }
    }

    
    /**
     * Each case builds a one-element drawImages array that replaces the shared static one, then
     * queues a Sprite. The Sprite's damage is 10 or 0, chosen per type.
     */
    private void spawnEffect(final int type, final Character character) {
        switch (type) {
            // Type 0 has no break and ends at case 6's break, so it behaves like the other
            // single-image types. Types 5 and 6 add nothing on their own.
            case 0:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[0];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX, character.posY + 10, 10, type, character.slot));
            case 6:
                break;
            case 1:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[1];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX, character.posY + 10, 10, type, character.slot));
                break;
            case 2:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[2];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX, character.posY + 10, 10, type, character.slot));
                break;
            case 3:
                (GameCanvas.drawImages = new Image[1])[0] = loadImage("/bird.png");
                addEffect(new Sprite(GameCanvas.drawImages[0], (character.facing == 1) ? character.posX : (character.posX - 80), character.posY + 10, 0, type, character.slot));
                // Takes half the maximum energy from the player before the second bird in case 4
                // is queued. Case 4 then resets energy to 0.
                GameCanvas.player.energy -= GameCanvas.player.maxEnergy >> 1;
                // falls through into case 4
            case 4:
                (GameCanvas.drawImages = new Image[1])[0] = loadImage("/bird.png");
                // Places the bird one image width left of the scrolled origin and one image height
                // below screenHeight, so it starts off screen.
                addEffect(new Sprite(GameCanvas.drawImages[0], Math.abs(GameCanvas.scrollX) - GameCanvas.drawImages[0].getWidth(), GameCanvas.screenHeight + GameCanvas.drawImages[0].getHeight(), 0, type, character.slot));
                GameCanvas.player.energy = 0;
            case 5:
                break;
            case 10:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[0];
                // Types 10 to 14 appear two tiles left of the character, 10 pixels above its feet.
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX - 2 * this.tileWidth, character.posY + (character.height - 10), 10, type, character.slot));
                break;
            case 11:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[1];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX - 2 * this.tileWidth, character.posY + (character.height - 10), 10, type, character.slot));
                break;
            case 12:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[2];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX - 2 * this.tileWidth, character.posY + (character.height - 10), 10, type, character.slot));
                break;
            case 13:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[3];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX - 2 * this.tileWidth, character.posY + (character.height - 10), 0, type, character.slot));
                break;
            case 14:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[4];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX - 2 * this.tileWidth, character.posY + (character.height - 10), 0, type, character.slot));
                break;
            case 15:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[5];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX, character.posY + (character.height - 10), 10, type, character.slot));
                break;
            case 200:
                (GameCanvas.drawImages = new Image[1])[0] = loadImage("/lbmg.png");
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX, character.posY, 10, type, character.slot));
                break;
            case 101:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[6];
                // Types 101 and 102 use fixed screen positions 240,176 and 272,176 with slot 0, no
                // matter which character is passed.
                addEffect(new Sprite(GameCanvas.drawImages[0], 240, 176, 0, type, 0));
                break;
            case 102:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[6];
                addEffect(new Sprite(GameCanvas.drawImages[0], 272, 176, 0, type, 0));
                break;
        }
    }

    
    // Inserts the current score into the sorted table, shifting lower entries down.
    private void updateHighScores() {
        for (int i = 0; i < 5; ++i) {
            if (this.highScores[i] < this.finalScore) {
                this.editing = true;
                if (i == 0) {
                    this.highScores[4] = this.highScores[3];
                    // The three grid rows move along with their score column, so each entry's data
                    // stays with its score.
                    for (int j = 0; j < 3; ++j) {
                        this.grid[j][4] = this.grid[j][3];
                    }
                    this.highScores[3] = this.highScores[2];
                    for (int j = 0; j < 3; ++j) {
                        this.grid[j][3] = this.grid[j][2];
                    }
                    this.highScores[2] = this.highScores[1];
                    for (int j = 0; j < 3; ++j) {
                        this.grid[j][2] = this.grid[j][1];
                    }
                    this.highScores[1] = this.highScores[0];
                    for (int j = 0; j < 3; ++j) {
                        this.grid[j][1] = this.grid[j][0];
                    }
                }
                else if (i == 1) {
                    this.highScores[4] = this.highScores[3];
                    for (int j = 0; j < 3; ++j) {
                        this.grid[j][4] = this.grid[j][3];
                    }
                    this.highScores[3] = this.highScores[2];
                    for (int j = 0; j < 3; ++j) {
                        this.grid[j][3] = this.grid[j][2];
                    }
                    this.highScores[2] = this.highScores[1];
                    for (int j = 0; j < 3; ++j) {
                        this.grid[j][2] = this.grid[j][1];
                    }
                }
                else if (i == 2) {
                    this.highScores[4] = this.highScores[3];
                    for (int j = 0; j < 3; ++j) {
                        this.grid[j][4] = this.grid[j][3];
                    }
                    this.highScores[3] = this.highScores[2];
                    for (int j = 0; j < 3; ++j) {
                        this.grid[j][3] = this.grid[j][2];
                    }
                }
                else if (i == 3) {
                    this.highScores[4] = this.highScores[3];
                    for (int j = 0; j < 3; ++j) {
                        this.grid[j][4] = this.grid[j][3];
                    }
                }
                this.highScores[i] = this.finalScore;
                // Records the rank that was just filled. editing was set above so that rank can be
                // edited.
                this.newRank = i;
                return;
            }
        }
    }


    // Enemy AI for one frame: turns the actor towards the player, then steps its state machine by kind.
    private void updateEnemyAi(Character actor) {
        // Actors that are hidden, inactive or have a non-positive hp get no AI step this frame,
        // not even the facing update.
        if (actor.hidden || actor.hp <= 0 || !actor.active) {
            return;
        }
        // The facing test compares the actor's near edge with the player's edge, using half
        // widths, so the actor only flips once the player is fully behind it. The player's own
        // facing decides which player edge is used.
        if (player.facing > 0) {
            // Facing right, the actor flips when its right edge (screenX + width/2) passes the
            // player's reference edge.
            if (actor.facing > 0 && actor.screenX + (actor.width >> 1) - player.screenX - (player.width >> 1) > 0) {
                actor.flip();
            } else if (actor.facing < 0 && actor.screenX - (actor.width >> 1) - player.screenX - (player.width >> 1) < 0) {
                actor.flip();
            }
        } else {
            // With the player facing left, the player's reference edge moves by +width/2,
            // mirroring the branch above.
            if (actor.facing > 0 && actor.screenX + (actor.width >> 1) - player.screenX + (player.width >> 1) > 0) {
                actor.flip();
            } else if (actor.facing < 0 && actor.screenX - (actor.width >> 1) - player.screenX + (player.width >> 1) < 0) {
                actor.flip();
            }
        }
        // Each kind runs its own state machine in `aiState`, and `aiTicks` counts the frames spent
        // in the current state. setAiState clears `aiTicks`, so every count starts at 0 on entry.
        switch (actor.kind) {
            // Kind 1 is a melee chaser that waits its turn. It uses the shared `attacking` and
            // `hasTurn` flags and the other actors to decide whether to approach.
            case 1: {
                // While the action is in 6..10, no AI runs. The current animation is left to
                // finish without being overridden.
                if (actor.action >= 6 && actor.action <= 10) {
                    return;
                }
                // Index 0 is never scanned, so slot 0 does not count as another actor. `attacking`
                // is only ever set here, never cleared, so it stays set until a branch below
                // resets it.
                for (int idx = 1; idx < actorCount; idx++) {
                    if (actors[idx].active && actors[idx].slot != actor.slot && actors[idx].stopped && !actors[idx].hidden) {
                        actor.attacking = true;
                        break;
                    }
                }
                // `hasTurn` starts true and is cleared if any other active actor, other than kind 7,
                // already has `hasTurn` set. At most one non-kind-7 actor therefore holds it after a
                // full pass.
                actor.hasTurn = true;
                for (int idx = 1; idx < actorCount; idx++) {
                    if (actors[idx].active && actors[idx].slot != actor.slot && actors[idx].kind != 7 && actors[idx].hasTurn) {
                        actor.hasTurn = false;
                        break;
                    }
                }
                // Only the actor holding `hasTurn` runs the full approach-and-strike states. The
                // others circle and react to proximity further down.
                if (actor.hasTurn) {
                    if (actor.attacking) {
                        // When facing the same way as the player, the actor is behind the player.
                        // It first lines up vertically within 7 units, then closes horizontally.
                        if (actor.facing == player.facing) {
                            // A vertical gap over 7 moves the actor one step toward the player's
                            // posY and ends this frame.
                            if (Math.abs(actor.posY - player.posY) > 7) {
                                if (actor.posY - player.posY < 0) {
                                    moveDown(actor);
                                } else {
                                    moveUp(actor);
                                }
                                return;
                            }
                            moveForward(actor);
                            // Within 30 units of frontX, it enters state 8, the strike windup,
                            // checked after this frame's horizontal step.
                            if (Math.abs(actor.frontX - player.frontX) < 30) {
                                setAiState(actor, 8);
                            }
                            actor.attacking = false;
                            return;
                        } else {
                            // If it faces away and is still on screen (0..screenWidth), it backs
                            // off. Once off screen, it goes idle and stops attacking.
                            if (actor.screenX <= screenWidth && actor.screenX >= 0) {
                                moveBackward(actor);
                                return;
                            }
                            if (actor.action != 0) {
                                actor.setAction(0);
                            }
                            actor.attacking = false;
                            return;
                        }
                    } else if (!actor.stopped && actor.action != 9 && actor.action != 4) {
                        switch (actor.aiState) {
                            default: {
                                break;
                            }
                            // State 8 holds action 3 for three frames (aiTicks 1, 2, 3) and moves to
                            // state 4 when aiTicks exceeds 2.
                            case 8: {
                                if (actor.action != 3) {
                                    actor.setAction(3);
                                }
                                if (++actor.aiTicks > 2) {
                                    setAiState(actor, 4);
                                    break;
                                }
                                break;
                            }
                            case 6:
                            case 7: {
                                break;
                            }
                            // State 5 waits five frames and then moves to state 3.
                            case 5: {
                                if (++actor.aiTicks > 4) {
                                    setAiState(actor, 3);
                                    return;
                                }
                                break;
                            }
                            // State 4 backs off for frames 1..9. On frame 10 it calls
                            // setSpecialAction once, and on frame 11 it moves to state 3.
                            case 4: {
                                if (++actor.aiTicks < 10) {
                                    moveBackward(actor);
                                    return;
                                }
                                if (actor.aiTicks < 11) {
                                    setSpecialAction(actor);
                                    return;
                                }
                                setAiState(actor, 3);
                                return;
                            }
                            // State 3 steers vertically for the first 19 frames but always steps
                            // horizontally. Because it ends by changing state every frame, it
                            // lasts exactly one frame.
                            case 3: {
                                if (++actor.aiTicks < 20) {
                                    if (actor.posY - player.posY < 0) {
                                        moveDown(actor);
                                    } else {
                                        moveUp(actor);
                                    }
                                }
                                moveForward(actor);
                                // Both the horizontal (< 30) and the vertical (< 7) gap must be
                                // small to strike. Otherwise it goes to state 2.
                                if (Math.abs(actor.frontX - player.frontX) < 30 && Math.abs(actor.posY - player.posY) < 7) {
                                    setAiState(actor, 8);
                                    return;
                                }
                                setAiState(actor, 2);
                                return;
                            }
                            // State 2 chases for up to 19 frames. Vertical alignment takes
                            // priority over the horizontal step. On frame 20 it falls back to
                            // state 3.
                            case 2: {
                                if (++actor.aiTicks < 20) {
                                    if (Math.abs(actor.posY - player.posY) > 7) {
                                        if (actor.posY - player.posY < 0) {
                                            moveDown(actor);
                                        } else {
                                            moveUp(actor);
                                        }
                                        return;
                                    }
                                    moveForward(actor);
                                    if (Math.abs(actor.frontX - player.frontX) < 30) {
                                        setAiState(actor, 8);
                                        return;
                                    }
                                    break;
                                }
                                else {
                                    setAiState(actor, 3);
                                    return;
                                }
                            }
                            // State 1 idles on action 0 for five frames and then enters state 2.
                            case 1: {
                                if (actor.action != 0) {
                                    actor.setAction(0);
                                }
                                if (++actor.aiTicks > 4) {
                                    setAiState(actor, 2);
                                    return;
                                }
                                break;
                            }
                            // State 0 waits six frames (aiTicks > 5) before going to state 1.
                            case 0: {
                                if (++actor.aiTicks > 5) {
                                    setAiState(actor, 1);
                                    return;
                                }
                                break;
                            }
                        }
                    }
                } else if (actor.attacking) {
                    if (actor.facing == player.facing) {
                        if (Math.abs(actor.posY - player.posY) > 7) {
                            if (actor.posY - player.posY < 0) {
                                moveDown(actor);
                            } else {
                                moveUp(actor);
                            }
                        } else {
                            moveForward(actor);
                            if (Math.abs(actor.frontX - player.frontX) < 30) {
                                setAiState(actor, 8);
                                // `attacking` is cleared only when a strike starts or the actor
                                // goes off screen, so the approach repeats every frame until then.
                                actor.attacking = false;
                                return;
                            }
                        }
                    } else if (actor.screenX <= screenWidth && actor.screenX >= 0) {
                        moveBackward(actor);
                    } else {
                        if (actor.action != 0) {
                            actor.setAction(0);
                        }
                        actor.attacking = false;
                    }
                } else {
                    // This is the circling loop for actors that are not the `hasTurn` holder. State 2
                    // here backs away rather than closing in.
                    if (!actor.stopped && actor.action != 9 && actor.action != 4) {
                        switch (actor.aiState) {
                            default: {
                                break;
                            }
                            case 8: {
                                if (actor.action != 3) {
                                    actor.setAction(3);
                                }
                                if (++actor.aiTicks > 2) {
                                    setAiState(actor, 4);
                                    break;
                                }
                                break;
                            }
                            // Same timing as state 4 above, but it ends in break, so the proximity
                            // check below still runs on every frame of it.
                            case 4: {
                                if (++actor.aiTicks < 10) {
                                    moveBackward(actor);
                                    break;
                                }
                                if (actor.aiTicks < 11) {
                                    setSpecialAction(actor);
                                    break;
                                }
                                setAiState(actor, 3);
                                break;
                            }
                            // Here state 3 lasts up to 19 frames and then drops to idle state 1
                            // rather than chasing.
                            case 3: {
                                if (++actor.aiTicks < 20) {
                                    if (actor.posY - player.posY < 0) {
                                        moveDown(actor);
                                    } else {
                                        moveUp(actor);
                                    }
                                    moveForward(actor);
                                    break;
                                }
                                setAiState(actor, 1);
                                break;
                            }
                            // State 2 keeps distance for up to 29 frames, aligning vertically or
                            // backing off. On frame 30 it goes to state 3.
                            case 2: {
                                if (++actor.aiTicks < 30) {
                                    if (Math.abs(actor.posY - player.posY) > 7) {
                                        if (actor.posY - player.posY < 0) {
                                            moveDown(actor);
                                        } else {
                                            moveUp(actor);
                                        }
                                    } else {
                                        moveBackward(actor);
                                    }
                                    break;
                                }
                                setAiState(actor, 3);
                                break;
                            }
                            case 1: {
                                if (actor.action != 0) {
                                    actor.setAction(0);
                                }
                                if (++actor.aiTicks > 4) {
                                    setAiState(actor, 2);
                                    break;
                                }
                                break;
                            }
                            case 0: {
                                if (++actor.aiTicks > 4) {
                                    setAiState(actor, 1);
                                    break;
                                }
                                break;
                            }
                            // State 5 here returns to state 2 after five frames, not state 3.
                            case 5: {
                                if (++actor.aiTicks > 4) {
                                    setAiState(actor, 2);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    // This runs after the state step on every frame. A player within 25
                    // horizontally and 7 vertically forces a strike, whatever state the actor was
                    // in.
                    if (Math.abs(actor.frontX - player.frontX) < 25 && Math.abs(actor.posY - player.posY) < 7) {
                        setAiState(actor, 8);
                        return;
                    }
                    break;
                }
                return;
            }
            // Kind 9 has no turn-taking. It always runs its state machine, with a longer reach of
            // 65.
            case 9: {
                if (actor.action >= 6 && actor.action <= 10) {
                    return;
                }
                switch (actor.aiState) {
                    default: {
                        break;
                    }
                    // State 9 holds action 3 for ten frames (aiTicks > 9) and then goes to state 4.
                    case 9: {
                        if (actor.action != 3) {
                            actor.setAction(3);
                        }
                        if (++actor.aiTicks > 9) {
                            setAiState(actor, 4);
                            break;
                        }
                        break;
                    }
                    // State 8 holds action 2 for five frames. The next state depends on
                    // player.stopped: state 9 when the player is not stopped, state 6 when it is.
                    case 8: {
                        if (actor.action != 2) {
                            actor.setAction(2);
                        }
                        if (++actor.aiTicks > 4) {
                            if (!player.stopped) {
                                setAiState(actor, 9);
                                break;
                            }
                            setAiState(actor, 6);
                            break;
                        }
                        break;
                    }
                    // `aiTicks` is bumped twice on some frames. Frames 1..5 back off. The sixth
                    // frame reaches 6, then 7, and holds action 3. The next frame reaches 7, then
                    // 8, and leaves for state 3. That gives seven frames in all.
                    case 7: {
                        if (++actor.aiTicks < 6) {
                            moveBackward(actor);
                            return;
                        }
                        if (++actor.aiTicks < 8) {
                            if (actor.action != 3) {
                                actor.setAction(3);
                            }
                            break;
                        }
                        setAiState(actor, 3);
                        return;
                    }
                    // Frames 1..8 step forward. After that, `aiTicks` grows by 2 per frame (10, 12,
                    // 14, 16 hold action 3), and on the thirteenth frame it reaches 18 and moves
                    // to state 1.
                    case 6: {
                        if (++actor.aiTicks < 9) {
                            moveForward(actor);
                            return;
                        }
                        if (++actor.aiTicks < 17) {
                            if (actor.action != 3) {
                                actor.setAction(3);
                            }
                            break;
                        }
                        setAiState(actor, 1);
                        return;
                    }
                    // State 5 waits six frames and then restarts the cycle at state 0.
                    case 5: {
                        if (++actor.aiTicks > 5) {
                            setAiState(actor, 0);
                            return;
                        }
                        break;
                    }
                    // Backs off for nine frames, then moves to state 7 for the second retreat
                    // phase.
                    case 4: {
                        if (++actor.aiTicks < 10) {
                            moveBackward(actor);
                            return;
                        }
                        setAiState(actor, 7);
                        return;
                    }
                    // This is a one-frame state. In range (< 65 and < 7) it goes to state 5,
                    // otherwise to state 2.
                    case 3: {
                        if (++actor.aiTicks < 20) {
                            if (actor.posY - player.posY < 0) {
                                moveDown(actor);
                            } else {
                                moveUp(actor);
                            }
                        }
                        moveForward(actor);
                        if (Math.abs(actor.frontX - player.frontX) < 65 && Math.abs(actor.posY - player.posY) < 7) {
                            setAiState(actor, 5);
                            return;
                        }
                        setAiState(actor, 2);
                        return;
                    }
                    // As in kind 1, but the reach is 65.
                    case 2: {
                        if (++actor.aiTicks < 20) {
                            if (Math.abs(actor.posY - player.posY) > 7) {
                                if (actor.posY - player.posY < 0) {
                                    moveDown(actor);
                                } else {
                                    moveUp(actor);
                                }
                                return;
                            }
                            moveForward(actor);
                            if (Math.abs(actor.frontX - player.frontX) < 65) {
                                setAiState(actor, 8);
                                return;
                            }
                            break;
                        }
                        else {
                            setAiState(actor, 3);
                            return;
                        }
                    }
                    // With aiTicks at 0..5 the actor idles. The first frame with aiTicks in 6..9 and
                    // action still 0 switches to action 5 and spawns effect 200. The action check
                    // means this happens once per visit, not on each of those frames. The state
                    // lasts 18 frames.
                    case 1: {
                        if (actor.aiTicks < 6) {
                            if (actor.action != 0) {
                                actor.setAction(0);
                            }
                        } else if (actor.aiTicks < 10 && actor.action == 0) {
                            actor.setAction(5);
                            spawnEffect(200, actor);
                        }
                        if (++actor.aiTicks > 17) {
                            setAiState(actor, 2);
                            return;
                        }
                        break;
                    }
                    // Waits five frames before entering state 1.
                    case 0: {
                        if (++actor.aiTicks > 4) {
                            setAiState(actor, 1);
                            return;
                        }
                        break;
                    }
                }
                break;
            }
            // Kind 7 is also skipped by the turn-taking scan in kinds 1 and 2. Here actions 6, 7
            // and 8 suspend its AI.
            case 7: {
                if (actor.action != 6 && actor.action != 7 && actor.action != 8) {
                    switch (actor.aiState) {
                        default: {
                            break;
                        }
                        // State 9 holds action 10 for ten frames and then moves to state 4.
                        case 9: {
                            if (actor.action != 10) {
                                actor.setAction(10);
                            }
                            if (++actor.aiTicks > 9) {
                                setAiState(actor, 4);
                                break;
                            }
                            break;
                        }
                        // State 8 holds action 5 for nine frames. Its branch is the reverse of
                        // kind 9's: state 5 when the player is not stopped, state 9 when it is.
                        case 8: {
                            if (actor.action != 5) {
                                actor.setAction(5);
                            }
                            if (++actor.aiTicks > 8) {
                                if (!player.stopped) {
                                    setAiState(actor, 5);
                                    break;
                                }
                                setAiState(actor, 9);
                                break;
                            }
                            break;
                        }
                        // Backs off for nine frames, then goes to state 3 without a sprite-state
                        // frame.
                        case 4: {
                            if (++actor.aiTicks < 10) {
                                moveBackward(actor);
                                return;
                            }
                            setAiState(actor, 3);
                            return;
                        }
                        // This is a one-frame state with a reach of 50. The vertical test is <= 7,
                        // so a gap of exactly 7 still counts as in range here.
                        case 3: {
                            if (++actor.aiTicks < 20) {
                                if (actor.posY - player.posY < 0) {
                                    moveDown(actor);
                                } else {
                                    moveUp(actor);
                                }
                            }
                            moveForward(actor);
                            if (Math.abs(actor.frontX - player.frontX) < 50 && Math.abs(actor.posY - player.posY) <= 7) {
                                setAiState(actor, 8);
                                return;
                            }
                            setAiState(actor, 2);
                            return;
                        }
                        // Chases for up to 19 frames with a reach of 50, then returns to state 3.
                        case 2: {
                            if (++actor.aiTicks < 20) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if (actor.posY - player.posY < 0) {
                                        moveDown(actor);
                                    } else {
                                        moveUp(actor);
                                    }
                                    return;
                                }
                                moveForward(actor);
                                if (Math.abs(actor.frontX - player.frontX) < 50) {
                                    setAiState(actor, 8);
                                    return;
                                }
                                break;
                            }
                            else {
                                setAiState(actor, 3);
                                return;
                            }
                        }
                        // Kind 7 idles longer: eight frames in both state 1 and state 0.
                        case 1: {
                            if (actor.action != 0) {
                                actor.setAction(0);
                            }
                            if (++actor.aiTicks > 7) {
                                setAiState(actor, 2);
                                return;
                            }
                            break;
                        }
                        case 0: {
                            if (++actor.aiTicks > 7) {
                                setAiState(actor, 1);
                                return;
                            }
                            break;
                        }
                        // Waits five frames and then returns to state 3.
                        case 5: {
                            if (++actor.aiTicks > 4) {
                                setAiState(actor, 3);
                                return;
                            }
                            break;
                        }
                    }
                }
                return;
            }
            // Kind 8 mirrors kind 9's timings with a reach of 65. Actions 6..8 suspend its AI.
            case 8: {
                if (actor.action != 6 && actor.action != 7 && actor.action != 8) {
                    switch (actor.aiState) {
                        default: {
                            break;
                        }
                        // State 8 holds action 4 for five frames. It goes to state 6 when the
                        // player is not stopped, and to state 9 when it is.
                        case 8: {
                            if (actor.action != 4) {
                                actor.setAction(4);
                            }
                            if (++actor.aiTicks > 4) {
                                if (!player.stopped) {
                                    setAiState(actor, 6);
                                    break;
                                }
                                setAiState(actor, 9);
                                break;
                            }
                            break;
                        }
                        // Same double-increment timing as kind 9 state 7: five frames backing off,
                        // one frame on action 3, then state 3.
                        case 7: {
                            if (++actor.aiTicks < 6) {
                                moveBackward(actor);
                                return;
                            }
                            if (++actor.aiTicks < 8) {
                                if (actor.action != 3) {
                                    actor.setAction(3);
                                }
                                break;
                            }
                            setAiState(actor, 3);
                            return;
                        }
                        // Frames 1..8 step forward. Frame 9 reaches 10, which is still under 11,
                        // so it holds action 3. Frame 10 reaches 12 and moves to state 1.
                        case 6: {
                            if (++actor.aiTicks < 9) {
                                moveForward(actor);
                                return;
                            }
                            if (++actor.aiTicks < 11) {
                                if (actor.action != 3) {
                                    actor.setAction(3);
                                }
                                break;
                            }
                            setAiState(actor, 1);
                            return;
                        }
                        case 5: {
                            if (++actor.aiTicks > 5) {
                                setAiState(actor, 0);
                                return;
                            }
                            break;
                        }
                        // Backs off for nine frames, then moves to state 7.
                        case 4: {
                            if (++actor.aiTicks < 10) {
                                moveBackward(actor);
                                return;
                            }
                            setAiState(actor, 7);
                            return;
                        }
                        case 3: {
                            if (++actor.aiTicks < 20) {
                                if (actor.posY - player.posY < 0) {
                                    moveDown(actor);
                                } else {
                                    moveUp(actor);
                                }
                            }
                            moveForward(actor);
                            if (Math.abs(actor.frontX - player.frontX) < 65 && Math.abs(actor.posY - player.posY) < 7) {
                                setAiState(actor, 5);
                                return;
                            }
                            setAiState(actor, 2);
                            return;
                        }
                        case 2: {
                            if (++actor.aiTicks < 20) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if (actor.posY - player.posY < 0) {
                                        moveDown(actor);
                                    } else {
                                        moveUp(actor);
                                    }
                                    return;
                                }
                                moveForward(actor);
                                if (Math.abs(actor.frontX - player.frontX) < 65) {
                                    setAiState(actor, 8);
                                    return;
                                }
                                break;
                            }
                            else {
                                setAiState(actor, 3);
                                return;
                            }
                        }
                        // Idles for eight frames before state 2.
                        case 1: {
                            if (actor.action != 0) {
                                actor.setAction(0);
                            }
                            if (++actor.aiTicks > 7) {
                                setAiState(actor, 2);
                                return;
                            }
                            break;
                        }
                        case 0: {
                            if (++actor.aiTicks > 4) {
                                setAiState(actor, 1);
                                return;
                            }
                            break;
                        }
                        // State 9 holds action 5 for ten frames and then goes to state 4.
                        case 9: {
                            if (actor.action != 5) {
                                actor.setAction(5);
                            }
                            if (++actor.aiTicks > 9) {
                                setAiState(actor, 4);
                                break;
                            }
                            break;
                        }
                    }
                }
                return;
            }
            // Kind 2 shares kind 1's turn-taking and flags. Its strike in the attacking branches
            // is only setting action 3, not entering state 8.
            case 2: {
                if (actor.action >= 6 && actor.action <= 10) {
                    return;
                }
                for (int idx = 1; idx < actorCount; idx++) {
                    if (actors[idx].active && actors[idx].slot != actor.slot && actors[idx].stopped && !actors[idx].hidden) {
                        actor.attacking = true;
                        break;
                    }
                }
                actor.hasTurn = true;
                // The scan is run only when kind is not 9. If it is skipped, this actor keeps
                // `hasTurn`.
                if (actor.kind != 9) {
                    for (int idx = 1; idx < actorCount; idx++) {
                        if (actors[idx].active && actors[idx].slot != actor.slot && actors[idx].kind != 7 && actors[idx].hasTurn) {
                            actor.hasTurn = false;
                            break;
                        }
                    }
                }
                if (actor.hasTurn) {
                    if (actor.attacking) {
                        if (actor.facing == player.facing) {
                            if (Math.abs(actor.posY - player.posY) > 7) {
                                if (actor.posY - player.posY < 0) {
                                    moveDown(actor);
                                } else {
                                    moveUp(actor);
                                }
                                return;
                            }
                            moveForward(actor);
                            // Within 25 units, action 3 is set directly without changing
                            // `aiState`. `attacking` is cleared whether or not it was in range.
                            if (Math.abs(actor.frontX - player.frontX) < 25 && actor.action != 3) {
                                actor.setAction(3);
                            }
                            actor.attacking = false;
                            return;
                        } else {
                            if (actor.screenX <= screenWidth && actor.screenX >= 0) {
                                moveBackward(actor);
                                return;
                            }
                            if (actor.action != 0) {
                                actor.setAction(0);
                            }
                            actor.attacking = false;
                            return;
                        }
                    } else if (!actor.stopped && actor.action != 9 && actor.action != 4) {
                        switch (actor.aiState) {
                            default: {
                                break;
                            }
                            // State 8 holds action 2 for five frames. It goes to state 5 when the
                            // player is not stopped, and to state 4 when it is.
                            case 8: {
                                if (actor.action != 2) {
                                    actor.setAction(2);
                                }
                                if (++actor.aiTicks > 4) {
                                    if (!player.stopped) {
                                        setAiState(actor, 5);
                                        break;
                                    }
                                    setAiState(actor, 4);
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                if (++actor.aiTicks > 4) {
                                    setAiState(actor, 3);
                                    return;
                                }
                                break;
                            }
                            // Frames 1..9 back off, frame 10 calls setSpecialAction, and frame 11
                            // moves to state 3.
                            case 4: {
                                if (++actor.aiTicks < 10) {
                                    moveBackward(actor);
                                    return;
                                }
                                if (actor.aiTicks < 11) {
                                    setSpecialAction(actor);
                                    return;
                                }
                                setAiState(actor, 3);
                                return;
                            }
                            // This is a one-frame state with a reach of 25 that either strikes
                            // (state 8) or chases (state 2).
                            case 3: {
                                if (++actor.aiTicks < 20) {
                                    if (actor.posY - player.posY < 0) {
                                        moveDown(actor);
                                    } else {
                                        moveUp(actor);
                                    }
                                }
                                moveForward(actor);
                                if (Math.abs(actor.frontX - player.frontX) < 25 && Math.abs(actor.posY - player.posY) < 7) {
                                    setAiState(actor, 8);
                                    return;
                                }
                                setAiState(actor, 2);
                                return;
                            }
                            case 2: {
                                if (++actor.aiTicks < 20) {
                                    if (Math.abs(actor.posY - player.posY) > 7) {
                                        if (actor.posY - player.posY < 0) {
                                            moveDown(actor);
                                        } else {
                                            moveUp(actor);
                                        }
                                        return;
                                    }
                                    moveForward(actor);
                                    if (Math.abs(actor.frontX - player.frontX) < 25) {
                                        setAiState(actor, 8);
                                        return;
                                    }
                                    break;
                                }
                                else {
                                    setAiState(actor, 3);
                                    return;
                                }
                            }
                            case 1: {
                                if (actor.action != 0) {
                                    actor.setAction(0);
                                }
                                if (++actor.aiTicks > 4) {
                                    setAiState(actor, 2);
                                    break;
                                }
                                break;
                            }
                            case 0: {
                                if (++actor.aiTicks > 4) {
                                    setAiState(actor, 1);
                                    break;
                                }
                                break;
                            }
                        }
                    } else {
                        return;
                    }
                } else if (actor.attacking) {
                    if (actor.facing == player.facing) {
                        if (Math.abs(actor.posY - player.posY) > 7) {
                            if (actor.posY - player.posY < 0) {
                                moveDown(actor);
                            } else {
                                moveUp(actor);
                            }
                        } else {
                            moveForward(actor);
                            if (Math.abs(actor.frontX - player.frontX) < 25) {
                                if (actor.action != 3) {
                                    actor.setAction(3);
                                }
                            }
                            actor.attacking = false;
                        }
                    } else if (actor.screenX <= screenWidth && actor.screenX >= 0) {
                        moveBackward(actor);
                    } else {
                        if (actor.action != 0) {
                            actor.setAction(0);
                        }
                        actor.attacking = false;
                    }
                } else {
                    // This is the circling loop for kind 2 actors that do not hold `hasTurn`. Every
                    // case ends in break, so the proximity check below always runs.
                    if (!actor.stopped && actor.action != 9 && actor.action != 4) {
                        switch (actor.aiState) {
                            default: {
                                break;
                            }
                            // Here the branch is the reverse of the holder's: state 2 when the
                            // player is stopped, state 5 when it is not.
                            case 8: {
                                if (actor.action != 2) {
                                    actor.setAction(2);
                                }
                                if (++actor.aiTicks > 4) {
                                    if (player.stopped) {
                                        setAiState(actor, 2);
                                        break;
                                    }
                                    setAiState(actor, 5);
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                if (++actor.aiTicks < 10) {
                                    moveBackward(actor);
                                    break;
                                }
                                if (actor.aiTicks < 11) {
                                    setSpecialAction(actor);
                                    break;
                                }
                                setAiState(actor, 3);
                                break;
                            }
                            case 3: {
                                if (++actor.aiTicks < 20) {
                                    if (actor.posY - player.posY < 0) {
                                        moveDown(actor);
                                    } else {
                                        moveUp(actor);
                                    }
                                    moveForward(actor);
                                    break;
                                }
                                setAiState(actor, 1);
                                break;
                            }
                            case 2: {
                                if (++actor.aiTicks < 30) {
                                    if (Math.abs(actor.posY - player.posY) > 7) {
                                        if (actor.posY - player.posY < 0) {
                                            moveDown(actor);
                                        } else {
                                            moveUp(actor);
                                        }
                                    } else {
                                        moveBackward(actor);
                                    }
                                    break;
                                }
                                setAiState(actor, 3);
                                break;
                            }
                            case 1: {
                                if (actor.action != 0) {
                                    actor.setAction(0);
                                }
                                if (++actor.aiTicks > 4) {
                                    setAiState(actor, 2);
                                    break;
                                }
                                break;
                            }
                            case 0: {
                                if (++actor.aiTicks > 4) {
                                    setAiState(actor, 1);
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                if (++actor.aiTicks > 4) {
                                    setAiState(actor, 2);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    // As in kind 1, a player within 25 horizontally and 7 vertically forces state
                    // 8 from any state.
                    if (Math.abs(actor.frontX - player.frontX) < 25 && Math.abs(actor.posY - player.posY) < 7) {
                        setAiState(actor, 8);
                        return;
                    }
                    break;
                }
                return;
            }
        }
    }


    // Switches the actor's AI state and restarts its step counter.
    private static void setAiState(final Character actor, final int aiState) {
        actor.aiState = aiState;
        actor.aiTicks = 0;
    }
}
