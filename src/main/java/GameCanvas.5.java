import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    private int tick = 0;
    private static boolean busy;
    private static Image cursorImage;
    private byte dialogIndex2;
    private int animFrame2;
    private RecordStore recordStore;
    private boolean dirty;
    private static Player[] musicPlayers;
    private static byte gameState2;
    public static int screenWidth;
    public static int screenHeight;
    static Character player;
    private static Character[] actors;
    private int mapWidth;
    private int mapHeight;
    private int tileWidth;
    private int tileHeight;
    private static int battleRound;
    private static String[] dialogLines;
    public static LabeledValue[] actors2;
    static int dialogLineCount;

    /**
     * Per-tick update for one actor, dispatched on sprite.kind; hidden or inactive actors are
     * skipped, and kinds other than 1, 2, 3, 7, 8 and 9 do nothing.
     */
    private void updateActor(Character sprite) {
        if (!sprite.hidden && sprite.active) {
            switch (sprite.kind) {
                case 1:
                case 3:
                    // An actor in action 9 moves to action 10 while the player is in action 7;
                    // this runs before the animDone check, so it applies even on the tick an
                    // animation finishes.
                    if (sprite.action == 9 && player.action == 7) {
                        sprite.setAction(10);
                    }
                    // A finished animation is handled once: the sprite picks its follow-up action,
                    // turns to face by facingDir, and animDone is cleared so the next tick starts
                    // fresh.
                    if (sprite.animDone) {
                        // Action 8 ending hides the sprite, after which actors2[2].value decides
                        // which actors are activated next; actors[1] to actors[6] must exist for
                        // these lookups.
                        if (sprite.action == 8) {
                            sprite.hidden = true;
                            sprite.dead = false;
                            // With value 0, 1 or 7 the battle ends once actors 1 to 6 are all
                            // hidden: the player returns to action 0, gameState2 becomes 4 and
                            // battleRound is reset. The early return also skips spawnEffect for
                            // the sprite that hid last.
                            if (actors2[2].value == 0) {
                                // every actor is gone: reset the player and switch state
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                        && actors[6].hidden) {
                                    player.setAction(0);
                                    gameState2 = 4;
                                    battleRound = 0;
                                    return;
                                }
                                // Hiding the actor in slot 2 activates slots 3 and 4, and slot 4
                                // activates 5 and 6, so the group is brought in stage by stage;
                                // the active checks only avoid rewriting a value that is already
                                // true.
                                if (sprite.slot == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (sprite.slot == 4) {
                                    if (!actors[5].active) {
                                        actors[5].active = true;
                                    }
                                    if (!actors[6].active) {
                                        actors[6].active = true;
                                    }
                                }
                            } else if (actors2[2].value == 1) {
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                        && actors[6].hidden) {
                                    player.setAction(0);
                                    gameState2 = 4;
                                    battleRound = 0;
                                    return;
                                }
                                if (sprite.slot == 2) {
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (sprite.slot == 4) {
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
                            } else if (actors2[2].value == 2) {
                                if (gameState2 != 30) {
                                    if (sprite.slot == 2) {
                                        if (!actors[3].active) {
                                            actors[3].active = true;
                                        }
                                    } else if (sprite.slot == 3 && !actors[4].active) {
                                        actors[4].active = true;
                                    }
                                }
                            } else if (actors2[2].value == 7) {
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                        && actors[6].hidden) {
                                    player.setAction(0);
                                    gameState2 = 4;
                                    battleRound = 0;
                                    return;
                                }
                                if (sprite.slot == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (sprite.slot == 4) {
                                    if (!actors[5].active) {
                                        actors[5].active = true;
                                    }
                                    if (!actors[6].active) {
                                        actors[6].active = true;
                                    }
                                }
                            } else if (actors2[2].value == 9 && gameState2 != 30) {
                                if (sprite.slot == 1) {
                                    if (!actors[2].active) {
                                        actors[2].active = true;
                                    }
                                } else if (sprite.slot == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (sprite.slot == 3) {
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                } else if (sprite.slot == 4) {
                                    if (!actors[5].active) {
                                        actors[5].active = true;
                                    }
                                    if (!actors[6].active) {
                                        actors[6].active = true;
                                    }
                                }
                            }
                            // A negative lockedTarget means none; otherwise an effect is spawned
                            // for that target when the sprite is removed.
                            if (sprite.lockedTarget >= 0) {
                                this.spawnEffect(sprite.lockedTarget, sprite);
                            }
                        } else if (sprite.action == 7) {
                            sprite.setAction(3);
                        } else if (sprite.action != 9) {
                            sprite.setAction(0);
                            sprite.stopped = false;
                        }
                        // Facing is set opposite to the movement branches below: facingDir 1 gives
                        // state 4 here, while in the movement branches facingDir -1 gives state 4.
                        sprite.state = sprite.facingDir == 1 ? (byte) 4 : (byte) 3;
                        sprite.animDone = false;
                        return;
                    }
                    // For kinds 1 and 3, action 4 moves by sprite.move with step 3, but only when
                    // the sprite stays at least two sprite widths from the left map edge, its
                    // right edge stays inside the map, and canMoveSprite allows it.
                    if (sprite.action == 4 && sprite.frameIndex > 0 && !sprite.animDone) {
                        if (sprite.posX >= 2 * sprite.spriteW && sprite.posX + sprite.spriteW < this.mapWidth * this.tileWidth && this.canMoveSprite(sprite)) {
                            sprite.move(sprite.state, 0, 0, screenWidth, screenHeight, 3);
                            return;
                        }
                        return;
                    }
                    // Actions 7 and 8 with frameIndex in 1..4 and the animation still running skip
                    // this block and fall through to the step taken after it.
                    if (sprite.action != 7 && sprite.action != 8 || sprite.frameIndex <= 0 || sprite.frameIndex >= 5 || sprite.animDone) {
                        if (sprite.action == 11 && sprite.frameIndex > 0 && sprite.frameIndex < 5 && !sprite.animDone) {
                            sprite.state = 2;
                            // The map extent in pixels is mapWidth * tileWidth by mapHeight *
                            // tileHeight; half the sprite width counts against the right edge and
                            // the full height against the bottom.
                            if (sprite.posX >= 0 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) < this.mapWidth * this.tileWidth && sprite.posY + sprite.spriteH < this.mapHeight * this.tileHeight) {
                                this.stepSprite(sprite);
                                return;
                            }
                            return;
                        }
                        // The sprite is pushed while the player is in action 10 past frame 5 and
                        // busy is set. Kinds 1 and 3 have no upper frame limit here; the other
                        // kinds stop at frame 14.
                        if (player.action == 10 && player.frameIndex > 5 && busy && sprite.stopped) {
                            sprite.state = sprite.facingDir == -1 ? (byte) 4 : (byte) 3;
                            if (sprite.posX >= 0 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) < this.mapWidth * this.tileWidth && sprite.posY + sprite.spriteH < this.mapHeight * this.tileHeight) {
                                this.stepSprite(sprite);
                                return;
                            }
                        }
                        return;
                    }
                    sprite.state = sprite.facingDir == -1 ? (byte) 4 : (byte) 3;
                    if (sprite.posX >= 2 * sprite.spriteW && sprite.posX + sprite.spriteW < this.mapWidth * this.tileWidth && this.canMoveSprite(sprite)) {
                        // Breaks out of the switch so the shared stepSprite call after it moves
                        // the sprite; the other kinds call stepSprite inline instead.
                        break;
                    }
                    return;
                case 2:
                    if (sprite.action == 9 && player.action == 7) {
                        sprite.setAction(10);
                    }
                    if (sprite.animDone) {
                        if (sprite.action == 8) {
                            sprite.hidden = true;
                            sprite.dead = false;
                            if (actors2[2].value == 3) {
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                        && actors[6].hidden) {
                                    player.setAction(0);
                                    gameState2 = 4;
                                    battleRound = 0;
                                    return;
                                }
                                if (gameState2 != 30) {
                                    if (sprite.slot == 2) {
                                        if (!actors[3].active) {
                                            actors[3].active = true;
                                        }
                                        if (!actors[4].active) {
                                            actors[4].active = true;
                                        }
                                    } else if (sprite.slot == 4) {
                                        if (!actors[5].active) {
                                            actors[5].active = true;
                                        }
                                        if (!actors[6].active) {
                                            actors[6].active = true;
                                        }
                                    }
                                }
                            } else if (actors2[2].value == 4) {
                                // Values 4 and 8 check only actors 1 to 4, so the battle can end
                                // while slots 5 and 6 are still showing.
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden) {
                                    player.setAction(0);
                                    gameState2 = 4;
                                    battleRound = 0;
                                    return;
                                }
                                if (sprite.slot == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                }
                            } else if (actors2[2].value == 5) {
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden && actors[5].hidden
                                        && actors[6].hidden) {
                                    player.setAction(0);
                                    gameState2 = 4;
                                    battleRound = 0;
                                    return;
                                }
                                if (gameState2 != 30) {
                                    if (sprite.slot == 2) {
                                        if (!actors[3].active) {
                                            actors[3].active = true;
                                        }
                                        if (!actors[4].active) {
                                            actors[4].active = true;
                                        }
                                    } else if (sprite.slot == 4) {
                                        if (!actors[5].active) {
                                            actors[5].active = true;
                                        }
                                        if (!actors[6].active) {
                                            actors[6].active = true;
                                        }
                                    }
                                }
                            } else if (actors2[2].value == 6) {
                                if (gameState2 != 30) {
                                    if (sprite.slot == 2) {
                                        if (!actors[3].active) {
                                            actors[3].active = true;
                                        }
                                    } else if (sprite.slot == 3) {
                                        if (!actors[4].active) {
                                            actors[4].active = true;
                                        }
                                    } else if (sprite.slot == 4 && !actors[5].active) {
                                        actors[5].active = true;
                                    }
                                }
                            } else if (actors2[2].value == 8) {
                                if (actors[1].hidden && actors[2].hidden && actors[3].hidden && actors[4].hidden) {
                                    player.setAction(0);
                                    gameState2 = 4;
                                    battleRound = 0;
                                    return;
                                }
                                if (sprite.slot == 2) {
                                    if (!actors[3].active) {
                                        actors[3].active = true;
                                    }
                                    if (!actors[4].active) {
                                        actors[4].active = true;
                                    }
                                }
                            }
                            if (sprite.lockedTarget >= 0) {
                                this.spawnEffect(sprite.lockedTarget, sprite);
                            }
                        } else if (sprite.action == 7) {
                            sprite.setAction(3);
                        } else if (sprite.action != 9) {
                            sprite.setAction(0);
                            sprite.stopped = false;
                        }
                        // After action 10 the sprite moves back 72 pixels against facingDir if
                        // room allows. Example: posX 100 and facingDir 1 gives posX 28. prevAction
                        // is cleared either way, so this is done only once.
                        if (sprite.prevAction == 10) {
                            if (sprite.posX >= 72 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) - 72 < this.mapWidth * this.tileWidth) {
                                sprite.posX -= sprite.facingDir * 72;
                            }
                            sprite.prevAction = 0;
                        }
                        sprite.state = sprite.facingDir == 1 ? (byte) 4 : (byte) 3;
                        sprite.animDone = false;
                        return;
                    }
                    // Kind 2 does not move during action 4.
                    if (sprite.action == 4 && sprite.frameIndex > 0 && !sprite.animDone) {
                        return;
                    }
                    // Kind 2 also accepts action 11 in the frame 1..4 window, but the action 11
                    // test just below catches it first.
                    if (sprite.action != 7 && sprite.action != 8 && sprite.action != 11 || sprite.frameIndex <= 0 || sprite.frameIndex >= 5 || sprite.animDone) {
                        if (sprite.action == 11 && sprite.frameIndex > 0 && sprite.frameIndex < 5 && !sprite.animDone) {
                            sprite.state = 2;
                            if (sprite.posX >= 0 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) < this.mapWidth * this.tileWidth && sprite.posY + sprite.spriteH < this.mapHeight * this.tileHeight) {
                                this.stepSprite(sprite);
                                return;
                            }
                            return;
                        }
                        if (player.action == 10 && player.frameIndex > 5 && player.frameIndex < 15 && busy && sprite.stopped) {
                            sprite.state = sprite.facingDir == -1 ? (byte) 4 : (byte) 3;
                            if (sprite.posX >= 0 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) < this.mapWidth * this.tileWidth && sprite.posY + sprite.spriteH < this.mapHeight * this.tileHeight) {
                                this.stepSprite(sprite);
                                return;
                            }
                        }
                        return;
                    }
                    sprite.state = sprite.facingDir == -1 ? (byte) 4 : (byte) 3;
                    if (sprite.posX >= 0 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) < this.mapWidth * this.tileWidth && sprite.posY + sprite.spriteH < this.mapHeight * this.tileHeight) {
                        this.stepSprite(sprite);
                        return;
                    }
                    return;
                case 7:
                    if (sprite.animDone) {
                        if (sprite.action == 8) {
                            sprite.hidden = true;
                            sprite.dead = false;
                        } else if (sprite.action == 7) {
                            // For kinds 7 and 8, action 7 ending switches to action 4 and
                            // activates actors[2].
                            sprite.setAction(4);
                            if (!actors[2].active) {
                                actors[2].active = true;
                            }
                        } else {
                            sprite.setAction(0);
                            sprite.stopped = false;
                        }
                        sprite.state = sprite.facingDir == 1 ? (byte) 4 : (byte) 3;
                        sprite.animDone = false;
                        return;
                    }
                    if (sprite.action != 7 && sprite.action != 8 || sprite.frameIndex <= 0 || sprite.frameIndex >= 5 || sprite.animDone) {
                        // For kind 7, action 11 at frameIndex 4 opens the dialog: it wraps
                        // dialogTexts[0] to screenWidth - 35 pixels, sets gameState2 to 8, and
                        // marks the animation done so the next tick takes the animDone path.
                        if (sprite.action == 11 && sprite.frameIndex > 0 && sprite.frameIndex < 7) {
                            if (sprite.frameIndex == 4) {
                                // start the dialog with the first text
                                this.dialogIndex2 = 0;
                                this.animFrame2 = 0;
                                dialogLines = wrapText(dialogTexts[0], screenWidth - 35);
                                dialogLineCount = dialogLines.length;
                                gameState2 = 8;
                                sprite.animDone = true;
                            }
                            sprite.state = 2;
                            if (sprite.posX >= 0 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) < this.mapWidth * this.tileWidth && sprite.posY + sprite.spriteH < this.mapHeight * this.tileHeight) {
                                this.stepSprite(sprite);
                                return;
                            }
                            return;
                        }
                        if (player.action == 10 && player.frameIndex > 5 && player.frameIndex < 15 && busy && sprite.stopped) {
                            sprite.state = sprite.facingDir == -1 ? (byte) 4 : (byte) 3;
                            if (sprite.posX >= 0 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) < this.mapWidth * this.tileWidth && sprite.posY + sprite.spriteH < this.mapHeight * this.tileHeight) {
                                this.stepSprite(sprite);
                                return;
                            }
                        }
                        return;
                    }
                    sprite.state = sprite.facingDir == -1 ? (byte) 4 : (byte) 3;
                    if (sprite.posX >= 2 * sprite.spriteW && sprite.posX + sprite.spriteW < this.mapWidth * this.tileWidth) {
                        this.stepSprite(sprite);
                        return;
                    }
                    return;
                case 8:
                    if (sprite.animDone) {
                        if (sprite.action == 8) {
                            sprite.hidden = true;
                            sprite.dead = false;
                        } else if (sprite.action == 7) {
                            sprite.setAction(4);
                            if (!actors[2].active) {
                                actors[2].active = true;
                            }
                        } else {
                            // Kind 8 keeps action 2 running when its animation ends instead of
                            // resetting it to 0.
                            if (sprite.action != 2) {
                                sprite.setAction(0);
                            }
                            sprite.stopped = false;
                        }
                        sprite.state = sprite.facingDir == 1 ? (byte) 4 : (byte) 3;
                        sprite.animDone = false;
                        return;
                    }
                    if (sprite.action != 7 && sprite.action != 8 || sprite.frameIndex <= 0 || sprite.frameIndex >= 5 || sprite.animDone) {
                        // Kind 8 opens the dialog on action 9 at frame 5, unlike kind 7, which
                        // uses action 11 at frame 4.
                        if (sprite.action == 9 && sprite.frameIndex > 0 && sprite.frameIndex < 7) {
                            if (sprite.frameIndex == 5) {
                                this.dialogIndex2 = 0;
                                this.animFrame2 = 0;
                                dialogLines = wrapText(dialogTexts[0], screenWidth - 35);
                                dialogLineCount = dialogLines.length;
                                gameState2 = 8;
                                sprite.animDone = true;
                            }
                            sprite.state = 2;
                            if (sprite.posX >= 0 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) < this.mapWidth * this.tileWidth && sprite.posY + sprite.spriteH < this.mapHeight * this.tileHeight) {
                                this.stepSprite(sprite);
                                return;
                            }
                            return;
                        }
                        if (player.action == 10 && busy && player.frameIndex > 5 && player.frameIndex < 15 && sprite.stopped) {
                            sprite.state = sprite.facingDir == -1 ? (byte) 4 : (byte) 3;
                            if (sprite.posX >= 0 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) < this.mapWidth * this.tileWidth && sprite.posY + sprite.spriteH < this.mapHeight * this.tileHeight) {
                                this.stepSprite(sprite);
                                return;
                            }
                        }
                        return;
                    }
                    sprite.state = sprite.facingDir == -1 ? (byte) 4 : (byte) 3;
                    if (sprite.posX >= 2 * sprite.spriteW && sprite.posX + sprite.spriteW < this.mapWidth * this.tileWidth) {
                        this.stepSprite(sprite);
                        return;
                    }
                    return;
                case 9:
                    if (sprite.animDone) {
                        if (sprite.action == 8) {
                            sprite.hidden = true;
                            sprite.dead = false;
                        } else if (sprite.action == 7) {
                            sprite.setAction(3);
                        } else if (sprite.action != 9) {
                            sprite.setAction(0);
                            sprite.stopped = false;
                        }
                        sprite.state = sprite.facingDir == 1 ? (byte) 4 : (byte) 3;
                        sprite.animDone = false;
                        return;
                    }
                    // Kind 9 does not check animDone here, since a finished animation has already
                    // returned above.
                    if (sprite.action != 7 && sprite.action != 8 || sprite.frameIndex <= 0 || sprite.frameIndex >= 5) {
                        if (sprite.action == 11 && sprite.frameIndex > 0 && sprite.frameIndex < 5) {
                            sprite.state = 2;
                            if (sprite.posX >= 0 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) < this.mapWidth * this.tileWidth && sprite.posY + sprite.spriteH < this.mapHeight * this.tileHeight) {
                                this.stepSprite(sprite);
                            }
                            // Kind 9 steps the sprite before it tests the dialog frame, so the
                            // movement still happens on the tick the dialog opens.
                            if (sprite.frameIndex == 4) {
                                this.dialogIndex2 = 0;
                                this.animFrame2 = 0;
                                dialogLines = wrapText(dialogTexts[0], screenWidth - 35);
                                dialogLineCount = dialogLines.length;
                                gameState2 = 8;
                                sprite.animDone = true;
                                return;
                            }
                            return;
                        }
                        if (player.action == 10 && busy && player.frameIndex > 5 && player.frameIndex < 15 && sprite.stopped) {
                            sprite.state = sprite.facingDir == -1 ? (byte) 4 : (byte) 3;
                            if (sprite.posX >= 0 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) < this.mapWidth * this.tileWidth && sprite.posY + sprite.spriteH < this.mapHeight * this.tileHeight) {
                                // Leaves the switch so the shared stepSprite call below runs; kind
                                // 9 is the only kind that reaches it from this branch.
                                break;
                            }
                        }
                        return;
                    }
                    sprite.state = sprite.facingDir == -1 ? (byte) 4 : (byte) 3;
                    if (sprite.posX >= 0 && sprite.posY >= 0 && sprite.posX + (sprite.spriteW >> 1) < this.mapWidth * this.tileWidth && sprite.posY + sprite.spriteH < this.mapHeight * this.tileHeight) {
                        this.stepSprite(sprite);
                        return;
                    }
                    return;
                default:
                    return;
            }
            // Only reached by a break: from kinds 1 and 3 after the bounds and canMoveSprite check
            // passes, and from kind 9 when the player is in action 10 with frameIndex in 6..14,
            // busy is set and the sprite is stopped and inside the map.
            this.stepSprite(sprite);
            return;
        }
    }
}
