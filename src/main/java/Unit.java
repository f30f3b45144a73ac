/*
 * Models one map unit whose kind, fixed at construction, picks a mode: 0 for kind 0, 1 for kinds 1
 * to 10, 2 for 11 to 20, 3 for 21 to 45, 4 for 46 to 55 and 6 for 59 to 68. The mode steers
 * setAction, update and draw. Each game update calls update(), which first copies pos into
 * savedPos, then applies pending damage, advances the animation through advanceFrame and, in most
 * actions, runs the commandsB queue and sometimes commandsA through runCommand. Command entries
 * are short arrays with an opcode in element 0; writing -1 there retires an entry, and a -1 result
 * stops the rest of that queue for the update. Commands and movement read and write shared state
 * on GameCanvas.level, such as terrain, lastId, currentUnit and the units array, so units steer
 * one another, while draw relies on the frames, spriteTable and size that setAction and
 * advanceFrame load.
 */
import javax.microedition.lcdui.Graphics;

class Unit {
  /**
   * Identity of the unit, compared with level.currentUnit, level.lastId and level.selectedUnit,
   * matched by commands 13 and 24, and written into level.slots when an item is picked up.
   */
  short slot;
  /**
   * Behaviour group chosen by kind in the constructor; kinds that match no constructor case, such
   * as 56 to 58, keep the default 0, the same value the kind-0 branch sets.
   */
  private byte mode;
  private byte kind;
  /**
   * Actions come in groups of four, one per facing: action % 4 is the facing and action >> 2 the
   * group, so action 6 is group 1 facing 2. Commands test level.hero.action >> 2 == 2 to see
   * whether the hero is in actions 8 to 11, which startRecovery enters. The value -1 means no
   * action: no mode calls advanceFrame for it, and modes 1 and 4 then free their tile and clear
   * alive.
   */
  byte action = -1;
  byte prevAction;
  private byte facing;
  /**
   * Non-zero while the unit takes part; draw returns at once on 0, and command 31 waits until
   * listed units reach 0. Death timers, item pickup and action -1 in modes 1 and 4 clear it, and
   * commands 32 and 35 set it directly.
   */
  byte alive;
  private byte drawn;
  /**
   * Tile coordinates, used as indexes into level.terrain and level.fxFlags. Mode 6 is the
   * exception: draw adds pos straight to the part offsets and update stops pos.y at 280.
   */
  Coord pos;

  /**
   * Copy of pos taken at the start of every update. moveTowards with commit false and
   * resetPosition restore pos from it, and command 6 only plans a new path while pos still equals
   * it.
   */
  private Coord savedPos;

  /**
   * Displacement from the tile at pos, subtracted from the screen origin by draw; moveTowards
   * changes it and rebases it into the new tile's frame when the unit crosses a tile edge.
   */
  Coord offset;

  /**
   * Value of offset before the latest moveTowards call, restored when a step is blocked or only
   * tested.
   */
  private Coord lastOffset;

  /**
   * Destination tile for commands 6 and 21, or null when there is none. In modes 1 and 4 a
   * non-null target while idle switches the unit to its walking actions.
   */
  private Coord target;

  /**
   * Extra pixel shift that draw adds to every part, set by command 34; null adds nothing.
   */
  private Coord drawOffset;

  /**
   * Extent of the current frame's parts as (width, height), recomputed only in setAction and not
   * when advanceFrame changes the frame, and passed to every draw call.
   */
  Coord size;

  /**
   * Part table of this kind from GameCanvas.animParts; each row holds source x, source y, width
   * and height at indexes 0 to 3, read by setAction and draw.
   */
  private short[][] spriteTable;

  /**
   * Parts of the frame shown now; each row holds a flip flag, a row index into spriteTable and the
   * part's x and y offset.
   */
  private short[][] frames;
  /**
   * Image passed to the draw calls: 47 for kind 0, 47 + kind for modes 1 to 4, and the constructor
   * argument for mode 6.
   */
  byte imageId;
  /**
   * Updates since the action started, counted up to 10 in several branches. setAction resets it to
   * 0, so tick == 1 marks the first update of an action, which runs commandsA once and takes
   * camera focus. Death branches reuse it as -1 or 1 to blink the sprite in draw, and dialog
   * commands set it to 2.
   */
  byte tick;

  /**
   * Step size passed to moveTowards and the arrival tolerance, where |offset.x| + |offset.y| <=
   * range counts as being at the tile. The idle hero ignores direction keys while it is 0, mode 6
   * passes it to moveBy in action 1, and command 35 can change it.
   */
  private byte range;
  /**
   * On/off state of the unit, 0 or 1, written by commands of this unit and of other units.
   */
  private byte phase;
  /**
   * Phase given at construction. Many commands treat phase != basePhase as switched and write
   * (basePhase + 1) % 2 to switch, so a basePhase of 1 switches to 0.
   */
  private byte basePhase;
  /**
   * Read by command 13: any non-zero value lets that command run, and exactly 1 lets it set phase
   * to 1.
   */
  byte alert;
  /**
   * Count that commands 2 and 3 lower before switching this unit, flipping phase at 0. Command 24
   * treats it on an inventory item as uses left, where -1 means no limit.
   */
  private byte counter;
  /**
   * Value that command 2 puts back into counter while the unit driving it is off.
   */
  private byte baseCounter;
  byte team;
  /**
   * Run through runQueueA on tick == 1: in idle actions for modes 1 and 4 and in both action
   * groups for mode 3. Mode 4 also runs it on every idle update where phase differs from
   * basePhase, and items run it once on pickup.
   */
  short[][] commandsA;
  /**
   * Run through runQueueB on every update of the idle and walking actions in modes 0, 1, 3 and 4,
   * and once on item pickup.
   */
  short[][] commandsB;
  /**
   * Text that command 16 accepts as the entered code.
   */
  String passcode;

  /**
   * Index into the current action's frame list, reset to 0 by setAction.
   */
  private byte frameIndex;

  /**
   * Number of frames in the current action, from GameCanvas.animFrameCounts.
   */
  private byte frameCount;

  /**
   * How long the current frame stays, read per frame from GameCanvas.animFrameTimes.
   */
  private short frameDuration;

  /**
   * Time gathered toward frameDuration, in the units of GameCanvas.frameDelta.
   */
  private short frameTimer;

  /**
   * 1 only on the update where advanceFrame passed the last frame; several branches use it to
   * leave a play-once action.
   */
  private byte animDone;

  /**
   * Next waypoint for command 21, wrapping to 0 after the last.
   */
  private byte waypointIndex;

  /**
   * Hit points. The hero and items start at 100, modes 1, 3 and 4 at 50 and mode 6 at a per-kind
   * value; damage is subtracted on update, so the value can drop below 0.
   */
  byte health;
  byte maxHealth;

  byte mana;

  /**
   * Stage of command 21: 0 waits at a waypoint, 1 walks to it.
   */
  private byte patrolPhase;

  /**
   * Shared countdown. In mode 0 a positive value, 4000 after a hit, makes the hero ignore damage
   * and makes draw blink. Death branches run it down and use its size to blink and then remove the
   * unit, and command 21 uses it as the wait at a waypoint.
   */
  private short waitTimer;

  /**
   * Damage waiting to be applied; each mode's update subtracts it from health at its start and
   * sets it back to 0.
   */
  byte damage;

  byte bonus;

  /**
   * Elapsed time for mode 6's waits, and a 0/1 state flag for commands 16 and 22.
   */
  short timer;

  /**
   * Mode 6 waiting threshold, taken from startPhase and random. In mode 3, draw anchors parts one
   * full tile height down while it is 0 and by each part's own height otherwise; command 23 sets
   * it to 1.
   */
  short cooldownLimit;

  byte charge;

  /**
   * Command 14 only releases its held unit while this is 0. update lowers it from 1 to 0 and
   * leaves every other value alone.
   */
  byte cooldown;


  /**
   * Sets shared defaults, then picks mode and stats by kind. Each branch loads the kind's
   * animation, and for most kinds its image, before calling setAction, which reads those
   * GameCanvas tables. Any exception in the switch is swallowed, and kinds with no case end with
   * action still -1 and no frames.
   */
  Unit(short slotId, byte unitKind, int x, int y, int startFacing, byte image, short startPhase,
       short startCounter, short param, byte extra) {
    this.slot = slotId;
    this.kind = unitKind;
    this.pos = new Coord(x, y);
    this.offset = new Coord(0, 0);
    this.lastOffset = new Coord(0, 0);
    this.savedPos = new Coord(this.pos);
    this.size = new Coord();
    this.target = null;

    this.alive = 0;

    this.drawn = 0;

    // phase and counter keep their starting values in basePhase and baseCounter, which commands
    // use to tell switched from resting and to refill counters.
    this.phase = (byte) startPhase;

    this.basePhase = this.phase;

    this.counter = (byte) startCounter;

    this.baseCounter = this.counter;

    this.team = (byte) param;

    this.alert = 0;

    this.drawOffset = null;
    try {
      switch (this.kind) {

        case 0:
          this.facing = (byte) startFacing;

          this.imageId = 47;

          GameCanvas.loadAnimation(0, 24);
          this.health = 100;

          this.maxHealth = this.health;
          this.range = 4;

          this.mana = 100;

          this.alive = 1;

          this.drawn = 1;
          this.mode = 0;
          // Starts idle facing startFacing % 4; a startFacing of 6 gives action 2.
          this.setAction((byte) (0 + startFacing % 4));
          break;

        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:

          // The image id follows the kind, so kind 3 uses image 50.
          this.imageId = (byte) (47 + this.kind);
          this.mode = 1;

          this.timer = 0;

          this.health = 50;
          this.maxHealth = this.health;

          this.range = 4;

          this.alive = 1;


          GameCanvas.loadAnimation(this.kind, 20);
          GameCanvas.loadImage(this.imageId);
          this.setAction((byte) (0 + startFacing % 4));
          break;

        case 11:

        case 12:

        case 13:

        case 14:

        case 15:

        case 16:

        case 17:

        case 18:

        case 19:

        case 20:

          this.imageId = (byte) (47 + this.kind);
          this.alive = 1;

          this.mode = 2;

          this.health = 100;

          GameCanvas.loadAnimation(this.kind, 3);
          GameCanvas.loadImage(this.imageId);
          this.setAction((byte) 0);
          break;

        case 21:

        case 22:

        case 23:

        case 24:

        case 25:

        case 26:

        case 27:

        case 28:

        case 29:

        case 30:

        case 31:

        case 32:

        case 33:

        case 34:

        case 35:

        case 36:

        case 37:

        case 38:

        case 39:

        case 40:

        case 41:

        case 42:

        case 43:

        case 44:

        case 45:
          this.imageId = (byte) (47 + this.kind);
          this.mode = 3;

          this.alive = 1;

          this.health = 50;

          this.timer = 0;

          this.cooldownLimit = 0;

          this.charge = 0;

          this.cooldown = 0;

          this.patrolPhase = 0;

          this.waitTimer = 0;

          this.waypointIndex = 0;

          this.bonus = 0;

          GameCanvas.loadAnimation(this.kind, 12);
          GameCanvas.loadImage(this.imageId);


          // A unit created switched on (phase not 0) starts in its active group: phase 1 with
          // startFacing 2 gives action 6, and phase 0 gives action 2.
          if (this.phase == 0) {
            this.setAction((byte) (0 + startFacing % 4));
          } else {
            this.setAction((byte) (4 + startFacing % 4));
          }
          break;

        case 46:

        case 47:

        case 48:

        case 49:

        case 50:

        case 51:

        case 52:

        case 53:

        case 54:

        case 55:
          this.imageId = (byte) (47 + this.kind);
          this.mode = 4;

          this.alive = 1;

          this.health = 50;

          this.range = 4;

          GameCanvas.loadAnimation(this.kind, 20);
          GameCanvas.loadImage(this.imageId);
          this.setAction((byte) (0 + startFacing % 4));
          break;

        case 59:

        case 60:

        case 61:

        case 62:

        case 63:

        case 64:

        case 65:

        case 66:

        case 67:

        case 68:
          // Mode 6 reads the constructor arguments differently: startPhase also feeds the wait
          // threshold, startCounter the charge and param the range, besides the phase, counter and
          // team already stored above.
          this.facing = 0;
          this.imageId = image;
          this.mode = 6;


          this.alive = 1;

          this.timer = 0;
          this.cooldownLimit = (short) (startPhase + GameCanvas.random(startPhase));

          this.charge = (byte) startCounter;
          this.range = (byte) param;
          // Per-kind health and cooldown table; maxHealth is copied from health right after it.
          switch (this.kind) {
            case 59:
              this.health = 10;
              this.cooldown = 5;
              break;
            case 60:
              this.health = 30;
              this.cooldown = 30;
              break;
            case 61:
              this.health = 15;
              this.cooldown = 15;
              break;
            case 62:
              this.health = 20;
              this.cooldown = 5;
              break;
            case 63:
              this.health = 40;
              this.cooldown = 25;
              break;
            case 64:
              this.health = 50;
              this.cooldown = 40;
              break;
            case 65:
              this.health = 10;
              this.cooldown = 5;
              break;
            case 66:

              this.health = 10;
              this.cooldown = 5;
              break;
            case 67:

              this.health = 10;
              this.cooldown = 5;
              break;
            case 68:

              this.health = 10;
              this.cooldown = 5;
              break;
            default:
              break;
          }
          this.maxHealth = this.health;
          GameCanvas.loadAnimation(this.kind, 6);
          this.setAction((byte) 0);
          break;
        default:
          break;
      }
    } catch (Exception ignored) {
    }
    // Copied again after the switch so that branches which never set maxHealth, modes 2 and 3, and
    // the exception path still get health as the maximum.
    this.maxHealth = this.health;
  }

  /**
   * Runs commandsA entries in order until one returns -1. Retired entries (opcode -1) fall into
   * runCommand's default and return 0, so they are passed over and never stop the queue.
   */
  private void runQueueA() {
    int i = 0;
    while (i < this.commandsA.length) {
      if (this.runCommand((byte) i, this.commandsA) == -1) {
        return;
      }
      ++i;
    }
  }

  /**
   * Same walk as runQueueA over commandsB; the array is read without a null check, so it must be
   * set before update runs it.
   */
  private void runQueueB() {
    int i = 0;
    while (i < this.commandsB.length) {
      if (this.runCommand((byte) i, this.commandsB) == -1) {
        return;
      }
      ++i;
    }
  }

  /**
   * Retires the first stop entry (opcode 1) in commandsA, so the next queue run reaches the
   * entries after it. With entries [3, ...], [1] and [10, ...], the 1 becomes -1 and command 10
   * starts running; only one stop is removed per call.
   */
  private void removeFirstOrderA(int ignored1, int ignored2) {
    int i = 0;
    while (i < this.commandsA.length) {
      if (this.commandsA[i][0] == 1) {
        this.commandsA[i][0] = -1;
        return;
      }
      ++i;
    }
  }

  /**
   * Same as removeFirstOrderA for commandsB; command 5 always calls both together.
   */
  private void removeFirstOrderB(int ignored1, int ignored2) {
    int i = 0;
    while (i < this.commandsB.length) {
      if (this.commandsB[i][0] == 1) {
        this.commandsB[i][0] = -1;
        return;
      }
      ++i;
    }
  }

  // Runs one command of a queue; -1 stops the rest of the queue for this update.
  private int runCommand(byte index, short[][] queue) {
    // Every case reads queue[index] by fixed positions, so an entry's length decides which
    // optional parts exist, and many cases branch on that length.
    int result = 0;
    switch (queue[index][0]) {

      // Stop marker: holds back every later entry of the queue until command 5 retires it.
      case 1:
        result = -1;
        break;

      // Drives unit queue[1] from this unit's phase. While this unit is 1 it counts the other's
      // counter down and switches the other at 0; while it is 0 it puts the other back and refills
      // its counter. A length of 4 or more toggles the other's phase instead of setting it from
      // basePhase.
      case 2: {
        Unit other = GameCanvas.level.units[queue[index][1]];
        if (this.phase == 1) {
          // A 3-long entry only counts when its value equals the other's counter, which enforces
          // an order: with counter 3 and entries holding 3, 2 and 1, only the sequence 3, 2, 1
          // reaches 0.
          if (queue[index].length == 3 && other.counter > 0) {
            if (queue[index][2] == other.counter) {
              other.counter--;
              if (other.counter <= 0) {
                other.phase = (byte) ((other.basePhase + 1) % 2);
              }
            }
          } else {
            // Otherwise the counter drops by one on each update this unit is on, so a counter of 3
            // reaches 0 on the third update.
            if (other.counter > 0) {
              other.counter--;
            }
            if (other.counter == 0) {
              if (queue[index].length >= 4) {
                other.phase = (byte) ((other.phase + 1) % 2);
              } else {
                other.phase = (byte) ((other.basePhase + 1) % 2);
              }
            }
          }
        } else {
          if (queue[index].length >= 4) {
            other.phase = (byte) ((other.phase + 1) % 2);
          } else {
            other.phase = other.basePhase;
          }
          other.counter = other.baseCounter;
        }
        // A 5-long entry retires after its first run and plays sound 5, whatever this unit's
        // phase.
        if (queue[index].length == 5) {
          queue[index][0] = -1;
          GameCanvas.playSfx(5);
        }
        break;
      }

      // One-shot form of command 2's counting: it acts only while this unit's phase is 1 and
      // retires once it has taken its turn. A 3-long entry whose value doesn't match the other's
      // current counter stays for a later turn.
      case 3:
        if (this.phase == 1) {
          boolean used = false;
          Unit other = GameCanvas.level.units[queue[index][1]];
          if (queue[index].length == 3 && other.counter > 0) {
            if (queue[index][2] == other.counter) {
              used = true;
              other.counter--;
              if (other.counter <= 0) {
                other.phase = (byte) ((other.basePhase + 1) % 2);
              }
            }
          } else {
            used = true;
            if (other.counter > 0) {
              other.counter--;
            }
            if (other.counter == 0) {
              other.phase = (byte) ((other.basePhase + 1) % 2);
            }
          }
          if (used) {
            queue[index][0] = -1;
            GameCanvas.playSfx(5);
          }
        }
        break;

      // Dialog. queue[1] is the dialog, queue[2] what follows it and queue[3] the trigger: 1 and 3
      // need the hero in actions 8 to 11, nothing held (lastId -1) and the tile in front of the
      // hero on this unit, while 2 and 4 start at once. Triggers 1 and 2 work only while this
      // unit's phase equals basePhase.
      case 4:
        if (this.phase == this.basePhase || queue[index][3] == 3 || queue[index][3] == 4) {
          switch (queue[index][3]) {

            case 1:
            case 3:
              if (GameCanvas.level.hero.action >> 2 == 2
                      && GameCanvas.level.lastId == -1
                      && GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing, (short) 1)
                      .isSamePosition(this.pos)) {
                // A talking mode 1 or 4 unit turns toward the hero, using the direction directly
                // as its idle action.
                byte diagonalIndex = Coord.directionTo(this.pos, GameCanvas.level.hero.pos);
                if (this.mode == 1 || this.mode == 4) {
                  this.setAction((byte) (diagonalIndex + 0));
                }
                // Overrides the 0 that setAction just stored, so the next update moves tick to 3
                // and skips the tick == 1 steps, which run commandsA and take camera focus.
                this.tick = 2;
                GameCanvas.startDialog(queue[index][1]);
                // A 5-long entry also moves level.focus to this unit and forces a full redraw.
                if (queue[index].length == 5) {
                  GameCanvas.level.focus.copyFrom(this.pos);
                  GameCanvas.level.changed = true;
                  GameCanvas.level.fullRedraw = true;
                }
                // Follow-up: 0 returns the hero to idle and keeps the entry, 1 retires it, 2
                // retires it only once this unit is switched, and 3 sets level.phase to 2.
                switch (queue[index][2]) {
                  case 0:
                    GameCanvas.level.hero.setAction((byte) (0 + GameCanvas.level.hero.action % 4));
                    break;
                  case 1:
                    queue[index][0] = -1;
                    break;
                  case 2:
                    if (this.phase == this.basePhase) {
                      GameCanvas.level.hero.setAction((byte) (0 + GameCanvas.level.hero.action % 4));
                    } else {
                      queue[index][0] = -1;
                    }
                    break;
                  case 3:
                    GameCanvas.level.phase = 2;
                    break;
                  default:
                    break;
                }
              }
              break;
            case 2:

            case 4:
              GameCanvas.startDialog(queue[index][1]);
              if (queue[index][2] == 1) {
                queue[index][0] = -1;
              }
              if (queue[index][2] == 3) {
                GameCanvas.level.phase = 2;
              }
              break;
            default:
              break;
          }
        }
        // A follow-up of 1 blocks later entries even when no dialog started, so they wait until
        // this one has fired and retired.
        if (queue[index][2] == 1) {
          result = -1;
        }
        break;

      // Releases stop markers in other units, once this unit is switched, or at once for entries
      // longer than 3. queue[1] picks the targets: 0 the unit at index queue[2], 1 every unit of
      // kind queue[2], 2 every unit. Each target loses the first stop of both queues, and the
      // entry retires before acting, so it fires once.
      case 5:
        if (this.phase == this.basePhase && queue[index].length <= 3) {
          break;
        }
        queue[index][0] = -1;
        switch (queue[index][1]) {
          case 0: {
            Unit other = GameCanvas.level.units[queue[index][2]];
            other.removeFirstOrderA(1, 1);
            other.removeFirstOrderB(1, 1);
            break;
          }
          case 1:
            for (int i = 0; i < GameCanvas.level.units.length; i++) {
              Unit other = GameCanvas.level.units[i];
              if (other.kind == queue[index][2]) {
                other.removeFirstOrderA(1, 1);
                other.removeFirstOrderB(1, 1);
              }
            }
            break;
          case 2:
            for (int i = 0; i < GameCanvas.level.units.length; i++) {
              Unit other = GameCanvas.level.units[i];
              other.removeFirstOrderA(1, 1);
              other.removeFirstOrderB(1, 1);
            }
            break;
          default:
            break;
        }
        break;

      // Walks to tile (queue[1], queue[2]) and always returns -1, so later entries wait until
      // arrival. The first run only stores the target; in modes 1 and 4 the owning update then
      // switches to walking, and later runs take the steps.
      case 6:
        if (this.target == null) {
          this.target = new Coord(queue[index][1], queue[index][2]);
          result = -1;
          if (this.mode == 0) {
            this.offset.setPosition(0, 0);
          }
          break;
        }
        if (!this.pos.isSamePosition(this.target)) {
          if (this.mode == 0) {
            // Within the same update, the key switch runs after runQueueB and matches no case for
            // 20000, so the scripted walk is neither moved by keys nor sent back to idle by the
            // -10000 case.
            GameCanvas.lastKey = 20000;
          }
          // A new path is planned only while the unit hasn't changed tile this update and is
          // within range of the tile, so facing changes near tile centres rather than partway
          // across.
          if (this.pos.isSamePosition(this.savedPos)
                  && Math.abs(this.offset.x) + Math.abs(this.offset.y) <= this.range) {
            // best-first search over the level grid from the current tile to the target;
            // yields the direction of the first step, or -1 when no path is found
            Level level = GameCanvas.level;
            // pathNodes rows hold x, y, an open flag (1 open, 0 expanded), the first step's
            // direction, the estimate and the parent index; the first searchSize rows are reset
            // with cost 10000 before each search.
            short startX = this.pos.x;
            short startY = this.pos.y;
            short goalX = this.target.x;
            short goalY = this.target.y;
            for (short n = 0; n < level.searchSize; n++) {
              level.pathNodes[n][0] = -1;
              level.pathNodes[n][1] = -1;
              level.pathNodes[n][2] = -1;
              level.pathNodes[n][3] = -1;
              level.pathNodes[n][4] = 10000;
              level.pathNodes[n][5] = -1;
            }
            short last = 0;
            level.pathNodes[0][0] = startX;
            level.pathNodes[0][1] = startY;
            level.pathNodes[0][2] = 1;
            level.pathNodes[0][3] = -1;
            // A goal of (-1, -1) gives every node cost 0, so the pick below falls to the open node
            // with the lowest index and nodes are expanded in the order they were added.
            if (goalX == -1 && goalY == -1) {
              level.pathNodes[0][4] = 0;
            } else {
              level.pathNodes[0][4] = Level.estimate(startX, startY, goalX, goalY);
            }
            level.pathNodes[0][5] = -1;
            short step;
            while (true) {
              // Gives up with -1 once more than searchSize - 4 nodes are in use; each expansion
              // can add up to four.
              if (last > level.searchSize - 4) {
                step = -1;
                break;
              }
              // Picks the open node with the smallest estimate, and the strict < keeps the
              // earliest node on ties. The cost holds only the estimate to the goal, not the
              // distance walked, so the first path found need not be the shortest.
              short bestCost = 10000;
              short current = -1;
              for (short n = 0; n <= last; n++) {
                if (level.pathNodes[n][2] == 1 && level.pathNodes[n][4] < bestCost) {
                  current = n;
                  bestCost = level.pathNodes[n][4];
                }
              }
              if (current == -1) {
                step = -1;
                break;
              }
              // At the goal the answer is the direction its first step took from the start,
              // carried down from parent to child.
              if (level.pathNodes[current][0] == goalX && level.pathNodes[current][1] == goalY) {
                step = level.pathNodes[current][3];
                break;
              }
              // Closed before expansion so it is never picked again.
              level.pathNodes[current][2] = 0;

              // Neighbour y + 1. A direct child of the start records its own direction, 0 here, 1
              // for y - 1, 3 for x - 1 and 2 for x + 1, and deeper children copy their parent's
              // value; level.checkNode(x, y, last) decides whether each neighbour is added.
              short nextX = level.pathNodes[current][0];
              short nextY = (short) (level.pathNodes[current][1] + 1);
              if (level.checkNode(nextX, nextY, last) == 1) {
                short dir;
                if (level.pathNodes[current][3] == -1) {
                  dir = 0;
                } else {
                  dir = level.pathNodes[current][3];
                }
                last++;
                level.pathNodes[last][0] = nextX;
                level.pathNodes[last][1] = nextY;
                level.pathNodes[last][2] = 1;
                level.pathNodes[last][3] = dir;
                if (goalX == -1 && goalY == -1) {
                  level.pathNodes[last][4] = 0;
                } else {
                  level.pathNodes[last][4] = Level.estimate(nextX, nextY, goalX, goalY);
                }
                level.pathNodes[last][5] = current;
              }

              nextX = level.pathNodes[current][0];
              nextY = (short) (level.pathNodes[current][1] - 1);
              if (level.checkNode(nextX, nextY, last) == 1) {
                short dir;
                if (level.pathNodes[current][3] == -1) {
                  dir = 1;
                } else {
                  dir = level.pathNodes[current][3];
                }
                last++;
                level.pathNodes[last][0] = nextX;
                level.pathNodes[last][1] = nextY;
                level.pathNodes[last][2] = 1;
                level.pathNodes[last][3] = dir;
                if (goalX == -1 && goalY == -1) {
                  level.pathNodes[last][4] = 0;
                } else {
                  level.pathNodes[last][4] = Level.estimate(nextX, nextY, goalX, goalY);
                }
                level.pathNodes[last][5] = current;
              }

              nextX = (short) (level.pathNodes[current][0] - 1);
              nextY = level.pathNodes[current][1];
              if (level.checkNode(nextX, nextY, last) == 1) {
                short dir;
                if (level.pathNodes[current][3] == -1) {
                  dir = 3;
                } else {
                  dir = level.pathNodes[current][3];
                }
                last++;
                level.pathNodes[last][0] = nextX;
                level.pathNodes[last][1] = nextY;
                level.pathNodes[last][2] = 1;
                level.pathNodes[last][3] = dir;
                if (goalX == -1 && goalY == -1) {
                  level.pathNodes[last][4] = 0;
                } else {
                  level.pathNodes[last][4] = Level.estimate(nextX, nextY, goalX, goalY);
                }
                level.pathNodes[last][5] = current;
              }

              nextX = (short) (level.pathNodes[current][0] + 1);
              nextY = level.pathNodes[current][1];
              if (level.checkNode(nextX, nextY, last) == 1) {
                short dir;
                if (level.pathNodes[current][3] == -1) {
                  dir = 2;
                } else {
                  dir = level.pathNodes[current][3];
                }
                last++;
                level.pathNodes[last][0] = nextX;
                level.pathNodes[last][1] = nextY;
                level.pathNodes[last][2] = 1;
                level.pathNodes[last][3] = dir;
                if (goalX == -1 && goalY == -1) {
                  level.pathNodes[last][4] = 0;
                } else {
                  level.pathNodes[last][4] = Level.estimate(nextX, nextY, goalX, goalY);
                }
                level.pathNodes[last][5] = current;
              }
            }
            // The planned first step becomes facing, in the same 0 to 3 numbering as action % 4.
            this.facing = (byte) step;
          }
          // Switches to the walking action of the new facing when it differs from the current one,
          // which also restarts the animation.
          if (this.facing % 4 != this.action % 4) {
            switch (this.mode) {
              case 0:
                this.setAction((byte) (4 + this.facing % 4));
                break;
              default:
                this.setAction((byte) (4 + this.facing % 4));
                break;
            }
          }
          // One step along the facing's moveTowards direction, scrolling the view only when this
          // unit is level.currentUnit.
          this.moveTowards(Coord.diagonalFor(this.facing), this.range, true,
                  GameCanvas.level.currentUnit == this.slot, true);
          result = -1;
          break;
        }
        // Arrived: the unit goes back to the idle action of its facing, the target is cleared and
        // the entry retires, still returning -1 for this update.
        switch (this.mode) {
          case 0:
            this.setAction((byte) (0 + this.action % 4));
            break;
          default:
            this.setAction((byte) (0 + this.action % 4));
            break;

        }
        this.target = null;
        queue[index][0] = -1;
        result = -1;
        break;

      // Removes a unit. No argument or queue[1] 0 sets action -1; queue[1] 1 sets damage one above
      // health (50 gives 51), so the next damage step leaves health at -1 and the unit dies
      // through its mode's hurt or death actions. Other values leave the entry in place doing
      // nothing.
      case 7:
        if (queue[index].length > 1) {
          switch (queue[index][1]) {

            case 0:
              this.action = -1;
              queue[index][0] = -1;
              break;
            case 1:

              this.damage = (byte) (this.health + 1);
              queue[index][0] = -1;
              break;
            default:
              break;
          }
          break;
        }
        this.action = -1;
        queue[index][0] = -1;
        break;

      // Moves unit queue[1] to tile (queue[2], queue[3]), or onto the hero's tile for a 2-long
      // entry; its offset is left unchanged and the entry retires.
      case 8: {
        Unit other = GameCanvas.level.units[queue[index][1]];
        if (queue[index].length > 2) {
          other.pos.setPosition(queue[index][2], queue[index][3]);
        } else {
          other.pos.setPosition(GameCanvas.level.hero.pos.x, GameCanvas.level.hero.pos.y);

        }
        queue[index][0] = -1;
        break;
      }

      // With a dialog id and the hero interacting with this unit, faces the hero and starts the
      // dialog. In every case it then puts the hero into action 20 + facing, refills the hero's
      // health to 100 and retires.
      case 9:
        if (queue[index].length > 1
                && GameCanvas.level.hero.action >> 2 == 2
                && GameCanvas.level.lastId == -1
                && GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing, (short) 1)
                .isSamePosition(this.pos)) {
          byte dir = Coord.directionTo(this.pos, GameCanvas.level.hero.pos);
          if (this.mode == 1 || this.mode == 4) {
            this.setAction((byte) (dir + 0));
          }
          this.tick = 2;
          GameCanvas.startDialog(queue[index][1]);
        }
        GameCanvas.level.hero.setAction((byte) (20 + GameCanvas.level.hero.action % 4));
        GameCanvas.level.hero.health = 100;
        queue[index][0] = -1;
        break;

      // Stage change through GameCanvas.changeState(13) with stageMajor queue[2] and stageMinor
      // queue[3]; queue[1] 0 waits until this unit is switched, and other values fire at once. The
      // entry is not retired here.
      case 10:
        if (queue[index][1] == 0) {
          if (this.phase != this.basePhase) {
            GameCanvas.stageMajor = (byte) queue[index][2];
            GameCanvas.stageMinor = (byte) queue[index][3];
            GameCanvas.changeState((byte) 13);
          }
        } else {
          GameCanvas.stageMajor = (byte) queue[index][2];
          GameCanvas.stageMinor = (byte) queue[index][3];
          GameCanvas.changeState((byte) 13);
        }
        break;

      // Writes 1 into level.terrain at this tile and at every listed pair while this unit's phase
      // is 1, and 0 otherwise, with sound 5 when a non-zero own tile is cleared. Pairs start at
      // index 1, (queue[1], queue[2]), (queue[3], queue[4]) and so on, as k steps twice per loop.
      case 11:
        if (this.phase == 1) {
          GameCanvas.level.terrain[this.pos.x][this.pos.y] = 1;
          for (int k = 1; k < queue[index].length; k++) {
            GameCanvas.level.terrain[queue[index][k++]][queue[index][k]] = 1;
          }
        } else {
          if (GameCanvas.level.terrain[this.pos.x][this.pos.y] != 0) {
            GameCanvas.playSfx(5);
          }
          GameCanvas.level.terrain[this.pos.x][this.pos.y] = 0;
          for (int k = 1; k < queue[index].length; k++) {
            GameCanvas.level.terrain[queue[index][k++]][queue[index][k]] = 0;
          }
        }
        break;

      case 12:
        // While switched and with the hero on this tile, sets the hero's damage to queue[1], or 10
        // by default, capped at the hero's health; the hero's update drops it while its waitTimer
        // is positive.
        if (this.phase == 1 && GameCanvas.level.hero.pos.isSamePosition(this.pos)) {
          if (queue[index].length > 1) {
            GameCanvas.level.hero.damage = (byte) queue[index][1];
          } else {
            GameCanvas.level.hero.damage = (byte) 10;
          }

          if (GameCanvas.level.hero.damage > GameCanvas.level.hero.health) {
            GameCanvas.level.hero.damage = GameCanvas.level.hero.health;
          }
        }
        break;

      // Switches on while other units share this tile. It runs when alert is non-zero or the entry
      // is longer than 3, and needs more than one unit counted on the tile; alert 0 with a short
      // entry forces phase 0, and with one or no unit counted the phase stays as it was.
      case 13:
        if (this.alert > 0 || queue[index].length > 3) {
          if (GameCanvas.level.countUnitsAt(this.pos.x, this.pos.y, -1) > 1) {
            if (this.alert == 1
                    || this.kind == 25 && this.pos.isSamePosition(GameCanvas.level.hero.pos)
                    || queue[index].length > 3) {
              this.phase = 1;
            }
            // Optional filter over the other units on the tile: queue[1] 0 or 2 wants one of kind
            // queue[2], and 1 or 3 one whose slot is queue[2]. queue[3], when present, replaces
            // that result: 0 passes only with nothing held, 1 only with a unit held. A failed
            // filter turns phase back to 0.
            if (queue[index].length > 1) {
              boolean found = false;
              int[] unitsHere = GameCanvas.level.unitIndicesAt(this.pos.x, this.pos.y, this.slot);
              switch (queue[index][1]) {
                case 0:
                case 2:
                  for (int i = 0; i < unitsHere.length; i++) {
                    if (GameCanvas.level.units[unitsHere[i]].kind == queue[index][2]) {
                      found = true;
                    }
                  }
                  break;
                case 1:

                case 3:
                  for (int i = 0; i < unitsHere.length; i++) {
                    if (GameCanvas.level.units[unitsHere[i]].slot == queue[index][2]) {
                      found = true;
                    }
                  }
                  break;
                default:
                  break;
              }
              if (queue[index].length > 3) {
                switch (queue[index][3]) {
                  case 0:
                    if (GameCanvas.level.lastId == -1) {
                      found = true;
                    } else {
                      found = false;
                    }
                    break;
                  case 1:
                    if (GameCanvas.level.lastId != -1) {
                      found = true;
                    } else {
                      found = false;
                    }
                    break;
                  default:
                    break;
                }
              }
              if (this.phase == 1 && !found) {
                this.phase = 0;
              }
            }
          }
        } else {
          this.phase = 0;
        }
        break;

      // Hold and push. While 0, this tile is marked 1 in terrain, and the hero in actions 8 to 11
      // facing it with nothing held takes hold: phase 1, lastId set to this slot and the tile
      // cleared. While held, every hero step (level.changed) pushes this unit the same way.
      case 14:
        if (this.phase == 0) {
          GameCanvas.level.terrain[this.pos.x][this.pos.y] = 1;
          if (GameCanvas.level.hero.action >> 2 == 2
                  && GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing, (short) 1)
                  .isSamePosition(this.pos)
                  && GameCanvas.level.lastId == -1) {
            this.phase = 1;
            GameCanvas.level.lastId = this.slot;
            GameCanvas.level.hero.setAction((byte) (0 + GameCanvas.level.hero.action % 4));
            GameCanvas.level.terrain[this.pos.x][this.pos.y] = 0;
          }
        } else {
          if (GameCanvas.level.changed) {
            // The push is first tried with commit false, which restores pos and offset, so a
            // blocked push leaves this unit untouched; the hero is then undone with resetPosition,
            // and level.locked makes the hero skip its next update.
            byte pushDir = Coord.diagonalFor(GameCanvas.level.hero.facing);
            if (this.moveTowards(pushDir, GameCanvas.level.hero.range,
                    false, false, true)) {
              this.moveTowards(pushDir, GameCanvas.level.hero.range, true,
                      this.slot == GameCanvas.level.currentUnit, true);
            } else {
              GameCanvas.level.locked = true;
              GameCanvas.level.hero.resetPosition();
            }
          }
          // Another interaction with cooldown 0 lets go. With a filter, queue[1] 0 by kind or 1 by
          // slot against queue[2], release needs a matching unit on this tile; with no other unit
          // there, no release happens, and values of queue[1] above 1 leave release allowed.
          if (GameCanvas.level.hero.action >> 2 == 2) {
            if (this.cooldown == 0) {
              boolean release = true;
              if (queue[index].length > 1) {
                if (GameCanvas.level.countUnitsAt(this.pos.x, this.pos.y, this.slot) > 0) {
                  int[] unitsHere = GameCanvas.level.unitIndicesAt(this.pos.x, this.pos.y, this.slot);
                  switch (queue[index][1]) {
                    case 0:
                      release = false;
                      for (int i = 0; i < unitsHere.length; i++) {
                        if (GameCanvas.level.units[unitsHere[i]].kind == queue[index][2]) {
                          release = true;
                        }
                      }
                      break;
                    case 1:
                      release = false;
                      for (int i = 0; i < unitsHere.length; i++) {
                        if (GameCanvas.level.units[unitsHere[i]].slot == queue[index][2]) {
                          release = true;
                        }
                      }
                      break;
                    default:
                      break;
                  }
                } else {
                  release = false;
                }
              }
              if (release) {
                GameCanvas.level.lastId = -1;
                this.phase = 0;
                this.offset.x = (short) 0;
                this.offset.y = (short) 0;
                GameCanvas.level.hero.setAction((byte) (0 + GameCanvas.level.hero.action % 4));
              }
            }
          }
        }
        break;

      // Same hold and push as command 14, but the hero's facing at grab time is stored, and the
      // hold ends by itself as soon as the hero faces another way.
      case 15:
        if (this.phase == 0) {
          GameCanvas.level.terrain[this.pos.x][this.pos.y] = 1;
          if (GameCanvas.level.hero.action >> 2 == 2
                  && GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing, (short) 1)
                  .isSamePosition(this.pos)
                  && GameCanvas.level.lastId == -1) {
            this.phase = 1;
            GameCanvas.level.lastId = this.slot;
            this.facing = (byte) (GameCanvas.level.hero.action % 4);
            GameCanvas.level.hero.setAction((byte) (0 + GameCanvas.level.hero.action % 4));
            GameCanvas.level.terrain[this.pos.x][this.pos.y] = 0;
          }
        } else {
          if (GameCanvas.level.changed) {
            byte pushDir = Coord.diagonalFor(GameCanvas.level.hero.facing);
            if (this.moveTowards(pushDir, GameCanvas.level.hero.range,
                    false, false, true)) {
              this.moveTowards(pushDir, GameCanvas.level.hero.range, true,
                      this.slot == GameCanvas.level.currentUnit, true);
            } else {
              GameCanvas.level.locked = true;
              GameCanvas.level.hero.resetPosition();
            }
          }

          if (GameCanvas.level.hero.facing != this.facing) {
            GameCanvas.level.lastId = -1;
            this.phase = 0;
            this.offset.x = 0;
            this.offset.y = 0;
            GameCanvas.level.hero.setAction((byte) (0 + GameCanvas.level.hero.action % 4));
          }
        }
        break;

      // Code entry. With timer 0 it waits for the hero in actions 8 to 11, or for level.phase 1,
      // facing this tile or a listed one with nothing held, then opens an empty message and sets
      // timer 1. With timer 1 each run feeds the pending key into the message.
      case 16:
        if (this.timer == 0) {
          boolean found = false;
          if (GameCanvas.level.hero.action >> 2 == 2
                  || GameCanvas.level.phase == 1) {
            GameCanvas.level.phase = 0;
            GameCanvas.level.terrain[this.pos.x][this.pos.y] = 1;
            if (!GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing,
                    (short) 1).isSamePosition(this.pos)) {
              // Extra tiles are pairs from index 2; each visited one is marked 1 in terrain, and
              // the loop stops at the first tile the hero faces.
              if (queue[index].length > 2) {
                for (int k = 2; k < queue[index].length && !found; k++) {
                  GameCanvas.level.terrain[queue[index][k++]][queue[index][k]] = 1;
                  Coord spot = new Coord(queue[index][k - 1], queue[index][k]);
                  if (GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing,
                          (short) 1).isSamePosition(spot)) {
                    found = true;
                  }
                }
              }
            } else {
              // Facing this unit directly also sets hudRightX and hudRightY to -1.
              found = true;
              GameCanvas.hudRightX = -1;
              GameCanvas.hudRightY = -1;
            }
            if (found && GameCanvas.level.lastId == -1) {
              this.timer = (byte) 1;
              GameCanvas.level.showMessage = true;
              GameCanvas.level.message = new String("");

              GameCanvas.clearKeyQueue();
            }
          }
        } else {
          GameCanvas.level.message = GameCanvas
                  .appendPendingChar(GameCanvas.level.message);
          // -10000 means no key this run; 49 appends a space, -6 submits, and any other code goes
          // through applyTextKey.
          if (GameCanvas.lastKey != -10000) {
            switch (GameCanvas.lastKey) {
              case 49:
                GameCanvas.level.message = new StringBuffer().append(GameCanvas.level.message)
                        .append(" ").toString();
                GameCanvas.needRedraw = true;
                GameCanvas.needRedrawOverlay = true;
                break;
              case -6:
                // Submitting starts from basePhase: a match flips phase and retires the entry, and
                // anything else returns timer to 0 so another try can start. Either way the
                // message closes.
                this.phase = this.basePhase;
                if (GameCanvas.level.message.equals(this.passcode)
                        || GameCanvas.level.message.equals("BEB")) {
                  this.phase = (byte) ((this.basePhase + 1) % 2);
                  queue[index][0] = -1;
                } else {
                  this.timer = (byte) 0;
                }
                GameCanvas.level.showMessage = false;
                GameCanvas.hudRightX = -1;
                GameCanvas.hudRightY = -1;
                break;
              default:
                GameCanvas.level.message = GameCanvas
                        .applyTextKey(GameCanvas.lastKey,
                                GameCanvas.level.message);
                break;
            }
          }
          // The key queue is cleared after every run, so each key is handled once.
          GameCanvas.clearKeyQueue();
        }
        break;

      // Highlight. queue[1] 0 selects and highlights this unit with queue[2] while it is switched
      // on, and clears both otherwise; queue[1] 1 highlights with queue[2] only while nothing is
      // selected.
      case 17:
        switch (queue[index][1]) {
          case 0:
            if (this.phase == 1) {
              GameCanvas.level.selectedUnit = this.slot;
              GameCanvas.level.setUnitHighlight(this.slot, (byte) queue[index][2]);
              break;
            }
            if (GameCanvas.level.selectedUnit == this.slot) {
              GameCanvas.level.selectedUnit = -1;
            }
            GameCanvas.level.setUnitHighlight(this.slot, (byte) 0);
            break;
          case 1:
            if (GameCanvas.level.selectedUnit == -1) {
              GameCanvas.level.setUnitHighlight(this.slot, (byte) queue[index][2]);
            }
            break;
          default:
            break;
        }
        break;

      // Gate: while this unit is at basePhase, it blocks later entries unless each listed unit is
      // at its own basePhase; once this unit is switched it always passes. An entry with no
      // indexes passes.
      case 18:
        if (this.phase == this.basePhase) {
          boolean allMatch = true;
          for (int i = 1; i < queue[index].length; i++) {
            Unit other = GameCanvas.level.units[queue[index][i]];
            allMatch &= other.phase == other.basePhase;
          }
          if (!allMatch) {
            result = -1;
          }
        }
        break;

      // Same gate, but every listed unit must be switched away from its basePhase.
      case 19:
        if (this.phase == this.basePhase) {
          boolean allMatch = true;
          for (int i = 1; i < queue[index].length; i++) {
            Unit other = GameCanvas.level.units[queue[index][i]];
            allMatch &= other.phase != other.basePhase;
          }
          if (!allMatch) {
            result = -1;
          }
        }
        break;

      // Camera: makes unit queue[1] the current unit and centres on it. An entry longer than 2
      // also sets hasTarget and level.timer 500, and a mode-0 unit's first update in actions 4 to
      // 11 then takes focus back; entries longer than 3 stay and repeat.
      case 20: {
        GameCanvas.level.currentUnit = (byte) queue[index][1];
        GameCanvas.level.centerOn(GameCanvas.level.units[GameCanvas.level.currentUnit]);
        if (queue[index].length > 2) {
          GameCanvas.level.hasTarget = true;
          GameCanvas.level.timer = 500;
        }
        if (queue[index].length <= 3) {
          queue[index][0] = -1;
        }
        break;
      }

      // Patrol while switched. Waypoints start at firstWaypoint = 2 * queue[1] + 3, with the
      // waypoint count just before them, and each is 4 long: x, y, range and wait. With queue[1]
      // 2, the count is at queue[6], waypoint 0 at queue[7] to queue[10] and waypoint 1 at
      // queue[11] to queue[14].
      case 21:
        if (this.phase == 1) {
          GameCanvas.level.setTerrain(this.pos, queue[index], (byte) 1);
          GameCanvas.level.applyStateInArea(this.slot, this.pos, queue[index], (byte) 2);
          int firstWaypoint = (queue[index][1] << 1) + 3;
          switch (this.patrolPhase) {
            case 0:
              GameCanvas.level.setTerrain(this.pos, queue[index], (byte) 0);
              // Waiting: waitTimer collects frameDelta until it passes the waypoint's wait; then
              // target, facing and the next index are set and the walk starts. The index wraps by
              // the waypoint count, so 3 waypoints go 0, 1, 2, 0.
              this.waitTimer = (short) (this.waitTimer + GameCanvas.frameDelta);
              if (this.waitTimer > queue[index][firstWaypoint + (this.waypointIndex << 2) + 3]) {
                this.waitTimer = (short) 0;
                if (this.target == null) {
                  this.target = new Coord
                          (queue[index][firstWaypoint + (this.waypointIndex << 2)],
                                  queue[index][(firstWaypoint + (this.waypointIndex << 2)) + 1]);
                } else {
                  this.target.setPosition(queue[index][firstWaypoint + (this.waypointIndex << 2)],
                          queue[index][(firstWaypoint + (this.waypointIndex << 2)) + 1]);
                }
                this.range = (byte) queue[index][firstWaypoint + (this.waypointIndex << 2) + 2];
                this.range = (byte) 2;
                this.facing = Coord.directionTo(this.pos, this.target);
                this.patrolPhase = (byte) 1;
                this.waypointIndex = (byte) ((this.waypointIndex + 1) % queue[index][firstWaypoint - 1]);
                GameCanvas.level.applyStateInArea(this.slot, this.pos, queue[index], (byte) 0);
              }
              break;
            // Walking: faces the target, keeping the last facing when directionTo gives -1, lets
            // level.activateInArea act along the move direction, steps without scrolling, and
            // waits again once within range of the target tile. An activateInArea result of 100
            // clears the key queue.
            case 1: {
              byte dir = Coord.directionTo(this.pos, this.target);
              if (dir != -1) {
                this.facing = dir;
              }
              switch (GameCanvas.level.activateInArea(this.slot, this.pos, queue[index],
                      Coord.diagonalFor(this.facing), this.range)) {
                case 100:
                  GameCanvas.clearKeyQueue();
                  break;
                default:
                  break;
              }
              GameCanvas.level.applyStateInArea(this.slot, this.pos, queue[index], (byte) 1);
              this.moveTowards(Coord.diagonalFor(this.facing), this.range, true, false, false);
              if (this.pos.isSamePosition(this.target)
                      && Math.abs(this.offset.x) + Math.abs(this.offset.y) <= this.range) {
                this.patrolPhase = (byte) 0;
              }
              break;
            }
            default:
              break;
          }
        } else {
          // Switched off: writes 0 through setTerrain for this unit and entry.
          GameCanvas.level.setTerrain(this.pos, queue[index], (byte) 0);
        }
        break;

      // Battle trigger. queue[3] to queue[8] go to setupBattle, with queue[4] the enemy kind and
      // queue[5] the count. Without queue[9] the hero must face this unit in actions 8 to 11;
      // queue[9] 0 triggers anywhere, and larger values trigger within that tile distance, so hero
      // (5, 3) and unit (7, 4), 3 apart, trigger for queue[9] >= 3. Always returns -1.
      case 22:
        if (this.timer == 0) {
          if (GameCanvas.level.hero.action >> 2 == 2 || queue[index].length > 9) {
            boolean trigger = false;
            if (queue[index].length > 9) {
              if (queue[index][9] == 0) {
                trigger = true;
              }
              if (Math.abs(GameCanvas.level.hero.pos.x - this.pos.x)
                      + Math.abs(GameCanvas.level.hero.pos.y - this.pos.y) <= queue[index][9]) {
                trigger = true;
              }
            } else if (GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing,
                    (short) 1).isSamePosition(this.pos)) {
              trigger = true;
            }
            // A random encounter (queue[4] -1) needs level.active. Its count is 3 + random(6), and
            // kinds 2, 3 and 4 map to enemy kinds 3, 4 and 5, while other kinds pass -1 on.
            if (!GameCanvas.level.active && queue[index][4] == -1) {
              trigger = false;
            }
            if (trigger) {
              byte enemyKind = (byte) queue[index][4];
              byte enemyCount = (byte) queue[index][5];
              if (queue[index][4] == -1) {
                enemyCount = (byte) (3 + GameCanvas.random(6));
                switch (this.kind) {
                  case 2:
                    enemyKind = (byte) 3;
                    break;
                  case 3:
                    enemyKind = (byte) 4;
                    break;
                  case 4:
                    enemyKind = (byte) 5;
                    break;
                  default:
                    break;
                }
              }
              GameCanvas.setupBattle(queue[index][3], enemyKind, enemyCount, queue[index][6],
                      queue[index][7], (byte) queue[index][8]);
              this.timer = (byte) 1;
            }
          }
        } else {
          // timer 1 means a battle was started. On the next run the entry retires unless
          // battle.prevMode is 4, which leaves it able to fire again.
          if (GameCanvas.battle.prevMode != 4) {
            queue[index][0] = -1;
          }
          // Whether or not the entry retires, the hero returns to idle and queued keys are
          // dropped.
          this.timer = (byte) 0;
          GameCanvas.level.hero.setAction((byte) (0 + GameCanvas.level.hero.action % 4));
          GameCanvas.clearKeyQueue();
        }
        result = -1;
        break;

      // Sets cooldownLimit to 1, which in mode 3 makes draw anchor each part by its own height.
      case 23:
        this.cooldownLimit = 1;
        break;

      // Needs inventory. queue[1] is the count n of (type, id) pairs starting at queue[2], and
      // queue[2n + 2] > 0 means extra tile pairs follow. With n 1, the requirement is queue[2] and
      // queue[3], the flag queue[4], and the tiles start at queue[5].
      case 24: {
        boolean found = false;
        if (GameCanvas.level.hero.action >> 2 == 2) {
          if (GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing,
                  (short) 1).isSamePosition(this.pos)) {
            found = true;
          }
          int k = (queue[index][1] << 1) + 2;
          if (queue[index][k] > 0) {
            for (k++; k < queue[index].length && !found; k++) {
              Coord spot = new Coord(queue[index][k++], queue[index][k]);
              if (GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing,
                      (short) 1).isSamePosition(spot)) {
                found = true;
              }
            }
          }
        }
        if (found && GameCanvas.level.lastId == -1) {
          boolean satisfied = true;
          // Pairs are checked in order, and a pair is only checked while all earlier ones passed.
          // Type 0 matches held items by slot and type 1 by kind; a counter of -1 passes without
          // use, a positive counter is lowered by 1, and 0 fails.
          for (int k = 2; k < (queue[index][1] << 1) + 2; k += 2) {
            if (satisfied) {
              satisfied = false;
              switch (queue[index][k]) {
                case 0:
                  for (int i = 0; i < GameCanvas.level.slots.length; i++) {
                    if (GameCanvas.level.slots[i] != -1) {
                      Unit item = GameCanvas.level.units[GameCanvas.level.slots[i]];
                      if (item.slot == queue[index][k + 1]) {
                        if (item.counter == -1) {
                          satisfied = true;
                        } else if (item.counter > 0) {
                          item.counter--;
                          satisfied = true;
                        }
                      }
                    }
                  }
                  break;
                case 1:
                  for (int i = 0; i < GameCanvas.level.slots.length; i++) {
                    if (GameCanvas.level.slots[i] != -1) {
                      Unit item = GameCanvas.level.units[GameCanvas.level.slots[i]];
                      if (item.kind == queue[index][k + 1]) {
                        if (item.counter == -1) {
                          satisfied = true;
                        } else if (item.counter > 0) {
                          item.counter--;
                          satisfied = true;
                        }
                      }
                    }
                  }
                  break;
                default:
                  break;
              }
            }
          }
          // All passed: this unit switches, the entry retires and later entries wait for the next
          // run.
          if (satisfied) {
            this.phase = (byte) ((this.basePhase + 1) % 2);
            queue[index][0] = -1;
            result = -1;
          }
        }
        break;
      }

      // Toggle: marks this tile and the listed pairs from index 1 as 1 in terrain, up to the first
      // one the hero faces, and flips phase when the hero in actions 8 to 11 with nothing held
      // faces any of them.
      case 25: {
        boolean found = false;
        GameCanvas.level.terrain[this.pos.x][this.pos.y] = 1;
        if (GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing, (short) 1)
                .isSamePosition(this.pos)) {
          found = true;
        }
        for (int k = 1; k < queue[index].length && !found; k++) {
          GameCanvas.level.terrain[queue[index][k++]][queue[index][k]] = 1;
          Coord spot = new Coord(queue[index][k - 1], queue[index][k]);
          if (GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing,
                  (short) 1).isSamePosition(spot)) {
            found = true;
          }
        }
        if (found) {
          if (GameCanvas.level.lastId == -1 && GameCanvas.level.hero.action >> 2 == 2) {
            this.phase = (byte) ((this.phase + 1) % 2);
            GameCanvas.level.hero.setAction((byte) (0 + GameCanvas.level.hero.action % 4));
          }
        }
        break;
      }

      // Sets the phase of unit queue[1]: a 2-long entry switches it from its basePhase, and longer
      // ones set queue[2]. Only 4-long entries stay and apply again each run.
      case 26: {
        Unit other = GameCanvas.level.units[queue[index][1]];
        switch (queue[index].length) {
          case 1:
            break;
          case 2:
            other.phase = (byte) ((other.basePhase + 1) % 2);
            break;
          default:
            other.phase = (byte) queue[index][2];
            break;
        }

        if (queue[index].length != 4) {
          queue[index][0] = -1;
        }
        break;
      }

      // Follower: this unit switches once every listed unit is switched, and returns to basePhase
      // as soon as any one is not.
      case 27: {
        boolean allMatch = true;
        for (int i = 1; i < queue[index].length; i++) {
          Unit other = GameCanvas.level.units[queue[index][i]];
          allMatch &= other.phase != other.basePhase;
        }
        if (this.phase == this.basePhase) {
          if (allMatch) {
            this.phase = (byte) ((this.basePhase + 1) % 2);
          }
          break;
        }
        if (!allMatch) {
          this.phase = this.basePhase;
        }
        break;
      }

      // Same follower, with every listed unit at its basePhase as the condition.
      case 28: {
        boolean allMatch = true;
        for (int i = 1; i < queue[index].length; i++) {
          Unit other = GameCanvas.level.units[queue[index][i]];
          allMatch &= other.phase == other.basePhase;
        }
        if (this.phase == this.basePhase) {
          if (allMatch) {
            this.phase = (byte) ((this.basePhase + 1) % 2);
          }
          break;
        }
        if (!allMatch) {
          this.phase = this.basePhase;
        }
        break;
      }

      // Dialog spoken by unit queue[4], with queue[1] the dialog, queue[2] the follow-up as in
      // command 4, and queue[3] the trigger: 1 needs the hero interacting with this tile or a pair
      // from index 6, and 2 starts at once. A speaker other than this unit becomes the current
      // unit and gets the camera.
      case 29: {
        if (GameCanvas.level.hero.action >> 2 != 2 && queue[index][3] != 2) {
          break;
        }
        boolean found = false;
        if (GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing, (short) 1).
                isSamePosition(this.pos)) {
          found = true;
        }
        for (int k = 6; k < queue[index].length && !found; k++) {
          Coord spot = new Coord(queue[index][k++], queue[index][k]);
          if (GameCanvas.level.hero.pos.neighbor(GameCanvas.level.hero.facing, (short) 1).
                  isSamePosition(spot)) {
            found = true;
          }
        }
        if (queue[index][3] == 2) {
          found = true;
        }
        if (found) {
          if (GameCanvas.level.lastId == -1) {
            switch (queue[index][3]) {
              case 1:
                if (GameCanvas.level.hero.action >> 2 == 2
                        && GameCanvas.level.lastId == -1) {
                  byte dir = Coord.directionTo(this.pos, GameCanvas.level.hero.pos);
                  Unit speaker = GameCanvas.level.units[queue[index][4]];
                  if (speaker.mode == 1 || speaker.mode == 4) {
                    speaker.setAction((byte) (dir + 0));
                  }
                  this.tick = 2;
                  GameCanvas.startDialog(queue[index][1]);
                  if (speaker.slot != this.slot) {
                    GameCanvas.level.currentUnit = speaker.slot;
                    GameCanvas.level.centerOn(speaker);
                    GameCanvas.level.hasTarget = true;
                  }
                  switch (queue[index][2]) {
                    case 0:
                      GameCanvas.level.hero.setAction((byte) (0 + GameCanvas.level.hero.action % 4));
                      break;
                    case 1:
                      queue[index][0] = -1;
                      break;
                    case 2:
                      if (this.phase == this.basePhase) {
                        GameCanvas.level.hero.setAction
                                ((byte) (0 + GameCanvas.level.hero.action % 4));
                      } else {
                        queue[index][0] = -1;
                      }
                      break;
                    case 3:
                      GameCanvas.level.phase = (byte) 2;
                      break;
                    default:
                      break;
                  }
                }
                break;
              case 2: {
                GameCanvas.startDialog(queue[index][1]);
                Unit speaker = GameCanvas.level.units[queue[index][4]];
                if (speaker.slot != this.slot) {
                  GameCanvas.level.currentUnit = speaker.slot;
                  GameCanvas.level.centerOn(speaker);
                  GameCanvas.level.hasTarget = true;
                }
                if (queue[index][2] == 1) {
                  queue[index][0] = -1;
                }
                if (queue[index][2] == 3) {
                  GameCanvas.level.phase = (byte) 2;
                }
                break;
              }
              default:

                break;
            }
            // As in command 4, a follow-up of 1 holds back later entries.
            if (queue[index][2] == 1) {
              result = -1;
            }
          }
          // The hero returns to idle whenever a trigger matched, even with a unit held.
          GameCanvas.level.hero.setAction((byte) (0 + GameCanvas.level.hero
                  .action % 4));
        }
        break;
      }

      // Writes the terrain value queue[1] on this tile and on pairs from index 4; queue[2] 1 waits
      // for this unit to be switched, and queue[3] 0 makes it one-shot.
      case 30: {
        boolean apply = false;
        if (queue[index][2] != 1 || this.phase != this.basePhase) {
          apply = true;
        }
        if (apply) {
          GameCanvas.level.terrain[this.pos.x][this.pos.y] = (byte) queue[index][1];
          if (queue[index].length > 4) {
            for (int k = 4; k < queue[index].length; k++) {
              GameCanvas.level.terrain[queue[index][k++]][queue[index][k]] =
                      (byte) queue[index][1];
            }
          }
          if (queue[index][3] == 0) {
            queue[index][0] = -1;
          }
        }
        break;
      }

      // Gate until every listed unit has alive 0; an empty list passes.
      case 31: {
        boolean allGone = true;
        for (int i = 1; i < queue[index].length; i++) {
          allGone &= GameCanvas.level.units[queue[index][i]].alive == 0;
        }
        if (!allGone) {
          result = -1;
        }
        break;
      }

      // Sets this unit's alive to queue[1]; queue[2] 0 makes it one-shot.
      case 32:
        this.alive = (byte) queue[index][1];
        if (queue[index][2] == 0) {
          queue[index][0] = -1;
        }
        break;

      // Passes only when drawn was set since the last run or this unit is held. Clearing it
      // means each pass needs a fresh non-zero draw result.
      case 33:
        if (this.drawn == 0 && GameCanvas.level.lastId != this.slot) {
          result = -1;
        }
        this.drawn = (byte) 0;
        break;

      // Sets drawOffset once, then retires.
      case 34:
        this.drawOffset = new Coord(queue[index][1], queue[index][2]);
        queue[index][0] = -1;
        break;

      // Sets a field of unit queue[1] to queue[3]: queue[2] 0 for range, 1 for alive. queue[4] 0
      // waits for this unit to be switched and other values act at once, and queue[5] 0 retires
      // the entry after acting.
      case 35:
        switch (queue[index][4]) {
          case 0: {
            if (this.phase == this.basePhase) {
              break;
            }
            Unit other = GameCanvas.level.units[queue[index][1]];
            switch (queue[index][2]) {
              case 0:
                other.range = (byte) queue[index][3];
                break;
              case 1:
                other.alive = (byte) queue[index][3];
                break;
              default:
                break;
            }
            if (queue[index][5] == 0) {
              queue[index][0] = -1;
            }
            break;
          }
          default: {

            Unit other = GameCanvas.level.units[queue[index][1]];
            switch (queue[index][2]) {
              case 0:
                other.range = (byte) queue[index][3];
                break;
              case 1:
                other.alive = (byte) queue[index][3];
                break;
              default:
                break;
            }
            if (queue[index][5] == 0) {
              queue[index][0] = -1;
            }
            break;
          }
        }
        break;
      default:
        break;
    }
    return result;
  }

  /**
   * Drops this unit's references and also nulls GameCanvas.animFrameCounts, animParts,
   * animFrameParts and animFrameTimes for its kind, which every unit of that kind shares. It must
   * only run when no unit of the kind will call setAction or advanceFrame again, and update can't
   * run on this unit afterwards because it reads pos and savedPos. Exceptions are swallowed.
   */
  final void release() {
    try {
      if (this.pos != null) {
        this.pos = null;
      }
      if (this.target != null) {
        this.target = null;
      }
      if (this.savedPos != null) {
        this.savedPos = null;
      }
      if (this.offset != null) {
        this.offset = null;
      }
      if (this.lastOffset != null) {
        this.lastOffset = null;
      }
      if (this.drawOffset != null) {
        this.drawOffset = null;
      }
      if (this.size != null) {
        this.size = null;
      }
      if (this.commandsA != null) {
        this.commandsA = null;
      }
      if (this.commandsB != null) {
        this.commandsB = null;
      }
      if (GameCanvas.animFrameCounts[this.kind] != null) {
        GameCanvas.animFrameCounts[this.kind] = null;
      }
      if (GameCanvas.animParts[this.kind] != null) {
        GameCanvas.animParts[this.kind] = null;
      }
      if (GameCanvas.animFrameParts[this.kind] != null) {
        GameCanvas.animFrameParts[this.kind] = null;
      }
      if (GameCanvas.animFrameTimes[this.kind] != null) {
        GameCanvas.animFrameTimes[this.kind] = null;
      }
      if (this.spriteTable != null) {
        this.spriteTable = null;
      }
      if (this.frames != null) {
        this.frames = null;
      }
    } catch (Exception ignored) {
    }
  }

  /**
   * Advances the animation by frameDelta and returns true on updates where the frame changed. At
   * the end it wraps to frame 0, or with holdLast true holds the last frame. animDone is 1 only on
   * the update that passed the end. Leftover time is dropped: with a duration of 100 and
   * frameDelta 70, each frame lasts two updates, 140.
   */
  private boolean advanceFrame(boolean holdLast) {
    this.frameTimer = (short) (this.frameTimer + GameCanvas.frameDelta);
    this.animDone = (byte) 0;
    if (this.frameTimer >= this.frameDuration) {
      this.frameIndex = (byte) (this.frameIndex + 1);
      if (this.frameIndex >= this.frameCount) {
        if (!holdLast) {
          this.frameIndex = (byte) 0;
        } else {
          this.frameIndex = (byte) (this.frameCount - 1);
        }
        this.animDone = (byte) 1;
      }
      this.frameTimer = (short) 0;
      // The next frame's parts and duration are loaded here, so each frame keeps its own time, but
      // size stays as setAction computed it.
      this.frames = GameCanvas.animFrameParts[this.kind][this.action][this.frameIndex];
      this.frameDuration = GameCanvas.animFrameTimes[this.kind][this.action][this.frameIndex];
      return true;
    }
    return false;
  }

  /**
   * Undoes this update's movement: offset goes back to its value before the latest moveTowards,
   * and pos to the tile held at the start of update. Commands 14 and 15 call it on the hero when a
   * push is blocked; the restored tile gets fxFlags 127 and the level redraws fully.
   */
  private void resetPosition() {
    this.offset.copyFrom(this.lastOffset);
    this.pos.copyFrom(this.savedPos);
    GameCanvas.level.fxFlags[this.pos.x][this.pos.y] = 127;
    GameCanvas.level.fullRedraw = true;
  }

  /**
   * Moves offset one step along dirIndex and, if that leaves the tile, moves pos to the neighbour
   * and rebases offset. It returns false when checkBlocked is set and the neighbour is blocked,
   * leaving offset and pos as before, and commit false turns any call into a test that restores
   * them from savedPos and lastOffset. A test is exact only while pos still equals savedPos.
   */
  final boolean moveTowards(byte dirIndex, byte range, boolean commit, boolean scrollView,
                            boolean checkBlocked) {
    this.lastOffset.copyFrom(this.offset);
    // moveBy gets range << 1 and range here, and range and range >> 1 in the opposite direction
    // below; with range 4 that is 8, 4 out and 4, 2 back, and the crossing test uses the outer
    // probe.
    this.offset.moveBy(dirIndex, (byte) (range << 1), (short) range);
    byte backDir = Coord.opposite(dirIndex);

    // Scrolling is only allowed for level.currentUnit.
    scrollView = this.slot == GameCanvas.level.currentUnit ? scrollView : false;
    int dx = 0;
    int dy = 0;
    boolean success = true;
    int dr = -1;
    int tx = 0;
    int ty = 0;
    // The sign quadrant of the probed offset picks the neighbour it can enter, labelled 45, 135,
    // 225 or 315, and (tx, ty) is measured from that quadrant's corner; an offset with a zero
    // component leaves dr at -1 and never crosses.
    if (offset.x < 0 && offset.y < 0) {
      dr = 45;
      tx = offset.x + GameCanvas.level.halfTileWidth;
      ty = offset.y + GameCanvas.level.halfTileHeight;
    }
    if (offset.x < 0 && offset.y > 0) {
      dr = 315;
      tx = offset.x + GameCanvas.level.halfTileWidth;
      ty = offset.y;
    }
    if (offset.x > 0 && offset.y < 0) {
      dr = 135;
      tx = offset.x;
      ty = offset.y + GameCanvas.level.halfTileHeight;
    }
    if (offset.x > 0 && offset.y > 0) {
      dr = 225;
      tx = offset.x;
      ty = offset.y;
    }

    offset.moveBy(backDir, (short) range, (byte) (range >> 1));
    byte halfTileWidth = GameCanvas.level.halfTileWidth;
    byte halfTileHeight = GameCanvas.level.halfTileHeight;
    // crit > 0 means the probe lies outside the tile diamond |x| / halfTileWidth + |y| /
    // halfTileHeight <= 1. With half sizes 16 and 8 and probe (12, 6), case 225 gives 12 * 8 + 6 *
    // 16 - 128 = 64, so the unit crosses to pos.x - 1.
    int crit = 0;
    switch (dr) {
      case 45:
        crit = -(tx * halfTileHeight) + -(ty * halfTileWidth)
                + halfTileWidth * halfTileHeight;
        break;
      case 135:
        crit = +(tx * halfTileHeight) + -(ty * halfTileWidth);
        break;
      case 225:
        crit = tx * halfTileHeight + ty * halfTileWidth
                - halfTileWidth * halfTileHeight;
        break;
      case 315:
        crit = -(tx * halfTileHeight) + ty * halfTileWidth;
        break;
      default:
        break;
    }
    if (crit > 0) {
      switch (dr) {
        case 45:
          success = false;
          // The blocked test applies only when checkBlocked is true; with false the unit may step
          // onto any tile.
          if (GameCanvas.level.isBlocked(pos.x + 1, pos.y) != 0 && checkBlocked) {
            break;
          }
          success = true;
          // Each crossing moves pos by one tile and sets (dx, dy) to the half-tile shift between
          // the two tile positions.
          pos.x++;
          dx = -GameCanvas.level.halfTileWidth;
          dy = -GameCanvas.level.halfTileHeight;
          break;
        case 135:
          success = false;
          if (GameCanvas.level.isBlocked(pos.x, pos.y + 1) != 0 && checkBlocked) {
            break;
          }
          success = true;
          pos.y++;
          dx = GameCanvas.level.halfTileWidth;
          dy = -GameCanvas.level.halfTileHeight;
          break;
        case 225:
          success = false;
          if (GameCanvas.level.isBlocked(pos.x - 1, pos.y) != 0 && checkBlocked) {
            break;
          }
          success = true;
          pos.x--;
          dx = GameCanvas.level.halfTileWidth;
          dy = GameCanvas.level.halfTileHeight;
          break;
        case 315:
          success = false;
          if (GameCanvas.level.isBlocked(pos.x, pos.y - 1) != 0 && checkBlocked) {
            break;
          }
          success = true;
          pos.y--;
          dx = -GameCanvas.level.halfTileWidth;
          dy = GameCanvas.level.halfTileHeight;
          break;
        default:
          break;
      }
      // A crossing by the current unit with scrolling on queues the same shift for the view and
      // sets level.changed.
      if (success && scrollView) {
        GameCanvas.level.queueMove(dx, dy);
        GameCanvas.level.changed = true;
      }
      // Rebases offset into the new tile's frame: for case 225 it drops by (halfTileWidth,
      // halfTileHeight).
      offset.x -= (short) dx;
      offset.y -= (short) dy;
    }
    // A blocked crossing undoes the whole step, not just the crossing.
    if (!success) {
      offset.setPosition(lastOffset.x, lastOffset.y);
    }
    if (!commit) {
      pos.setPosition(savedPos.x, savedPos.y);
      offset.setPosition(lastOffset.x, lastOffset.y);
    }
    return success;
  }

  /**
   * Switches to newAction and restarts its animation. The shared part below runs for every mode
   * and recomputes size as the largest part offset plus part extent. Parts at (0, 0) sized 16x24
   * and at (10, 4) sized 8x8 give (18, 24).
   */
  final void setAction(byte newAction) {
    // prevAction keeps the action being replaced.
    this.prevAction = this.action;
    switch (this.mode) {

      // Hero: idle actions 0 to 3 drop queued keys, and hurt actions 12 to 15 start the 4000
      // waitTimer during which damage is ignored and set facing to Coord.opposite of 4 to 7.
      case 0:
        this.tick = 0;
        this.frameIndex = 0;
        this.action = newAction;
        this.frameCount = GameCanvas.animFrameCounts
                [this.kind][this.action];
        this.facing = (byte) (0 + this.action % 4);
        switch (this.action) {

          case 0:

          case 1:

          case 2:

          case 3:
            GameCanvas.clearKeyQueue();
            break;
          case 12:

          case 13:

          case 14:

          case 15:
            this.waitTimer = (short) 4000;
            switch (this.action) {

              case 12:
                this.facing = Coord.opposite((byte) 4);
                break;
              case 13:
                this.facing = Coord.opposite((byte) 5);
                break;
              case 14:
                this.facing = Coord.opposite((byte) 6);
                break;
              case 15:
                this.facing = Coord.opposite((byte) 7);
                break;
              default:
                break;
            }
            break;
          default:
            break;
        }
        break;
      // Once in action 5, a mode-6 unit keeps it: later calls skip the switch but still reload
      // action 5's frame data in the shared part below.
      case 6:
        if (this.action == 5) {
          break;
        }
        this.tick = 0;
        this.frameIndex = 0;
        this.action = newAction;
        this.frameCount = GameCanvas.animFrameCounts
                [this.kind][this.action];
        break;

      case 1:

      case 4:
        this.tick = 0;
        this.frameIndex = 0;
        this.action = newAction;
        this.frameCount = GameCanvas.animFrameCounts
                [this.kind][this.action];
        this.facing = (byte) (0 + this.action % 4);
        break;
      case 3:
        this.tick = 0;
        this.frameIndex = 0;
        this.action = newAction;
        this.frameCount = GameCanvas.animFrameCounts
                [this.kind][this.action];
        break;

      // Mode 2 action 2, the pickup, resets waitTimer to 0.
      case 2:
        this.tick = 0;
        this.frameIndex = 0;
        this.action = newAction;
        this.frameCount = GameCanvas.animFrameCounts
                [this.kind][this.action];
        switch (this.action) {

          case 2:
            this.waitTimer = (short) 0;
            break;
          default:
            break;
        }
        break;
      default:
        break;
    }

    // Runs for every mode: restarts at frame 0 and loads parts and duration for the new action,
    // which needs the kind's GameCanvas tables already loaded.
    this.frameTimer = 0;
    this.frameIndex = 0;
    this.animDone = (byte) 0;
    this.spriteTable = GameCanvas.animParts
            [this.kind];
    this.frames = GameCanvas.animFrameParts
            [this.kind][this.action][this.frameIndex];
    this.frameDuration = GameCanvas.animFrameTimes
            [this.kind][this.action][this.frameIndex];
    this.size.setPosition(0, 0);
    for (int i = 0; i < this.frames.length; i++) {
      short spriteRow = this.frames[i][1];
      short partX = this.frames[i][2];
      short partY = this.frames[i][3];
      short partWidth = this.spriteTable[spriteRow][2];
      short partHeight = this.spriteTable[spriteRow][3];
      if (partWidth + partX > this.size.x) {
        this.size.x = (short) (partWidth + partX);
      }
      if (partHeight + partY > this.size.y) {
        this.size.y = (short) (partHeight + partY);
      }
    }
  }

  /**
   * One game update. savedPos is taken first so that moveTowards tests and resetPosition can
   * restore this update's starting tile; then the mode's branch applies damage, steps the action
   * and runs queues. Modes 0 to 4 also write fxFlags 127 at the current tile.
   */
  final void update() {
    this.savedPos.setPosition(this.pos.x, this.pos.y);
    switch (this.mode) {

      case 0:
        // level.locked, set by a blocked push, skips the hero's whole update once, since it is
        // cleared at the end of this case.
        if (!GameCanvas.level.locked) {
          // While waitTimer is positive the hero takes no damage; with frameDelta 50, the 4000 set
          // on a hit lasts 80 updates.
          if (this.waitTimer > 0) {
            this.waitTimer = (short) (this.waitTimer - GameCanvas.frameDelta);
            this.damage = (byte) 0;
          }

          // Damage only counts while health is above 0, and it starts the hurt action of the
          // current facing, so action 5 becomes 13.
          if (this.damage > 0) {
            if (this.health > 0) {
              this.health = (byte) (this.health - this.damage);
              this.setAction((byte) (12 + this.action % 4));
            }
            this.damage = (byte) 0;
          }
          switch (this.action) {

            case 0:

            case 1:

            case 2:

            case 3:
              // Idle: commandsB runs first, then keys start the walk action of a direction (54
              // gives 6, 50 gives 5, 52 gives 7, 56 gives 4), or 53 enters actions 8 to 11. Keys
              // are ignored while a message is shown or range is 0.
              this.advanceFrame(false);
              this.runQueueB();
              if (!GameCanvas.level.showMessage
                      && this.range > 0) {
                switch (GameCanvas.lastKey) {

                  case 54:
                    this.setAction((byte) 6);
                    break;
                  case 50:
                    this.setAction((byte) 5);
                    break;
                  case 52:
                    this.setAction((byte) 7);
                    break;
                  case 56:
                    this.setAction((byte) 4);
                    break;
                  case 53:
                    startRecovery();
                    break;
                  default:
                    break;
                }
              }
              break;
            case 4:

            case 5:

            case 6:

            case 7:

              // Walking: a key repeating the walk direction steps with moveTowards and stores the
              // result in level.changed, which pushes a held unit; a different direction key turns
              // to that facing's idle action, and -10000 stops to idle.
              this.advanceFrame(false);
              this.runQueueB();
              if (this.tick < 10) {
                this.tick = (byte) (this.tick + 1);
              }
              // On the first update of the action, a pending hasTarget, set by command 20, hands
              // camera focus back to this unit.
              if (this.tick == 1
                      && GameCanvas.level.hasTarget) {
                GameCanvas.level.hasTarget
                        = false;
                GameCanvas.level.currentUnit
                        = this.slot;
                GameCanvas.level.centerOn(this);
              }
              switch (GameCanvas.lastKey) {

                case 54:
                  if (this.action == 6) {
                    GameCanvas.level.changed =
                            this.moveTowards((byte) 7, this.range, true,
                                    (GameCanvas.level.currentUnit == this.slot ? true : false), true);
                  } else {
                    this.setAction((byte) 2);
                  }
                  break;
                case 50:
                  if (this.action == 5) {
                    GameCanvas.level.changed =
                            this.moveTowards((byte) 6, this.range, true,
                                    (GameCanvas.level.currentUnit == this.slot ? true : false), true);
                  } else {
                    this.setAction((byte) 1);
                  }
                  break;
                case 52:
                  if (this.action == 7) {
                    GameCanvas.level.changed =
                            this.moveTowards((byte) 4, this.range, true,
                                    (GameCanvas.level.currentUnit == this.slot ? true : false), true);
                  } else {
                    this.setAction((byte) 3);
                  }
                  break;
                case 56:
                  if (this.action == 4) {
                    GameCanvas.level.changed =
                            this.moveTowards((byte) 5, this.range, true,
                                    (GameCanvas.level.currentUnit == this.slot ? true : false), true);
                  } else {
                    this.setAction((byte) 0);
                  }
                  break;
                case 53:
                  startRecovery();
                  break;
                case -10000:
                  this.setAction((byte) (0 + this.action % 4));
                  break;
                default:
                  break;
              }
              break;
            case 8:

            case 9:

            case 10:

            case 11:

              // Actions 8 to 11, the state other units' commands test with hero.action >> 2 == 2,
              // play once and return to idle.
              this.advanceFrame(false);
              if (this.tick < 10) {
                this.tick = (byte) (this.tick + 1);
              }
              if (this.tick == 1
                      && GameCanvas.level.hasTarget) {
                GameCanvas.level.hasTarget
                        = false;
                GameCanvas.level.currentUnit
                        = this.slot;
                GameCanvas.level.centerOn(this);
              }
              if (this.animDone == 1) {
                this.setAction((byte) (0 + this.action % 4));
              }
              break;
            case 12:

            case 13:

            case 14:

            case 15:

              // Hurt: waitTimer is held at 4000 through the animation, then the hero goes idle or,
              // at health 0 or below, to death actions 16 to 19.
              this.advanceFrame(false);
              this.tick = (byte) (this.tick + 1);
              this.waitTimer = (short) 4000;
              if (this.animDone == 1) {
                if (this.health > 0) {
                  this.setAction((byte) (0 + this.action % 4));
                } else {
                  this.setAction((byte) (16 + this.action % 4));
                }
              }
              break;
            case 16:

            case 17:

            case 18:

            case 19:

              // Death: the last frame holds, waitTimer runs down, tick becomes -1 while its size
              // is above 1500 so draw blinks, and alive drops to 0 once the size passes 3000.
              this.advanceFrame(true);
              this.damage = (byte) 0;
              this.waitTimer = (short) (this.waitTimer - GameCanvas.frameDelta);
              if (Math.abs(this.waitTimer) > 1500) {
                this.tick = (byte) -1;
              } else {
                this.tick = (byte) 1;
              }
              if (Math.abs(this.waitTimer) > 3000) {
                this.action = (byte) -1;
                this.alive = (byte) 0;
              }
              break;
            case 20:

            case 21:

            case 22:

            case 23:

              // Actions 20 to 23, set by command 9, play once holding the last frame and then
              // return to idle.
              this.advanceFrame(true);
              if (this.animDone == 1) {
                this.setAction((byte) (0 + this.action % 4));
              }
              break;
            default:
              break;
          }

          GameCanvas.level.fxFlags[this.pos.x][this.pos.y]
                  = 127;
        } else {
          // Locked: only the current unit recentres the view, with an empty queued move.
          if (this.slot == GameCanvas.level.currentUnit) {
            GameCanvas.level.centerOn(this);
            GameCanvas.level.queueMove(0, 0);
          }

          GameCanvas.level.fxFlags[this.pos.x][this.pos.y]
                  = 127;
        }
        GameCanvas.level.locked = false;
        break;

      // collectable items
      case 2:

        // Picked up when the hero stands on it. Kinds 15 and 16 refill health or mana on the
        // spot. Other kinds go into the first free inventory slot (-1), and are removed without
        // being stored when all slots are taken.
        if (GameCanvas.level.hero.pos.isSamePosition(this.pos) && this.action == 0) {

          boolean skipTrigger = true;
          switch (this.kind) {
            case 15:
              skipTrigger = false;
              GameCanvas.level.hero.health = 100;
              break;
            case 16:
              skipTrigger = false;
              GameCanvas.level.hero.mana = 100;
              break;
            default:
              break;
          }
          if (skipTrigger) {
            for (int i = 0; i < GameCanvas.level.slots.length; i++) {
              if (GameCanvas.level.slots[i] == -1) {
                GameCanvas.level.slots[i] = this.slot;
                break;
              }
            }
          }

          // Pickup switches to action 2 in this same update, so the switch below runs both queues
          // once and removes the item at once; the action == 0 check keeps it from being picked up
          // twice.
          this.setAction((byte) 2);
          GameCanvas.playSfx(4);
        }
        switch (this.action) {

          case 0:
            this.advanceFrame(false);
            break;
          case 1:
            this.advanceFrame(false);
            break;
          case 2:
            this.advanceFrame(false);
            this.runQueueB();
            this.runQueueA();
            this.action = (byte) -1;
            this.alive = (byte) 0;
            break;
          default:
            break;
        }

        GameCanvas.level.fxFlags[this.pos.x][this.pos.y]
                = 127;
        break;

      // Damage hits only while health is above 0 and enters hurt action 12 + facing.
      case 1:
        if (this.damage > 0) {
          if (this.health > 0) {
            this.health = (byte) (this.health - this.damage);
            this.setAction((byte) (12 + this.action % 4));
          }
          this.damage = (byte) 0;
        }
        switch (this.action) {

          // Action -1, set by command 7, frees the tile and removes the unit.
          case -1:
            GameCanvas.level.terrain[this.pos.x][this.pos.y] = 0;
            this.alive = (byte) 0;
            break;
          case 0:

          case 1:

          case 2:

          case 3:
            // Idle: on the first update (tick 1) the tile is marked 1 in terrain and commandsA
            // runs once. commandsB runs every update, and if it set a target (command 6's first
            // run), the tile is freed and the walking action starts in the same update.
            this.advanceFrame(false);
            if (this.tick < 10) {
              this.tick = (byte) (this.tick + 1);
            }
            this.runQueueB();
            if (this.tick == 1) {
              if (this.alive == 1) {
                GameCanvas.level.
                        terrain[this.pos.x][this.pos.y] = 1;
              }
              this.runQueueA();
            }
            if (this.target != null
                    && this.action != -1 && this.alive == 1) {
              GameCanvas.level.terrain
                      [this.pos.x][this.pos.y] = 0;
              this.setAction((byte) (4 + this.action % 4));
            }
            break;
          case 4:

          case 5:

          case 6:

          case 7:
            // Walking: command 6 inside commandsB does the movement and the return to idle.
            this.advanceFrame(false);
            this.runQueueB();
            break;

          case 8:

          case 9:

          case 10:

          case 11:
            this.advanceFrame(false);
            break;

          case 12:

          case 13:

          case 14:

          case 15:

            // Hurt ends in idle or, with health 0 or below, in death actions 16 to 19 with
            // waitTimer reset to 0.
            this.advanceFrame(false);
            if (this.animDone == 1) {
              if (this.health > 0) {
                this.setAction((byte) (0 + this.action % 4));
              } else {
                this.waitTimer = (short) 0;
                this.setAction((byte) (16 + this.action % 4));
              }
            }
            break;

          case 16:

          case 17:

          case 18:

          case 19:

            // Death: waitTimer counts down from 0, tick stays 1 until the size passes 1500 and
            // then -1 makes draw blink, and past 3000 the unit and its tile go. With frameDelta
            // 100 that is 15 steady updates and removal on the 31st.
            this.advanceFrame(false);
            this.damage = (byte) 0;
            this.waitTimer = (short) (this.waitTimer - GameCanvas.frameDelta);
            if (Math.abs(this.waitTimer) > 1500) {
              this.tick = (byte) -1;
            } else {
              this.tick = (byte) 1;
            }
            if (Math.abs(this.waitTimer) > 3000) {
              this.action = (byte) -1;
              this.alive = (byte) 0;
              GameCanvas.level.terrain[this.pos.x][this.pos.y] = 0;
            }
            break;
          default:
            break;
        }

        GameCanvas.level.fxFlags[this.pos.x][this.pos.y] = 127;

        break;

      // Mode 3 has no hurt action: damage goes straight to health, and at 0 or below it starts
      // death action 8 + facing.
      case 3:
        if (this.damage > 0) {
          this.health = (byte) (this.health - this.damage);
          this.damage = (byte) 0;
          if (this.health <= 0) {
            this.setAction((byte) (8 + this.action % 4));
          }
        }

        // Actions 0 to 3 show the resting look and 4 to 7 the switched look; both groups run
        // commandsB every update and commandsA on tick 1, and phase 1 moves to 4 to 7 while phase
        // 0 moves back.
        switch (this.action) {

          case 0:

          case 1:

          case 2:

          case 3:
            if (this.tick < 10) {
              this.tick = (byte) (this.tick + 1);
            }

            this.advanceFrame(false);
            this.runQueueB();

            if (this.tick == 1) {
              this.runQueueA();
            }
            if (this.phase == 1) {

              this.setAction((byte) (4 + this.action % 4));
            }
            break;
          case 4:

          case 5:

          case 6:

          case 7:
            if (this.tick < 10) {
              this.tick = (byte) (this.tick + 1);
            }

            this.advanceFrame(false);
            this.runQueueB();

            if (this.tick == 1) {
              this.runQueueA();
            }
            if (this.phase == 0) {

              this.setAction((byte) (0 + this.action % 4));
            }
            break;
          case 8:

          case 9:

          case 10:

          case 11:
            // Death as in mode 1, but holding the last frame and without resetting waitTimer
            // first.
            this.advanceFrame(true);
            this.damage = (byte) 0;
            this.waitTimer = (short) (this.waitTimer - GameCanvas.frameDelta);
            if (Math.abs(this.waitTimer) > 1500) {
              this.tick = (byte) -1;
            } else {
              this.tick = (byte) 1;
            }
            if (Math.abs(this.waitTimer) > 3000) {
              GameCanvas.level.terrain[this.pos.x][this.pos.y]
                      = 0;
              this.action = (byte) -1;
              this.alive = (byte) 0;
            }
            break;
          default:
            break;
        }

        GameCanvas.level.fxFlags[this.pos.x][this.pos.y]
                = 127;
        break;


      // Same as mode 1, except that in idle actions the tile is marked and commandsA runs on every
      // update where phase differs from basePhase, not only on tick 1.
      case 4:
        if (this.damage > 0) {
          if (this.health > 0) {
            this.health = (byte) (this.health - this.damage);
            this.setAction((byte) (12 + this.action % 4));
          }
          this.damage = (byte) 0;
        }
        switch (this.action) {

          case -1:
            GameCanvas.level.terrain[this.pos.x][this.pos.y] = 0;
            this.alive = (byte) 0;
            break;
          case 0:

          case 1:

          case 2:

          case 3:
            this.advanceFrame(false);
            if (this.tick < 10) {
              this.tick = (byte) (this.tick + 1);
            }
            this.runQueueB();
            if (this.tick == 1
                    || this.phase != this.basePhase) {
              if (this.alive == 1) {
                GameCanvas.level.
                        terrain[this.pos.x][this.pos.y] = 1;
              }
              this.runQueueA();
            }
            if (this.target != null
                    && this.action != -1 && this.alive == 1) {
              GameCanvas.level.terrain
                      [this.pos.x][this.pos.y] = 0;
              this.setAction((byte) (4 + this.action % 4));
            }
            break;
          case 4:

          case 5:

          case 6:

          case 7:
            this.advanceFrame(false);
            this.runQueueB();
            break;

          case 8:

          case 9:

          case 10:

          case 11:
            this.advanceFrame(false);
            break;

          case 12:

          case 13:

          case 14:

          case 15:
            this.advanceFrame(false);
            if (this.animDone == 1) {
              if (this.health > 0) {
                this.setAction((byte) (0 + this.action % 4));
              } else {
                this.waitTimer = (short) 0;
                this.setAction((byte) (16 + this.action % 4));
              }
            }
            break;
          case 16:

          case 17:

          case 18:

          case 19:
            this.advanceFrame(false);
            this.damage = (byte) 0;
            this.waitTimer = (short) (this.waitTimer - GameCanvas.frameDelta);
            if (Math.abs(this.waitTimer) > 1500) {
              this.tick = (byte) -1;
            } else {
              this.tick = (byte) 1;
            }
            if (Math.abs(this.waitTimer) > 3000) {
              this.action = (byte) -1;
              this.alive = (byte) 0;
              GameCanvas.level.terrain[this.pos.x][this.pos.y] = 0;
            }
            break;
          default:
            break;
        }


        GameCanvas.level.fxFlags[this.pos.x][this.pos.y] = 127;

        break;

      // A hit with health left plays action 4, otherwise the final action 5. tick is counted here
      // before the switch, so the first update after setAction sees tick 1.
      case 6:
        if (this.damage > 0) {
          this.health = (byte) (this.health - this.damage);
          this.damage = (byte) 0;
          if (this.health > 0) {
            this.setAction((byte) 4);
          } else {
            this.setAction((byte) 5);
          }
        }
        if (tick < 10) {
          this.tick = (byte) (this.tick + 1);
        }

        switch (this.action) {

          // Action 0 waits a quarter of cooldownLimit (1000 gives 250) and then moves to action 2
          // only when pos.y is 280; otherwise the wait starts over.
          case 0:
            advanceFrame(false);
            this.timer = (short) (this.timer + GameCanvas.frameDelta);
            if (this.timer > this.cooldownLimit >> 2) {
              this.timer = (short) 0;
              if (this.pos.y == 280) {
                this.setAction((byte) 2);
              }
            }
            break;
          case 1:

            // Action 1 moves pos with moveBy(0, 0, range) and stops pos.y at 280.
            this.advanceFrame(false);
            this.pos.moveBy((byte) 0, (short) 0, (short) this.range);
            if (this.pos.y >= 280) {
              this.pos.y = 280;
            }
            break;
          case 2:

            // Action 2 holds its last frame for the full cooldownLimit, then plays action 3 once,
            // which returns to action 0 when it wraps.
            this.advanceFrame(true);
            this.timer = (short) (this.timer + GameCanvas.frameDelta);
            if (this.timer > this.cooldownLimit) {
              this.timer = (short) 0;
              if (this.pos.y == 280) {
                this.setAction((byte) 3);
              }
            }
            break;
          case 3:

            if (this.advanceFrame(false)
                    && this.animDone == 1) {
              this.timer = (short) 0;
              this.setAction((byte) 0);
            }
            break;
          case 4:

            // Action 4 lasts until the next frame change.
            if (this.advanceFrame(false)) {
              this.timer = (short) 0;
              this.setAction((byte) 0);

            }
            break;
          case 5:
            // Action 5 picks the music once, on tick 1: bgm 16 for kinds 59 to 62, 17 for 63, 18
            // for 64 and none for others; the unit is removed when the animation wraps.
            if (tick == 1) {
              switch (this.kind) {

                case 59:

                case 60:

                case 61:

                case 62:
                  GameCanvas.playBgm(16);
                  break;
                case 63:
                  GameCanvas.playBgm(17);
                  break;
                case 64:
                  GameCanvas.playBgm(18);
                  break;
                default:
                  break;
              }
            }
            if (advanceFrame(false)
                    && this.animDone == 1) {
              this.alive = (byte) 0;
            }
            break;
          default:

            break;
        }
        break;
      default:
        break;
    }


    // cooldown only falls from 1 to 0 here; higher values stay as they are.
    if (this.cooldown == 1) {
      this.cooldown = (byte) (this.cooldown - 1);
    }
  }

  /**
   * Draws each part of the current frame. Units with alive 0 draw nothing, and while waitTimer is
   * non-zero, except for kind 36, the sprite is skipped on frames where GameCanvas.frameTick is 0:
   * always while it is positive, and only with tick -1 while it is negative.
   */
  final void draw(Graphics g, int originX, int originY) {
    if (this.alive == 0) {
      return;
    }
    if (this.kind != 36
            && Math.abs(this.waitTimer) > 0) {
      if (this.waitTimer > 0) {
        if (GameCanvas.frameTick == 0) {
          return;
        }
      } else if (this.tick == -1
              && GameCanvas.frameTick == 0) {
        return;
      }
    }
    for (int i = 0; i < this.frames.length; i++) {
      short flip = this.frames[i][0];
      short spriteRow = this.frames[i][1];
      short partX = this.frames[i][2];
      short partY = this.frames[i][3];
      short srcX = this.spriteTable[spriteRow][0];
      short srcY = this.spriteTable[spriteRow][1];
      short partWidth = this.spriteTable[spriteRow][2];
      short partHeight = this.spriteTable[spriteRow][3];

      short baseX = -1;
      short baseY = -1;
      // With an origin, parts are placed at the origin minus offset plus half a tile across:
      // origin (100, 60), offset (4, 2) and tileWidth 32 give baseX 112. An origin of -1 on either
      // axis leaves the base at -1.
      if (originX != -1
              && originY != -1) {
        baseX = (short) (originX - this.offset.x + (GameCanvas.level.tileWidth >> 1));
        // Vertical anchor: half a tile height for modes other than 3; mode 3 uses the full tile
        // height while cooldownLimit is 0 and each part's own height otherwise.
        baseY = (short) (originY - this.offset.y + (this.mode != 3 ? GameCanvas.level.tileHeight
                >> 1 : this.cooldownLimit == 0 ? (short) GameCanvas.level.tileHeight : partHeight));

        if (this.drawOffset != null) {
          baseX = (short) (baseX + this.drawOffset.x);
          baseY = (short) (baseY + this.drawOffset.y);
        }
      }
      switch (this.mode) {

        // Modes 0, 1, 3 and 4 draw parts with flip 1 mirrored; mode 2 ignores the flag.
        case 0:

        case 1:

        case 3:

        case 4:
          if (flip == 1) {
            // drawn takes the draw result that command 33 waits for; with several parts, only
            // the last one counts.
            this.drawn = GameCanvas.drawFrameMirrored(g, this.imageId, (short) (baseX + partX), (short) (baseY + partY), partWidth, partHeight, srcX, srcY, this.size.x, this.size.y, null, null);
          } else {
            this.drawn = GameCanvas.drawFrame(g, this.imageId, (short) (baseX + partX), (short) (baseY + partY), partWidth, partHeight, srcX, srcY, this.size.x, this.size.y, null, null);
          }
          break;
        case 2:
          this.drawn = GameCanvas.drawFrame(g, this.imageId, (short) (baseX + partX), (short) (baseY + partY), partWidth, partHeight, srcX, srcY, this.size.x, this.size.y, null, null);
          break;
        // Mode 6 draws at pos itself, not at the origin, and passes the two fixed Coords to
        // drawFrame.
        case 6:
          this.drawn = GameCanvas.drawFrame(g, this.imageId, (short) (this.pos.x + partX), (short) (this.pos.y + partY), partWidth, partHeight, srcX, srcY, this.size.x, this.size.y, new Coord(0, 52), new Coord(240, 280));
          break;
        default:
          break;
      }
    }
  }

  /**
   * Enters actions 8 to 11 on the current facing, so action 5 becomes 9.
   */
  private void startRecovery() {
    this.setAction((byte) (8 + this.action % 4));
  }
}
