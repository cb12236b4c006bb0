import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private Image screenImage;
    private static int globalCounter;
    private int tick = 0;
    private static int panelX = 117;
    private static int cellWidth = 24;
    private static int cellHeight = 24;
    private static boolean gameCompleted;
    private int[] buffer;
    private byte gameState;
    private static boolean enabled;
    public static Image slashImage;
    public static Image slash1Image;
    private static Image cursorImage;
    public static Image starImage;
    private Image equalsImage;
    private Image[] disImages;
    private Image hitsImage;
    private Image hits1Image;
    private Image rightPadImage;
    private int offsetY;
    private int animX;
    private int animY;
    private RecordStore recordStore;
    private static int recordId = 0;
    private char[] letters = {'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
            'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    private int[] highScores = {500, 400, 300, 200, 100};
    private boolean dirty;
    private boolean loaded;
    private boolean isPaused;
    private int[][] grid = new int[3][5];
    private static boolean menuOpen;
    private static Graphics bufferGraphics;
    private static byte phase;
    private boolean leftPressed;
    private boolean downPressed;
    private boolean isTouchDown;
    private boolean isKeyLocked;
    private boolean isLoading;
    private boolean actionHeld;
    private boolean isWon;
    public static boolean attackHeld;
    private boolean doubleTapLeft;
    private boolean doubleTapRight;
    private byte tapCount;
    private byte tapTimer;
    private final int[] rightKeys = {54, 54};
    private final int[] rightActions = {-4, -4};
    private final int[] leftKeys = {52, 52};
    private final int[] leftActions = {-3, -3};
    private static Font smallFont;
    private static int stateTimer;
    static ResourceLoader mainPak;
    static ResourceLoader coPak;
    public static int screenWidth;
    public static int screenHeight;
    static Image focusImage;
    private static Image[] hpImages;
    private static Image[] loadImages;
    private static Image numberImage;
    private static Image number1Image;
    static Image overlayImage;
    static Image footerBar;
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
    private int counter;
    private static byte cacheCount;
    private static byte cacheCapacity;
    private static String[] cacheKeys;
    private static Image[] cacheImages;
    public static int cameraY;
    private static int battleRound;
    private static String[] dialogLines;
    private boolean hasInput;
    private int keyCode;
    private static int keyMapMode;
    private static byte[] remapFrom;
    private static byte[] remapTo;
    private static int currentLevel;
    private static int introSteps;
    public static LabeledValue[] menus;
    private static int dialogIndex;
    private static int dialogCount;
    static boolean autoAttacking;
    private int mappedKey;

    private static String[] wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        // A trailing '\n' is appended so the last line is always flushed; an empty text yields one
        // empty line.
        text = String.valueOf(new StringBuffer().append(text).append('\n'));
        for (int index = 0; index < text.length(); index++) {
            lineWidth += smallFont.charWidth(text.charAt(index));
            // A line breaks once its accumulated width reaches maxWidth, so a line is always
            // narrower than maxWidth unless a single character exceeds it.
            if (lineWidth >= maxWidth || text.charAt(index) == '\n') {
                // The character that overflowed the width is excluded from this line, since
                // substring ends before index.
                lines.addElement(new String(text.substring(lineStart, index)));
                // On a width break the current character starts the next line, and its width is
                // not counted toward it because lineWidth resets to zero; on a newline the '\n'
                // itself is skipped.
                lineStart = index;
                if (text.charAt(index) == '\n') {
                    lineStart++;
                }
                lineWidth = 0;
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
            byte[] byteData2 = baos.toByteArray();
            // The first save adds a record and keeps its id; later saves overwrite the record at
            // recordId, so loadScores must have set recordId to that record first.
            if (recordStore.getNumRecords() == 0) {
                recordId = recordStore.addRecord(byteData2, 0, byteData2.length);
            } else {
                recordStore.setRecord(recordId, byteData2, 0, byteData2.length);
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

        for (int i = 0; i < 4; ++i) {
            emptyRecord[i] = 0;
        }

        try {
            recordStore = RecordStore.openRecordStore("HiScore", true);
            // The last added record is taken to have id getNextRecordID() minus one, e.g. 2 after
            // one add, giving 1.
            recordId = recordStore.getNextRecordID();
            if (recordId > 0) {
                --recordId;
            }

            // On an empty store the placeholder is added and scores keep their in-memory defaults.
            if (recordStore.getNumRecords() == 0) {
                recordId = recordStore.addRecord(emptyRecord, 0, emptyRecord.length);
            } else {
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


    public static void winStage(int value, int stage) {

        phase = 30;
        // Index 0 is skipped because loadLevel always puts the player into actors first.
        for (int i = 1; i < actorCount; i++) {
            if (actors[i] != null && actors[i].action != 8) {
                actors[i].setAction(8);
            }
        }
        battleRound = 0;
        stateTimer = 300;
        // Winning stage 9 marks the whole game as completed.
        if (stage == 9) {
            gameCompleted = true;
        }
        System.out.println("gameWin");
    }

    /**
     * Resets per-level state, loads level images, replays the variable script, then runs the
     * opening script and dialog for levelType 0, 1 or 2.
     */
    private void loadLevel(byte levelType) {

        this.isPaused = false;
        this.loaded = false;
        this.dirty = false;
        gameCompleted = false;
        stateTimer = 40;
        this.offsetY = -20;
        cameraY = 0;
        this.animY = 0;
        this.animX = 0;

        this.equalsImage = loadImage("/=.png");
        this.disImages = new Image[7];

        for (int i = 0; i < this.disImages.length; i++) {
            this.disImages[i] = loadImage("/dis" + i + ".png");
        }

        slashImage = loadImage("/slash.png");

        slash1Image = loadImage("/slash1.png");

        this.rightPadImage = loadImage("/rightpad.png");

        cursorImage = loadImage("/x.png");

        starImage = loadImage("/star.png");

        // These images are loaded only once and kept across levels, unlike the ones above, which
        // are reloaded on every call.
        if (numberImage == null) {
            numberImage = loadImage("/number.png");
        }

        if (number1Image == null) {
            number1Image = loadImage("/number1.png");
        }

        if (this.hitsImage == null) {
            this.hitsImage = loadImage("/hits.png");
        }

        if (this.hits1Image == null) {
            this.hits1Image = loadImage("/hits1.png");
        }

        menuOpen = false;
        clearScript();
        currentLevel = 5;
        dialogIndex = 0;
        dialogCount = 0;
        menus = new LabeledValue[4];
        loadImages = new Image[1];

        int i;
        for (i = 0; i < loadImages.length; i++) {
            loadImages[i] = loadImage("/load" + i + ".png");
        }


        this.beginLoading("");
        dialogLines = null;
        mainPak = new ResourceLoader("/m.pak");
        hpImages = new Image[4];

        for (i = 0; i < hpImages.length; i++) {
            hpImages[i] = loadImage("/hp" + i + ".png");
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

        // introSteps is taken as set by the /var.s script just loaded, so this loop must follow
        // that load.
        for (i = 0; i < introSteps; i++) {
            this.stepScript();
        }

        if (levelType == 0) {
            this.loadScript(coPak, "/start.s");
            dialogTexts[0] = "Tr\u01b0\u01a1ng Phi: Ta khuy\u00ean ng\u01b0\u01a1i \u0111\u00ea\u0309 ba\u0309o toa\u0300n ta\u0301nh ma\u0323ng tr\u01a1\u0309 v\u00ea\u0300. Kh\u00f4ng t\u01b0\u0323 l\u01b0\u01a1\u0323ng s\u01b0\u0301c";
            dialogTexts[1] = "Ta\u0300o Tha\u0301o: Ta nh\u00e2\u0301t quy\u00ea\u0301t kh\u00f4ng \u0111\u00f4\u0309i y\u0301";
            dialogTexts[2] = "Tr\u01b0\u01a1ng Phi: V\u00e2\u0323y chi\u0309 co\u0301 th\u00ea\u0309 ph\u00e2n cao th\u00e2\u0301p";
        } else if (levelType == 1) {
            this.loadScript(coPak, "/start1.s");
            dialogTexts[0] = "Quan Vu\u0303: Ta lu\u00f4n lu\u00f4n r\u00e2\u0301t coi tro\u0323ng ng\u01b0\u01a1i, cho n\u00ean th\u01b0\u0300a di\u0323p ta co\u0300n ch\u01b0a khai chi\u00ea\u0301n, m\u01a1\u0300i ng\u01b0\u01a1i tr\u01a1\u0309 v\u00ea\u0300.";
            dialogTexts[1] = "Ta\u0300o Tha\u0301o: \u0110\u01b0\u0300ng cho la\u0300 ta chi\u0309 gio\u0309i v\u0103n, h\u00f4m nay ta se\u0303 cho ng\u01b0\u01a1i bi\u00ea\u0301t chu\u0301t i\u0301t v\u00ea\u0300 vo\u0303 c\u00f4ng cu\u0309a ta";
            dialogTexts[2] = "Quan Vu\u0303: .....";
        } else if (levelType == 2) {
            this.loadScript(coPak, "/start2.s");
            dialogTexts[0] = "L\u01b0u Bi\u0323: Ha ha, th\u00e2\u0323t la\u0300 kh\u00f4ng t\u01b0\u0323 l\u01b0\u01a1\u0323ng s\u01b0\u0301c mi\u0300nh";
            dialogTexts[1] = "Ta\u0300o Tha\u0301o: Ta bi\u00ea\u0301t ng\u01b0\u01a1i co\u0301 vo\u0303 c\u00f4ng n\u00ean ta se\u0303 la\u0303nh gia\u0301o";
            dialogTexts[2] = "L\u01b0u Bi\u0323: V\u00e2\u0323y thi\u0300 co\u0300n kh\u00f4ng mau mau t\u01a1\u0301i \u0111\u00e2y!";
        }


        // gameState becomes 1, 2 or 3 for levelType 0, 1 or 2; other levelTypes load no start
        // script but still set gameState.
        this.gameState = (byte) (levelType + 1);
        playTrack(0);
        this.isLoading = false;
    }

    /**
     * Drops all actors and the image cache, then rebuilds the cache arrays at cacheCapacity with
     * no entries.
     */
    private static void resetGame() {

        for (int i = 0; i < actorCount; i++) actors[i] = null;
        if (overlayImage !=  null) overlayImage = null;
        if (footerBar != null) footerBar = null;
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
        this.bufferImage = null;
        System.gc();
    }

    /**
     * Folds numeric keypad keys onto the negative action codes, e.g. 52 to -3 and 54 to -4; any
     * unknown key becomes -1.
     */
    private static int normalizeKey(int key) {

        switch (key) {
            case -7:
                return -7;
            case -6:
            case -5:
            case 53:
                return -5;
            case -4:
            case 54:
                return -4;
            case -3:
            case 52:
                return -3;
            case -2:
            case 56:
                return -2;
            case -1:
            case 50:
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
                case 1:
                    this.mappedKey = -1;
                    break;
                case 2:
                    this.mappedKey = -3;
                    break;
                case 5:
                    this.mappedKey = -4;
                    break;
                case 6:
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
            case 35:
            case 106:
                this.mappedKey = 35;
                break;
            case 42:
            case 117:
                this.mappedKey = 42;
                break;
            case 48:
            case 109:
                this.mappedKey = 48;
                break;
            case 49:
            case 114:
                this.mappedKey = 49;
                break;
            case 50:
            case 116:
                this.mappedKey = 50;
                break;
            case 51:
            case 121:
                this.mappedKey = 51;
                break;
            case 52:
            case 102:
                this.mappedKey = 52;
                break;
            case 53:
            case 103:
                this.mappedKey = 53;
                break;
            case 54:
            case 104:
                this.mappedKey = 54;
                break;
            case 55:
            case 118:
                this.mappedKey = 55;
                break;
            case 56:
            case 98:
                this.mappedKey = 56;
                break;
            case 57:
            case 110:
                this.mappedKey = 57;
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
            this.keyPressed(49);
        } else if (isInside(x, y, width - 30, 65, 25, 25)) {
            this.keyPressed(50);
        } else if (isInside(x, y, width - 30, 100, 25, 25)) {
            this.keyPressed(51);
        } else if (isInside(x, y, width - 30, 135, 25, 25)) {
            this.keyPressed(48);
        } else if (isInside(x, y, width - 30, 170, 25, 25)) {
            this.keyPressed(42);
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
            this.keyReleased(49);
        } else if (isInside(x, y, width - 30, 65, 25, 25)) {
            this.keyReleased(50);
        } else if (isInside(x, y, width - 30, 100, 25, 25)) {
            this.keyReleased(51);
        } else if (isInside(x, y, width - 30, 135, 25, 25)) {
            this.keyReleased(48);
        } else if (isInside(x, y, width - 30, 170, 25, 25)) {
            this.keyReleased(42);
        }
    }

    public final void keyPressed(int rawKey) {
        int mapped = this.mapKey(rawKey);
        if (!this.isLoading && !autoAttacking) {
            this.hasInput = true;
            boolean notRemapped = true;
            int key = mapped;
            if (keyMapMode == 1) {
                notRemapped = true;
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
            if (phase == 5) {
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
                glyph = text.charAt(i) - 48;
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
        this.actionHeld = false;
        this.isKeyLocked = false;
        this.isTouchDown = false;
        this.downPressed = false;
        this.leftPressed = false;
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
}
