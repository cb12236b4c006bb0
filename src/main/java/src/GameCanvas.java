import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private Image screenImage;
    private int tick = 0;
    public static int[] keyStates;
    private static int blueBits  = 24;
    private static boolean paused;
    private int[] buffer;
    private byte gameState;
    private static boolean busy;
    public static Image backgroundImage; 
    private static int elapsed = 0;
    private int cursorLetter;
    private boolean dirty;
    private boolean loaded;
    private byte blinkState;
    private static int cjkCharWidth;
    private static int frameDelay;
    public static int screenWidth;
    static Character player;
    private static int actorCount;
    private static Character[] actors;
    private int mapHeight;
    private int tileHeight;
    private int dataPos;

    // Enemy AI for one frame: turns the actor towards the player, then steps its state machine by kind.
    private void updateActor2(Character actor) {
        // Actors that are hidden, inactive or have a non-positive initX get no AI step this frame,
        // not even the facing update.
        if (actor.hidden || actor.initX <= 0 || !actor.active) {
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
        // Each kind runs its own state machine in `reserved`, and `extra` counts the frames spent
        // in the current state. setState clears `extra`, so every count starts at 0 on entry.
        switch (actor.kind) {
            // Kind 1 is a melee chaser that waits its turn. It uses the shared `attacking` and
            // `dead` flags and the other actors to decide whether to approach.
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
                // `dead` starts true and is cleared if any other active actor, other than kind 7,
                // already has `dead` set. At most one non-kind-7 actor therefore holds it after a
                // full pass.
                actor.dead = true;
                for (int idx = 1; idx < actorCount; idx++) {
                    if (actors[idx].active && actors[idx].slot != actor.slot && actors[idx].kind != 7 && actors[idx].dead) {
                        actor.dead = false;
                        break;
                    }
                }
                // Only the actor holding `dead` runs the full approach-and-strike states. The
                // others circle and react to proximity further down.
                if (actor.dead) {
                    if (actor.attacking) {
                        // When facing the same way as the player, the actor is behind the player.
                        // It first lines up vertically within 7 units, then closes horizontally.
                        if (actor.facing == player.facing) {
                            // A vertical gap over 7 moves the actor one step toward the player's
                            // posY and ends this frame.
                            if (Math.abs(actor.posY - player.posY) > 7) {
                                if (actor.posY - player.posY < 0) {
                                    moveSouth(actor);
                                } else {
                                    moveNorth(actor);
                                }
                                return;
                            }
                            startHorizontalMove(actor);
                            // Within 30 units of frontX, it enters state 8, the strike windup,
                            // checked after this frame's horizontal step.
                            if (Math.abs(actor.frontX - player.frontX) < 30) {
                                setState(actor, 8);
                            }
                            actor.attacking = false;
                            return;
                        } else {
                            // If it faces away and is still on screen (0..screenWidth), it backs
                            // off. Once off screen, it goes idle and stops attacking.
                            if (actor.screenX <= screenWidth && actor.screenX >= 0) {
                                startReverseMove(actor);
                                return;
                            }
                            if (actor.action != 0) {
                                actor.setAction(0);
                            }
                            actor.attacking = false;
                            return;
                        }
                    } else if (!actor.stopped && actor.action != 9 && actor.action != 4) {
                        switch (actor.reserved) {
                            default: {
                                break;
                            }
                            // State 8 holds action 3 for three frames (extra 1, 2, 3) and moves to
                            // state 4 when extra exceeds 2.
                            case 8: {
                                if (actor.action != 3) {
                                    actor.setAction(3);
                                }
                                if (++actor.extra > 2) {
                                    setState(actor, 4);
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
                                if (++actor.extra > 4) {
                                    setState(actor, 3);
                                    return;
                                }
                                break;
                            }
                            // State 4 backs off for frames 1..9. On frame 10 it calls
                            // setSpriteState once, and on frame 11 it moves to state 3.
                            case 4: {
                                if (++actor.extra < 10) {
                                    startReverseMove(actor);
                                    return;
                                }
                                if (actor.extra < 11) {
                                    setSpriteState(actor);
                                    return;
                                }
                                setState(actor, 3);
                                return;
                            }
                            // State 3 steers vertically for the first 19 frames but always steps
                            // horizontally. Because it ends by changing state every frame, it
                            // lasts exactly one frame.
                            case 3: {
                                if (++actor.extra < 20) {
                                    if (actor.posY - player.posY < 0) {
                                        moveSouth(actor);
                                    } else {
                                        moveNorth(actor);
                                    }
                                }
                                startHorizontalMove(actor);
                                // Both the horizontal (< 30) and the vertical (< 7) gap must be
                                // small to strike. Otherwise it goes to state 2.
                                if (Math.abs(actor.frontX - player.frontX) < 30 && Math.abs(actor.posY - player.posY) < 7) {
                                    setState(actor, 8);
                                    return;
                                }
                                setState(actor, 2);
                                return;
                            }
                            // State 2 chases for up to 19 frames. Vertical alignment takes
                            // priority over the horizontal step. On frame 20 it falls back to
                            // state 3.
                            case 2: {
                                if (++actor.extra < 20) {
                                    if (Math.abs(actor.posY - player.posY) > 7) {
                                        if (actor.posY - player.posY < 0) {
                                            moveSouth(actor);
                                        } else {
                                            moveNorth(actor);
                                        }
                                        return;
                                    }
                                    startHorizontalMove(actor);
                                    if (Math.abs(actor.frontX - player.frontX) < 30) {
                                        setState(actor, 8);
                                        return;
                                    }
                                    break;
                                }
                                else {
                                    setState(actor, 3);
                                    return;
                                }
                            }
                            // State 1 idles on action 0 for five frames and then enters state 2.
                            case 1: {
                                if (actor.action != 0) {
                                    actor.setAction(0);
                                }
                                if (++actor.extra > 4) {
                                    setState(actor, 2);
                                    return;
                                }
                                break;
                            }
                            // State 0 waits six frames (extra > 5) before going to state 1.
                            case 0: {
                                if (++actor.extra > 5) {
                                    setState(actor, 1);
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
                                moveSouth(actor);
                            } else {
                                moveNorth(actor);
                            }
                        } else {
                            startHorizontalMove(actor);
                            if (Math.abs(actor.frontX - player.frontX) < 30) {
                                setState(actor, 8);
                                // `attacking` is cleared only when a strike starts or the actor
                                // goes off screen, so the approach repeats every frame until then.
                                actor.attacking = false;
                                return;
                            }
                        }
                    } else if (actor.screenX <= screenWidth && actor.screenX >= 0) {
                        startReverseMove(actor);
                    } else {
                        if (actor.action != 0) {
                            actor.setAction(0);
                        }
                        actor.attacking = false;
                    }
                } else {
                    // This is the circling loop for actors that are not the `dead` holder. State 2
                    // here backs away rather than closing in.
                    if (!actor.stopped && actor.action != 9 && actor.action != 4) {
                        switch (actor.reserved) {
                            default: {
                                break;
                            }
                            case 8: {
                                if (actor.action != 3) {
                                    actor.setAction(3);
                                }
                                if (++actor.extra > 2) {
                                    setState(actor, 4);
                                    break;
                                }
                                break;
                            }
                            // Same timing as state 4 above, but it ends in break, so the proximity
                            // check below still runs on every frame of it.
                            case 4: {
                                if (++actor.extra < 10) {
                                    startReverseMove(actor);
                                    break;
                                }
                                if (actor.extra < 11) {
                                    setSpriteState(actor);
                                    break;
                                }
                                setState(actor, 3);
                                break;
                            }
                            // Here state 3 lasts up to 19 frames and then drops to idle state 1
                            // rather than chasing.
                            case 3: {
                                if (++actor.extra < 20) {
                                    if (actor.posY - player.posY < 0) {
                                        moveSouth(actor);
                                    } else {
                                        moveNorth(actor);
                                    }
                                    startHorizontalMove(actor);
                                    break;
                                }
                                setState(actor, 1);
                                break;
                            }
                            // State 2 keeps distance for up to 29 frames, aligning vertically or
                            // backing off. On frame 30 it goes to state 3.
                            case 2: {
                                if (++actor.extra < 30) {
                                    if (Math.abs(actor.posY - player.posY) > 7) {
                                        if (actor.posY - player.posY < 0) {
                                            moveSouth(actor);
                                        } else {
                                            moveNorth(actor);
                                        }
                                    } else {
                                        startReverseMove(actor);
                                    }
                                    break;
                                }
                                setState(actor, 3);
                                break;
                            }
                            case 1: {
                                if (actor.action != 0) {
                                    actor.setAction(0);
                                }
                                if (++actor.extra > 4) {
                                    setState(actor, 2);
                                    break;
                                }
                                break;
                            }
                            case 0: {
                                if (++actor.extra > 4) {
                                    setState(actor, 1);
                                    break;
                                }
                                break;
                            }
                            // State 5 here returns to state 2 after five frames, not state 3.
                            case 5: {
                                if (++actor.extra > 4) {
                                    setState(actor, 2);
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
                        setState(actor, 8);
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
                switch (actor.reserved) {
                    default: {
                        break;
                    }
                    // State 9 holds action 3 for ten frames (extra > 9) and then goes to state 4.
                    case 9: {
                        if (actor.action != 3) {
                            actor.setAction(3);
                        }
                        if (++actor.extra > 9) {
                            setState(actor, 4);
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
                        if (++actor.extra > 4) {
                            if (!player.stopped) {
                                setState(actor, 9);
                                break;
                            }
                            setState(actor, 6);
                            break;
                        }
                        break;
                    }
                    // `extra` is bumped twice on some frames. Frames 1..5 back off. The sixth
                    // frame reaches 6, then 7, and holds action 3. The next frame reaches 7, then
                    // 8, and leaves for state 3. That gives seven frames in all.
                    case 7: {
                        if (++actor.extra < 6) {
                            startReverseMove(actor);
                            return;
                        }
                        if (++actor.extra < 8) {
                            if (actor.action != 3) {
                                actor.setAction(3);
                            }
                            break;
                        }
                        setState(actor, 3);
                        return;
                    }
                    // Frames 1..8 step forward. After that, `extra` grows by 2 per frame (10, 12,
                    // 14, 16 hold action 3), and on the thirteenth frame it reaches 18 and moves
                    // to state 1.
                    case 6: {
                        if (++actor.extra < 9) {
                            startHorizontalMove(actor);
                            return;
                        }
                        if (++actor.extra < 17) {
                            if (actor.action != 3) {
                                actor.setAction(3);
                            }
                            break;
                        }
                        setState(actor, 1);
                        return;
                    }
                    // State 5 waits six frames and then restarts the cycle at state 0.
                    case 5: {
                        if (++actor.extra > 5) {
                            setState(actor, 0);
                            return;
                        }
                        break;
                    }
                    // Backs off for nine frames, then moves to state 7 for the second retreat
                    // phase.
                    case 4: {
                        if (++actor.extra < 10) {
                            startReverseMove(actor);
                            return;
                        }
                        setState(actor, 7);
                        return;
                    }
                    // This is a one-frame state. In range (< 65 and < 7) it goes to state 5,
                    // otherwise to state 2.
                    case 3: {
                        if (++actor.extra < 20) {
                            if (actor.posY - player.posY < 0) {
                                moveSouth(actor);
                            } else {
                                moveNorth(actor);
                            }
                        }
                        startHorizontalMove(actor);
                        if (Math.abs(actor.frontX - player.frontX) < 65 && Math.abs(actor.posY - player.posY) < 7) {
                            setState(actor, 5);
                            return;
                        }
                        setState(actor, 2);
                        return;
                    }
                    // As in kind 1, but the reach is 65.
                    case 2: {
                        if (++actor.extra < 20) {
                            if (Math.abs(actor.posY - player.posY) > 7) {
                                if (actor.posY - player.posY < 0) {
                                    moveSouth(actor);
                                } else {
                                    moveNorth(actor);
                                }
                                return;
                            }
                            startHorizontalMove(actor);
                            if (Math.abs(actor.frontX - player.frontX) < 65) {
                                setState(actor, 8);
                                return;
                            }
                            break;
                        }
                        else {
                            setState(actor, 3);
                            return;
                        }
                    }
                    // With extra at 0..5 the actor idles. The first frame with extra in 6..9 and
                    // action still 0 switches to action 5 and spawns effect 200. The action check
                    // means this happens once per visit, not on each of those frames. The state
                    // lasts 18 frames.
                    case 1: {
                        if (actor.extra < 6) {
                            if (actor.action != 0) {
                                actor.setAction(0);
                            }
                        } else if (actor.extra < 10 && actor.action == 0) {
                            actor.setAction(5);
                            spawnEffect(200, actor);
                        }
                        if (++actor.extra > 17) {
                            setState(actor, 2);
                            return;
                        }
                        break;
                    }
                    // Waits five frames before entering state 1.
                    case 0: {
                        if (++actor.extra > 4) {
                            setState(actor, 1);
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
                    switch (actor.reserved) {
                        default: {
                            break;
                        }
                        // State 9 holds action 10 for ten frames and then moves to state 4.
                        case 9: {
                            if (actor.action != 10) {
                                actor.setAction(10);
                            }
                            if (++actor.extra > 9) {
                                setState(actor, 4);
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
                            if (++actor.extra > 8) {
                                if (!player.stopped) {
                                    setState(actor, 5);
                                    break;
                                }
                                setState(actor, 9);
                                break;
                            }
                            break;
                        }
                        // Backs off for nine frames, then goes to state 3 without a sprite-state
                        // frame.
                        case 4: {
                            if (++actor.extra < 10) {
                                startReverseMove(actor);
                                return;
                            }
                            setState(actor, 3);
                            return;
                        }
                        // This is a one-frame state with a reach of 50. The vertical test is <= 7,
                        // so a gap of exactly 7 still counts as in range here.
                        case 3: {
                            if (++actor.extra < 20) {
                                if (actor.posY - player.posY < 0) {
                                    moveSouth(actor);
                                } else {
                                    moveNorth(actor);
                                }
                            }
                            startHorizontalMove(actor);
                            if (Math.abs(actor.frontX - player.frontX) < 50 && Math.abs(actor.posY - player.posY) <= 7) {
                                setState(actor, 8);
                                return;
                            }
                            setState(actor, 2);
                            return;
                        }
                        // Chases for up to 19 frames with a reach of 50, then returns to state 3.
                        case 2: {
                            if (++actor.extra < 20) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if (actor.posY - player.posY < 0) {
                                        moveSouth(actor);
                                    } else {
                                        moveNorth(actor);
                                    }
                                    return;
                                }
                                startHorizontalMove(actor);
                                if (Math.abs(actor.frontX - player.frontX) < 50) {
                                    setState(actor, 8);
                                    return;
                                }
                                break;
                            }
                            else {
                                setState(actor, 3);
                                return;
                            }
                        }
                        // Kind 7 idles longer: eight frames in both state 1 and state 0.
                        case 1: {
                            if (actor.action != 0) {
                                actor.setAction(0);
                            }
                            if (++actor.extra > 7) {
                                setState(actor, 2);
                                return;
                            }
                            break;
                        }
                        case 0: {
                            if (++actor.extra > 7) {
                                setState(actor, 1);
                                return;
                            }
                            break;
                        }
                        // Waits five frames and then returns to state 3.
                        case 5: {
                            if (++actor.extra > 4) {
                                setState(actor, 3);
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
                    switch (actor.reserved) {
                        default: {
                            break;
                        }
                        // State 8 holds action 4 for five frames. It goes to state 6 when the
                        // player is not stopped, and to state 9 when it is.
                        case 8: {
                            if (actor.action != 4) {
                                actor.setAction(4);
                            }
                            if (++actor.extra > 4) {
                                if (!player.stopped) {
                                    setState(actor, 6);
                                    break;
                                }
                                setState(actor, 9);
                                break;
                            }
                            break;
                        }
                        // Same double-increment timing as kind 9 state 7: five frames backing off,
                        // one frame on action 3, then state 3.
                        case 7: {
                            if (++actor.extra < 6) {
                                startReverseMove(actor);
                                return;
                            }
                            if (++actor.extra < 8) {
                                if (actor.action != 3) {
                                    actor.setAction(3);
                                }
                                break;
                            }
                            setState(actor, 3);
                            return;
                        }
                        // Frames 1..8 step forward. Frame 9 reaches 10, which is still under 11,
                        // so it holds action 3. Frame 10 reaches 12 and moves to state 1.
                        case 6: {
                            if (++actor.extra < 9) {
                                startHorizontalMove(actor);
                                return;
                            }
                            if (++actor.extra < 11) {
                                if (actor.action != 3) {
                                    actor.setAction(3);
                                }
                                break;
                            }
                            setState(actor, 1);
                            return;
                        }
                        case 5: {
                            if (++actor.extra > 5) {
                                setState(actor, 0);
                                return;
                            }
                            break;
                        }
                        // Backs off for nine frames, then moves to state 7.
                        case 4: {
                            if (++actor.extra < 10) {
                                startReverseMove(actor);
                                return;
                            }
                            setState(actor, 7);
                            return;
                        }
                        case 3: {
                            if (++actor.extra < 20) {
                                if (actor.posY - player.posY < 0) {
                                    moveSouth(actor);
                                } else {
                                    moveNorth(actor);
                                }
                            }
                            startHorizontalMove(actor);
                            if (Math.abs(actor.frontX - player.frontX) < 65 && Math.abs(actor.posY - player.posY) < 7) {
                                setState(actor, 5);
                                return;
                            }
                            setState(actor, 2);
                            return;
                        }
                        case 2: {
                            if (++actor.extra < 20) {
                                if (Math.abs(actor.posY - player.posY) > 7) {
                                    if (actor.posY - player.posY < 0) {
                                        moveSouth(actor);
                                    } else {
                                        moveNorth(actor);
                                    }
                                    return;
                                }
                                startHorizontalMove(actor);
                                if (Math.abs(actor.frontX - player.frontX) < 65) {
                                    setState(actor, 8);
                                    return;
                                }
                                break;
                            }
                            else {
                                setState(actor, 3);
                                return;
                            }
                        }
                        // Idles for eight frames before state 2.
                        case 1: {
                            if (actor.action != 0) {
                                actor.setAction(0);
                            }
                            if (++actor.extra > 7) {
                                setState(actor, 2);
                                return;
                            }
                            break;
                        }
                        case 0: {
                            if (++actor.extra > 4) {
                                setState(actor, 1);
                                return;
                            }
                            break;
                        }
                        // State 9 holds action 5 for ten frames and then goes to state 4.
                        case 9: {
                            if (actor.action != 5) {
                                actor.setAction(5);
                            }
                            if (++actor.extra > 9) {
                                setState(actor, 4);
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
                actor.dead = true;
                // The scan is run only when kind is not 9. If it is skipped, this actor keeps
                // `dead`.
                if (actor.kind != 9) {
                    for (int idx = 1; idx < actorCount; idx++) {
                        if (actors[idx].active && actors[idx].slot != actor.slot && actors[idx].kind != 7 && actors[idx].dead) {
                            actor.dead = false;
                            break;
                        }
                    }
                }
                if (actor.dead) {
                    if (actor.attacking) {
                        if (actor.facing == player.facing) {
                            if (Math.abs(actor.posY - player.posY) > 7) {
                                if (actor.posY - player.posY < 0) {
                                    moveSouth(actor);
                                } else {
                                    moveNorth(actor);
                                }
                                return;
                            }
                            startHorizontalMove(actor);
                            // Within 25 units, action 3 is set directly without changing
                            // `reserved`. `attacking` is cleared whether or not it was in range.
                            if (Math.abs(actor.frontX - player.frontX) < 25 && actor.action != 3) {
                                actor.setAction(3);
                            }
                            actor.attacking = false;
                            return;
                        } else {
                            if (actor.screenX <= screenWidth && actor.screenX >= 0) {
                                startReverseMove(actor);
                                return;
                            }
                            if (actor.action != 0) {
                                actor.setAction(0);
                            }
                            actor.attacking = false;
                            return;
                        }
                    } else if (!actor.stopped && actor.action != 9 && actor.action != 4) {
                        switch (actor.reserved) {
                            default: {
                                break;
                            }
                            // State 8 holds action 2 for five frames. It goes to state 5 when the
                            // player is not stopped, and to state 4 when it is.
                            case 8: {
                                if (actor.action != 2) {
                                    actor.setAction(2);
                                }
                                if (++actor.extra > 4) {
                                    if (!player.stopped) {
                                        setState(actor, 5);
                                        break;
                                    }
                                    setState(actor, 4);
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                if (++actor.extra > 4) {
                                    setState(actor, 3);
                                    return;
                                }
                                break;
                            }
                            // Frames 1..9 back off, frame 10 calls setSpriteState, and frame 11
                            // moves to state 3.
                            case 4: {
                                if (++actor.extra < 10) {
                                    startReverseMove(actor);
                                    return;
                                }
                                if (actor.extra < 11) {
                                    setSpriteState(actor);
                                    return;
                                }
                                setState(actor, 3);
                                return;
                            }
                            // This is a one-frame state with a reach of 25 that either strikes
                            // (state 8) or chases (state 2).
                            case 3: {
                                if (++actor.extra < 20) {
                                    if (actor.posY - player.posY < 0) {
                                        moveSouth(actor);
                                    } else {
                                        moveNorth(actor);
                                    }
                                }
                                startHorizontalMove(actor);
                                if (Math.abs(actor.frontX - player.frontX) < 25 && Math.abs(actor.posY - player.posY) < 7) {
                                    setState(actor, 8);
                                    return;
                                }
                                setState(actor, 2);
                                return;
                            }
                            case 2: {
                                if (++actor.extra < 20) {
                                    if (Math.abs(actor.posY - player.posY) > 7) {
                                        if (actor.posY - player.posY < 0) {
                                            moveSouth(actor);
                                        } else {
                                            moveNorth(actor);
                                        }
                                        return;
                                    }
                                    startHorizontalMove(actor);
                                    if (Math.abs(actor.frontX - player.frontX) < 25) {
                                        setState(actor, 8);
                                        return;
                                    }
                                    break;
                                }
                                else {
                                    setState(actor, 3);
                                    return;
                                }
                            }
                            case 1: {
                                if (actor.action != 0) {
                                    actor.setAction(0);
                                }
                                if (++actor.extra > 4) {
                                    setState(actor, 2);
                                    break;
                                }
                                break;
                            }
                            case 0: {
                                if (++actor.extra > 4) {
                                    setState(actor, 1);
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
                                moveSouth(actor);
                            } else {
                                moveNorth(actor);
                            }
                        } else {
                            startHorizontalMove(actor);
                            if (Math.abs(actor.frontX - player.frontX) < 25) {
                                if (actor.action != 3) {
                                    actor.setAction(3);
                                }
                                actor.attacking = false;
                            }
                            actor.attacking = false;
                        }
                    } else if (actor.screenX <= screenWidth && actor.screenX >= 0) {
                        startReverseMove(actor);
                    } else {
                        if (actor.action != 0) {
                            actor.setAction(0);
                        }
                        actor.attacking = false;
                    }
                } else {
                    // This is the circling loop for kind 2 actors that do not hold `dead`. Every
                    // case ends in break, so the proximity check below always runs.
                    if (!actor.stopped && actor.action != 9 && actor.action != 4) {
                        switch (actor.reserved) {
                            default: {
                                break;
                            }
                            // Here the branch is the reverse of the holder's: state 2 when the
                            // player is stopped, state 5 when it is not.
                            case 8: {
                                if (actor.action != 2) {
                                    actor.setAction(2);
                                }
                                if (++actor.extra > 4) {
                                    if (player.stopped) {
                                        setState(actor, 2);
                                        break;
                                    }
                                    setState(actor, 5);
                                    break;
                                }
                                break;
                            }
                            case 4: {
                                if (++actor.extra < 10) {
                                    startReverseMove(actor);
                                    break;
                                }
                                if (actor.extra < 11) {
                                    setSpriteState(actor);
                                    break;
                                }
                                setState(actor, 3);
                                break;
                            }
                            case 3: {
                                if (++actor.extra < 20) {
                                    if (actor.posY - player.posY < 0) {
                                        moveSouth(actor);
                                    } else {
                                        moveNorth(actor);
                                    }
                                    startHorizontalMove(actor);
                                    break;
                                }
                                setState(actor, 1);
                                break;
                            }
                            case 2: {
                                if (++actor.extra < 30) {
                                    if (Math.abs(actor.posY - player.posY) > 7) {
                                        if (actor.posY - player.posY < 0) {
                                            moveSouth(actor);
                                        } else {
                                            moveNorth(actor);
                                        }
                                    } else {
                                        startReverseMove(actor);
                                    }
                                    break;
                                }
                                setState(actor, 3);
                                break;
                            }
                            case 1: {
                                if (actor.action != 0) {
                                    actor.setAction(0);
                                }
                                if (++actor.extra > 4) {
                                    setState(actor, 2);
                                    break;
                                }
                                break;
                            }
                            case 0: {
                                if (++actor.extra > 4) {
                                    setState(actor, 1);
                                    break;
                                }
                                break;
                            }
                            case 5: {
                                if (++actor.extra > 4) {
                                    setState(actor, 2);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    // As in kind 1, a player within 25 horizontally and 7 vertically forces state
                    // 8 from any state.
                    if (Math.abs(actor.frontX - player.frontX) < 25 && Math.abs(actor.posY - player.posY) < 7) {
                        setState(actor, 8);
                        return;
                    }
                    break;
                }
                return;
            }
        }
    }

    // Switches the actor's AI state and restarts its step counter.
    private static void setState(final Character c, final int reserved) {
        c.reserved = reserved;
        c.extra = 0;
    }
}
