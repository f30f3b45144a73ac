/*
 * Runs a three-lane battle screen. `init` builds the lanes of `Unit` enemies from `enemyType`,
 * `enemyCount` and the stage numbers. `drawHud` updates and repaints the enemy band each frame,
 * and `drawBar` reads keys and paints the 19-row combo bar at the screen bottom. An enemy that
 * reaches the front row at y 280 gets a random symbol combo from `makeCombo`; the player picks a
 * lane and enters that combo, and a finished combo plays a timed weapon animation that sets damage
 * on the lane's front enemy. The two draw methods talk through shared flags: `drawBar` sets
 * `redraw` for `drawHud`, and enemy hits clear combos and set `hudDirty` for `drawBar`. The combo
 * arrays must be allocated before `makeCombo` runs.
 */
import javax.microedition.lcdui.Graphics;

public class Board {
    /**
     * Screen mode, changed only through `setMode`, which keeps the old value in `prevMode`; the
     * constructor sets it to -1.
     */
    byte mode;
    byte prevMode;
    /**
     * Set by `setMode` and whenever an enemy hit lowers `hp` in `updateEnemies`.
     */
    boolean dirty = true;
    byte step = 0;
    byte page = 0;
    /**
     * While above 0, `drawHud` and `drawBar` fill with color 255 instead of `bgColor`; `setMode`
     * resets it to 0.
     */
    short flashTime = 0;
    /**
     * Fill color for the enemy band and the bar; `init` sets it to 0, then to 6750300 for enemy
     * type 2 only.
     */
    int bgColor = 0;
    /**
     * Set per enemy type in init. It is the damage of both the combo hit and the mana
     * attack.
     */
    private byte attackPower = 5;
    /**
     * `updateEnemies` lowers `hp` by an attacking unit's cooldown value, and each mana attack in
     * `drawBar` lowers `mp` by 20.
     */
    short hp = 0;
    short mp = 0;
    short maxHp = 0;
    short maxMp = 0;
    /**
     * Image drawn as the weapon during the attack animation, and unloaded by `reset`; the value 28
     * keeps `attackPower` at 5 for enemy types 2 to 5. Width and height centre the sprite on the
     * lane and place its top so its bottom sits at y 320.
     */
    short weaponImage = 0;
    short weaponWidth = 0;
    short weaponHeight = 0;
    /**
     * Battle phase read by `drawHud`: 0 runs the fight, 1 moves lanes forward after a front enemy
     * dies. Change it only through `setPhase`, so that the tick and `redraw` are reset.
     */
    private byte phase;
    /**
     * When true, `drawHud` clears the enemy band and redraws every living enemy instead of only
     * the forced ones.
     */
    boolean redraw = true;
    /**
     * Frames spent in the current phase, capped at 10; `drawHud` forces a full repaint when it
     * reaches 1.
     */
    private byte phaseTick = 0;
    /**
     * Battle setup read by `init`; `enemyDelay`, `enemyPower` and `enemyRank` are passed to every
     * `Unit`. `init` overrides `enemyDelay` for listed stages and sets `enemyCount` to 1 for types
     * 0 to 2.
     */
    byte enemyType;
    byte enemyCount;
    short enemyDelay;
    short enemyPower;
    byte enemyRank;
    /**
     * Number of filled slots in each lane array. Every loop stops at these counts, so the unfilled
     * null slots at the end of an array are never read.
     */
    private byte leftCount;
    private byte middleCount;
    private byte rightCount;
    // Enemies of the three lanes: left, middle, right
    private Unit[] leftLane;
    Unit[] middleLane;
    private Unit[] rightLane;
    // Enemy that has reached the front row of each lane
    private Unit leftFront;
    private Unit middleFront;
    private Unit rightFront;
    /**
     * Bar state for `drawBar`: 0 chooses a lane, 1 enters the combo, 2 plays the attack, and 3
     * returns to 0. After a mana attack from state 0 it is briefly -1, so the repaint skips
     * drawing symbols.
     */
    private byte subState;
    /**
     * When set, `drawBar` repaints the whole bar on its next call; enemy hits and new combos set
     * it too.
     */
    boolean hudDirty = true;
    /**
     * `attackTime` sums `GameCanvas.frameDelta` over the attack animation and is compared with 500
     * and 1000. `attackTick` counts frames after 500, capped at 10, so the damage is applied on
     * exactly one frame. Both are zeroed by `setSubState`.
     */
    byte attackTick = 0;
    short attackTime = 0;
    /**
     * Lane the player works on, kept in 0..2 by the clamping in `drawBar`.
     */
    byte selectedLane;
    /**
     * Position of the next symbol to match in the selected lane's combo while in bar state 1.
     */
    private byte comboIndex;
    /**
     * A length of 0 or less means the lane has no pending combo; `makeCombo` fills a lane only in
     * that case.
     */
    byte leftComboLength = 0;
    byte middleComboLength = 0;
    byte rightComboLength = 0;
    /**
     * Symbols drawn by `GameCanvas.random(5)` and matched by `checkKey` against values 0 to 4;
     * only the first length entries count.
     */
    byte[] leftCombo;
    byte[] middleCombo;
    byte[] rightCombo;
    /**
     * Front enemy of the selected lane during the attack animation; cleared when the animation
     * ends or a mana attack starts.
     */
    private Unit target = null;

    public Board() {
        // The key queue clear inside `setMode` runs during construction, so any exception it
        // throws is caught and the board is still built.
        try {
            this.setMode((byte) -1);
        } catch (Exception e) {
        }
    }

    /**
     * Frees what a battle loaded: image 27 for the combo symbols, the weapon image, images 29 to
     * 36, and each unit of every lane. Each lane loop has its own try, so a lane array that is
     * still null (for example when `init` never ran) throws a `NullPointerException` at `.length`,
     * and only that lane is skipped. The lane counts are not reset, so `init` must run again
     * before the next `drawHud` or `drawBar`, whose loops index these arrays by count.
     */
    final void reset() {
        try {
            GameCanvas.unloadImage(27);
            GameCanvas.unloadImage(this.weaponImage);
            GameCanvas.unloadImage(29);
            GameCanvas.unloadImage(30);
            GameCanvas.unloadImage(31);
            GameCanvas.unloadImage(32);
            GameCanvas.unloadImage(33);
            GameCanvas.unloadImage(34);
            GameCanvas.unloadImage(35);
            GameCanvas.unloadImage(36);
            int index = 0;

            try {
                for (; index < this.leftLane.length; ++index) {
                    if (this.leftLane[index] != null) {
                        this.leftLane[index].release();
                        this.leftLane[index] = null;
                    }
                }
            } catch (Exception e) {
            }

            try {
                for (int i = 0; i < this.middleLane.length; ++i) {
                    if (this.middleLane[i] != null) {
                        this.middleLane[i].release();
                        this.middleLane[i] = null;
                    }
                }
            } catch (Exception e) {
            }

            try {
                for (int i = 0; i < this.rightLane.length; ++i) {
                    if (this.rightLane[i] != null) {
                        this.rightLane[i].release();
                        this.rightLane[i] = null;
                    }
                }
            } catch (Exception e) {
            }

            this.leftLane = null;
            this.middleLane = null;
            this.rightLane = null;
            this.leftCombo = null;
            this.middleCombo = null;
            this.rightCombo = null;
            this.target = null;
        } catch (Exception e) {
        }

        // Runs after every reference has been dropped, so the released units, combos and target
        // can be collected.
        System.gc();
    }

    /**
     * Clearing the key queue keeps a key pressed under the old mode from being handled by the new
     * one. `step`, `page` and `flashTime` restart at 0 for every mode, including a repeat of the
     * same mode.
     */
    final void setMode(byte newMode) {
        this.dirty = true;
        GameCanvas.clearKeyQueue();
        this.prevMode = this.mode;
        this.mode = newMode;
        this.step = 0;
        this.page = 0;
        this.flashTime = 0;
    }

    final void setPhase(byte newPhase) {
        // Setting the same phase again does nothing, so `phaseTick` keeps counting and no extra
        // repaint is forced.
        if (this.phase != newPhase) {
            this.redraw = true;
            this.phase = newPhase;
            this.phaseTick = 0;
        }
    }

    /**
     * The stage checks run in order, and a later match overwrites an earlier one. For example,
     * `stageMajor` 6 with `stageMinor` 7 first gets 5000, then the later block gives 6500 (7000
     * for type 4, 4000 for type 2). Stages not listed keep the `enemyDelay` the caller set. Each
     * lane array holds `enemyCount`/3 + 1 slots, which is at least the ceil(`enemyCount`/3) units
     * that round-robin dealing can put in one lane.
     */
    final void init() {
        if (GameCanvas.stageMajor == 6 && GameCanvas.stageMinor == 7) {
            this.enemyDelay = 5000;
        }

        if (GameCanvas.stageMajor == 0 && GameCanvas.stageMinor == 0 || GameCanvas.stageMajor == 0 && GameCanvas.stageMinor == 14) {
            this.enemyDelay = 6000;
        }

        if (GameCanvas.stageMajor == 3 && GameCanvas.stageMinor == 3 || GameCanvas.stageMajor == 3 && GameCanvas.stageMinor == 5) {
            this.enemyDelay = 6000;
        }

        if (GameCanvas.stageMajor == 4 && GameCanvas.stageMinor == 4) {
            this.enemyDelay = 7000;
            if (this.enemyType == 2) {
                this.enemyDelay = 5000;
            }
        }

        if (GameCanvas.stageMajor == 6 && GameCanvas.stageMinor == 7 || GameCanvas.stageMajor == 2 && GameCanvas.stageMinor == 2) {
            this.enemyDelay = 6500;
            if (this.enemyType == 4) {
                this.enemyDelay = 7000;
            }

            if (this.enemyType == 2) {
                this.enemyDelay = 4000;
            }
        }

        if (GameCanvas.stageMajor == 8 && GameCanvas.stageMinor == 10 || GameCanvas.stageMajor == 5 && GameCanvas.stageMinor == 6) {
            this.enemyDelay = 7000;
        }

        if (GameCanvas.stageMajor == 9 && GameCanvas.stageMinor == 20 && this.enemyType == 2) {
            this.enemyDelay = 2500;
        }

        if (GameCanvas.stageMajor == 9 && GameCanvas.stageMinor == 11) {
            this.enemyDelay = 5500;
            if (this.enemyType == 1) {
                this.enemyDelay = 3000;
            }
        }

        this.bgColor = 0;
        // Any enemy type outside 0..5 is treated as type 5.
        if (this.enemyType < 0 || this.enemyType > 5) {
            this.enemyType = 5;
        }

        switch (this.enemyType) {
            case 0:
                this.attackPower = 5;
                GameCanvas.loadImage(34);
                this.leftCount = 0;
                this.middleCount = 0;
                this.rightCount = 0;
                // The arrays are sized from the caller's `enemyCount` before it is overwritten
                // with 1, so one unit may sit in a larger array; the lane counts keep loops to
                // that one unit.
                this.leftLane = new Unit[this.enemyCount / 3 + 1];
                this.middleLane = new Unit[this.enemyCount / 3 + 1];
                this.rightLane = new Unit[this.enemyCount / 3 + 1];
                // The single unit starts in the middle lane at x 119 and y 280, so it is in the
                // front row at once and can ask for a combo on the first update.
                this.middleLane[this.middleCount] = new Unit((short) 0, (byte) 62, 119, 280, -1, (byte) 34, this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                this.middleCount++;
                // Single-enemy types overwrite enemyCount with 1, which also stops lane switching
                // in drawBar.
                this.enemyCount = 1;
                break;
            case 1:
                this.attackPower = 5;
                GameCanvas.loadImage(35);
                this.leftCount = 0;
                this.middleCount = 0;
                this.rightCount = 0;
                this.leftLane = new Unit[this.enemyCount / 3 + 1];
                this.middleLane = new Unit[this.enemyCount / 3 + 1];
                this.rightLane = new Unit[this.enemyCount / 3 + 1];
                this.middleLane[this.middleCount] = new Unit((short) 0, (byte) 63, 119, 280, -1, (byte) 35, this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                this.middleCount++;
                this.enemyCount = 1;
                break;
            case 2:
                // With weapon image 28 the hit power stays 5; any other weapon makes this type
                // take 10.
                if (this.weaponImage == 28) {
                    this.attackPower = 5;
                } else {
                    this.attackPower = 10;
                }

                this.bgColor = 6750300;
                GameCanvas.loadImage(36);
                this.leftCount = 0;
                this.middleCount = 0;
                this.rightCount = 0;
                this.leftLane = new Unit[this.enemyCount / 3 + 1];
                this.middleLane = new Unit[this.enemyCount / 3 + 1];
                this.rightLane = new Unit[this.enemyCount / 3 + 1];
                this.middleLane[this.middleCount] = new Unit((short) 0, (byte) 64, 119, 280, -1, (byte) 36, this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                this.middleCount++;
                this.enemyCount = 1;
                break;
            case 3: {
                if (this.weaponImage == 28) {
                    this.attackPower = 5;
                } else {
                    this.attackPower = 15;
                }

                GameCanvas.loadImage(31);
                this.leftCount = 0;
                this.middleCount = 0;
                this.rightCount = 0;
                this.leftLane = new Unit[this.enemyCount / 3 + 1];
                this.middleLane = new Unit[this.enemyCount / 3 + 1];
                this.rightLane = new Unit[this.enemyCount / 3 + 1];
                // Every lane starts in the front row and steps back 120 per unit. With 7 enemies
                // the left lane gets indices 0, 3 and 6 at y 280, 160 and 40, the middle gets 1
                // and 4, and the right gets 2 and 5. A unit at y 40 is not drawn until it moves
                // below 52.
                int leftY = 280;
                int middleY = 280;
                int rightY = 280;

                for (int index = 0; index < this.enemyCount; ++index) {
                    switch (index % 3) {
                        case 0:
                            // The x values 40, 119 and 197 match the lane centres that `drawBar`
                            // uses for combo symbols and the weapon. The image passed, 31, is the
                            // one loaded above.
                            this.leftLane[this.leftCount] = new Unit((byte) index, (byte) 59, 40, leftY, -1, (byte) 31, this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                            this.leftCount++;
                            leftY -= 120;
                            break;
                        case 1:
                            this.middleLane[this.middleCount] = new Unit((byte) index, (byte) 59, 119, middleY, -1, (byte) 31, this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                            this.middleCount++;
                            middleY -= 120;
                            break;
                        case 2:
                            this.rightLane[this.rightCount] = new Unit((byte) index, (byte) 59, 197, rightY, -1, (byte) 31, this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                            this.rightCount++;
                            rightY -= 120;
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
            case 4: {
                if (this.weaponImage == 28) {
                    this.attackPower = 5;
                } else {
                    this.attackPower = 15;
                }

                GameCanvas.loadImage(32);
                this.leftCount = 0;
                this.middleCount = 0;
                this.rightCount = 0;
                this.leftLane = new Unit[this.enemyCount / 3 + 1];
                this.middleLane = new Unit[this.enemyCount / 3 + 1];
                this.rightLane = new Unit[this.enemyCount / 3 + 1];
                int leftY = 280;
                int middleY = 280;
                int rightY = 280;

                for (int index = 0; index < this.enemyCount; ++index) {
                    switch (index % 3) {
                        case 0:
                            this.leftLane[this.leftCount] = new Unit((byte) index, (byte) 60, 40, leftY, -1, (byte) 32, this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                            this.leftCount++;
                            leftY -= 120;
                            break;
                        case 1:
                            this.middleLane[this.middleCount] = new Unit((byte) index, (byte) 60, 119, middleY, -1, (byte) 32, this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                            this.middleCount++;
                            middleY -= 120;
                            break;
                        case 2:
                            this.rightLane[this.rightCount] = new Unit((byte) index, (byte) 60, 197, rightY, -1, (byte) 32, this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                            this.rightCount++;
                            rightY -= 120;
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
            case 5: {
                if (this.weaponImage == 28) {
                    this.attackPower = 5;
                } else {
                    this.attackPower = 15;
                }

                GameCanvas.loadImage(33);
                this.leftCount = 0;
                this.middleCount = 0;
                this.rightCount = 0;
                this.leftLane = new Unit[this.enemyCount / 3 + 1];
                this.middleLane = new Unit[this.enemyCount / 3 + 1];
                this.rightLane = new Unit[this.enemyCount / 3 + 1];
                int leftY = 280;
                int middleY = 280;
                int rightY = 280;

                for (int index = 0; index < this.enemyCount; ++index) {
                    switch (index % 3) {
                        case 0:
                            this.leftLane[this.leftCount] = new Unit((byte) index, (byte) 61, 40, leftY, -1, (byte) 33, this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                            this.leftCount++;
                            leftY -= 120;
                            break;
                        case 1:
                            this.middleLane[this.middleCount] = new Unit((byte) index, (byte) 61, 119, middleY, -1, (byte) 33, this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                            this.middleCount++;
                            middleY -= 120;
                            break;
                        case 2:
                            this.rightLane[this.rightCount] = new Unit((byte) index, (byte) 61, 197, rightY, -1, (byte) 33, this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                            this.rightCount++;
                            rightY -= 120;
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
            default: {
                // Mixed enemies: every one picks one of the three kinds at random
                GameCanvas.loadImage(31);
                GameCanvas.loadImage(32);
                GameCanvas.loadImage(33);
                this.leftCount = 0;
                this.middleCount = 0;
                this.rightCount = 0;
                this.leftLane = new Unit[this.enemyCount / 3 + 1];
                this.middleLane = new Unit[this.enemyCount / 3 + 1];
                this.rightLane = new Unit[this.enemyCount / 3 + 1];
                int leftY = 280;
                int middleY = 280;
                int rightY = 280;
                // The loaded images 31 to 33 and the values 59 to 61 are paired through the same
                // random kind, so a unit's second and sixth arguments always agree.
                if (this.enemyCount == 1) {
                    int kind = GameCanvas.random(3);
                    this.middleLane[this.middleCount] = new Unit((short) 0, (byte) (kind + 59), 119, 280, -1, (byte) (kind + 31), this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                    this.middleCount++;
                    return;
                }

                for (int index = 0; index < this.enemyCount; ++index) {
                    int kind = GameCanvas.random(3);
                    switch (index % 3) {
                        case 0:
                            this.leftLane[this.leftCount] = new Unit((byte) index, (byte) (kind + 59), 40, leftY, -1, (byte) (kind + 31), this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                            this.leftCount++;
                            leftY -= 120;
                            break;
                        case 1:
                            this.middleLane[this.middleCount] = new Unit((byte) index, (byte) (kind + 59), 119, middleY, -1, (byte) (kind + 31), this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                            this.middleCount++;
                            middleY -= 120;
                            break;
                        case 2:
                            this.rightLane[this.rightCount] = new Unit((byte) index, (byte) (kind + 59), 197, rightY, -1, (byte) (kind + 31), this.enemyDelay, this.enemyPower, (short) this.enemyRank, (byte) -1);
                            this.rightCount++;
                            rightY -= 120;
                            break;
                        default:
                            break;
                    }
                }

                return;
            }
        }
    }

    // Counts the enemies of a lane that are still alive
    private int countLiving(byte lane) {
        // Any lane value other than 0, 1 or 2 counts 0; a unit is living while its `alive` field
        // is nonzero.
        int count = 0;
        switch (lane) {
            case 0:
                for (int index = 0; index < this.leftCount; ++index) {
                    if (this.leftLane[index].alive != 0) {
                        ++count;
                    }
                }
                break;
            case 1:
                for (int index = 0; index < this.middleCount; ++index) {
                    if (this.middleLane[index].alive != 0) {
                        ++count;
                    }
                }
                break;
            case 2:
                for (int index = 0; index < this.rightCount; ++index) {
                    if (this.rightLane[index].alive != 0) {
                        ++count;
                    }
                }
                break;
            default:
                break;
        }

        return count;
    }

    // Updates all enemies; returns whether any of them changed its action
    private boolean updateEnemies() {
        // Each unit's `update` runs before the `||`, so the short-circuit skips only the
        // comparison and never an update. A unit at y 280 becomes its lane's front; if several
        // units share y 280, the last in array order is recorded. While a front unit's action is
        // 2, `makeCombo` is asked every frame but builds a combo only when the lane has none. On
        // the first tick of action 3 the unit's cooldown value is taken from `hp` once, and the
        // lane's combo is cleared, which also ends entry of a half-typed combo.
        boolean changed = false;

        for (int index = 0; index < this.leftCount; ++index) {
            Unit enemy;
            (enemy = this.leftLane[index]).update();
            changed = changed || enemy.action != enemy.prevAction;
            if (enemy.pos.y == 280) {
                this.leftFront = enemy;
                switch (enemy.action) {
                    case 2:
                        this.makeCombo((byte) 0, enemy.charge);
                        break;
                    case 3:
                        if (enemy.tick == 1) {
                            this.hp -= enemy.cooldown;
                            GameCanvas.playSfx(15);
                            this.dirty = true;
                            this.clearCombo((byte) 0);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        for (int index = 0; index < this.middleCount; ++index) {
            Unit enemy;
            (enemy = this.middleLane[index]).update();
            changed = changed || enemy.action != enemy.prevAction;
            if (enemy.pos.y == 280) {
                this.middleFront = enemy;
                switch (enemy.action) {
                    case 2:
                        this.makeCombo((byte) 1, enemy.charge);
                        break;
                    case 3:
                        if (enemy.tick == 1) {
                            this.hp -= enemy.cooldown;
                            GameCanvas.playSfx(15);
                            this.dirty = true;
                            this.clearCombo((byte) 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        for (int index = 0; index < this.rightCount; ++index) {
            Unit enemy;
            (enemy = this.rightLane[index]).update();
            changed = changed || enemy.action != enemy.prevAction;
            if (enemy.pos.y == 280) {
                this.rightFront = enemy;
                switch (enemy.action) {
                    case 2:
                        this.makeCombo((byte) 2, enemy.charge);
                        break;
                    case 3:
                        if (enemy.tick == 1) {
                            this.hp -= enemy.cooldown;
                            GameCanvas.playSfx(15);
                            this.dirty = true;
                            this.clearCombo((byte) 2);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return changed;
    }

    /**
     * With `full` false, only units that have `forceDraw` set are redrawn. `forceDraw` is set by
     * the selection ring or the charge arc, and cleared when a living unit uses it. The ring is
     * drawn under the first unit of the selected lane at the front row, using that unit's x. The
     * charge arc sweeps timer × 360 / `cooldownLimit` degrees: a timer at half the limit draws
     * 180. The health bar is 3/4 of the unit width: with width 40 it is 30 wide, and health 5 of
     * 10 fills (5 × 28) / 10 = 14 pixels.
     */
    private void drawEnemies(Graphics g, boolean full) {
        boolean markerDone = false;
        boolean forceDraw = false;

        for (int index = 0; index < this.leftCount; ++index) {
            Unit enemy = this.leftLane[index];
            // `setClip` replaces any clip the previous unit's draw left, so every unit is drawn
            // within the 240 by 320 screen area at the canvas offset.
            g.setClip(GameCanvas.offsetX, GameCanvas.offsetY, 240, 320);
            if (!markerDone) {
                markerDone = true;
                if (this.selectedLane == 0) {
                    switch (this.subState) {
                        case 0:
                            g.setColor(255);
                            break;
                        case 1:
                            g.setColor(16711680);
                            break;
                        default:
                            break;
                    }

                    // The outer ellipse is 60 by 40 and the inner one, filled with color 0, is 5
                    // pixels in on each side, which leaves a 5-pixel ring; the unit is then forced
                    // to redraw on top of it.
                    g.fillArc(GameCanvas.offsetX + enemy.pos.x - 30, GameCanvas.offsetY + 280 - 20, 60, 40, 0, 360);
                    g.setColor(0);
                    g.fillArc(GameCanvas.offsetX + enemy.pos.x - 30 + 5, GameCanvas.offsetY + 280 - 20 + 5, 50, 30, 0, 360);
                    forceDraw = true;
                }
            }

            if (enemy.alive != 0) {
                if (enemy.pos.y == 280) {
                    if (enemy.action == 2) {
                        g.setColor(16711680);
                        g.fillArc(GameCanvas.offsetX + enemy.pos.x - 30 + 6, GameCanvas.offsetY + 280 - 20 + 6, 48, 28, 0, enemy.timer * 360 / enemy.cooldownLimit);
                        forceDraw = true;
                    }

                    // The bar sits 6 rows above pos.y minus the unit height, and the filled part
                    // is inset by 1 pixel inside the 4-row outline.
                    int barWidth = 3 * enemy.size.x / 4;
                    g.setColor(16777215);
                    g.drawRect(GameCanvas.offsetX + enemy.pos.x - (barWidth >> 1), GameCanvas.offsetY + enemy.pos.y - enemy.size.y - 4 - 2, barWidth, 4);
                    g.setColor(16711680);
                    g.fillRect(GameCanvas.offsetX + enemy.pos.x - (barWidth >> 1) + 1, GameCanvas.offsetY + enemy.pos.y - enemy.size.y - 4 - 1, enemy.health * (barWidth - 2) / enemy.maxHealth, 2);
                }

                if (full || forceDraw) {
                    forceDraw = false;
                    // Only enemies below y 52 are drawn; 52 is the top of the band that drawHud
                    // clears.
                    if (enemy.pos.y > 52) {
                        enemy.draw(g, -1, -1);
                    }
                }
            }
        }

        markerDone = false;
        forceDraw = false;

        for (int index = 0; index < this.middleCount; ++index) {
            Unit enemy = this.middleLane[index];
            g.setClip(GameCanvas.offsetX, GameCanvas.offsetY, 240, 320);
            if (!markerDone) {
                markerDone = true;
                if (this.selectedLane == 1) {
                    switch (this.subState) {
                        case 0:
                            g.setColor(255);
                            break;
                        case 1:
                            g.setColor(16711680);
                            break;
                        default:
                            break;
                    }

                    g.fillArc(GameCanvas.offsetX + enemy.pos.x - 30, GameCanvas.offsetY + 280 - 20, 60, 40, 0, 360);
                    g.setColor(0);
                    g.fillArc(GameCanvas.offsetX + enemy.pos.x - 30 + 5, GameCanvas.offsetY + 280 - 20 + 5, 50, 30, 0, 360);
                    forceDraw = true;
                }
            }

            if (enemy.alive != 0) {
                if (enemy.pos.y == 280) {
                    if (enemy.action == 2) {
                        g.setColor(16711680);
                        g.fillArc(GameCanvas.offsetX + enemy.pos.x - 30 + 6, GameCanvas.offsetY + 280 - 20 + 6, 48, 28, 0, enemy.timer * 360 / enemy.cooldownLimit);
                        forceDraw = true;
                    }

                    int barWidth = 3 * enemy.size.x / 4;
                    g.setColor(16777215);
                    g.drawRect(GameCanvas.offsetX + enemy.pos.x - (barWidth >> 1), GameCanvas.offsetY + enemy.pos.y - enemy.size.y - 4 - 2, barWidth, 4);
                    g.setColor(16711680);
                    g.fillRect(GameCanvas.offsetX + enemy.pos.x - (barWidth >> 1) + 1, GameCanvas.offsetY + enemy.pos.y - enemy.size.y - 4 - 1, enemy.health * (barWidth - 2) / enemy.maxHealth, 2);
                }

                if (full || forceDraw) {
                    forceDraw = false;
                    if (enemy.pos.y > 52) {
                        enemy.draw(g, -1, -1);
                    }
                }
            }
        }

        markerDone = false;
        forceDraw = false;

        for (int index = 0; index < this.rightCount; ++index) {
            Unit enemy = this.rightLane[index];
            g.setClip(GameCanvas.offsetX, GameCanvas.offsetY, 240, 320);
            if (!markerDone) {
                markerDone = true;
                if (this.selectedLane == 2) {
                    switch (this.subState) {
                        case 0:
                            g.setColor(255);
                            break;
                        case 1:
                            g.setColor(16711680);
                            break;
                        default:
                            break;
                    }

                    g.fillArc(GameCanvas.offsetX + enemy.pos.x - 30, GameCanvas.offsetY + 280 - 20, 60, 40, 0, 360);
                    g.setColor(0);
                    g.fillArc(GameCanvas.offsetX + enemy.pos.x - 30 + 5, GameCanvas.offsetY + 280 - 20 + 5, 50, 30, 0, 360);
                    forceDraw = true;
                }
            }

            if (enemy.alive != 0) {
                if (enemy.pos.y == 280) {
                    if (enemy.action == 2) {
                        g.setColor(16711680);
                        g.fillArc(GameCanvas.offsetX + enemy.pos.x - 30 + 6, GameCanvas.offsetY + 280 - 20 + 6, 48, 28, 0, enemy.timer * 360 / enemy.cooldownLimit);
                        forceDraw = true;
                    }

                    int barWidth = 3 * enemy.size.x / 4;
                    g.setColor(16777215);
                    g.drawRect(GameCanvas.offsetX + enemy.pos.x - (barWidth >> 1), GameCanvas.offsetY + enemy.pos.y - enemy.size.y - 4 - 2, barWidth, 4);
                    g.setColor(16711680);
                    g.fillRect(GameCanvas.offsetX + enemy.pos.x - (barWidth >> 1) + 1, GameCanvas.offsetY + enemy.pos.y - enemy.size.y - 4 - 1, enemy.health * (barWidth - 2) / enemy.maxHealth, 2);
                }

                if (full || forceDraw) {
                    forceDraw = false;
                    if (enemy.pos.y > 52) {
                        enemy.draw(g, -1, -1);
                    }
                }
            }
        }
    }

    // Returns true when the fight is over
    public final boolean drawHud(Graphics g) {
        switch (this.phase) {
            case 0: {
                this.redraw |= this.updateEnemies();

                // The cap keeps the byte from wrapping, so the value 1, and its forced repaint,
                // happens only once per entry into the phase.
                if (this.phaseTick < 10) {
                    ++this.phaseTick;
                }

                if (this.phaseTick == 1) {
                    this.redraw = true;
                }

                if (this.redraw) {
                    // Clearing is skipped when nothing changed. Units then draw only where the
                    // ring or charge arc forces them, so the band is not wiped every frame.
                    if (this.flashTime > 0) {
                        if (GameCanvas.frameTick == 0) {
                            g.setColor(255);
                        } else {
                            g.setColor(255);
                        }
                    } else {
                        g.setColor(this.bgColor);
                    }

                    // Clears rows 52 to 300. This leaves the top 52 rows, and the 19-row bar at
                    // 301 that drawBar paints, untouched.
                    g.fillRect(GameCanvas.offsetX, GameCanvas.offsetY + 52, 240, 249);
                }

                this.drawEnemies(g, this.redraw);
                this.redraw = false;
                // A dead front stays recorded until another unit reaches y 280, so this check
                // keeps firing until that lane refills.
                boolean frontKilled = false;
                if (this.leftFront != null && this.leftFront.alive == 0) {
                    frontKilled = true;
                }

                if (this.middleFront != null && this.middleFront.alive == 0) {
                    frontKilled = true;
                }

                if (this.rightFront != null && this.rightFront.alive == 0) {
                    frontKilled = true;
                }

                if (frontKilled) {
                    if (this.countLiving((byte) 0) + this.countLiving((byte) 1) + this.countLiving((byte) 2) > 0) {
                        this.setPhase((byte) 1);
                        break;
                    }

                    return true;
                }
                break;
            }
            case 1: {
                // The lane whose front enemy died moves forward
                if (this.leftFront != null && this.leftFront.alive == 0) {
                    for (int index = 0; index < this.leftCount; ++index) {
                        if (this.leftLane[index].alive != 0 && this.leftLane[index].action != 1) {
                            this.leftLane[index].setAction((byte) 1);
                        }
                    }
                }

                if (this.middleFront != null && this.middleFront.alive == 0) {
                    for (int index = 0; index < this.middleCount; ++index) {
                        if (this.middleLane[index].alive != 0 && this.middleLane[index].action != 1) {
                            this.middleLane[index].setAction((byte) 1);
                        }
                    }
                }

                if (this.rightFront != null && this.rightFront.alive == 0) {
                    for (int index = 0; index < this.rightCount; ++index) {
                        if (this.rightLane[index].alive != 0 && this.rightLane[index].action != 1) {
                            this.rightLane[index].setAction((byte) 1);
                        }
                    }
                }

                // In this phase the band is cleared and every unit redrawn each frame, since units
                // are moving.
                this.redraw |= this.updateEnemies();
                if (this.flashTime > 0) {
                    if (GameCanvas.frameTick == 0) {
                        g.setColor(255);
                    } else {
                        g.setColor(255);
                    }
                } else {
                    g.setColor(this.bgColor);
                }

                g.fillRect(GameCanvas.offsetX, GameCanvas.offsetY + 52, 240, 249);
                this.drawEnemies(g, true);
                // A lane counts as settled when its front is alive, or when it has no living enemy
                // left. A front is alive again once updateEnemies has recorded a new enemy at y 280. A
                // lane whose front is still null has had no enemy, and counts as settled.
                boolean leftSettled = this.leftFront == null;
                // Once a lane settles, its moving units are put back to action 0. When all three
                // lanes settle, the fight returns to phase 0.
                if (this.leftFront != null) {
                    leftSettled = !(this.leftFront.alive == 0 && this.countLiving((byte) 0) != 0);
                    if (leftSettled) {
                        for (int index = 0; index < this.leftCount; ++index) {
                            if (this.leftLane[index].alive != 0 && this.leftLane[index].action == 1) {
                                this.leftLane[index].setAction((byte) 0);
                            }
                        }
                    }
                }

                boolean middleSettled = this.middleFront == null;
                if (this.middleFront != null) {
                    middleSettled = !(this.middleFront.alive == 0 && this.countLiving((byte) 1) != 0);
                    if (middleSettled) {
                        for (int index = 0; index < this.middleCount; ++index) {
                            if (this.middleLane[index].alive != 0 && this.middleLane[index].action == 1) {
                                this.middleLane[index].setAction((byte) 0);
                            }
                        }
                    }
                }

                boolean rightSettled = this.rightFront == null;
                if (this.rightFront != null) {
                    rightSettled = !(this.rightFront.alive == 0 && this.countLiving((byte) 2) != 0);
                    if (rightSettled) {
                        for (int index = 0; index < this.rightCount; ++index) {
                            if (this.rightLane[index].alive != 0 && this.rightLane[index].action == 1) {
                                this.rightLane[index].setAction((byte) 0);
                            }
                        }
                    }
                }

                if (leftSettled && middleSettled && rightSettled) {
                    this.setPhase((byte) 0);
                }
                break;
            }
            default:
                break;
        }

        return false;
    }

    final void setSubState(byte newState) {
        // Zeroing the attack counters here makes every attack animation start from 0 ms, and
        // `hudDirty` repaints the bar for the new state.
        this.hudDirty = true;
        this.subState = newState;
        this.attackTick = 0;
        this.attackTime = 0;
    }

    // Checks the pressed direction against the next symbol of the selected lane's combo
    private boolean checkKey(int symbol) {
        switch (this.selectedLane) {
            case 0:
                if (this.leftCombo[this.comboIndex] == symbol) {
                    return true;
                }

                return false;
            case 1:
                if (this.middleCombo[this.comboIndex] == symbol) {
                    return true;
                }

                return false;
            case 2:
                if (this.rightCombo[this.comboIndex] == symbol) {
                    return true;
                }

                return false;
            default:
                return false;
        }
    }

    /**
     * The enemy's charge sets the bound, capped at 10. The area and mission checks below replace
     * that bound outright, so in those missions it can exceed the charge: area 9 mission 20 uses
     * 8, or 9 for type 2. As in init, area 6 mission 7 matches two blocks and the later one
     * wins. The combo arrays must have room for 10 symbols.
     */
    private void makeCombo(byte lane, byte maxLength) {
        if (maxLength > 10) {
            maxLength = 10;
        }

        if (GameCanvas.stageMajor == 6 && GameCanvas.stageMinor == 7) {
            maxLength = 5;
        }

        if (GameCanvas.stageMajor == 0 && GameCanvas.stageMinor == 0 || GameCanvas.stageMajor == 0 && GameCanvas.stageMinor == 14) {
            maxLength = 3;
        }

        if (GameCanvas.stageMajor == 3 && GameCanvas.stageMinor == 3 || GameCanvas.stageMajor == 3 && GameCanvas.stageMinor == 5) {
            maxLength = 4;
        }

        if (GameCanvas.stageMajor == 4 && GameCanvas.stageMinor == 4) {
            maxLength = 5;
            if (this.enemyType == 2) {
                maxLength = 7;
            }
        }

        if (GameCanvas.stageMajor == 6 && GameCanvas.stageMinor == 7 || GameCanvas.stageMajor == 2 && GameCanvas.stageMinor == 2) {
            maxLength = 5;
            if (this.enemyType == 2) {
                maxLength = 8;
            }
        }

        if (GameCanvas.stageMajor == 8 && GameCanvas.stageMinor == 10 || GameCanvas.stageMajor == 5 && GameCanvas.stageMinor == 6) {
            maxLength = 6;
        }

        if (GameCanvas.stageMajor == 9 && GameCanvas.stageMinor == 20) {
            maxLength = 8;
            if (this.enemyType == 2) {
                maxLength = 9;
            }
        }

        if (GameCanvas.stageMajor == 9 && GameCanvas.stageMinor == 11) {
            maxLength = 7;
            if (this.enemyType == 1) {
                maxLength = 9;
            }
        }

        if (this.enemyType != 0 && this.enemyType != 1 && this.enemyType != 2 && maxLength > 8) {
            maxLength = 8;
        }

        switch (lane) {
            case 0:
                if (this.leftComboLength <= 0) {
                    this.leftComboLength = (byte) GameCanvas.random((int) maxLength);

                    for (int index = 0; index < this.leftComboLength; ++index) {
                        this.leftCombo[index] = (byte) GameCanvas.random(5);
                    }

                    this.hudDirty = true;
                }
                break;
            case 1:
                if (this.middleComboLength <= 0) {
                    this.middleComboLength = (byte) GameCanvas.random((int) maxLength);

                    for (int index = 0; index < this.middleComboLength; ++index) {
                        this.middleCombo[index] = (byte) GameCanvas.random(5);
                    }

                    this.hudDirty = true;
                }
                break;
            case 2:
                if (this.rightComboLength <= 0) {
                    this.rightComboLength = (byte) GameCanvas.random((int) maxLength);

                    for (int index = 0; index < this.rightComboLength; ++index) {
                        this.rightCombo[index] = (byte) GameCanvas.random(5);
                    }

                    this.hudDirty = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the length is reset; the old symbols stay in the array until the next `makeCombo`
     * overwrites them.
     */
    private void clearCombo(byte lane) {
        switch (lane) {
            case 0:
                this.leftComboLength = 0;
                break;
            case 1:
                this.middleComboLength = 0;
                break;
            case 2:
                this.rightComboLength = 0;
                break;
            default:
                break;
        }

        this.hudDirty = true;
    }

    // Returns true once the whole combo of the selected lane has been entered
    private boolean comboEntered() {
        boolean done = false;
        switch (this.selectedLane) {
            case 0:
                if (done = this.comboIndex >= this.leftComboLength) {
                    this.leftComboLength = 0;
                }
                break;
            case 1:
                if (done = this.comboIndex >= this.middleComboLength) {
                    this.middleComboLength = 0;
                }
                break;
            case 2:
                if (done = this.comboIndex >= this.rightComboLength) {
                    this.rightComboLength = 0;
                }
                break;
            default:
                break;
        }

        return done;
    }

    /**
     * Returns 1 on the call in which a mana attack is spent and 0 otherwise. The mana attack
     * clears every combo, costs 20 mp and sets `attackPower` as damage on each recorded front. In
     * state 0 the lane-left keys (2, 52) and lane-right keys (5, 54) move the selection, but only
     * when more than one enemy was set up.
     */
    public final int drawBar(Graphics g) {
        int result = 0;
        switch (this.subState) {
            case 0:
                // Choosing a lane
                switch (GameCanvas.pollKey()) {
                    case 2:
                    case 52:
                        if (this.enemyCount > 1) {
                            --this.selectedLane;
                            if (this.selectedLane < 0) {
                                this.selectedLane = 0;
                            }
                        }

                        this.hudDirty = true;
                        break;
                    case 5:
                    case 54:
                        if (this.enemyCount > 1) {
                            ++this.selectedLane;
                            if (this.selectedLane > 2) {
                                this.selectedLane = 2;
                            }
                        }

                        this.hudDirty = true;
                        break;
                    case 8:
                    case 53: {
                        // Entry starts only if the selected lane has a pending combo; the index
                        // restarts at 0 so the first symbol is matched first.
                        boolean hasCombo = false;
                        switch (this.selectedLane) {
                            case 0:
                                if (this.leftComboLength > 0) {
                                    hasCombo = true;
                                }
                                break;
                            case 1:
                                if (this.middleComboLength > 0) {
                                    hasCombo = true;
                                }
                                break;
                            case 2:
                                if (this.rightComboLength > 0) {
                                    hasCombo = true;
                                }
                                break;
                            default:
                                break;
                        }

                        if (hasCombo) {
                            this.comboIndex = 0;
                            this.setSubState((byte) 1);
                            return 0;
                        }
                        break;
                    }
                    case 48:
                        // The cost is taken whenever `mp` is above 0, so a small remainder still
                        // pays for one attack. `subState` -1 with `hudDirty` set makes the repaint
                        // below clear the bar without drawing symbols and then return to state 0
                        // in the same call.
                        if (this.mp > 0) {
                            this.mp -= 20;
                            this.leftComboLength = 0;
                            this.middleComboLength = 0;
                            this.rightComboLength = 0;
                            this.target = null;
                            this.subState = -1;
                            if (this.leftFront != null) {
                                this.leftFront.damage = this.attackPower;
                            }

                            if (this.middleFront != null) {
                                this.middleFront.damage = this.attackPower;
                            }

                            if (this.rightFront != null) {
                                this.rightFront.damage = this.attackPower;
                            }

                            this.hudDirty = true;
                            result = 1;
                            GameCanvas.playSfx(14);
                        }
                        break;
                    default:
                        break;
                }

                if (this.hudDirty) {
                    this.hudDirty = false;
                    if (this.flashTime > 0) {
                        if (GameCanvas.frameTick == 0) {
                            GameCanvas.fillPanel(g, 301, 19, 0, 240, false, 255);
                        } else {
                            GameCanvas.fillPanel(g, 301, 19, 0, 240, false, 255);
                        }
                    } else {
                        GameCanvas.fillPanel(g, 301, 19, 0, 240, false, this.bgColor);
                    }

                    if (this.subState == -1) {
                        this.subState = 0;
                        return result;
                    }

                    if (this.leftComboLength > 0) {
                        // Symbols are spaced 8 pixels apart and centred on the lane: (length << 3
                        // >> 1) is length × 4. For 5 symbols in the left lane, `startX` is 40 - 20
                        // = 20, and the symbols sit at 20, 28, 36, 44 and 52.
                        int startX = 40 - (this.leftComboLength << 3 >> 1);

                        for (int index = 0; index < this.leftComboLength; ++index) {
                            // Each symbol value is passed to `drawSprite` together with image 27
                            // at row 305.
                            GameCanvas.drawSprite(g, 27, startX + (index << 3), 305, this.leftCombo[index], null, null, -1);
                        }
                    }

                    if (this.middleComboLength > 0) {
                        int startX = 119 - (this.middleComboLength << 3 >> 1);

                        for (int index = 0; index < this.middleComboLength; ++index) {
                            GameCanvas.drawSprite(g, 27, startX + (index << 3), 305, this.middleCombo[index], null, null, -1);
                        }
                    }

                    if (this.rightComboLength > 0) {
                        int startX = 197 - (this.rightComboLength << 3 >> 1);

                        for (int index = 0; index < this.rightComboLength; ++index) {
                            GameCanvas.drawSprite(g, 27, startX + (index << 3), 305, this.rightCombo[index], null, null, -1);
                        }
                    }
                }
                break;
            case 1:
                // Entering the combo of the selected lane
                switch (this.selectedLane) {
                    // If the lane's combo has been cleared, for example by an enemy attack in
                    // updateEnemies, entry ends and the player chooses a lane again.
                    case 0:
                        if (this.leftComboLength <= 0) {
                            this.setSubState((byte) 0);
                            return 0;
                        }
                        break;
                    case 1:
                        if (this.middleComboLength <= 0) {
                            this.setSubState((byte) 0);
                            return 0;
                        }
                        break;
                    case 2:
                        if (this.rightComboLength <= 0) {
                            this.setSubState((byte) 0);
                            return 0;
                        }
                        break;
                    default:
                        break;
                }

                // A wrong key does not reset progress; it only repaints the bar, so the player may
                // retry the same symbol. Each key pair maps to one symbol value: 1 or 50 to 0, 2
                // or 52 to 3, 5 or 54 to 2, 6 or 56 to 1, and 8 or 53 to 4. Matching the last
                // symbol moves to the attack state.
                switch (GameCanvas.pollKey()) {
                    case 1:
                    case 50:
                        if (this.checkKey(0)) {
                            ++this.comboIndex;
                            if (this.comboEntered()) {
                                this.setSubState((byte) 2);
                            }
                        }

                        this.hudDirty = true;
                        break;
                    case 2:
                    case 52:
                        if (this.checkKey(3)) {
                            ++this.comboIndex;
                            if (this.comboEntered()) {
                                this.setSubState((byte) 2);
                            }
                        }

                        this.hudDirty = true;
                        break;
                    case 5:
                    case 54:
                        if (this.checkKey(2)) {
                            ++this.comboIndex;
                            if (this.comboEntered()) {
                                this.setSubState((byte) 2);
                            }
                        }

                        this.hudDirty = true;
                        break;
                    case 6:
                    case 56:
                        if (this.checkKey(1)) {
                            ++this.comboIndex;
                            if (this.comboEntered()) {
                                this.setSubState((byte) 2);
                            }
                        }

                        this.hudDirty = true;
                        break;
                    case 8:
                    case 53:
                        if (this.checkKey(4)) {
                            ++this.comboIndex;
                            if (this.comboEntered()) {
                                this.setSubState((byte) 2);
                            }
                        }

                        this.hudDirty = true;
                        break;
                    // Unlike state 0, this path goes straight back to lane choice through
                    // `setSubState`; the repaint below then clears the bar and returns because
                    // `subState` is 0.
                    case 48:
                        if (this.mp > 0) {
                            this.mp -= 20;
                            this.target = null;
                            this.leftComboLength = 0;
                            this.middleComboLength = 0;
                            this.rightComboLength = 0;
                            if (this.leftFront != null) {
                                this.leftFront.damage = this.attackPower;
                            }

                            if (this.middleFront != null) {
                                this.middleFront.damage = this.attackPower;
                            }

                            if (this.rightFront != null) {
                                this.rightFront.damage = this.attackPower;
                            }

                            this.setSubState((byte) 0);
                            this.hudDirty = true;
                            result = 1;
                            GameCanvas.playSfx(14);
                        }
                        break;
                    default:
                        break;
                }

                if (this.hudDirty) {
                    this.hudDirty = false;
                    if (this.flashTime > 0) {
                        if (GameCanvas.frameTick == 0) {
                            GameCanvas.fillPanel(g, 301, 19, 0, 240, false, 255);
                        } else {
                            GameCanvas.fillPanel(g, 301, 19, 0, 240, false, 255);
                        }
                    } else {
                        GameCanvas.fillPanel(g, 301, 19, 0, 240, false, this.bgColor);
                    }

                    // After the last symbol is matched, `subState` is already 2, so the bar is
                    // still drawn this call with the selected lane's combo gone.
                    if (this.subState == 0) {
                        return result;
                    }

                    // Symbols already entered in the selected lane are no longer shown
                    if (this.leftComboLength > 0) {
                        // Subtraction binds tighter than the shifts, so the remaining count is
                        // centred. For length 5 with index 2, 3 symbols remain, `startX` is 40 -
                        // 12 = 28, and symbol 2 is drawn at 28.
                        int startX = 40 - (this.leftComboLength - (this.selectedLane == 0 ? this.comboIndex : (byte) 0) << 3 >> 1);

                        for (int index = this.selectedLane == 0 ? (int) this.comboIndex : 0; index < this.leftComboLength; ++index) {
                            GameCanvas.drawSprite(g, 27, startX + (index - (this.selectedLane == 0 ? this.comboIndex : (byte) 0) << 3), 305, this.leftCombo[index], null, null, -1);
                        }
                    }

                    if (this.middleComboLength > 0) {
                        int startX = 119 - (this.middleComboLength - (this.selectedLane == 1 ? this.comboIndex : (byte) 0) << 3 >> 1);

                        for (int index = this.selectedLane == 1 ? (int) this.comboIndex : 0; index < this.middleComboLength; ++index) {
                            GameCanvas.drawSprite(g, 27, startX + (index - (this.selectedLane == 1 ? this.comboIndex : (byte) 0) << 3), 305, this.middleCombo[index], null, null, -1);
                        }
                    }

                    if (this.rightComboLength > 0) {
                        int startX = 197 - (this.rightComboLength - (this.selectedLane == 2 ? this.comboIndex : (byte) 0) << 3 >> 1);

                        for (int index = this.selectedLane == 2 ? (int) this.comboIndex : 0; index < this.rightComboLength; ++index) {
                            GameCanvas.drawSprite(g, 27, startX + (index - (this.selectedLane == 2 ? this.comboIndex : (byte) 0) << 3), 305, this.rightCombo[index], null, null, -1);
                        }
                    }
                }
                break;
            case 2: {
                // Attack animation on the selected lane
                this.attackTime += GameCanvas.frameDelta;
                int laneX = -1;
                switch (this.selectedLane) {
                    case 0:
                        laneX = 40;
                        this.target = this.leftFront;
                        this.leftComboLength = 0;
                        break;
                    case 1:
                        laneX = 119;
                        this.target = this.middleFront;
                        this.middleComboLength = 0;
                        break;
                    case 2:
                        laneX = 197;
                        this.target = this.rightFront;
                        this.rightComboLength = 0;
                        break;
                    default:
                        break;
                }

                // Because `hudDirty` is set just above, the repaint block runs on every animation
                // frame until the animation times out.
                this.hudDirty = true;
                // Timeline: frames up to 500 draw weapon frame 0, later frames draw frame 1 and
                // apply damage once, and past 1000 the bar returns to lane choice. For example,
                // with 100 per frame, damage lands on the frame where `attackTime` first reaches
                // 500 or more.
                if (this.attackTime > 1000) {
                    this.target = null;
                    this.setSubState((byte) 0);
                    return 0;
                }

                if (this.hudDirty) {
                    this.hudDirty = false;
                    // No flash color is used here, so the bar keeps `bgColor` through the
                    // animation.
                    GameCanvas.fillPanel(g, 301, 19, 0, 240, false, this.bgColor);
                    int weaponX = laneX - (this.weaponWidth >> 1);
                    int weaponY = 320 - this.weaponHeight;
                    if (this.attackTime < 500) {
                        GameCanvas.drawSprite(g, this.weaponImage, weaponX, weaponY, 0, null, null, -1);
                        // The weapon is drawn upward from the screen bottom. When it is taller
                        // than the 19-row bar it overlaps the enemy band, so redraw makes drawHud
                        // repaint that band.
                        this.redraw = true;
                        this.hudDirty = true;
                    } else {
                        if (this.attackTick < 10) {
                            ++this.attackTick;
                        }

                        if (this.attackTick == 1) {
                            // Setting `damage` is all that happens here; the unit's own `update`
                            // applies it.
                            this.target.damage = this.attackPower;
                            GameCanvas.playSfx(13);
                        }

                        GameCanvas.drawSprite(g, this.weaponImage, weaponX, weaponY, 1, null, null, -1);
                        this.redraw = true;
                        this.hudDirty = true;
                    }

                    if (this.leftComboLength > 0) {
                        int startX = 40 - (this.leftComboLength << 3 >> 1);

                        for (int index = 0; index < this.leftComboLength; ++index) {
                            GameCanvas.drawSprite(g, 27, startX + (index << 3), 305, this.leftCombo[index], null, null, -1);
                        }
                    }

                    if (this.middleComboLength > 0) {
                        int startX = 119 - (this.middleComboLength << 3 >> 1);

                        for (int index = 0; index < this.middleComboLength; ++index) {
                            GameCanvas.drawSprite(g, 27, startX + (index << 3), 305, this.middleCombo[index], null, null, -1);
                        }
                    }

                    if (this.rightComboLength > 0) {
                        int startX = 197 - (this.rightComboLength << 3 >> 1);

                        for (int index = 0; index < this.rightComboLength; ++index) {
                            GameCanvas.drawSprite(g, 27, startX + (index << 3), 305, this.rightCombo[index], null, null, -1);
                        }
                    }
                }
                break;
            }
            case 3:
                // State 3 only returns to lane choice, with the counters zeroed and the bar marked
                // for repaint.
                this.setSubState((byte) 0);
                break;
            default:
                break;
        }

        return result;
    }
}
