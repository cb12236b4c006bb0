/*
 * Models one game actor: its stats come from a binary record table, and it carries a per-kind
 * animation set and sprite sheet, a position, and the ability to draw itself. The constructor
 * reads the record from GameCanvas.spriteTable through readShort, whose cursor advances two bytes
 * per call. Each kind branch then loads its animation data and sprite and sets fixed body and
 * attack geometry, and reset finally zeroes position. Each tick, advanceFrame moves the animation
 * clock. draw renders the current frame with any per-kind overlay and refreshes screenX and
 * frontX. move checks view bounds before step changes the position. Sprite images for kinds 1, 2,
 * 3 and 9 are cached in static GameCanvas fields and shared by every instance of those kinds.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Character {

    int boxY;
    int boxHeight;
    /**
     * Set true by advanceFrame when the frame index wraps past the action's frame count, and
     * cleared again by setAction.
     */
    boolean animDone;
    boolean attacking;
    public int attackWidth;
    public int attackHeight;
    public int bodyWidth;
    public int bodyHeight;
    /**
     * Holds only 1 to 4 when set through setDirection; reset sets it to 4.
     */
    byte direction;
    public int attackOffsetX;
    public int bodyOffsetX;
    /**
     * posX and posY are added to draw's offsets to place the actor, and in this class only step
     * changes them.
     */
    int posX;
    int posY;
    /**
     * viewY and viewX track displacement since reset so that move can bound it; reset zeroes both.
     */
    int viewY;
    int viewX;
    int width;
    int height;
    int aiState;
    int hp;
    int maxHp;
    int score;
    int diamonds;
    int moveStep;
    int baseDamage;
    int defense;
    int kind;
    int slot;
    int aiTicks;
    int dropItem = -1;
    /**
     * Written by draw, so it holds the value from the previous draw until the next one.
     */
    public int screenX;
    int frontX;
    /**
     * reset sets 1 and flip negates it, so it alternates between 1 and -1; draw treats any
     * negative value as facing left.
     */
    int facing;
    boolean hasTurn;
    int energy;
    int maxEnergy;
    int ammo;
    int ammoType;
    boolean stopped;
    /**
     * When false, both advanceFrame and draw return at once.
     */
    boolean active = true;
    /**
     * Only suppresses drawing; advanceFrame still runs the animation while hidden.
     */
    boolean hidden = false;
    public int originX;
    private Image sprite;
    private AnimationData anim;
    /**
     * Row index into the AnimationData tables anim_pixs and anim_counts, so it must be a row the
     * loaded data has.
     */
    int action;
    int prevAction;
    int boxWidth;
    int boxX;
    int frameIndex;
    /**
     * Byte cursor into GameCanvas.spriteTable, used only while the constructor reads the record.
     */
    private int readPos;
    /**
     * Counts ticks spent on the current frame, compared against that frame's duration entry.
     */
    private int frameTick;
    public int attackOffsetY;
    /**
     * Counts draw calls while the auto-attack effect plays; reset to 0 when the effect ends.
     */
    private int effectTimer;

    /**
     * Changes posX or posY by moveStep, doubled horizontally: with moveStep 2, direction 3 adds 4
     * to posX and direction 1 adds 2 to posY. Any value other than 1 to 4 does nothing.
     */
    public final void step(int dir) {
        switch (dir) {
            case 1:
                posY += moveStep;
                return;
            case 2:
                posY -= moveStep;
                return;
            case 3:
                posX += 2 * moveStep;
                return;
            case 4:
                posX -= 2 * moveStep;
                return;
        }
    }

    /**
     * Only values 1 to 4 are stored; any other value leaves direction unchanged.
     */
    public final void setDirection(int newDirection) {
        switch (newDirection) {
            case 1:
                direction = 1;
                break;
            case 2:
                direction = 2;
                break;
            case 3:
                direction = 3;
                break;
            case 4:
                direction = 4;
                break;
        }
    }

    /**
     * Reads the record first, then applies per-kind setup that overrides some of the values read.
     * Only kinds 0, 1, 2, 3, 7, 8 and 9 have a case; any other kind leaves anim and sprite unset
     * and keeps the record's moveStep.
     */
    public Character(int kind, int slot) {
        this.slot = slot;
        this.kind = kind;
        // Record offset into GameCanvas.spriteTable: 2 header bytes, then kind *
        // GameCanvas.recordSize bytes. For example kind 2 with recordSize 28 starts at 58, then 62
        // after the skip below.
        this.readPos = 2 + kind * GameCanvas.recordSize;
        // skip two unused header values
        this.readPos += 4;
        // The order of these calls fixes the record layout, since each one consumes the next two
        // bytes. hp and maxHp start equal, as do energy and maxEnergy.
        this.hp = this.maxHp = readShort();
        this.energy = this.maxEnergy = readShort();
        // ammo and ammoType receive the same record value; the kind 0 branch later overrides both.
        this.ammo = this.ammoType = readShort();
        this.score = 0;
        this.diamonds = readShort();
        // Consumes one record field whose value is discarded, which keeps the later fields
        // aligned.
        readShort();
        this.moveStep = readShort();
        this.baseDamage = readShort();
        this.defense = readShort();
        // The box values read here stay as read, except that boxX is shifted by half the width
        // after the switch.
        this.boxX = readShort();
        this.boxY = readShort();
        this.boxWidth = readShort();
        this.boxHeight = readShort();
        String actorImg = "/" + GameCanvas.imageNames[kind];
        this.hidden = false;
        switch (this.kind) {
            case 0:
                this.anim = new AnimationData();
                // The empty catch swallows an IOException, which leaves sprite null so that the
                // actor still builds.
                this.anim.load(new DataInputStream(getClass().getResourceAsStream("/role.dat")));
                try {
                    this.sprite = Image.createImage("/role.png");
                } catch (IOException e) {
                }
                // Every handled kind replaces the record's moveStep with 2.
                this.moveStep = 2;
                this.action = 0;
                this.frameTick = 0;
                this.frameIndex = 0;
                this.width = 25;
                this.height = 38;
                this.attackOffsetY = 10;
                this.attackOffsetX = -42;
                this.attackWidth = 84;
                this.attackHeight = 16;
                this.bodyOffsetX = -13;
                this.originX = 0;
                this.bodyWidth = 26;
                this.bodyHeight = 46;
                // The player starts with 3 ammo and no diamonds, whatever the record holds, and
                // ammoType becomes 0.
                this.ammo = 3;
                this.diamonds = 0;
                this.ammoType = 0;
                break;
            case 1:
            case 3:
                this.anim = new AnimationData();
                this.anim.load(new DataInputStream(getClass().getResourceAsStream("/cpu0.dat")));
                if (kind == 1) {
                    // Kinds 1 and 3 share GameCanvas.kind1Image, loaded once from the level of
                    // GameCanvas.scriptVars[2]; a level with no branch leaves it null. Kind 3 never
                    // assigns sprite.
                    if (GameCanvas.kind1Image == null) {
                        // Values 1 and 7 pick the same image, as do 2 and 9; any value not listed
                        // leaves the cache null, so kind1Image stays unset until a later kind 1
                        // construction retries.
                        if (GameCanvas.scriptVars[2].value == 0) {
                            GameCanvas.kind1Image = GameCanvas.loadImage("/cpu0.png");
                        } else if (GameCanvas.scriptVars[2].value == 1) {
                            GameCanvas.kind1Image = GameCanvas.loadImage("/cpu0_0.png");
                        } else if (GameCanvas.scriptVars[2].value == 2) {
                            GameCanvas.kind1Image = GameCanvas.loadImage("/cpu0_1.png");
                        } else if (GameCanvas.scriptVars[2].value == 7) {
                            GameCanvas.kind1Image = GameCanvas.loadImage("/cpu0_0.png");
                        } else if (GameCanvas.scriptVars[2].value == 9) {
                            GameCanvas.kind1Image = GameCanvas.loadImage("/cpu0_1.png");
                        }
                    }
                    this.sprite = GameCanvas.kind1Image;
                }
                this.moveStep = 2;
                this.action = 0;
                this.frameTick = 0;
                this.frameIndex = 0;
                this.width = 10;
                this.height = 46;
                this.bodyOffsetX = -13;
                this.originX = 0;
                this.bodyWidth = 26;
                this.bodyHeight = 46;
                this.attackOffsetX = -42;
                this.attackOffsetY = 3;
                this.attackWidth = 84;
                this.attackHeight = 20;
                break;
            case 2:
                this.anim = new AnimationData();
                this.anim.load(new DataInputStream(getClass().getResourceAsStream("/cpu1.dat")));
                // Kinds 2 and 9 both cache in GameCanvas.kind2Image, so whichever of them is built
                // first decides the image the other reuses.
                if (GameCanvas.kind2Image == null) {
                    // Only values 3, 4, 5, 6 and 8 load an image; for any other value the cache
                    // stays null and sprite is null.
                    if (GameCanvas.scriptVars[2].value == 3) {
                        GameCanvas.kind2Image = GameCanvas.loadImage("/cpu1.png");
                    } else if (GameCanvas.scriptVars[2].value == 4) {
                        GameCanvas.kind2Image = GameCanvas.loadImage("/cpu1_0.png");
                    } else if (GameCanvas.scriptVars[2].value == 5 || GameCanvas.scriptVars[2].value == 6 || GameCanvas.scriptVars[2].value == 8) {
                        GameCanvas.kind2Image = GameCanvas.loadImage("/cpu1_1.png");
                    }
                }
                this.sprite = GameCanvas.kind2Image;
                this.moveStep = 2;
                this.action = 0;
                this.frameTick = 0;
                this.frameIndex = 0;
                this.width = 20;
                this.height = 46;
                this.bodyOffsetX = -13;
                this.originX = 0;
                this.bodyWidth = 30;
                this.bodyHeight = 46;
                this.attackOffsetX = -36;
                this.attackOffsetY = 3;
                this.attackWidth = 72;
                this.attackHeight = 20;
                break;
            case 7:
                this.anim = new AnimationData();
                this.anim.load(new DataInputStream(getClass().getResourceAsStream("/cpu2.dat")));
                try {
                    this.sprite = Image.createImage("/cpu2.png");
                } catch (IOException e) {
                }
                this.moveStep = 2;
                this.action = 0;
                this.frameTick = 0;
                this.frameIndex = 0;
                this.width = 40;
                this.height = 46;
                this.bodyOffsetX = -23;
                this.originX = 0;
                this.bodyWidth = 46;
                this.bodyHeight = 46;
                this.attackOffsetX = -50;
                this.attackOffsetY = 1;
                this.attackWidth = 100;
                this.attackHeight = 30;
                break;
            case 8:
                this.anim = new AnimationData();
                this.anim.load(new DataInputStream(getClass().getResourceAsStream("/cpu3.dat")));
                try {
                    this.sprite = Image.createImage("/cpu3.png");
                } catch (IOException e) {
                    // Unlike the kind 0 and kind 7 branches, this one reports a failed image load
                    // on standard output.
                    System.out.println("fail");
                }
                this.moveStep = 2;
                this.action = 0;
                this.frameTick = 0;
                this.frameIndex = 0;
                this.width = 40;
                this.height = 46;
                this.bodyOffsetX = -23;
                this.originX = 0;
                this.bodyWidth = 46;
                this.bodyHeight = 46;
                this.attackOffsetX = -65;
                this.attackOffsetY = 3;
                this.attackWidth = 130;
                this.attackHeight = 30;
                break;
            case 9:
                this.anim = new AnimationData();
                this.anim.load(new DataInputStream(getClass().getResourceAsStream("/lb.dat")));
                if (GameCanvas.kind2Image == null) {
                    // Loads cpu4.png only when no kind 2 actor has filled the cache, so a kind 9
                    // built after a kind 2 reuses the kind 2 image.
                    GameCanvas.kind2Image = GameCanvas.loadImage("/cpu4.png");
                }
                this.sprite = GameCanvas.kind2Image;
                this.moveStep = 2;
                this.action = 0;
                this.frameTick = 0;
                this.frameIndex = 0;
                this.width = 20;
                this.height = 46;
                this.bodyOffsetX = -13;
                this.originX = 0;
                this.bodyWidth = 30;
                this.bodyHeight = 46;
                this.attackOffsetX = -52;
                this.attackOffsetY = 3;
                this.attackWidth = 104;
                this.attackHeight = 20;
                break;
        }
        // Overrides the size for kind 0, after its case set 25 by 38.
        if (this.kind == 0) {
            this.width = 28;
            this.height = 50;
        }
        // Shifts boxX by half the width. For example a width of 20 subtracts 10.
        this.boxX -= this.width >> 1;
        // reset runs last, so posX, posY, viewY and viewX start at 0 whatever was read above.
        reset();
    }

    /**
     * Always restarts the animation at frame 0, tick 0, even when newAction equals the current
     * action, and saves the old action in prevAction.
     */
    public final void setAction(int newAction) {
        this.prevAction = this.action;
        this.action = newAction;
        this.frameTick = 0;
        this.frameIndex = 0;
        this.animDone = false;
    }

    /**
     * Turns a facing of 1 into -1 and back again, which mirrors the frame in draw and moves
     * screenX and frontX to the other side.
     */
    public final void flip() {
        this.facing = -this.facing;
    }

    /**
     * Reads a big-endian unsigned 16-bit value, 0 to 65535, from GameCanvas.spriteTable at readPos.
     * For example bytes 0x01 and 0x2C give 300. It throws ArrayIndexOutOfBoundsException if the
     * record runs past the array.
     */
    private int readShort() {
        byte high = GameCanvas.spriteTable[this.readPos];
        this.readPos += 1;
        byte low = GameCanvas.spriteTable[this.readPos];
        this.readPos += 1;
        return (high & 255) << 8 | low & 255;
    }

    /**
     * Only kind 0 changes action here. Its setAction(20) pushes the current action, 0 during
     * construction, into prevAction, while other kinds keep their current action.
     */
    public final void reset() {
        this.viewY = 0;
        this.viewX = 0;
        this.posY = 0;
        this.posX = 0;
        this.facing = 1;
        // direction 4 is what a fresh or reset character starts in.
        setDirection(4);
        this.stopped = false;
        if (this.kind == 0) {
            setAction(20);
        }
    }

    /**
     * Each anim_pixs row stores a pair of values per frame; the odd entry is the frame's duration.
     * A frame lasts duration + 1 calls: with a duration of 2, the tick goes 0 to 1, 1 to 2, and
     * the third call advances the frame.
     */
    public final void advanceFrame() {
        if (!this.active) {
            return;
        }
        if (this.frameTick < this.anim.anim_pixs[this.action][(this.frameIndex << 1) + 1]) {
            this.frameTick++;
        } else {
            this.frameTick = 0;
            this.frameIndex++;
            // On wrapping, the animation loops from frame 0 and flags animDone; the flag stays set
            // until setAction clears it.
            if (this.frameIndex >= this.anim.anim_counts[this.action]) {
                this.frameIndex = 0;
                this.animDone = true;
            }
        }
    }

    /**
     * Does nothing when hidden or inactive, so screenX and frontX keep their old values. Overlays
     * change the clip with setClip and draw never restores it, so the caller finds the clip left
     * at the last overlay rectangle.
     */
    public final void draw(Graphics g, int offsetX, int offsetY) {
        if (this.hidden || !this.active) {
            return;
        }
        int x = offsetX + this.posX;
        int y = offsetY + this.posY;
        // Places the frame half a width to the left when facing right and to the right when facing
        // left. For example, offset 0, posX 100 and width 28 give screenX 86 when facing 1 and 114
        // when facing -1.
        int adj = this.width >> 1;
        if (this.facing < 0) {
            adj = -adj;
        }
        this.screenX = x - adj;
        // Passes y + height as the vertical position, the even entry of the current frame's pair
        // as the frame number, and facing so the frame can be mirrored.
        this.anim.drawFrame(g, this.sprite,
                this.screenX, y + this.height,
                this.anim.anim_pixs[this.action][this.frameIndex << 1],
                this.facing);
        switch (this.kind) {
            case 0:
                // effectTimer increments before each test, so draws 1, 2 and 3 show the cells at
                // offsets 0, 54 and 108 of focusImage through a 54 by 9 clip. Draw 4 clears
                // autoAttacking and the timer and shows nothing.
                if (GameCanvas.autoAttacking) {
                    this.effectTimer++;
                    if (this.facing == 1) {
                        g.setClip(this.screenX - 20, y + 25, 54, 9);
                        if (this.effectTimer < 2) {
                            g.drawImage(GameCanvas.focusImage, this.screenX - 20, y + 25, 0);
                        } else if (this.effectTimer < 3) {
                            g.drawImage(GameCanvas.focusImage, (this.screenX - 20) - 54, y + 25, 0);
                        } else if (this.effectTimer < 4) {
                            g.drawImage(GameCanvas.focusImage, (this.screenX - 20) - 108, y + 25, 0);
                        } else {
                            GameCanvas.autoAttacking = false;
                            this.effectTimer = 0;
                        }
                    } else {
                        // Facing left anchors the effect 30 pixels left of screenX instead of 20.
                        g.setClip(this.screenX - 30, y + 25, 54, 9);
                        if (this.effectTimer < 2) {
                            g.drawImage(GameCanvas.focusImage, this.screenX - 30, y + 25, 0);
                        } else if (this.effectTimer < 3) {
                            g.drawImage(GameCanvas.focusImage, (this.screenX - 30) - 54, y + 25, 0);
                        } else if (this.effectTimer < 4) {
                            g.drawImage(GameCanvas.focusImage, (this.screenX - 30) - 108, y + 25, 0);
                        } else {
                            GameCanvas.autoAttacking = false;
                            this.effectTimer = 0;
                        }
                    }
                }
                // Action 19, or frames 1 and 2 of action 13, overlay one of two 32-pixel cells of
                // playerSlashImage, chosen by the parity of frameIndex.
                if (this.action == 19 || (this.action == 13 && this.frameIndex > 0 && this.frameIndex < 3)) {
                    if (this.facing == 1) {
                        g.setClip(this.screenX - 20, y - 5, 32, 40);
                        if (this.frameIndex % 2 == 0) {
                            g.drawImage(GameCanvas.playerSlashImage, this.screenX - 20, y - 5, 0);
                        } else {
                            g.drawImage(GameCanvas.playerSlashImage, (this.screenX - 20) - 32, y - 5, 0);
                        }
                    } else {
                        g.setClip(this.screenX - 30, y - 5, 32, 40);
                        if (this.frameIndex % 2 == 0) {
                            g.drawImage(GameCanvas.playerSlashImage, this.screenX - 30, y - 5, 0);
                        } else {
                            g.drawImage(GameCanvas.playerSlashImage, (this.screenX - 30) - 32, y - 5, 0);
                        }
                    }
                } else if (this.action == 17 || this.action == 18) {
                    // Sets a 176 by 208 clip.
                    g.setClip(0, 0, 176, 208);
                    System.out.println("17");
                }
                break;
            case 1:
            case 3:
                // Action 6, or frames 1 and 2 of action 7, overlay one of two 39-pixel cells of
                // GameCanvas.slashImage.
                if (this.action == 6 || (this.action == 7 && this.frameIndex > 0 && this.frameIndex < 3)) {
                    if (this.facing == 1) {
                        g.setClip(this.screenX - 20, y - 5, 39, 41);
                        if (this.frameIndex % 2 == 0) {
                            g.drawImage(GameCanvas.slashImage, this.screenX - 20, y - 5, 0);
                        } else {
                            g.drawImage(GameCanvas.slashImage, (this.screenX - 20) - 39, y - 5, 0);
                        }
                    } else {
                        g.setClip(this.screenX - 30, y - 5, 39, 41);
                        if (this.frameIndex % 2 == 0) {
                            g.drawImage(GameCanvas.slashImage, this.screenX - 30, y - 5, 0);
                        } else {
                            g.drawImage(GameCanvas.slashImage, (this.screenX - 30) - 39, y - 5, 0);
                        }
                    }
                }
                break;
            case 2:
            case 9:
                // Kinds 2 and 9 use the same slash overlay rule and offsets as kinds 1 and 3.
                if (this.action == 6 || (this.action == 7 && this.frameIndex > 0 && this.frameIndex < 3)) {
                    if (this.facing == 1) {
                        g.setClip(this.screenX - 20, y - 5, 39, 41);
                        if (this.frameIndex % 2 == 0) {
                            g.drawImage(GameCanvas.slashImage, this.screenX - 20, y - 5, 0);
                        } else {
                            g.drawImage(GameCanvas.slashImage, (this.screenX - 20) - 39, y - 5, 0);
                        }
                    } else {
                        g.setClip(this.screenX - 30, y - 5, 39, 41);
                        if (this.frameIndex % 2 == 0) {
                            g.drawImage(GameCanvas.slashImage, this.screenX - 30, y - 5, 0);
                        } else {
                            g.drawImage(GameCanvas.slashImage, (this.screenX - 30) - 39, y - 5, 0);
                        }
                    }
                }
                break;
            case 7:
            case 8:
                if (this.action == 6 || (this.action == 7 && this.frameIndex > 0 && this.frameIndex < 3)) {
                    if (this.facing == 1) {
                        g.setClip(this.screenX - 20, y - 5, 39, 41);
                        if (this.frameIndex % 2 == 0) {
                            g.drawImage(GameCanvas.slashImage, this.screenX - 20, y - 5, 0);
                        } else {
                            g.drawImage(GameCanvas.slashImage, (this.screenX - 20) - 39, y - 5, 0);
                        }
                    } else {
                        // Kinds 7 and 8 place the overlay 40 pixels left of screenX when facing
                        // left, 10 more than the other kinds, which matches their wider body.
                        g.setClip(this.screenX - 40, y - 5, 39, 41);
                        if (this.frameIndex % 2 == 0) {
                            g.drawImage(GameCanvas.slashImage, this.screenX - 40, y - 5, 0);
                        } else {
                            g.drawImage(GameCanvas.slashImage, (this.screenX - 40) - 39, y - 5, 0);
                        }
                    }
                }
                break;
        }
        // frontX ends half a width from screenX toward the facing side. With posX 100, width 28
        // and no offset this gives 100, the actor's own x, for either facing.
        this.frontX = this.screenX;
        this.frontX += this.facing == 1 ? this.width >> 1 : -(this.width >> 1);
    }

    /**
     * viewY and viewX accumulate the displacement from reset and are checked against bounds before
     * step changes posX or posY. Directions 1 and 2 use viewY and height; 3 and 4 use viewX and
     * width. The i and j parameters are never read.
     */
    public final void move(int dir, int i, int j, int viewWidth, int viewHeight, int step) {
        switch (dir) {
            case 1:
                // Moves down only while more than two steps plus height remain below viewHeight.
                if (this.viewY < viewHeight - (step * 2) - this.height) {
                    this.viewY += step;
                    step(dir);
                    return;
                }
                return;
            case 2:
                // Refuses once viewY is step or less, so viewY stays above 0 after a move up when
                // it starts positive.
                if (this.viewY > step) {
                    this.viewY -= step;
                    step(dir);
                    return;
                }
                return;
            case 3:
                // Horizontal moves add step * 2 to viewX, matching the 2 * moveStep change step
                // makes to posX when moveStep equals step.
                if (this.viewX < viewWidth - (step * 3) - this.width) {
                    this.viewX += step * 2;
                    step(dir);
                    return;
                }
                return;
            case 4:
                // Refuses once viewX is step * 2 or less, which keeps viewX positive after each
                // move left when it starts positive.
                if (this.viewX > step * 2) {
                    this.viewX -= step * 2;
                    step(dir);
                    return;
                }
                return;
        }
    }

    /**
     * Tests against posX and posY with both edges inclusive, ignoring draw offsets and the facing
     * shift in screenX. With posX 10 and width 28, x from 10 to 38 passes.
     */
    public final boolean contains(int x, int y) {
        if (x >= this.posX && y >= this.posY && x <= this.posX + this.width && y <= this.posY + this.height) {
            return true;
        }
        return false;
    }
}
