import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private String siteUrl = "http://3g.portal.example";
    private Image screenImage;
    private static int counter;
    private int tick = 0;
    public static int[] keyStates;
    private static int cellWidth2 = 24;
    private static int cellHeight2 = 24;
    public static int hitCount = 0;
    private static boolean paused;
    private int[] buffer;
    private byte gameState;
    private static boolean busy;
    public static Image iconImage;
    public static Image backgroundImage;
    private static Image cursorImage;
    private Image menuBackground;
    private Image[] characterImages;
    private Image background;
    private Image headerImage;
    private byte dialogIndex2;
    private int animFrame2;
    private int offsetY;
    private int scrollPhase;
    private int animX;
    private int animY;
    private int cameraY2;
    private RecordStore recordStore;
    private int cursorLetter;
    private boolean dirty;
    private boolean loaded;
    private boolean isPaused;
    private boolean editing;
    private int counter2;
    private int[][] grid = new int[3][5];
    private static Player[] musicPlayers;
    private int animCounter;
    public static String[] menuItems;
    private static byte gameState2;
    private boolean leftPressed;
    private boolean downPressed;
    private boolean isTouchDown;
    private boolean isKeyLocked;
    private boolean actionHeld;
    public static boolean attackHeld;
    private boolean isConfirmed;
    private boolean isCancelled;
    private boolean isQuestDone;
    private boolean isRunning;
    private boolean isFocused;
    private boolean isConfirming;
    private byte blinkState;
    private byte blinkTimer;
    private static int cjkCharWidth;
    private static int frameDelay;
    public static int screenWidth;
    public static int screenHeight;
    static Random random;
    static Image focusImage;
    private Image backArrowImage;
    private Image arrowImage;
    private static Image fadeImage;
    private static Image titleImage;
    private static Image[] menuImages;
    private static Image red;
    static int currentMapId;
    static Actor player;
    private static int actorCount;
    private static int effectCount;
    private static int blockCount;
    private static Actor[] actors;
    private static Effect[] effects;
    static int scrollY;
    private int tileWidth;
    private int tileHeight;
    public static int cameraY;
    private static int battleRound;
    private int menuIndex;
    private static String[] dialogLines;
    private int animFrame;
    private boolean hasInput;
    private int keyCode;
    private int textScroll = 0;
    private static int frameReady;
    public static LabeledValue[] actors2;
    static int dialogLineCount;
    private static byte bgmId;
    private static byte comboCount;
    static byte bonusCountdown;
    static boolean autoAttacking;
    private int attackTimer;
    private byte returnState;
    private int exitCode;
    private int lastY;
    private int lastWidth;
    private int bonusPoints;

    // main loop: handle the pending key press, update the current state, then wait for the next frame
    public final void run() {
        while (true) {
            long frameStartTime = System.currentTimeMillis();
            // battleRound counts frames since it was last zeroed; the update code keys timed work
            // off it, such as one energy refill every 31 frames and the music and image loads on
            // frames 4 and 5 of state 1.
            battleRound++;
            stepScript();
            // Input is taken once per frame: keyCode is read here and hasInput is cleared after
            // the switch, so a second key press arriving within the same frame replaces the first.
            if (this.hasInput) {
                switch (gameState2) {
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
                            this.dialogIndex2 = 0;
                            this.animFrame2 = 0;
                            dialogLines = wrapText(storyTexts[0], screenWidth - 35);
                            dialogLineCount = dialogLines.length;
                            gameState2 = 105;
                            break;
                        case 1:
                            // Continue loads the saved level and brings back the saved score.
                            loadLevel((byte) this.lastY);
                            player.score = this.lastWidth;
                            break;
                        case 2:
                            // Exit saves the scores, asks the platform to open siteUrl, ignores
                            // any failure, then frees the level and sound before the MIDlet ends
                            // itself.
                            exitCode = 2;
                            saveScores();
                            try {
                                ((MIDlet) ARPGMIDlet.midlet).platformRequest(this.siteUrl);
                            } catch (Exception e) {
                            }
                            unloadLevel(true);
                            stopAllPlayers();
                            ((MIDlet) ARPGMIDlet.midlet).notifyDestroyed();
                            break;
                        case 3:
                            titleImage = null;
                            if (red == null) {
                                red = loadImage("/red.png");
                            }
                            dialogLines = wrapText(helpTexts[0], screenWidth - 10);
                            this.textScroll = 45;
                            gameState2 = 3;
                            break;
                        case 4:
                            titleImage = null;
                            if (red == null) {
                                red = loadImage("/red.png");
                            }
                            gameState2 = 103;
                            break;
                        case 5:
                            titleImage = null;
                            if (red == null) {
                                red = loadImage("/red.png");
                            }
                            this.characterImages = new Image[1];
                            gameState2 = 40;
                            break;
                        case 6:
                            titleImage = null;
                            if (red == null) {
                                red = loadImage("/red.png");
                            }
                            dialogLines = wrapText(helpTexts[1], screenWidth - 10);
                            this.textScroll = 35;
                            gameState2 = 44;
                            break;
                        case 7:
                            gameState2 = 81;
                            break;
                        }
                        break;
                    case -2:
                        // Moving through the title menu skips entry 1, continue, when lastY shows
                        // no saved level, which leaves it only reachable through the next entry.
                        if (this.menuIndex < menuImages.length - 1) {
                            this.menuIndex++;
                        }
                        //skip the continue entry when there is no saved level
                        if (menuIndex == 1) {
                            if (this.lastY == 0) {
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
                            if (this.lastY == 0) {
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
                        red = null;
                        System.gc();
                        gameState2 = 2;
                    } else if (this.keyCode != -2 && this.keyCode != 56) {
                        if (this.keyCode == -1 || this.keyCode == 50) {
                            this.leftPressed = true;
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
                            gameState2 = 11;
                            this.animCounter = 0;
                            battleRound = 0;
                            break;
                        case -5:
                        case 53:
                            attackHeld = true;
                            break;
                        case -4:
                        case 54:
                            this.isKeyLocked = true;
                            break;
                        case -3:
                        case 52:
                            this.isTouchDown = true;
                            break;
                        case -2:
                        case 56:
                            this.downPressed = true;
                            break;
                        case -1:
                            this.leftPressed = true;
                            break;
                        case 42:
                            this.actionHeld = true;
                            break;
                        case 48:
                            this.isConfirming = true;
                            break;
                        case 49:
                            this.isQuestDone = true;
                            break;
                        case 50:
                            this.isRunning = true;
                            break;
                        case 51:
                            this.isFocused = true;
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
                            this.dialogIndex2++;
                            this.animFrame2 = 0;
                            if (this.dialogIndex2 < dialogTexts.length) {
                                dialogLines = wrapText(dialogTexts[this.dialogIndex2], screenWidth - 35);
                                dialogLineCount = dialogLines.length;
                            } else {
                                this.dialogIndex2 = 0;
                                gameState2 = 6;
                            }
                        }
                    } else if (this.keyCode == -7) {
                        gameState2 = 6;
                    }
                    break;
                case 11:
                    switch (normalizeKey(this.keyCode)) {
                    case -7:
                        menuIndex = 0;
                        gameState2 = 6;
                        break;
                    case -5:
                        switch (menuIndex)  {
                        case 0:
                            menuIndex = 0; 
                            gameState2 = 6;
                            break;
                        case 1:
                           // The toggle flips currentMapId between 0 and 1, which also acts as the
                           // sound switch: 0 stops every player and 1 plays track 0.
                           currentMapId = (byte) (1 - currentMapId);
                           if (currentMapId == 0) {
                              stopAllPlayers();
                           } else if (currentMapId == 1) {
                              playTrack(0);
                           }
                           break;
                        case 2:
                            dialogLines = wrapText(helpTexts[0], screenWidth - 10);
                            this.textScroll = 45;
                            gameState2 = 104;
                            break;
                        case 3:
                            gameState2 = 83;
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
                            if (!this.dirty) {
                                this.dirty = true;
                                this.grid[0][this.counter2] = this.cursorLetter;
                            } else if (!this.loaded) {
                                this.loaded = true;
                                this.grid[1][this.counter2] = this.cursorLetter;
                            } else if (!this.isPaused) {
                                this.isPaused = true;
                                this.grid[2][this.counter2] = this.cursorLetter;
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
                        gameState2 = 2;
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
                        red = null;
                        System.gc();
                        gameState2 = 2;
                    } else if (this.keyCode != -2 && this.keyCode != 56) {
                        if (this.keyCode == -1 || this.keyCode == 50) {
                            this.leftPressed = true;
                        }
                    } else {
                        this.downPressed = true;
                    }
                    break;
                case 81:
                    if (normalizeKey(this.keyCode) == -5) {
                        gameState2 = 82;
                    }
                    if (normalizeKey(this.keyCode) == -7) {
                        screenImage = null;
                        gameState2 = 2;
                    }
                    break;
                case 82:
                    if (normalizeKey(this.keyCode) == -5) {
                        exitCode = 2;
                        saveScores();
                        try {
                           ((MIDlet) ARPGMIDlet.midlet).platformRequest(this.siteUrl);
                        } catch (Exception e) {
                        }
                        unloadLevel(true);
                        stopAllPlayers();
                        ((MIDlet) ARPGMIDlet.midlet).notifyDestroyed();
                    }
                    if (normalizeKey(this.keyCode) == -7) {
                        saveScores();
                        unloadLevel(true);
                        stopAllPlayers();
                        ((MIDlet) ARPGMIDlet.midlet).notifyDestroyed();
                    }
                    break;
                case 83:
                    if (normalizeKey(this.keyCode) == -5) {
                        unloadLevel(true);
                        initScrollOffsets();
                        loadMenu();
                    }
                    if (normalizeKey(this.keyCode) == -7) {
                        gameState2 = 11;
                    }
                    break;
                case 85:
                    if (normalizeKey(this.keyCode) == -7) {
                        gameState2 = this.returnState;
                    }
                    // Track 0 is played again on every key press while in state 85, not only when
                    // it leaves.
                    playTrack(0);
                    break;

                case 88:
                    if (normalizeKey(this.keyCode) == -5) {
                        // Saving a checkpoint adds the pending bonus to the score and stores the
                        // level number and score before the level loads again.
                        player.score += this.cameraY2;
                        this.lastY = this.gameState;
                        this.lastWidth = player.score;
                        saveLevel();
                        loadLevel(this.gameState);
                    }
                    if (normalizeKey(this.keyCode) == -7) {
                        loadLevel(this.gameState);
                    }
                    break;
                case 102:
                    if (normalizeKey(this.keyCode) == -5) {
                        currentMapId = 1;
                        menuBackground = null;
                        loadTitleScreen();
                    } else if (this.keyCode == -7) {
                        currentMapId = 0;
                        menuBackground = null;
                        loadTitleScreen();
                    }
                    break;
                case 103:
                    if (normalizeKey(this.keyCode) == -5) {
                        currentMapId = 1 - currentMapId;
                         if (currentMapId == 0) {
                             stopAllPlayers();
                         } else {
                             playTrack(0);
                         }
                    } else if (normalizeKey(this.keyCode) == -7) {
                         gameState2 = 2;
                    }
                    break;
                case 104:
                    if (this.keyCode == -7) {
                         gameState2 = 11;
                    } else if (this.keyCode != -2 && this.keyCode != 56) {
                         if (this.keyCode == -1 || this.keyCode == 50)
                             this.leftPressed = true;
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
                            this.dialogIndex2++;
                            this.animFrame2 = 0;
                            if (this.dialogIndex2 < storyTexts.length) {
                                dialogLines = wrapText(storyTexts[this.dialogIndex2], screenWidth - 35);
                                dialogLineCount = dialogLines.length;
                            } else {
                                this.dialogIndex2 = 0;
                                this.headerImage = null;
                                loadLevel((byte) 0);
                            }
                        }
                    } else if (this.keyCode == -7) {
                        this.headerImage = null;
                        loadLevel((byte) 0);
                    }
                    break;
                case 106:
                    if (normalizeKey(this.keyCode) == -5) {
                        player.itemCount = 0;
                        this.animY = 0;
                        this.animX = 0;
                        player.hp = player.maxHp;
                        player.energy = player.maxEnergy;
                        // When paused is false play carries on to the checkpoint state 88;
                        // otherwise the ending text is shown and the bonus added.
                        if (!paused) {
                             gameState2 = 88;
                        } else {
                            dialogLines = wrapText(helpTexts[2], screenWidth - 10);
                            player.score += this.cameraY2;
                            this.textScroll = screenHeight;
                            gameState2 = 109;
                        }
                     }
                     break;

                case 109:
                    if (normalizeKey(this.keyCode) == -7) {
                         this.cameraY2 = player.score;
                         updateHighScores();
                         // After the ending, name entry opens only if editing is still set;
                         // otherwise the game returns to the menu.
                         if (this.editing) {
                            this.characterImages = new Image[1];
                            gameState2 = 40;
                         } else {
                            red = null;
                            loadMenu();
                         }
                    } else if (this.keyCode == -2 || this.keyCode == 56) {
                        this.downPressed = true;
                    }
                    break;
                }
                this.hasInput = false;
            }
            // update
           switch (gameState2) {
           case 1:
               if (battleRound == 4) {
                   initMusic();
               } else if (battleRound == 5) {
                   fadeImage = loadImage("/net.png");
               } else if (this.bonusPoints > 160) {
                   gameState2 = 101;
                   fadeImage = null;
                   this.bonusPoints = 0;
                   System.gc();
               }
               break;
           case 4:
               // After 30 frames the chaser is steered with a target picked by the level value;
               // levels 2 and 6 get none.
               if (battleRound > 30) {
                   if (actors2[2].value == 0) {
                       updateChaser(player, 48, 15, 1);
                   } else if (actors2[2].value == 1) {
                       updateChaser(player, 31, 15, 1);
                   } else if (actors2[2].value == 3) {
                       updateChaser(player, 42, 15, 1);
                   } else if (actors2[2].value == 4) {
                       updateChaser(player, 53, 15, 1);
                   } else if (actors2[2].value == 5) {
                       updateChaser(player, 53, 15, 1);
                   } else if (actors2[2].value == 7) {
                       updateChaser(player, 53, 15, 1);
                   } else if (actors2[2].value == 8) {
                       updateChaser(player, 31, 15, 1);
                   }
               }
               break;
           case 6:
           case 30:
               if (autoAttacking) break;
               if (battleRound % 31 == 0)
               player.energy += 4;
               // collisions between live effects and actors
               for (int j = 0; j < actorCount; j++) {
                   if (actors[j].inactive) continue;
                   for (int i = 0; i < effectCount; i++) {
                       if (effects[i] == null) continue;
                       Effect eff = effects[i];
                       Actor enemy = actors[j];
                       if (eff.finished) continue;
                       // The label lets the armour cases below leave the particle scan for this
                       // effect and actor at once, after undoing the damage they just applied.
                       particleLoop:
                       for (int k = 0; k < eff.particles.length; k++) {
                           int partX = eff.particles[k].x;
                           int partY = eff.particles[k].y;
                           // Effect types below 10 hurt actors, types 10 to 19 are pickups the
                           // player collects, and higher types hurt only the player, through
                           // actors of kind 0.
                           if (eff.type < 10) {
                               // Type 3 deals one point to every vulnerable actor on the other
                               // side, on each particle, with no hit test, so a many-particle type
                               // 3 effect can take several points a frame.
                               if (eff.type == 3) {
                                   if (eff.ownerSide != enemy.side && enemy.vulnerable) {
                                       cameraY = enemy.side;
                                       eff.damage = 1;
                                       enemy.hp--;
                                       if (enemy.hp > 0) {
                                           if (enemy.action != 7) {
                                                enemy.setAction(7);
                                           }
                                       } else {
                                           enemy.setAction(8);
                                           if (enemy.kind == 7 || enemy.kind == 8 || enemy.kind == 9) {
                                                winStage(actors2[2].value, enemy.kind);
                                           }
                                       }
                                   }
                               } else if (eff.ownerSide != enemy.side && (eff.type != 4 && eff.type != 3
                                       && (enemy.contains(partX + eff.width / 2, partY)
                                       || enemy.contains(partX, partY + eff.height / 2)
                                       || enemy.contains(partX + eff.width, partY + eff.height / 2)
                                       || enemy.contains(partX + eff.width / 2, partY + eff.height)
                                       || enemy.contains(partX + eff.width / 2, partY + eff.height / 2))
                                       && Math.abs(partY - 10 - enemy.posY) < 10 && enemy.vulnerable
                                       || (eff.type == 4 || eff.type == 3)
                                       && (enemy.contains(partX + eff.width / 2, partY)
                                       || enemy.contains(partX, partY + eff.height / 2)
                                       || enemy.contains(partX + eff.width, partY + eff.height / 2)
                                       || enemy.contains(partX + eff.width / 2, partY + eff.height)
                                       || enemy.contains(partX + eff.width / 2, partY + eff.height / 2))
                                       && enemy.vulnerable))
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
                                               if (enemy.action == 6 || enemy.action == 7 || enemy.action == 8) {
                                                    enemy.hp += damage;
                                                    break particleLoop;
                                               }
                                                enemy.setAction(8);
                                                // Kind 7 is the only kind that can reach this point,
                                                // since this branch only runs for kinds 1, 2 and 7;
                                                // winStage gets the level value from actors2[2].
                                                if (enemy.kind == 7 || enemy.kind == 8 || enemy.kind == 9)
                                               winStage(actors2[2].value, enemy.kind);
                                                break;
                                           default:
                                               break;
                                           }
                                       }
                                       // A particle from types 3 and 4 passes through and can hit
                                       // again, while one from the other types is used up on its
                                       // first hit.
                                       if (!(eff.type == 4 || eff.type == 3)) {
                                            eff.particles[k].done = true;
                                       }
                                       // cameraY records the side of the last actor hit.
                                       cameraY = enemy.side;
                                       break;
                                   }
                           } else if (eff.type < 20) {
                               // A pickup is collected only by a side 0 actor touching it while
                               // the attack flag is set and the player is in action 0; every other
                               // case skips to the next particle.
                               if (enemy.side != 0 || !enemy.contains(partX + eff.width / 2, partY) && !enemy.contains(partX + eff.width, partY + eff.height / 2) && !enemy.contains(partX + eff.width / 2, partY + eff.height) && !enemy.contains(partX + eff.width / 2, partY + eff.height / 2) || !attackHeld || player.action != 0) continue;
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
                                   // bonusCountdown is set to -1 only when energy is already full,
                                   // and health is capped at maxHp.
                                   if (player.energy >= player.maxEnergy) {
                                        bonusCountdown = -1;
                                   }
                                   player.hp += bonus;
                                   if (player.hp >= player.maxHp) player.hp = player.maxHp;
                               } else if (eff.type == 14) {
                                   int bonus = 50;
                                   if (player.energy >= player.maxEnergy) {
                                        bonusCountdown = -1;
                                   }
                                   player.energy += bonus;
                                   if (player.energy > player.maxEnergy) player.energy = player.maxEnergy;
                               } else if (eff.type == 15) {
                                    player.score += 500;
                                    bonusCountdown = -1;
                                    player.itemCount++;
                               }
                               eff.particles[k].done = true;
                               break;
                           } else if (enemy.kind == 0 && (enemy.contains(partX + eff.width / 2, partY) || enemy.contains(partX, partY + eff.height / 2) || enemy.contains(partX + eff.width, partY + eff.height / 2) || enemy.contains(partX + eff.width / 2, partY + eff.height) || enemy.contains(partX + eff.width / 2, partY + eff.height / 2))) {
                               if (player.hp > 0) {
                                   if (player.action != 13) {
                                       player.hurt = true;
                                       player.setAction(13);
                                   }
                               } else if (enemy.action != 14) {
                                   player.hurt = true;
                                   player.setAction(14);
                               }
                               --player.hp;
                               eff.particles[k].done = true;
                               break;
                           }
                       }
                   }
               }
               // Only one held direction or action key is acted on per frame, in this order of
               // priority; the flag for a key stays set until the player leaves the walking or
               // turning action it started, and then inputReleased is set unless the player is
               // being hurt or is dying.
               if (this.leftPressed) {
                   if (player.action == 2) {
                       handleTileEvent(1);
                   } else if (player.action == 0) {
                       player.setAction(2);
                   }
                   player.moveDir = 1;
                   if (player.action != 2) {
                       this.leftPressed = false;
                       if (player.action != 13 && player.action != 14) {
                           player.inputReleased = true;
                       }
                   }
               } else if (this.isKeyLocked) {
                   // Facing the other way while standing or walking makes the player turn first,
                   // then start walking, and only later move; action 3 is the turn in this
                   // handling.
                   if (player.facing < 0 && (player.action == 0 || player.action == 2)) {
                        player.turnAround();
                   } else if (player.action == 0) {
                        player.setAction(2);
                   } else if (player.action == 2 || player.action == 3) {
                        handleTileEvent(4);
                   }
                   if (this.isCancelled) {
                       this.isCancelled = false;
                       player.setAction(3);
                   } else if (player.action == 3 && player.facing > 0) {
                        handleTileEvent(4);
                   }
                   player.moveDir = 4;
                   if (player.action != 2 && player.action != 3) {
                       this.isKeyLocked = false;
                       if (player.action != 13 && player.action != 14) {
                           player.inputReleased = true;
                       }
                   } else if (player.action == 3 && player.facing < 0) {
                       this.isKeyLocked = false;
                       if (player.action != 13 && player.action != 14) {
                           player.inputReleased = true;
                       }
                   }
               } else if (this.isTouchDown) {
                   if (player.facing > 0 && (player.action == 0 || player.action == 2)) {
                        player.turnAround();
                   } else if (player.action == 0) {
                        player.setAction(2);
                   } else if (player.action == 2 || player.action == 3) {
                        handleTileEvent(3);
                   }
                   if (this.isConfirmed) {
                       this.isConfirmed = false;
                       player.setAction(3);
                   } else if (player.action == 3 && player.facing < 0) {
                        handleTileEvent(3);
                   }
                   player.moveDir = 3;
                   if (player.action != 2 && player.action != 3) {
                       this.isTouchDown = false;
                       if (player.action != 13 && player.action != 14) {
                           player.inputReleased = true;
                       }
                   } else if (player.action == 3 && player.facing > 0) {
                       this.isTouchDown = false;
                       if (player.action != 13 && player.action != 14) {
                           player.inputReleased = true;
                       }
                   }
               } else if (this.downPressed) {
                   if (player.action == 2) {
                       handleTileEvent(2);
                   } else if (player.action == 0) {
                       player.setAction(2);
                   }
                   if (player.action != 2) {
                       this.downPressed = false;
                       if (player.action != 13 && player.action != 14) {
                           player.inputReleased = true;
                       }
                   }
                   player.moveDir = 2;
               } else if (this.isRunning) {
                   this.isRunning = false;
                   if (player.action == 0) {
                        player.setAction(4);
                   }
               } else if (this.isQuestDone) {
                   this.isQuestDone = false;
                   if (player.facing > 0) {
                        player.turnAround();
                   }
                   if (player.action == 0) {
                        player.setAction(5);
                   }
               } else if (this.isFocused) {
                   this.isFocused = false;
                   if (player.facing < 0) {
                        player.turnAround();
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
               } else if (this.actionHeld) {
                   if (player.action == 0) {
                        player.setAction(1);
                        if (player.ammo > 0) {
                            spawnEffect(player.ammoType, player);
                            player.ammo--;
                        }
                   }
               } else if (this.isConfirming) {
                   // The special move in action 16 only starts when energy is full.
                   if (player.action == 0 && player.energy >= player.maxEnergy) {
                        player.setAction(16);
                   }
                   this.isConfirming = false;
               } else if (player.inputReleased) {
                   if (bgmId > 7 && player.action != 10) {
                        autoAttacking = true;
                        player.setAction(10);
                        bgmId = 0;
                   } else if (bgmId > 2 && player.action == 8) {
                        player.setAction(9);
                   } else if (player.action == 3) {
                        player.setAction(11);
                   } else if (player.action == 16) {
                        autoAttacking = true;
                        spawnEffect(3, player);
                        player.setAction(17);
                   } else {
                        player.setAction(0);
                        player.hurt = false;
                   }
                   // Facing 1 maps to direction 4 and any other facing to 3, the same mapping the
                   // movement code below uses.
                   player.moveDir = (byte) (player.facing == 1 ? 4 : 3);
                   player.inputReleased = false;
               }
               busy = false;
               for (int i = 0; i < actorCount; i++) {
                   if (actors[i].inactive) continue;
                    updateActor(actors[i]);
                    moveActor(actors[i]);
                    actors[i].collidedThisFrame = false;
                    actors[i].touchedThisFrame = false;
                   // Only actors with kind above 0 get the second update, and that runs on even
                   // frames only, so it happens at half the frame rate.
                   if (actors[i].kind <= 0) continue;
                   if (battleRound % 2 == 0)
                    updateActor2(actors[i]);
               }
               for (int i = 0; i < effectCount; i++) {
                   if (effects[i] == null) continue;
                   if (effects[i].finished) {
                        effects[i] = null;
                        continue;
                   }
                   if (effects[i].active) {
                       Effect eff = effects[i];
                       int particles = 0;
                       for (int k = 0; k < eff.particles.length; k++) {
                           if (eff.particles[k].done) continue;
                           eff.particles[k].x += eff.particles[k].dx;
                           eff.particles[k].y += eff.particles[k].dy;
                           // A particle moves by its dx and dy every frame and finishes once age
                           // goes past life; an effect whose particles have all finished is
                           // marked, its frames are freed, and the slot is set to null on the
                           // following frame.
                           if (++eff.particles[k].age > eff.particles[k].life) {
                               eff.particles[k].done = true;
                           }
                           ++particles;
                           // Particles of a type 3 effect shake scrollY by 2 pixels up or down,
                           // depending on whether their age is odd or even.
                           if (eff.type != 3) continue;
                           if (eff.particles[k].age % 2 != 0) {
                               scrollY += 2;
                               continue;
                           }
                           scrollY -= 2;
                       }
                       if (particles == 0) {
                           eff.finished = true;
                           eff.frames = null;
                           eff.finished = true;
                           System.gc();
                       }
                   }
                   // Effects of type 100 and up stay inactive until the player comes within 30
                   // pixels on x and 100 on y, counting the player offsets.
                   if (effects[i].type < 100 || Math.abs(effects[i].x - player.posX - player.offsetX) >= 30 || Math.abs(effects[i].y - player.posY - player.offsetY) >= 100) continue;
                    effects[i].active = true;
               }
               // During the middle frames of the dash, when the player is past the centre of the
               // screen the camera scrolls if it can and the player only steps in place; otherwise
               // the player moves 2 pixels inside the screen bounds.
               if (player.action == 5 && player.frame > 2 && player.frame < 9 && !player.inputReleased) {
                   if (isPlayerPastCenter(player.facing == 1 ? 3 : 4)) {
                       if (scrollCamera(player.facing == 1 ? 3 : 4, 2)) {
                           player.stepInPlace(player.facing == 1 ? 3 : 4);
                       } else {
                           player.move(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                       }
                   } else {
                       player.move(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                   }
               } else if (player.action == 14 && player.frame > 6) {
                   battleRound = 0;
                   this.cameraY2 = player.score;
                   gameState2 = 13;
               } else if (player.action == 10 && (player.frame > 7 && player.frame < 18 || player.frame > 20) && !player.inputReleased) {
                   player.moveDir = (byte) (player.facing == 1 ? 3 : 4);
                   if (canMoveSprite(player)) {
                       if (isPlayerPastCenter(player.facing == 1 ? 3 : 4)) {
                           if (scrollCamera(player.facing == 1 ? 3 : 4, 2)) {
                               player.stepInPlace(player.facing == 1 ? 3 : 4);
                           } else {
                               player.move(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                           }
                       } else {
                           player.move(player.facing == 1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                       }
                   }
               } else if ((player.action == 14 || player.action == 13) && player.frame > 0 && player.frame < 6 && !player.inputReleased) {
                   if (canMoveSprite(player)) {
                       if (isPlayerPastCenter(player.facing == -1 ? 3 : 4)) {
                           if (scrollCamera(player.facing == -1 ? 3 : 4, 2)) {
                               player.stepInPlace(player.facing == -1 ? 3 : 4);
                           } else {
                               player.move(player.facing == -1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                           }
                       } else {
                           player.move(player.facing == -1 ? 3 : 4, 0, 0, screenWidth, screenHeight, 2);
                       }
                   }
               } else if (player.action == 16) {
                   if (player.frame == 4) {
                   }
               } else if (player.action == 20) {
                   handleTileEvent(4);
               }
               ++this.attackTimer;
               // The combo window grows by 18 frames for each combo step; for example a comboCount
               // of 2 allows 54 frames. When it runs out, the combo passes to bonusCountdown and
               // the counters are reset.
               if (this.attackTimer > (comboCount + 1) * 18) {
                   bonusCountdown = comboCount;
                   this.attackTimer = 0;
                   bgmId = 0;
                   comboCount = 0;
                   this.offsetY = -20;
                   this.scrollPhase = -20;
               }
               // Blink state is cleared every 8 frames.
               if (++this.blinkTimer <= 7) break;
               this.blinkState = 0;
               this.blinkTimer = 0;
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
               // The image loads in its own frame, and the state waits for bonusPoints to go past
               // 140 before moving to state 102.
               if (fadeImage == null) {
                   fadeImage = loadImage("/sp.png");
                   break;
               }
               if (this.bonusPoints > 140) {
                   gameState2 = 102;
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

}
