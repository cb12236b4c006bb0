import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Game screen that runs on its own thread and keeps the round's shared state (player, actors,
 * effects, scroll, scores) in static fields, so every actor update sees the same values.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    private static int counter;
    private int tick = 0;
    private static boolean busy;
    private Image[] disImages;
    private Image background;
    private int cameraY2;
    private int[] highScores = {500, 400, 300, 200, 100};
    private boolean dirty;
    private boolean editing;
    private int counter2;
    private int[][] grid = new int[3][5];
    public static String[] messages;
    public static int screenHeight;
    static Random random;
    private static Image[] drawImages;
    static Character player;
    private static int actorCount;
    private static int effectCount;
    private static Character[] actors;
    private static Sprite[] effects;
    private static int scrollX;
    static int scrollY;
    private int tileWidth;
    public static int cameraY;
    public static LabeledValue[] actors2;
    private static byte bgmId;
    private static byte comboCount;
    private int attackTimer;
    
    // Kind 0 is the player hitting the other actors; the other kinds are enemies hitting the player.
    private void checkCollisions(final Character attacker) {
        switch (attacker.kind) {
            case 0: {
                // Player hit box origin in scrolled coordinates. It uses hitOffsetX horizontally
                // and animSpeed vertically, while the target's box uses hitOffsetY, so the two
                // boxes are offset differently.
                final int n2 = GameCanvas.scrollX + GameCanvas.player.posX + GameCanvas.player.hitOffsetX;
                final int n3 = GameCanvas.scrollY + GameCanvas.player.posY + GameCanvas.player.animSpeed;
                // Starts at 1 because slot 0 is taken to be the player. Only slots below
                // actorCount are checked.
                for (int i = 1; i < GameCanvas.actorCount; ++i) {
                    if (this.isOnScreen(GameCanvas.actors[i])) {
                        // Actors whose initX has reached zero or less are skipped. initX works as
                        // remaining hit points: every hit below subtracts from it.
                        if (GameCanvas.actors[i].initX > 0) {
                            if (GameCanvas.actors[i].active) {
                                // Actions 8 to 11 are handled by the second branch, which takes
                                // one point per hit. Actions 4 and 5 get the two-point branch, but
                                // only on flipCooldown frames 4 and 5. Every other player action,
                                // and actions 4 and 5 on any other frame, cannot hit.
                                if (GameCanvas.player.action != 8 && GameCanvas.player.action != 11 && GameCanvas.player.action != 9 && GameCanvas.player.action != 10) {
                                    if ((GameCanvas.player.action != 4 && GameCanvas.player.action != 5) || (GameCanvas.player.flipCooldown != 4 && GameCanvas.player.flipCooldown != 5)) {
                                        continue;
                                    }
                                    final int n4 = GameCanvas.actors[i].posY + GameCanvas.actors[i].height;
                                    final int n5 = GameCanvas.player.posY + GameCanvas.player.height;
                                    final int n6 = GameCanvas.scrollX + GameCanvas.actors[i].posX + GameCanvas.actors[i].hitOffsetY;
                                    final int n7 = GameCanvas.scrollY + GameCanvas.actors[i].posY;
                                    // A hit needs three things. The feet (posY + height) must be
                                    // less than 7 pixels apart, so both stand on roughly the same
                                    // depth line. The player must face the target: facing < 0
                                    // needs the target to the left, facing > 0 needs it to the
                                    // right. Finally the player's attack box must overlap the
                                    // target's body box.
                                    if (Math.abs(n5 - n4) >= 7 || (GameCanvas.player.facing >= 0 || GameCanvas.player.screenX <= GameCanvas.actors[i].screenX) && (GameCanvas.player.facing <= 0 || GameCanvas.player.screenX >= GameCanvas.actors[i].screenX) || !rectsOverlap(n6, n7, GameCanvas.actors[i].bodyTop, GameCanvas.actors[i].bodyBottom, n2, n3, GameCanvas.player.attackRange, GameCanvas.player.attackWidth)) {
                                        continue;
                                    }
                                    final int n8 = attacker.baseDamage - GameCanvas.actors[i].baseRange;
                                    if (n8 < 0) {
                                        GameCanvas.random.nextInt();
                                    }
                                    // This attack takes 2 points per hit. A target with 3 left
                                    // goes to 1 and plays hit reaction 6 or 7. One with 2 left
                                    // goes to 0 and takes the knockdown action 8.
                                    GameCanvas.actors[i].initX -= 2;
                                    // Action 4 scores 100 and uses reaction 6. Action 5 scores 150
                                    // and uses reaction 7.
                                    if (GameCanvas.player.action == 4) {
                                        if (GameCanvas.actors[i].initX > 0) {
                                            // The reaction is only started if it is not already
                                            // running. This keeps a hit that lands again on the
                                            // next frame from restarting the animation or adding
                                            // score and combo a second time. initX is still
                                            // reduced on every frame the boxes overlap.
                                            if (GameCanvas.actors[i].action != 6) {
                                                GameCanvas.actors[i].setAction(6);
                                                ++GameCanvas.bgmId;
                                                ++GameCanvas.comboCount;
                                                // The combo window grows with the chain: 18 ticks
                                                // per consecutive hit, so a third hit leaves 54
                                                // ticks.
                                                this.attackTimer = GameCanvas.comboCount * 18;
                                                GameCanvas.player.counter += 100;
                                            }
                                        }
                                        else {
                                            if (GameCanvas.actors[i].action != 8) {
                                                GameCanvas.actors[i].setAction(8);
                                                ++GameCanvas.bgmId;
                                                ++GameCanvas.comboCount;
                                                this.attackTimer = GameCanvas.comboCount * 18;
                                                GameCanvas.player.counter += 100;
                                                // dead is cleared when the knockdown starts. The
                                                // actor is not removed until some other code sets
                                                // it.
                                                GameCanvas.actors[i].dead = false;
                                            }
                                            // Knocking down kind 7, 8 or 9 ends the stage. It
                                            // passes the value of actors2[2], so actors2 must hold
                                            // at least three entries whenever such an actor can be
                                            // hit.
                                            if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                                this.winStage(GameCanvas.actors2[2].value, GameCanvas.actors[i].kind);
                                            }
                                        }
                                    }
                                    else if (GameCanvas.actors[i].initX > 0) {
                                        if (GameCanvas.actors[i].action != 7) {
                                            GameCanvas.actors[i].setAction(7);
                                            ++GameCanvas.bgmId;
                                            ++GameCanvas.comboCount;
                                            this.attackTimer = GameCanvas.comboCount * 18;
                                            GameCanvas.player.counter += 150;
                                        }
                                    }
                                    else {
                                        if (GameCanvas.actors[i].action != 8) {
                                            GameCanvas.actors[i].setAction(8);
                                            ++GameCanvas.bgmId;
                                            ++GameCanvas.comboCount;
                                            this.attackTimer = GameCanvas.comboCount * 18;
                                            GameCanvas.player.counter += 150;
                                            GameCanvas.actors[i].dead = false;
                                        }
                                        if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                            this.winStage(GameCanvas.actors2[2].value, GameCanvas.actors[i].kind);
                                        }
                                    }
                                }
                                else {
                                    final int n4 = GameCanvas.actors[i].posY + GameCanvas.actors[i].height;
                                    final int n5 = GameCanvas.player.posY + GameCanvas.player.height;
                                    final int n6 = GameCanvas.scrollX + GameCanvas.actors[i].posX + GameCanvas.actors[i].hitOffsetY;
                                    final int n7 = GameCanvas.scrollY + GameCanvas.actors[i].posY;
                                    if (Math.abs(n5 - n4) >= 7 || (GameCanvas.player.facing >= 0 || GameCanvas.player.screenX <= GameCanvas.actors[i].screenX) && (GameCanvas.player.facing <= 0 || GameCanvas.player.screenX >= GameCanvas.actors[i].screenX) || !rectsOverlap(n6, n7, GameCanvas.actors[i].bodyTop, GameCanvas.actors[i].bodyBottom, n2, n3, GameCanvas.player.attackRange, GameCanvas.player.attackWidth)) {
                                        continue;
                                    }
                                    final int n8 = attacker.baseDamage - GameCanvas.actors[i].baseRange;
                                    if (n8 < 0) {
                                        GameCanvas.random.nextInt();
                                    }
                                    // Actions 8 to 11 take only 1 point per hit.
                                    GameCanvas.actors[i].initX--;
                                    // Action 8 always takes the heavy result. Actions 9 and 10
                                    // take it only on flipCooldown frames below 7. That result is
                                    // reaction 7, 150 points and track 3. Later frames of 9 and
                                    // 10, and all of action 11, give reaction 6, 100 points and
                                    // track 2.
                                    if (GameCanvas.player.action != 8 && (GameCanvas.player.action != 9 || GameCanvas.player.flipCooldown >= 7) && (GameCanvas.player.action != 10 || GameCanvas.player.flipCooldown >= 7)) {
                                        if (GameCanvas.actors[i].initX > 0) {
                                            if (GameCanvas.actors[i].action != 7) {
                                                GameCanvas.actors[i].setAction(7);
                                                ++GameCanvas.bgmId;
                                                ++GameCanvas.comboCount;
                                                this.attackTimer = GameCanvas.comboCount * 18;
                                                // The camera value follows the slot of the last
                                                // actor hit, and only in this branch.
                                                GameCanvas.cameraY = GameCanvas.actors[i].slot;
                                                GameCanvas.player.counter += 150;
                                                playTrack(3);
                                            }
                                        }
                                        else {
                                            if (GameCanvas.actors[i].action != 8) {
                                                GameCanvas.actors[i].setAction(8);
                                                ++GameCanvas.bgmId;
                                                ++GameCanvas.comboCount;
                                                this.attackTimer = GameCanvas.comboCount * 18;
                                                GameCanvas.cameraY = GameCanvas.actors[i].slot;
                                                GameCanvas.player.counter += 150;
                                                GameCanvas.actors[i].dead = false;
                                                playTrack(3);
                                            }
                                            if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                                this.winStage(GameCanvas.actors2[2].value, GameCanvas.actors[i].kind);
                                            }
                                        }
                                    }
                                    else if (GameCanvas.actors[i].initX > 0) {
                                        if (GameCanvas.actors[i].action != 6) {
                                            GameCanvas.actors[i].setAction(6);
                                            ++GameCanvas.bgmId;
                                            ++GameCanvas.comboCount;
                                            this.attackTimer = GameCanvas.comboCount * 18;
                                            GameCanvas.cameraY = GameCanvas.actors[i].slot;
                                            GameCanvas.player.counter += 100;
                                            playTrack(2);
                                        }
                                    }
                                    else {
                                        if (GameCanvas.actors[i].action != 8) {
                                            GameCanvas.actors[i].setAction(8);
                                            ++GameCanvas.bgmId;
                                            ++GameCanvas.comboCount;
                                            this.attackTimer = GameCanvas.comboCount * 18;
                                            GameCanvas.cameraY = GameCanvas.actors[i].slot;
                                            GameCanvas.player.counter += 100;
                                            playTrack(2);
                                            GameCanvas.actors[i].dead = false;
                                        }
                                        if (GameCanvas.actors[i].kind == 7 || GameCanvas.actors[i].kind == 8 || GameCanvas.actors[i].kind == 9) {
                                            this.winStage(GameCanvas.actors2[2].value, GameCanvas.actors[i].kind);
                                        }
                                    }
                                    // busy is set for any hit landed with actions 8 to 11. The
                                    // two-point attacks above do not set it.
                                    GameCanvas.busy = true;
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
                // flipCooldown passes 2. The wind-up frames give no hit.
                if (attacker.active && this.isOnScreen(attacker)) {
                    final int n8 = GameCanvas.scrollX + attacker.posX + attacker.hitOffsetX;
                    final int n3 = GameCanvas.scrollY + attacker.posY + attacker.animSpeed;
                    if ((attacker.action == 3 && attacker.flipCooldown > 2) || (attacker.action == 4 && attacker.flipCooldown > 2)) {
                        final int n4 = attacker.posY + attacker.height;
                        final int n5 = GameCanvas.player.posY + GameCanvas.player.height;
                        final int n6 = GameCanvas.scrollX + GameCanvas.player.posX + GameCanvas.player.hitOffsetY;
                        final int n7 = GameCanvas.scrollY + GameCanvas.player.posY;
                        // For these kinds the attacker must be more than a quarter of its width
                        // past the player's screenX in the facing direction. Kinds 2, 7, 8 and 9
                        // need half their width.
                        if (Math.abs(n5 - n4) < 7 && ((attacker.facing < 0 && attacker.screenX - (attacker.width >> 2) > GameCanvas.player.screenX) || (attacker.facing > 0 && attacker.screenX + (attacker.width >> 2) < GameCanvas.player.screenX)) && rectsOverlap(n6, n7, GameCanvas.player.bodyTop, GameCanvas.player.bodyBottom, n8, n3, attacker.attackRange, attacker.attackWidth)) {
                            // While the player has points left, the player gets reaction 13. At
                            // zero or below the player gets 14. The check uses initX before the
                            // decrement below, so the hit that drops it from 1 to 0 still shows
                            // 13.
                            if (GameCanvas.player.initX > 0) {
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
                            final int n9 = attacker.baseDamage - GameCanvas.player.baseRange;
                            if (n9 < 0) {
                                GameCanvas.random.nextInt();
                            }
                            // The player loses 1 point on every frame the overlap holds, whether
                            // or not the reaction just started.
                            GameCanvas.player.initX--;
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
                final int n8 = GameCanvas.scrollX + attacker.posX + attacker.hitOffsetX;
                final int n3 = GameCanvas.scrollY + attacker.posY + attacker.animSpeed;
                // Kinds 2 and 9 count as attacking during actions 2 to 5. Only actions 2 and 3
                // trigger reaction 13 in a player who is still up. Actions 4 and 5 drain points
                // without an animation.
                if (attacker.active && this.isOnScreen(attacker) && (attacker.action == 2 || attacker.action == 3 || attacker.action == 4 || attacker.action == 5)) {
                    final int n4 = attacker.posY + attacker.height;
                    final int n5 = GameCanvas.player.posY + GameCanvas.player.height;
                    final int n6 = GameCanvas.scrollX + GameCanvas.player.posX + GameCanvas.player.hitOffsetY;
                    final int n7 = GameCanvas.scrollY + GameCanvas.player.posY;
                    if (Math.abs(n5 - n4) < 7 && ((attacker.facing < 0 && attacker.screenX - (attacker.width >> 1) > GameCanvas.player.screenX) || (attacker.facing > 0 && attacker.screenX + (attacker.width >> 1) < GameCanvas.player.screenX)) && rectsOverlap(n6, n7, GameCanvas.player.bodyTop, GameCanvas.player.bodyBottom, n8, n3, attacker.attackRange, attacker.attackWidth)) {
                        if (GameCanvas.player.initX > 0) {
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
                        final int n9 = attacker.baseDamage - GameCanvas.player.baseRange;
                        if (n9 < 0) {
                            GameCanvas.random.nextInt();
                        }
                        GameCanvas.player.initX--;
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
                    final int n8 = GameCanvas.scrollX + attacker.posX + attacker.hitOffsetX;
                    final int n3 = GameCanvas.scrollY + attacker.posY + attacker.animSpeed;
                    if (attacker.action != 5 && attacker.action != 10 && attacker.action != 4) {
                        break;
                    }
                    final int n4 = attacker.posY + attacker.height;
                    final int n5 = GameCanvas.player.posY + GameCanvas.player.height;
                    final int n6 = GameCanvas.scrollX + GameCanvas.player.posX + GameCanvas.player.hitOffsetY;
                    final int n7 = GameCanvas.scrollY + GameCanvas.player.posY;
                    // Kind 7 allows a depth gap of exactly 7 (<=). The other kinds need it
                    // strictly below 7.
                    if (Math.abs(n5 - n4) <= 7 && ((attacker.facing < 0 && attacker.screenX - (attacker.width >> 1) > GameCanvas.player.screenX) || (attacker.facing > 0 && attacker.screenX + (attacker.width >> 1) < GameCanvas.player.screenX)) && rectsOverlap(n6, n7, GameCanvas.player.bodyTop, GameCanvas.player.bodyBottom, n8, n3, attacker.attackRange, attacker.attackWidth)) {
                        if (GameCanvas.player.initX > 0) {
                            // Action 5, and action 10 before flipCooldown reaches 4, throw the
                            // player into action 19. Action 4, and action 10 from frame 4 on, give
                            // the normal reaction 13.
                            if (attacker.action != 5 && (attacker.action != 10 || attacker.flipCooldown >= 4)) {
                                if ((attacker.action == 4 || (attacker.action == 10 && attacker.flipCooldown >= 4)) && GameCanvas.player.action != 13) {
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
                        final int n9 = attacker.baseDamage - GameCanvas.player.baseRange;
                        if (n9 < 0) {
                            GameCanvas.random.nextInt();
                        }
                        GameCanvas.player.initX--;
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
                    final int n8 = GameCanvas.scrollX + attacker.posX + attacker.hitOffsetX;
                    final int n3 = GameCanvas.scrollY + attacker.posY + attacker.animSpeed;
                    if (attacker.action != 3 && attacker.action != 4 && attacker.action != 5) {
                        break;
                    }
                    final int n4 = attacker.posY + attacker.height;
                    final int n5 = GameCanvas.player.posY + GameCanvas.player.height;
                    final int n6 = GameCanvas.scrollX + GameCanvas.player.posX + GameCanvas.player.hitOffsetY;
                    final int n7 = GameCanvas.scrollY + GameCanvas.player.posY;
                    if (Math.abs(n5 - n4) < 7 && ((attacker.facing < 0 && attacker.screenX - (attacker.width >> 1) > GameCanvas.player.screenX) || (attacker.facing > 0 && attacker.screenX + (attacker.width >> 1) < GameCanvas.player.screenX)) && rectsOverlap(n6, n7, GameCanvas.player.bodyTop, GameCanvas.player.bodyBottom, n8, n3, attacker.attackRange, attacker.attackWidth)) {
                        if (GameCanvas.player.initX > 0) {
                            // Kind 8 shows a reaction only on action 3, action 4 after frame 1, or
                            // action 5 on frames 2 to 5. Other frames in that window still take a
                            // point.
                            if ((attacker.action == 3 || (attacker.action == 4 && attacker.flipCooldown > 1) || (attacker.action == 5 && attacker.flipCooldown >= 2 && attacker.flipCooldown < 6)) && GameCanvas.player.action != 13) {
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
                        final int n9 = attacker.baseDamage - GameCanvas.player.baseRange;
                        if (n9 < 0) {
                            GameCanvas.random.nextInt();
                        }
                        GameCanvas.player.initX--;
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
        boolean b = false;
        for (int i = 0; i < GameCanvas.effectCount; ++i) {
            if (GameCanvas.effects[i] == null) {
                b = true;
                GameCanvas.effects[i] = sprite;
                break;
            }
        }
        if (!b) {
            GameCanvas.effects[GameCanvas.effectCount] = sprite;
            ++GameCanvas.effectCount;
        }
    }
    
    /**
     * Each case builds a one-element drawImages array that replaces the shared static one, then
     * queues a Sprite. The fourth Sprite argument is 10 or 0, chosen per kind.
     */
    private void spawnEffect(final int n, final Character character) {
        switch (n) {
            // Kind 0 has no break and ends at case 6's break, so it behaves like the other
            // single-image kinds. Kinds 5 and 6 add nothing on their own.
            case 0:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[0];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX, character.posY + 10, 10, n, character.slot));
            case 6:
                break;
            case 1:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[1];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX, character.posY + 10, 10, n, character.slot));
                break;
            case 2:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[2];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX, character.posY + 10, 10, n, character.slot));
                break;
            case 3:
                (GameCanvas.drawImages = new Image[1])[0] = loadImage("/bird.png");
                addEffect(new Sprite(GameCanvas.drawImages[0], (character.facing == 1) ? character.posX : (character.posX - 80), character.posY + 10, 0, n, character.slot));
                // Halves the player's reach against minX before the second bird in case 4 is
                // queued. Case 4 then resets minX to 0.
                GameCanvas.player.minX -= GameCanvas.player.maxX >> 1;
                // falls through into case 4
            case 4:
                (GameCanvas.drawImages = new Image[1])[0] = loadImage("/bird.png");
                // Places the bird one image width left of the scrolled origin and one image height
                // below screenHeight, so it starts off screen.
                addEffect(new Sprite(GameCanvas.drawImages[0], Math.abs(GameCanvas.scrollX) - GameCanvas.drawImages[0].getWidth(), GameCanvas.screenHeight + GameCanvas.drawImages[0].getHeight(), 0, n, character.slot));
                GameCanvas.player.minX = 0;
            case 5:
                break;
            case 10:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[0];
                // Kinds 10 to 14 appear two tiles left of the character, 10 pixels above its feet.
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX - 2 * this.tileWidth, character.posY + (character.height - 10), 10, n, character.slot));
                break;
            case 11:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[1];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX - 2 * this.tileWidth, character.posY + (character.height - 10), 10, n, character.slot));
                break;
            case 12:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[2];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX - 2 * this.tileWidth, character.posY + (character.height - 10), 10, n, character.slot));
                break;
            case 13:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[3];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX - 2 * this.tileWidth, character.posY + (character.height - 10), 0, n, character.slot));
                break;
            case 14:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[4];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX - 2 * this.tileWidth, character.posY + (character.height - 10), 0, n, character.slot));
                break;
            case 15:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[5];
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX, character.posY + (character.height - 10), 10, n, character.slot));
                break;
            case 200:
                (GameCanvas.drawImages = new Image[1])[0] = loadImage("/lbmg.png");
                addEffect(new Sprite(GameCanvas.drawImages[0], character.posX, character.posY, 10, n, character.slot));
                break;
            case 101:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[6];
                // Kinds 101 and 102 use fixed screen positions 240,176 and 272,176 with slot 0, no
                // matter which character is passed.
                addEffect(new Sprite(GameCanvas.drawImages[0], 240, 176, 0, n, 0));
                break;
            case 102:
                (GameCanvas.drawImages = new Image[1])[0] = this.disImages[6];
                addEffect(new Sprite(GameCanvas.drawImages[0], 272, 176, 0, n, 0));
                break;
        }
    }
    
    // Inserts the current score into the sorted table, shifting lower entries down.
    private void updateHighScores() {
        for (int i = 0; i < 5; ++i) {
            if (this.highScores[i] < this.cameraY2) {
                this.editing = true;
                if (i == 0) {
                    this.highScores[4] = this.highScores[3];
                    // The three grid rows move along with their score column, so each entry's data
                    // stays with its score.
                    for (int j = 0; j < 3; ++j) {
                        this.grid[j][4] = this.grid[j][3];
                    }
                    this.highScores[3] = this.highScores[2];
                    for (int k = 0; k < 3; ++k) {
                        this.grid[k][3] = this.grid[k][2];
                    }
                    this.highScores[2] = this.highScores[1];
                    for (int l = 0; l < 3; ++l) {
                        this.grid[l][2] = this.grid[l][1];
                    }
                    this.highScores[1] = this.highScores[0];
                    for (int n = 0; n < 3; ++n) {
                        this.grid[n][1] = this.grid[n][0];
                    }
                }
                else if (i == 1) {
                    this.highScores[4] = this.highScores[3];
                    for (int n2 = 0; n2 < 3; ++n2) {
                        this.grid[n2][4] = this.grid[n2][3];
                    }
                    this.highScores[3] = this.highScores[2];
                    for (int n3 = 0; n3 < 3; ++n3) {
                        this.grid[n3][3] = this.grid[n3][2];
                    }
                    this.highScores[2] = this.highScores[1];
                    for (int n4 = 0; n4 < 3; ++n4) {
                        this.grid[n4][2] = this.grid[n4][1];
                    }
                }
                else if (i == 2) {
                    this.highScores[4] = this.highScores[3];
                    for (int n5 = 0; n5 < 3; ++n5) {
                        this.grid[n5][4] = this.grid[n5][3];
                    }
                    this.highScores[3] = this.highScores[2];
                    for (int n6 = 0; n6 < 3; ++n6) {
                        this.grid[n6][3] = this.grid[n6][2];
                    }
                }
                else if (i == 3) {
                    this.highScores[4] = this.highScores[3];
                    for (int n7 = 0; n7 < 3; ++n7) {
                        this.grid[n7][4] = this.grid[n7][3];
                    }
                }
                this.highScores[i] = this.cameraY2;
                // Records the rank that was just filled. editing was set above so that rank can be
                // edited.
                this.counter2 = i;
                return;
            }
        }
    }
}
