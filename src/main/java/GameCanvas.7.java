import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: paint picks a screen by game state and draws its backgrounds, sprites,
// actors, menus and overlays.
public final class GameCanvas extends Canvas implements Runnable {

    private Image screenImage;
    private static int auxCounter;
    public static int[] sharedData;
   
    private static int cellWidth2 = 24;
    private static int cellHeight2 = 24;
    private static int blueBits = 24;
    // Color packed as four 8-bit components
    private static int packedColor = (GameCanvas.boardWidth << 24) + (GameCanvas.cellWidth2 << 16) + (GameCanvas.cellHeight2 << 8) + GameCanvas.blueBits;
    public static int sharedIndex = 0;

    private static boolean paused = false;    
    private int[] menuSlideX;
    private static boolean auxFlag;
       
    public static Image backgroundImage;
    public static Image overlayImage;

    private static Image cursorImage;
    public static Image bannerImage;

    private Image menuBackground, buttonImage, panelImage, frameImage;
    private Image[] characterImages;
    private Image equalsImage;
    private Image[] disImages;
    private Image bossBar;
    private Image coinImage;
    private Image background;
    private Image headerImage;
    private int animFrame2;
    private int offsetY;
    private int scrollPhase;
    private int animX;
    private int animY;
   
    private char[] letters = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
    private int[] highScores = new int[]{500, 400, 300, 200, 100};
    private int cursorLetter;
    private int blinkTimer2;
    private boolean dirty;
    private boolean loaded;

    private boolean isPaused;
    private boolean editing;
    private int counter2;
    private int[][] grid = new int[3][5];
    private int animCounter;
   
    private static Image backgroundImage2;
    public static String[] messages;
    private static byte gameState2;
    private boolean leftPressed, downPressed;
    private byte blinkState;

    private static Font smallFont;
    private static Font textFont;
    public static int lineHeight;
    private static int cjkCharWidth;
    private static int frameDelay;
    public static int screenWidth;
    public static int screenHeight;


    private static Image spImage;
    static Image focusImage;
    private static Image fadeImage, titleImage;
    private static Image[] menuImages, barImages, effectImages;
    private static Image backgroundImage3;
    private static Image anyKeyImage;
    private static Image bonusDigits;
    private static Image numberImage;   
   

    static int currentMapId;
    private Image auxImage;
    static Character player;
    private static int actorCount;
    private static int effectCount;
  

    private static Character[] actors;
    private static Enemy[] blocks;
    private static Sprite[] effects;  
    
    private byte blockCount;

    private static int scrollX;
    static int scrollY;
    private int auxValue;
  

    private static int battleRound;
    private int menuSelection;
    

    private static String[] dialogLines;
    private int animFrame;
    private int textScroll = 0;
    private static int frameReady;

    static int dialogLineCount;
   
    private static byte comboCount;
    static byte bonusCountdown;
    static boolean autoAttacking;

    /**
     * Picks the screen to draw from gameState2; states that share a screen share a case. Every
     * path ends by setting frameReady to 1, so the flag only shows that one paint call has
     * finished, whatever state was drawn.
     */
    protected final void paint(Graphics graphics) {
        graphics.setFont(textFont);
        switch (gameState2) {
           
            case 1:
                if (fadeImage != null) {
                   
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawWaveBanner(graphics, fadeImage);
                }
                break;
            case 2: {
                if (backgroundImage3 != null) {
                    backgroundImage3 = null;
                }
                if (titleImage == null) {
                    titleImage = loadImage("/title.png");
                }
                graphics.fillRect(0, 0, screenWidth, screenHeight);
               
                graphics.drawImage(titleImage, 0, 0, 0);              
                // Only the first seven menu rows have positions. menuSelection indexes menuImages,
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
                graphics.drawImage(menuImages[menuSelection], screenWidth >> 1, screenHeight - 40, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                
                   
                graphics.setClip(0, 0, screenWidth, screenHeight);
               
                break;
            }
            case 3: case 44:
                
                 graphics.setFont(textFont);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth,screenHeight);
                graphics.drawImage(backgroundImage3, 0, 0, 0);
                drawScrollingText(graphics, dialogLines, 0, 0, screenWidth,screenHeight);
                if (frameImage == null) {
                    frameImage = GameCanvas.loadImage("/no.png");
                }
                graphics.drawImage(frameImage, screenWidth,screenHeight,Graphics.BOTTOM | Graphics.RIGHT);
                if (downPressed) {
                    textScroll -= 5;
                }
                if (leftPressed) {
                    textScroll += 5;
                }
                break;
        case 4: case 6: case 8: case 11: case 13: case 30: case 47: case 104:
        {
            // The full-screen backdrop is not used in play, so it is dropped to free its memory;
            // the menu and score screens load it again on demand.
            if (backgroundImage3 != null) {
                backgroundImage3 = null;
            }
            // The tile buffer is refreshed before it is drawn, so the background matches the
            // current scroll values for this frame.
            repaintTiles();
            Graphics gfx = graphics;
            // Keeps only the part of the scroll offset that is not a whole 16-pixel tile, so the
            // tile buffer is drawn at most 15 pixels off in each direction. For example, scrollX =
            // -37 gives 37 >> 4 = 2, then 2 << 4 = 32, and bgX = -37 + 32 = -5. The arithmetic
            // shift keeps this right for positive scroll values too.
            int bgX = scrollX + ((-scrollX >> 4) << 4);
            int bgY = scrollY + ((-scrollY >> 4) << 4);
            gfx.setClip(0, 0, screenWidth, screenHeight);
            gfx.drawImage(backgroundImage2, bgX, bgY, 0);
            for (int di = 0; di < blockCount; di++) {
                        Enemy enemy;
                        // Blocks are culled against the view using the absolute scroll values. The
                        // test treats timer and phase as the block's world x and y, which only
                        // works while the scroll values are zero or negative. Null slots below
                        // blockCount are skipped.
                        if(!(((enemy = blocks[di]) != null && enemy.timer + enemy.frameWidth > Math.abs(scrollX) && enemy.phase + enemy.frameHeight > Math.abs(scrollY) && enemy.timer < Math.abs(scrollX) + screenWidth && enemy.phase < Math.abs(scrollY) + screenHeight))) {
                         continue;
                        }
                        enemy = blocks[di];
                        int camX = scrollX, camY = scrollY, baseX = camX;
                        Graphics spriteGfx = graphics;
                        Enemy enemy2 = enemy;
                        int drawX = baseX + enemy2.timer, drawY = camY + enemy2.phase;
                        
                        switch (enemy2.type) {
                            case 10:
                                spriteGfx.setClip(drawX, drawY, enemy2.frameWidth, enemy2.frameHeight);
                                // Frame 0 % frameCount is always zero, so these block types always
                                // show their first frame. The clip rectangle limits the strip
                                // image to one frame cell.
                                spriteGfx.drawImage(enemy2.images[0], drawX - (0 % enemy2.frameCount) * enemy2.frameWidth, drawY, 0);
                                break;
                            case 11:
                                // This type is clipped to a fixed height of 163 instead of
                                // frameHeight, so only the top 163 rows of its frame are drawn.
                                spriteGfx.setClip(drawX, drawY, enemy2.frameWidth, 163);
                                spriteGfx.drawImage(enemy2.images[0], drawX - (0 % enemy2.frameCount) * enemy2.frameWidth, drawY, 0);
                                break;
                            case 12:
                                // This type is drawn 11 pixels below its stored position. The clip
                                // and the image are moved by the same amount so the frame window
                                // stays lined up.
                                spriteGfx.setClip(drawX, drawY + 11, enemy2.frameWidth, enemy2.frameHeight);
                                spriteGfx.drawImage(enemy2.images[0], drawX - (enemy2.reserved1 % enemy2.frameCount) * enemy2.frameWidth, drawY + 11, 0);
                                // The frame moves on once every third paint: reserved2 counts 0,
                                // 1, 2 and on the next call goes past 2, resets, and reserved1
                                // advances. reserved1 keeps growing and is reduced with %
                                // frameCount when drawn.
                                enemy2.reserved2++;
                                if (enemy2.reserved2 > 2) {
                                    enemy2.reserved2 = 0;
                                    enemy2.reserved1++;
                                }
                                break;
                            case 13:
                                spriteGfx.setClip(drawX, drawY, enemy2.frameWidth, enemy2.frameHeight);
                                spriteGfx.drawImage(enemy2.images[0], drawX - (enemy2.reserved1 % enemy2.frameCount) * enemy2.frameWidth, drawY, 0);
                                enemy2.reserved2++;
                                if (enemy2.reserved2 > 2) {
                                    enemy2.reserved2 = 0;
                                    enemy2.reserved1++;
                                }
                                break;
                            case 14:
                                spriteGfx.setClip(drawX, drawY, enemy2.frameWidth, enemy2.frameHeight);
                                spriteGfx.drawImage(enemy2.images[0], drawX - (0 % enemy2.frameCount) * enemy2.frameWidth, drawY, 0);
                                break;
                        }
                       
                    }
                    // Effect sprites are drawn after the blocks and before the actors, so actors
                    // appear on top of them. The type ranges decide how each one is drawn: below
                    // 10, below 20, below 200, and everything else.
                    for (int si = 0; si < effectCount; si++) {
                        if (effects[si] != null) {
                            Sprite spr = effects[si];
                            int camX = scrollX, camY = scrollY, baseX = camX;
                            Graphics spriteGfx = graphics;
                            Sprite fx = spr;
                            for (int k= 0; k < fx.frames.length; k++) {
                                if (!fx.frames[k].stopped) {
                                    if (fx.type < 10) {
                                        spriteGfx.setClip(fx.frames[k].x + baseX, fx.frames[k].y + camY, fx.frameWidth, fx.frameHeight);
                                        if (fx.frames[k].speed > 0) {
                                            // The strip is moved left by frameWidth times the
                                            // current frame so that the clip shows one cell. For
                                            // example, frameWidth 16, frameCount 4 and tick 6 give
                                            // a shift of 16 * 2 = 32 pixels.
                                            spriteGfx.drawImage(fx.image, fx.frames[k].x + baseX - (fx.frameWidth * (fx.tick % fx.frameCount)), fx.frames[k].y + camY, 0);
                                        } else {
                                            // Particles with speed zero or below go through
                                            // drawImageRegion instead of a plain drawImage. The
                                            // offset and clip are the same as in the other branch.
                                            drawImageRegion(spriteGfx, fx.image, fx.frames[k].x + baseX - (fx.frameWidth * (fx.tick % fx.frameCount)), fx.frames[k].y + camY, 0);
                                        }
                                    } else if (fx.type < 20) {
                                        spriteGfx.setClip(fx.frames[k].x + baseX, fx.frames[k].y + camY, fx.frameWidth, fx.frameHeight);
                                        // Once blink reaches 250 the particle is drawn only on
                                        // even blink values, which makes it flicker.
                                        if (fx.frames[k].blink < 250 || fx.frames[k].blink % 2 == 0) {
                                            spriteGfx.drawImage(fx.image, fx.frames[k].x + baseX, fx.frames[k].y + camY, 0);
                                        }
                                        // A 12x11 window shows one cell of bannerImage. Shifting
                                        // the image 12 pixels left shows its second cell.
                                        spriteGfx.setClip(fx.frames[k].x + baseX, fx.frames[k].y + camY, 12, 11);
                                        // The banner shows cell 0 for ticks 0-3, cell 1 for ticks
                                        // 4-7 and cell 0 again for ticks 8-11. Nothing is drawn
                                        // for ticks 12-19, and at tick 20 or more the tick wraps
                                        // to 0, so the cycle lasts about 21 paints. The tick is
                                        // shared by all frames of the sprite.
                                        if (fx.tick < 4) {
                                            spriteGfx.drawImage(bannerImage, fx.frames[k].x + baseX, fx.frames[k].y + camY, 0);
                                        } else if (fx.tick < 8) {
                                            spriteGfx.drawImage(bannerImage, fx.frames[k].x + baseX - 12, fx.frames[k].y + camY, 0);
                                        } else if (fx.tick < 12) {
                                            spriteGfx.drawImage(bannerImage, fx.frames[k].x + baseX, fx.frames[k].y + camY, 0);
                                        } else if (fx.tick >= 20) {
                                            fx.tick = 0;
                                        }
                                    } else if (fx.type < 200) {
                                        spriteGfx.setClip(fx.frames[k].x + baseX, fx.frames[k].y + camY, fx.frameWidth, fx.frameHeight);
                                        // A non-looping effect in this range draws the top-left
                                        // cell of its image and never animates.
                                        if (!fx.looping) {
                                            spriteGfx.drawImage(fx.image, fx.frames[k].x + baseX, fx.frames[k].y + camY, 0);
                                        } else {
                                            spriteGfx.drawImage(fx.image, fx.frames[k].x + baseX - (fx.frameWidth * (fx.tick % fx.frameCount)), fx.frames[k].y + camY, 0);
                                        }
                                    } else {
                                        spriteGfx.setClip(fx.frames[k].x + baseX, fx.frames[k].y + camY, fx.frameWidth, fx.frameHeight);
                                        if (fx.frames[k].speed > 0) {
                                            spriteGfx.drawImage(fx.image, fx.frames[k].x + baseX - (fx.frameWidth * (fx.tick % fx.frameCount)), fx.frames[k].y + camY, 0);
                                        } else {
                                            drawImageRegion(spriteGfx, fx.image, fx.frames[k].x + baseX - (fx.frameWidth * (fx.tick % fx.frameCount)), fx.frames[k].y + camY, 0);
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
                    // During auto-attack the screen flashes white on even battleRound values and
                    // black on odd ones. The flash is drawn over the world but before the actors,
                    // so the actors stay visible.
                    if (autoAttacking) {
                        graphics.setClip(0, 0, screenWidth,screenHeight);
                        if (battleRound % 2 == 0) {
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
                            depth[visible] = actors[idx].animY + actors[idx].height;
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
                   renderHud(graphics);
                    
                    // States 11 and 104 freeze the world: actors are drawn but not advanced, and a
                    // menu or text panel is drawn on top. The other play states advance the actors
                    // here, inside paint, so game logic runs at the paint rate.
                    if (gameState2 != 11 && gameState2 != 104) {
                        if (gameState2 == 30) {	
                            // For the first 20 rounds, every active, visible actor that has an
                            // attack box is forced into action 8. After that, frameDelay is set to
                            // 70 until round 60, and then the game moves to the results screen
                            // (106) and resets. battleRound is not increased in this branch.
                            if (battleRound < 20) {
                                for (int idx = 0; idx < actorCount; idx++) {
                                    if (actors[idx].active && !actors[idx].hidden && actors[idx].attackWidth > 0) {
                                        if (actors[idx].action != 8) {
                                            actors[idx].action = 8;
                                        }
                                    }
                                    actors[idx].advanceFrame();
                                }
                            } else if (battleRound < 60) {
                                GameCanvas.frameDelay = 70;
                                for (int idx = 0; idx < actorCount; idx++) {
                                    actors[idx].advanceFrame();
                                }
                            } else {
                                gameState2 = 106;
                                resetGame();
                                clearEffects();
                                comboCount = 0;
                            }
                        } else if (gameState2 == 13) {
                            if (battleRound < 50) {
                                ++battleRound;
                                graphics.setClip(0, 0, screenWidth,screenHeight);
                                graphics.setColor(0);
                                // The black bars grow by one pixel per paint from the top and the
                                // bottom. After 50 paints they are 50 pixels tall, and from there
                                // they stay fixed while the message is shown.
                                graphics.fillRect(0, 0, screenWidth, battleRound);
                                graphics.fillRect(0, screenHeight - battleRound, screenWidth, battleRound);
                            } else if (battleRound < 90) {
                                graphics.setClip(0, 0, screenWidth,screenHeight);
                                graphics.setColor(0);
                                graphics.fillRect(0, 0, screenWidth, 50);
                                graphics.fillRect(0, screenHeight - 50, screenWidth, 50);
                                graphics.setClip(0, 0, screenWidth,screenHeight);
                                graphics.setColor(16777215);
                                graphics.drawString("Nhi\u00eam vu\u0323 th\u00e2\u0301t ba\u0323i", screenWidth>>1, screenHeight>>1, 17);
                            } else if (battleRound < 120) {
                                // Between rounds 90 and 119 the state changes to 42, the fade
                                // screen. From round 90 on this branch does not increase
                                // battleRound itself.
                                gameState2 = 42;
                            }
                        } else if (gameState2 == 8) {
                            if (background== null) {
                                background= GameCanvas.loadImage("/continue.png");
                            }
                            if (frameImage == null) {
                                frameImage = GameCanvas.loadImage("/no.png");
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
                            animFrame2++;
                            graphics.drawImage(background, 0, screenHeight, 36);
                            graphics.drawImage(frameImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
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
                        if (gameState2 == 104) {
                            for (int idx = 0; idx < screenWidth; idx += 2) {
                                graphics.drawLine(idx, 0, idx, screenHeight);
                            }
                        }
                        graphics.fillRect(0, 0, screenWidth, 40);
                        graphics.fillRect(0, screenHeight - 40, screenWidth, 40);
                        if (gameState2 == 11) {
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
                                if (menuSelection != idx) {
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
                            if (menuBackground== null ) {
                               menuBackground= GameCanvas.loadImage("/sound.png");
                            }
                            if (buttonImage == null) {
                               buttonImage = GameCanvas.loadImage("/close.png");
                            }
                            if (panelImage == null) {
                                panelImage = GameCanvas.loadImage("/yes.png");
                            }
                            if (frameImage == null) {
                                frameImage = GameCanvas.loadImage("/no.png");
                            }
                            graphics.setColor(16777215);
                            if (menuSelection == 0) {
                                // Because of precedence, the y value is (40 - lineHeight) >> 1,
                                // which centres the caption in the 40-pixel top bar.
                                graphics.drawString("Ti\u00ea\u0301p tu\u0323c", screenWidth>>1, 40- lineHeight>>1, 17);
                            } else if (menuSelection == 1) {
                                graphics.drawString("Ca\u0300i \u0111\u0103\u0323t", screenWidth>>1, 40- lineHeight>>1, 17);
                                // currentMapId 1 shows the sound image and any other value shows
                                // the close image. The vertical offset is measured with
                                // menuBackground's height, so menuBackground must already be
                                // loaded.
                                graphics.drawImage(currentMapId== 1 ?menuBackground:buttonImage, screenWidth>>1, screenHeight - 20 - (40 - menuBackground.getHeight() >> 1), 17);
                            } else if (menuSelection == 2) {
                                graphics.drawString("Va\u0300o tr\u01a1\u0323 giu\u0301p", screenWidth>>1, 40- lineHeight>>1, 17);
                            } else if (menuSelection == 3) {
                                graphics.drawString("V\u00ea\u0300 Menu chi\u0301nh", screenWidth>>1, 40- lineHeight>>1, 17);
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
                            if (leftPressed) {
                                textScroll += 5;
                            }
                            drawScrollingText(graphics, dialogLines, 0, 0, screenWidth,screenHeight);
                        }
                       
                       
                   
                    
                    graphics.setClip(0, 0,screenWidth ,screenHeight);
                    if (gameState2 == 11 || gameState2 == 104) {
                      // Anchor 40 is BOTTOM | RIGHT, and anchor 36 further down is BOTTOM | LEFT.
                      // They put the two soft-key images in the screen corners.
                      graphics.drawImage(frameImage,  screenWidth,screenHeight, 40);
                    }
                    if (gameState2 != 104) {
                        graphics.drawImage(panelImage, 0, screenHeight, 36);
                    }
                }
                // The fade is drawn over the whole world frame and its panels, including the menu
                // in state 11.
                drawFadeTransition(graphics, 1);
                if (gameState2 == 6) {
                    // The combo count has priority over the bonus countdown, and neither is shown
                    // at 1 or below. The combo number slides right 5 pixels per paint and jumps
                    // back to -20 once it goes past 10.
                    if (comboCount > 1) {
                        offsetY += 5;
                        this.scrollPhase += 5;
                        if (offsetY > 10) {
                            offsetY = -20;
                        }
                        graphics.setColor(0);
                        graphics.setClip(0, 0, screenWidth,screenHeight);
                        int scrollPhase = this.scrollPhase;
                        graphics.drawImage(coinImage, 36, screenHeight - bossBar.getHeight(), 0);
                        // The width of one digit is the strip width divided by 10, so bonusDigits
                        // must hold exactly ten equal cells for the digits 0-9.
                        drawNumber(graphics, ""+comboCount, bonusDigits, offsetY, screenHeight - bonusDigits.getHeight(), bonusDigits.getWidth() / 10);             
                    } else if (bonusCountdown > 1) {
                            graphics.drawImage(coinImage, 36,screenHeight - bossBar.getHeight(), 0);
                            drawNumber(graphics, ""+bonusCountdown, bonusDigits, 0, screenHeight - bonusDigits.getHeight(), bonusDigits.getWidth() / 10);
                            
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
                graphics.setClip(screenWidth- effectImages[0].getWidth()>>1, (screenHeight-effectImages[0].getHeight()>>1)+(effectImages[0].getHeight() / 10 * animFrame)+4, effectImages[0].getWidth(), effectImages[0].getHeight());
                // A one-pixel-high bar shows the image a tenth at a time as animFrame goes from 0
                // to 10. The right copy grows from its left edge, and the left copy is clipped so
                // it grows toward its own right end.
                graphics.setClip(screenWidth-effectImages[0].getWidth(), screenHeight-30, (effectImages[0].getWidth() / 10 * animFrame), 1);
                graphics.drawImage(effectImages[0], screenWidth-effectImages[0].getWidth(), screenHeight-30, 0);
                graphics.setClip(effectImages[0].getWidth() - (effectImages[0].getWidth() / 10 * animFrame), screenHeight-30, effectImages[0].getWidth() / 10 * animFrame, 1);
                graphics.drawImage(effectImages[0], 0, screenHeight-30, 0);
                break;
            case 40:
                blinkTimer2++;
                if (numberImage == null) {
                   numberImage = GameCanvas.loadImage("/number1.png");
                }
                if (backgroundImage3 == null) {
                    backgroundImage3 = GameCanvas.loadImage("/red.png");
                }
               graphics.drawImage(backgroundImage3, 0, 0,0);
               // packedColor puts four values into one int, one per byte, with the most
               // significant byte first. It is worked out once, when the class is loaded. At that
               // point the static fields it uses must already have values, or they count as zero.
               Sprite.drawScreen(graphics,packedColor, 0, 0,screenWidth, screenHeight,false);
               graphics.setColor(255,255,255);
               graphics.drawString("X\u00ea\u0301p ha\u0323ng", screenWidth>>1, 2, 17);
                // While a name is being typed, the row counter2 shows the letters entered so far.
                // dirty and loaded count how many of the three letters are finished, and the
                // letter at the cursor blinks, showing on one paint out of every four. The other
                // rows show the letters saved in grid.
                if (editing) {
                    for (int i = 0; i < 3; i++) {
                        for (int j = 0; j < 5; j++) {
                             // Each name has three letters, stored in grid by column and then by
                             // row, and each value is an index into letters, so it must be between
                             // 0 and 25. The five rows match the five entries of highScores.
                             if(j!=counter2){
                                 graphics.drawString(""+letters[grid[i][j]], 65+ i * 12, 50+ j * 18,0);
                             }
                             else{
                                  if(!dirty){
                                         if (blinkTimer2 % 4 == 0) {
                                           graphics.drawString(""+letters[cursorLetter], 65, 50+counter2*18,0);
                                        }
                                  }
                                  else if(false==loaded){
                                         graphics.drawString(""+letters[grid[0][counter2]], 65, 50+counter2*18, 0);
                                        if (blinkTimer2% 4 == 0) {
                                           graphics.drawString(""+letters[cursorLetter], 77, 50+ counter2 * 18, 0);
                                        }
                                  }
                                    else if (false==isPaused) {
                                        graphics.drawString(""+letters[grid[0][counter2]], 65, 50+counter2*18,0);
                                      graphics.drawString(""+letters[grid[1][counter2]], 77, 50+ counter2*18,0);
                                        
                                     if (blinkTimer2 % 4 == 0) {
                                        graphics.drawString(""+letters[cursorLetter], 89, 50+ counter2 * 18, 0);
                                     }
                                    }

                             }
                            
                            drawNumber(graphics,""+highScores[j] , numberImage,111, 56 + j * 18, numberImage.getWidth() / 10);
                            graphics.setClip(0, 0,screenWidth,screenHeight);
                        }
                    }
                  graphics.drawString("Nh\u00e2\u0301n OK nh\u00e2\u0323p t\u00ean",screenWidth/2, screenHeight-20, 17);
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
                if (frameImage == null) {
                    frameImage = GameCanvas.loadImage("/no.png");
                }
                graphics.drawImage(frameImage, screenWidth,screenHeight,Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 42:
                drawFadeTransition(graphics, 0);
                break;
            case 43:
                drawFadeTransition(graphics, 1);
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
                    // Because of precedence, the y value is (screenHeight - height) >> 1, and
                    // anchor 17 is HCENTER | TOP, so the logo is centred.
                    graphics.drawImage(screenImage, screenWidth>>1, screenHeight-screenImage.getHeight()>>1, 17);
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
                graphics.drawString("Xa\u0301c nh\u00e2\u0323n thoa\u0301t?", screenWidth>>1, screenHeight>>1, 17);
                graphics.drawString("Co\u0301", 5, screenHeight - 30, 0);
                graphics.drawString("Kh\u00f4ng",screenWidth-5,screenHeight - 30, 24);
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
                    graphics.drawImage(screenImage, screenWidth>>1, screenHeight-screenImage.getHeight()>>1, 17);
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
                graphics.drawString("Tr\u01a1\u0309 v\u00ea\u0300 Menu?", screenWidth>>1, screenHeight>>1, 17);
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
                    graphics.drawImage(screenImage, screenWidth>>1, screenHeight-screenImage.getHeight()>>1, 17);
                }
                graphics.setColor(-1);
                drawCenteredLines(graphics, screenWidth, screenHeight, wrapText("Nhi\u00ea\u0300u \u0111i\u00ea\u0300u thu\u0301 vi\u0323 h\u01a1n\nHa\u0303y va\u0300o m.gamezone.example",screenWidth-20,textFont,(char)10));
                graphics.drawString("Xa\u0301c \u0111i\u0323nh", 2, screenHeight - 5, 36);
                graphics.drawString("Thoa\u0301t", screenWidth - 2, screenHeight - 5, 40);
                break;
            case 85:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth,screenHeight);
                graphics.setColor(-1);
                graphics.drawString("Ta\u0323m ng\u01b0ng", screenWidth>>1, screenHeight>>1, 17);
                graphics.drawString("Quay la\u0323i", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 88:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth,screenHeight);
                graphics.setColor(-1);
                graphics.drawString("L\u01b0u ti\u00ea\u0301n \u0111\u00f4\u0323?", screenWidth>>1, screenHeight>>1, 17);
                graphics.drawString("Co\u0301", 2, screenHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawString("Kh\u00f4ng", screenWidth - 2, screenHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 101:
               if (fadeImage != null) {                  
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, screenWidth, screenHeight);
                    drawWaveBanner(graphics, fadeImage);
                }
               break;
        
            case 102:
                if (menuBackground == null) {
                    menuBackground = GameCanvas.loadImage("/sound.png");
                }
                if (panelImage == null) {
                    panelImage = GameCanvas.loadImage("/yes.png");
                }
                if (frameImage == null) {
                    frameImage = GameCanvas.loadImage("/no.png");
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(menuBackground, screenWidth>>1, screenHeight- menuBackground.getHeight() >> 1, 17);
                graphics.setColor(16777215);
                graphics.drawString("M\u01a1\u0309 \u00e2m thanh?", screenWidth>>1, (screenHeight- menuBackground.getHeight() >> 1) +menuBackground.getHeight() + 10, 17);
                graphics.drawImage(panelImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(frameImage,  screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 103:
                if (menuBackground == null) {
                    menuBackground = GameCanvas.loadImage("/sound.png");
                }
                if (buttonImage == null) {
                    buttonImage = GameCanvas.loadImage("/close.png");
                }
                if (panelImage == null) {
                    panelImage = GameCanvas.loadImage("/yes.png");
                }
                if (frameImage == null) {
                    frameImage = GameCanvas.loadImage("/no.png");
                }
                graphics.drawImage(backgroundImage3, 0, 0, 0);
                Sprite.drawScreen(graphics,packedColor, 0, 0,screenWidth, screenHeight,false);
                if (currentMapId == 1) {
                    graphics.drawImage(menuBackground, screenWidth>>1, screenHeight - menuBackground.getHeight() >> 1, 17);
                } else {
                    graphics.drawImage(buttonImage, screenWidth>>1, screenHeight - menuBackground.getHeight() >> 1, 17);
                }
                graphics.drawImage(panelImage, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
                graphics.drawImage(frameImage,  screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            case 106: if (backgroundImage3 == null ) {
                    backgroundImage3 = GameCanvas.loadImage("/red.png");
                }               
                graphics.drawImage(backgroundImage3, 0, 0, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(characterImages[0], 6, 12, 0);
                graphics.drawImage(barImages[0], 6 + characterImages[0].getWidth(), 17, 0);
                // player.maxY picks which disImages entry is drawn, so it must be a valid index
                // into disImages.
                graphics.drawImage(disImages[player.maxY], 21,  17+ barImages[0].getHeight(), 0);
                graphics.drawImage(equalsImage, 6 + disImages[0].getWidth() + 22, 19 + barImages[0].getHeight(), 0);
               drawNumber(graphics, "" + player.minY,numberImage,6 + disImages[0].getWidth()+32,17+barImages[0].getHeight(), numberImage.getWidth()/10);
               drawNumber(graphics, "" + player.counter,numberImage,30,1,numberImage.getWidth()/10);
               // The bar is 65 pixels at full value. With initX = 30 and initY = 60 the clip is 32
               // pixels wide. initY and maxX must not be zero, or the division fails.
               graphics.setClip(6 + characterImages[0].getWidth(),17, player.initX * 65 / player.initY, 7);
               graphics.drawImage(barImages[1],6 + characterImages[0].getWidth(),17,0);
               graphics.setClip(6 + characterImages[0].getWidth(), 24, player.minX * 65 / player.maxX, 7);
               graphics.drawImage(barImages[1],6 + characterImages[0].getWidth(),17,0);
             int charW = cjkCharWidth ;
           int height = smallFont.getHeight();
               String[] labels = { "S.ma\u0323ng th\u01b0\u01a1\u0309ng", "Kim c\u01b0\u01a1ng th\u01b0\u01a1\u0309ng", "Th\u01b0\u01a1\u0309ng li\u00ean ki\u0301ch", "Li\u00ean ki\u0301ch", "T\u00f4\u0309ng" };              
               // The score rows, worked out: the first is initX * 1000 / initY, the second is
               // spawnDelay * 300, the third is animY * 100, and the fourth is (animX / 5) * 500
               // using integer division. For example, animX = 12 gives 2 * 500 = 1000. The last
               // row is the sum of the first four.
               int[] scores = { player.initX * 1000 / player.initY,player.spawnDelay* 300,  animY*100, animX / 5* 500,0 };
                              scores[4]=scores[0]+scores[1]+scores[2]+scores[3];
               graphics.setColor(16777215);
                for (int row = 0; row < labels.length; row++) {
                    graphics.setClip(0, 0, screenWidth, screenHeight);                  
                   graphics.drawString(labels[row], 12, 65+ row*height, 0);
                   // The numbers start at a fixed x, seven wide-character widths in, so all of
                   // them line up after the labels.
                   drawNumber(graphics, "" + scores[row],numberImage, 12 + charW * 7, 65+row*height, numberImage.getWidth()/10);
                }
                break;
            case 105:
                if (headerImage == null) {
                    headerImage = GameCanvas.loadImage("/story.png");
                }
                if (background == null) {
                    background = GameCanvas.loadImage("/continue.png");
                }
                if (frameImage == null) {
                    frameImage = GameCanvas.loadImage("/no.png");
                }
                graphics.setColor(25,25,25);
                graphics.fillRect(0,0, screenWidth,screenHeight);
                graphics.drawImage(headerImage,0, 0, 0);
                graphics.setClip(0, 0, screenWidth,screenHeight);
                graphics.setColor(5459527);
                graphics.setColor(255,255,255);
                // Same indexing rule as in state 8: dialogLineCount must be between 1 and the
                // number of lines.
                graphics.drawString(dialogLines[dialogLines.length-dialogLineCount], 5, screenHeight-50, 0);
                graphics.drawImage(background, 0, screenHeight, 36);
                graphics.drawImage(frameImage, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                break;
           case 109:
                if (frameImage == null ) {
                    frameImage = GameCanvas.loadImage("/no.png");
                }
                if (backgroundImage3 == null) {
                   backgroundImage3 = GameCanvas.loadImage("/red.png");
                }
                graphics.drawImage(backgroundImage3, 0, 0, 0);
               drawScrollingText(graphics, dialogLines, 0, 0, screenWidth,screenHeight);
                graphics.drawImage(frameImage, screenWidth,screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
                // On this screen only the down key scrolls, one pixel per paint.
                if (downPressed) {
                    textScroll--;
                }
                break;
        }
     frameReady = 1;
    }

  
}
