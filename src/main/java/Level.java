/*
 * Holds one isometric stage. The tile grid (terrain, decor and stacked tile layers) comes from a
 * stream, and a mission's units come from /res/missions.bin. The class tracks which unit the view
 * follows and renders the stage in three passes. Calls must run in order: the constructor, then
 * load, then enter (which needs a hero), then update and draw each frame. centerOn and update set
 * focus, origin and drawOffset, which draw reads. setTerrain sets fxFlags and draw consumes them.
 * The class also answers grid queries for movement and keeps a pathNodes scratch table for
 * searches.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

class Level {
   boolean active;
   byte stageId;       //Identificador del mapa
   private byte mapWidth; //Ancho
   private byte mapHeight; //Alto
   byte tileWidth; //Ancho tiles
   byte tileHeight; //Alto tiles
   byte halfTileWidth; //Mitad ancho tile
   byte halfTileHeight; //Mitad alto tile
   private byte tileShiftX; //Para BITSH de ancho
   private byte tileShiftY; //Para BITSH de alto
   private byte layerCount; //Capas
   byte phase;
   private short viewCenterX; //X fijo
   private short viewCenterY; //Y fijo
   
   /**
    * Indexed [x][y]; 0 is walkable for isBlocked and checkNode, and any other value blocks.
    */
   byte[][] terrain; //Terreno mapa
   /**
    * Signed image selector: 0 means no decor, and the sign picks bottom or top anchoring in draw.
    */
   byte[][] decor; //Decoracion mapa
   /**
    * Indexed [x][y][k]; each value is a tile frame plus one, so 0 leaves that layer empty.
    */
   byte[][][] layers; //Capas mapa
   /**
    * 127 marks a cell whose units are drawn in the unit passes of draw; -1 is the idle value that
    * draw restores.
    */
   byte[][] fxFlags; //Flags de movimiento
   
   Unit[] units;
   /**
    * Set once enter finds the stageCount marker; it also enables the second unit pass in draw.
    */
   private boolean countFixed;
   /**
    * Units below this index take part in occupancy queries and the team pass; the rest are drawn
    * only on flagged cells with team -1.
    */
   private short stageCount; //Cantidad de unidades del nivel
   short currentUnit; //Unidad controlada, puede cambiar en runtime
   Unit hero;
   short timer; 
   /**
    * Map cell at the view centre; draw scans a square window around it.
    */
   Coord focus;
   /**
    * Pixel offset of the followed unit within its cell, added when the buffer is blitted.
    */
   Coord drawOffset;
   /**
    * Screen pixel of map cell (0,0); centerOn derives it and queued moves shift it.
    */
   Coord origin;
   short selectedUnit;
   short lastId;
   short[] slots;
   
   String message;
   boolean showMessage;
   boolean locked;
   
   /**
    * Serves as the per-tick priority in setUnitHighlight and, when not -1, as the half-width of
    * draw's cell window in place of 17.
    */
   private byte highlight; //Area luminosa
   private boolean moveQueued; //Entrada
   private byte lastMoveX; //Entrada
   private byte lastMoveY; //Entrada
   private byte queuedMoveX; //Auxiliar movimiento
   private byte queuedMoveY; //Auxiliar movimiento
   
   boolean dirty;
   boolean fullRedraw;
   boolean changed;
   boolean hasTarget;
   // Only released by GameCanvas.releaseWorld: this build keeps no such images or caches.
   Object background, heroSprite, tileCache, tileIndexCache, renderer;
   
   Level(int stage) {
      active = true;
      stageId = (byte)stage;

      changed = false;
      currentUnit = 0;
      highlight = -1;
      selectedUnit = -1;
      lastId = -1;
      hasTarget = false;
      timer = -1;
      locked = false;
      countFixed = false;
      // Ten slots, all starting empty at -1.
      slots = new short[10];
      for(int i = 0; i < slots.length; ++i)
         slots[i] = -1;
      focus = new Coord();
      drawOffset = new Coord();
      origin = new Coord();
      phase = 0;
      
      // Allocates pathNodes before any search runs.
      initSearchTable();
   }
   
   /**
    * Stream layout: a label length byte, then, if it is nonzero, an int and that many one-byte
    * chars; width and height as shorts, two more shorts ignored, and a layer count byte. After
    * that, for each cell (x outer, y inner), come a terrain byte, a decor byte and layerCount
    * layer bytes.
    */
   final void load(InputStream is) throws IOException {
      String stageLabel = "";
      int labelLength = is.read()&255;
      
      // Stays -1 when there is no label, so in that case only decor bytes equal to 1 are cleared.
      int random = -1;
      if(labelLength > 0) {
         random = GameCanvas.readInt(is);
         for(int i = 0; i < labelLength; i++)
            stageLabel += String.valueOf((char)(is.read()&255));
      }

      mapWidth = (byte)GameCanvas.readShort(is);
      mapHeight = (byte)GameCanvas.readShort(is);
      GameCanvas.readShort(is);
      GameCanvas.readShort(is);
      
      // Tile size is fixed at 32 by 16 whatever the stream holds, so the switches give shifts 5
      // and 4; draw uses shift minus one to multiply by half a tile.
      tileWidth = 32;
      tileHeight = 16;
      halfTileWidth = (byte)(tileWidth/2);
      halfTileHeight = (byte)(tileHeight/2);
      layerCount = (byte)is.read();
      switch(tileWidth) {
         case 8: 
            tileShiftX = 3;
            break;
         case 16: 
            tileShiftX = 4;
            break;
         case 32:
            tileShiftX = 5;
            break;
         case 64:
            tileShiftX = 6;
            break;
      }
      switch(tileHeight) {
         case 8: 
            tileShiftY = 3;
            break;
         case 16: 
            tileShiftY = 4;
            break;
         case 32:
            tileShiftY = 5;
            break;
         case 64:
            tileShiftY = 6;
            break;
      }
      
      viewCenterX = 120;
      viewCenterY = 160;
      
      terrain = new byte[mapWidth][mapHeight];
      decor = new byte[mapWidth][mapHeight];
      fxFlags = new byte[mapWidth][mapHeight];
      layers = new byte[mapWidth][mapHeight][layerCount];
      
      for(int i = 0; i < mapWidth; i++) {
         for(int j = 0; j < mapHeight; j++) {
            terrain[i][j] = (byte)is.read();
            
            decor[i][j] = (byte)is.read();
            if(decor[i][j] == -random)
               decor[i][j] = 0;
            // Negative decor ids are offset by the first GameData.levelData entry of the current
            // stageMajor.
            if(decor[i][j] < 0)
               decor[i][j] += GameData.levelData[GameCanvas.stageMajor][0];
            
            // Every cell starts unflagged; setTerrain marks it with 127.
            fxFlags[i][j] = -1;
            
            for(int k = 0; k < layerCount; k++) {
               layers[i][j][k] = (byte)is.read();
            }
         }
      }
      
      // Forces draw to rebuild the whole tile buffer.
      dirty = true;
      fullRedraw = true;
   }
   
   // Entradas separadas por "&#&": "<cmd>_...;<p1>,<p2>,...,"
   private static void parseUnitData(Unit unit, String unitData) {
      // Splits unitData on the "&#&" terminator. Each entry yields a Vector: first the text before
      // "_" with one leading "0" removed, then each comma-terminated field after ";". A missing
      // separator makes substring throw, which ends that loop. Example: "012_x;3,4,&#&" gives
      // "12", "3", "4".
      Vector entries = new Vector();
      String buffer = unitData;
      try {
         while (buffer.equals("") == false) {
            String entry = buffer.substring(0, buffer.indexOf("&#&"));
            Vector fields = new Vector();
            String command;
            if ((command = entry.substring(0, entry.indexOf("_"))).substring(0, 1).equals("0")) {
               command = command.substring(1, command.length());
            }
            fields.addElement(new String(command));
            String params = entry.substring(entry.indexOf(";") + ";".length(), entry.length());
            try {
               while (params.equals("") == false) {
                  fields.addElement(new String(params.substring(0, params.indexOf(","))));
                  params = params.substring(params.indexOf(",") + 1, params.length());
               }
            } catch (java.lang.Exception e) {
            }
            entries.addElement(fields);
            buffer = buffer.substring(buffer.indexOf("&#&") + "&#&".length(), buffer.length());
         }
      } catch (java.lang.Exception e) {
      }
      // Converts each entry to shorts in commandsB. At n == 0 the row is still all zero, so the
      // switch takes default and stores the command; later fields switch on that command.
      unit.commandsB = new short[entries.size()][];
      for (int r = 0; r < entries.size(); r++) {
         Vector fields = (Vector) entries.elementAt(r);
         unit.commandsB[r] = new short[fields.size()];
         for (int n = 0; n < fields.size(); n++) {
            switch (unit.commandsB[r][0]) {
            // For command 16 the first parameter becomes passcode: its first "!" turns into a
            // space, the text is uppercased, and the row keeps -1 there. Example: "hi!you" gives
            // "HI YOU". Other fields fall through to default.
            case 16:
               if (n == 1) {
                  unit.passcode = new String(
                        (String) fields
                              .elementAt(n));
                  if (unit.passcode
                        .indexOf("!") != -1) {
                     unit.passcode = unit.passcode
                           .substring(
                                 0,
                                 unit.passcode
                                       .indexOf("!"))
                           + " "
                           + unit.passcode
                                 .substring(
                                       (unit.passcode
                                             .indexOf("!") + 1),
                                       unit.passcode
                                             .length());
                  }
                  unit.passcode = unit.passcode
                        .toUpperCase();
                  unit.commandsB[r][n] = -1;
                  break;
               }
            default:
               // A non-numeric field throws NumberFormatException out of the method, since only
               // the splitting above is guarded.
               unit.commandsB[r][n] = (short) Integer
                     .parseInt((String) fields
                           .elementAt(n));
            }
         }
      }
   }
   
   /**
    * Skips a header of missionCount four-byte entries plus four bytes, then
    * missionOffsets[mission-1] more bytes when mission is above 0. Per unit it reads a short
    * index, a state byte, two origin shorts, two position bytes, the aux and cooldown bytes and
    * two UTF command strings.
    */
   final void enter(int mission) throws IOException {
      InputStream is = "/res/missions.bin".getClass().getResourceAsStream("/res/missions.bin");
      if(mission == 0) {
         is.skip( (GameCanvas.missionCount<<2) + 4 );
      } else {
         is.skip( (GameCanvas.missionCount<<2) + 4 + GameCanvas.missionOffsets[mission-1] );
      }
      countFixed = false;
      int unitCount = GameCanvas.readShort(is);
      units = new Unit[unitCount];

      for(int i = 0; i < unitCount; i++) {
         short index = (short)GameCanvas.readShort(is);
         byte state = (byte)is.read();
         int originX = GameCanvas.readShort(is);
         int originY = GameCanvas.readShort(is);
         byte posX = (byte)is.read();
         byte posY = (byte)is.read();
         byte aux;
         // Only the first unit whose aux byte reads as 0xFF fixes stageCount, at its own index.
         if((aux = (byte)is.read()) == -1 && !countFixed)
         {
            stageCount = (short)i;
            countFixed = true;
         }
         byte cooldown = (byte)is.read();
         String commandsA = GameCanvas.readUtfString(is);
         String commandsB = GameCanvas.readUtfString(is);
         units[i] = new Unit(index, state, originX, originY, cooldown, state, (short)posX, (short)posY, (short)aux, (byte)-1);
         
         // Same entry format and conversion as parseUnitData, written into commandsA.
         Vector entries = new Vector();
         String buffer = commandsA;
         try {
            while (buffer.equals("") == false) {
               String entry = buffer.substring(0, buffer.indexOf("&#&"));
               Vector fields = new Vector();
               String command;
               if ((command = entry.substring(0, entry.indexOf("_"))).substring(0, 1).equals("0")) {
                  command = command.substring(1, command.length());
               }
               fields.addElement(new String(command));
               String params = entry.substring(entry.indexOf(";") + ";".length(), entry.length());
               try {
                  while (params.equals("") == false) {
                     fields.addElement(new String(params.substring(0, params.indexOf(","))));
                     params = params.substring(params.indexOf(",") + 1, params.length());
                  }
               } catch (java.lang.Exception e) {
               }
               entries.addElement(fields);
               buffer = buffer.substring(buffer.indexOf("&#&") + "&#&".length(), buffer.length());
            }
         } catch (java.lang.Exception e) {
         }
         units[i].commandsA = new short[entries
               .size()][];
         for (int r = 0; r < entries.size(); r++) {
            Vector fields = (Vector) entries.elementAt(r);
            units[i].commandsA[r] = new short[fields.size()];
            for (int n = 0; n < fields.size(); n++) {
               switch (units[i].commandsA[r][0]) {
               case 16:
                  if (n == 1) {
                     units[i].passcode = new String(
                           (String) fields
                                 .elementAt(n));
                     if (units[i].passcode
                           .indexOf("!") != -1) {
                        units[i].passcode = units[i].passcode
                              .substring(
                                    0,
                                    units[i].passcode
                                          .indexOf("!"))
                              + " "
                              + units[i].passcode
                                    .substring(
                                          (units[i].passcode
                                                .indexOf("!") + 1),
                                          units[i].passcode
                                                .length());
                     }
                     units[i].passcode = units[i].passcode
                           .toUpperCase();
                     units[i].commandsA[r][n] = -1;
                     break;
                  }
               default:
                  units[i].commandsA[r][n] = (short) Integer
                        .parseInt((String) fields
                              .elementAt(n));
               }
            }
         }

         parseUnitData(units[i], commandsB);
         
         // A unit with state 0 becomes hero; if several have it, the last read wins, and the
         // mission must contain one for centerOn below.
         switch(state) {
            case 0: //jugador
               hero = units[i];
               break;
         }
      }
      // Without a marker, every unit counts as a stage unit.
      if(!countFixed)
         stageCount = (short)unitCount;
      this.centerOn(hero);
      is.close();
      System.gc();
   }
   
   /**
    * Points focus at the unit's cell, clears drawOffset and recomputes origin so that this cell
    * draws at the view centre, then requests a full redraw.
    */
   final void centerOn(Unit unit) {
      focus.copyFrom(unit.pos);
      drawOffset.setPosition(0,0);
      origin.x = (short)(120 - halfTileWidth);
      origin.y = (short)(160 - halfTileHeight);
      
      // With 32x16 tiles, each x step moves origin by (-16,-8) and each y step by (+16,-8),
      // mirroring draw's per-cell steps, so the unit's cell lands at (104,152). Example: pos (2,1)
      // gives origin (88,128).
      for(int i = 0; i < unit.pos.x; i++) {
         origin.x -= halfTileWidth;
         origin.y -= tileHeight>>1;
      }
      for(int i = 0; i < unit.pos.y; i++) {
         origin.y -= tileHeight>>1;
         origin.x += halfTileWidth;
      }
      dirty = true;
      fullRedraw = true;
   }
   
   /**
    * Stores a scroll step that update adds to origin on its next unlocked tick; a second call
    * before then overwrites the first.
    */
   final void queueMove(int x, int y) {
      queuedMoveX = (byte)x;
      queuedMoveY = (byte)y;
      moveQueued = true;
   }
   
   /**
    * Counts stage units (index below stageCount) whose team is not -1 standing on (x,y), skipping
    * index exclude.
    */
   final int countUnitsAt(int x, int y, int exclude) {
      int count = 0;
      for(int k = 0; k < stageCount; ++k) {
         Unit u;
         if(exclude != k && (u = units[k]).team != -1 && x == u.pos.x && y == u.pos.y) {
            ++count;
         }
      }
      return count;
   }
   
   /**
    * Returns those units' slot values, filled from the end backward, or null when none stand
    * there; the same filter as countUnitsAt makes the array exactly full.
    */
   final int[] unitIndicesAt(int x, int y, int exclude) {
      int indices[] = null;
      int n;
      if((n = countUnitsAt(x, y, exclude)) > 0) {
         indices = new int[n];
      }
      for(int k = 0; k < stageCount; ++k) {
         Unit u;
         if((u = units[k]).team != -1 && k != exclude && x == u.pos.x && y == u.pos.y) {
            indices[--n] = u.slot;
         }
      }
      return indices;
   }
   
   /**
    * area[1] is the cell count and area[2..] holds dx,dy pairs relative to center; slot values
    * index units. Each hit unit with bonus 0 is moved once and gets bonus 1, so it stays still
    * until state 1 of applyStateInArea clears bonus. Returns 0 when no cell held a unit, 1 when
    * some did, and 100 when the hero was among them.
    */
   final int activateInArea(short excludeId, Coord center, short[] area, byte dir, byte move) {
      int[] indices;
      int activated = 0;
      int heroFound = 0;
      int size = area[1];
      for(int i = 0, ca = 2; i < size; ++i, ca += 2) {
         if((indices = unitIndicesAt(center.x + area[ca], center.y + area[ca + 1], excludeId)) != null) {
            activated = 1;
            for(int j = 0; j < indices.length; ++j) {
               int idx = indices[j];
               if(units[idx].bonus == 0) {
                  units[idx].moveTowards(dir, move, true, currentUnit == idx, false);
                  units[idx].bonus = 1;
               }
               if(idx == hero.slot)
                  heroFound = 1;
            }
         }
      }
      int ret = 0;
      if(activated != 0)
         ret = 1;
      if(heroFound != 0)
         ret = 100;
      return ret;
   }
   
   /**
    * Same area layout. State 0 zeroes each unit's offset and clears queued keys when the hero is
    * hit, 1 clears bonus, 2 sets cooldown to 1, and other states do nothing.
    */
   final void applyStateInArea(short excludeId, Coord center, short[] area, byte state) {
      int[] indices;
      int size = area[1];
      for(int i = 0, ca = 2; i < size; ++i, ca += 2) {
         if((indices = unitIndicesAt(center.x + area[ca], center.y + area[ca + 1], excludeId)) != null) {
            for(int j = 0; j < indices.length; ++j) {
               int idx = indices[j];
               switch(state) {
                  case 0:
                     units[idx].offset.setPosition(0, 0);
                     if(idx == hero.slot)
                        GameCanvas.clearKeyQueue();
                     break;
                  case 1:
                     units[idx].bonus = 0;
                     break;
                  case 2:
                     units[idx].cooldown = 1;
                     break;
               }
            }
         }
      }
   }
   
   /**
    * Within one tick only a strictly higher priority replaces highlight. Control also switches
    * only when selectedUnit is -1 or equals unitId.
    */
   final void setUnitHighlight(short unitId, byte priority) {
      // Example: calls with priority 2 then 1 in one tick leave highlight at 2 and the second call
      // does nothing. Switching control also recentres the view on the new unit.
      if(priority > highlight) {
         highlight = priority;
         if(currentUnit != unitId && (unitId == (GameCanvas.level).selectedUnit || (GameCanvas.level).selectedUnit == -1)) {
            currentUnit = unitId;
            centerOn(units[currentUnit]);
         }
      }
   }
   
   /**
    * Updates every unit, then returns 2 when the hero's action is -1. Otherwise it hands control
    * back to the hero once the followed unit's action is -1, applies any queued scroll, copies the
    * followed unit's cell and offset into focus and drawOffset, and returns 0.
    */
   final byte update() {
      // Reset so that setUnitHighlight calls in this tick compete afresh.
      if(highlight != -1)
         highlight = -1;
      
      // While timer is positive it counts down by the frame time and input is discarded.
      if(timer > 0) {
         timer = (short)(timer - GameCanvas.frameDelta);
         GameCanvas.clearKeyQueue();
      }
      
      changed = false;
      
      for(int i = 0; i < units.length; ++i) {
         units[i].update();
      }
      
      if(hero.action == -1)
         return 2;
      
      if(hero.slot != currentUnit && units[currentUnit].action == -1) {
         currentUnit = hero.slot;
         (GameCanvas.level).centerOn(hero);
      }
      
      // A locked level keeps the queued move for later. lastMoveX and lastMoveY keep the last
      // applied move for the partial redraw scroll.
      if(!locked && moveQueued) {
         moveQueued = false;
         lastMoveX = queuedMoveX;
         lastMoveY = queuedMoveY;
         origin.x += lastMoveX;
         origin.y += lastMoveY;
      }
      focus.copyFrom(units[currentUnit].pos);
      drawOffset.setPosition(units[currentUnit].offset.x, units[currentUnit].offset.y);
      return 0;
   }
   
   /**
    * Cells outside the map read as 1, so the edges act as blocked.
    */
   private byte getTerrain(int x, int y, int id, byte currentVal) {
      if(x < 0) return 1;
      if(y < 0) return 1;
      if(x >= mapWidth) return 1;
      if(y >= mapHeight) return 1;
      
      return terrain[x][y];
   }
   
   /**
    * Writes state into each area cell (count in area[1], dx,dy pairs from area[2]); cells must lie
    * inside the map or the array access throws. State 1 also flags the cell for draw's unit
    * passes.
    */
   final void setTerrain(Coord position, short[] area, byte state) {
      for(int i = 0, ca = 2, dx, dy; i < area[1]; i++, ca += 2) {
         dx = area[ca]; dy = area[ca + 1];
         terrain[position.x + dx][position.y + dy] = state;
         if(state == 1)
            fxFlags[position.x + dx][position.y + dy] = 127;
      }
   }

   /**
    * Returns 0 only for terrain 0 inside the map; every other value, including the out-of-map 1,
    * gives 1.
    */
   final int isBlocked(int x, int y) {
      switch(getTerrain(x, y, 0, (byte)-1)) {
         case 0:
            return 0;
         case 1:
            return 1;
      }
      
      return 1;
   }
   
   /**
    * withTeam false selects units from stageCount up with team -1; true selects stage units whose
    * team is not -1. Either way only units on cell (x,y) are drawn, at pixel (posX,posY).
    */
   private void drawUnitsAt(Graphics graphics, int x, int y, int posX, int posY, boolean withTeam) {
      // Holds at most four units per cell.
      byte[] drawingIndices = new byte[4];
      byte drawingQnt = 0;

      if(!withTeam) {
         for(int k = stageCount; k < units.length; ++k) {
            Unit unit;
            if((unit = units[k]).team == -1 && x == unit.pos.x && y == unit.pos.y) {
               drawingIndices[drawingQnt] = (byte)k;
               drawingQnt++;
            }
         }
      } else {
         for (int k = 0; k < stageCount; ++k) {
            Unit unit;
            if((unit = units[k]).team != -1 && x == unit.pos.x && y == unit.pos.y) {
               drawingIndices[drawingQnt] = (byte)k;
               drawingQnt++;
            }
         }
      }
      
      // A lone unit is drawn with alert 0. Shared cells draw by ascending team with alert 1; ties
      // keep array order because only a strictly smaller team replaces minor. Example: teams 2,0,1
      // draw in the order 0,1,2.
      if(drawingQnt == 1) {
         Unit unit;
         (unit = units[drawingIndices[0]]).draw(graphics, posX, posY);
         unit.alert = 0;
      } else if(drawingQnt > 1) {
         boolean loaded = false;
         
         // Dibuja de menor a mayor equipo
         while(!loaded) {
            int minor = 10000;
            int selectedIndice = -1;
            byte selected;
            Unit unit;
            loaded = true;
            
            for(int i = 0; i < drawingQnt; ++i) {
               if((selected = drawingIndices[i]) != -1) {
                  loaded = false;
                  if(minor > units[selected].team) {
                     minor = units[selected].team;
                     selectedIndice = i;
                  }
               }
            }
            
            if(!loaded) {
               (unit = units[drawingIndices[selectedIndice]]).draw(graphics, posX, posY);
               unit.alert = 1;
               
               drawingIndices[selectedIndice] = -1;
            }
         }
      }
   }

   /**
    * When dirty, rebuilds the tile buffer, fully or only at the edges after a scroll. It then
    * blits the buffer, draws flagged team -1 units, then decor and team units per cell, and
    * finally the text panel.
    */
   final void draw(Graphics graphics) {
      int width;
      int height;
      int imageId, decorY;
      
      int mx;
      int my;
      int nx;
      int ny;
      int cx;
      int cy;
      if(dirty) {
         dirty = false;
         // A highlight window changes what is visible, so it forces a full rebuild.
         if(highlight != -1)
            fullRedraw = true;
         boolean fullRedraw = this.fullRedraw;
         Level level = this;
         // Partial path: snapshots the buffer into backImage and paints it back shifted by
         // lastMoveX and lastMoveY, so only newly exposed edge tiles need drawing below.
         if(!fullRedraw) {
            (GameCanvas.backGraphics).drawImage(GameCanvas.bufferImage, 0, 0, 0);
            (GameCanvas.bufferGraphics).translate(-32, -16);
            (GameCanvas.bufferGraphics).setClip(0, 0, (GameCanvas.viewport).x, (GameCanvas.viewport).y);
            (GameCanvas.bufferGraphics).setColor(0);
            (GameCanvas.bufferGraphics).fillRect(0, 0, 
                  (GameCanvas.viewport).x, (GameCanvas.viewport).y);
            (GameCanvas.bufferGraphics).drawImage(GameCanvas.backImage, level.lastMoveX, level.lastMoveY, 0);
            (GameCanvas.bufferGraphics).translate(32, 16);
         } else {
            (GameCanvas.bufferGraphics).translate(-32, -16);
            (GameCanvas.bufferGraphics).setClip(0, 0, (GameCanvas.viewport).x, (GameCanvas.viewport).y);
            (GameCanvas.bufferGraphics).setColor(0);
            (GameCanvas.bufferGraphics).fillRect(0, 0, 
                  (GameCanvas.viewport).x, (GameCanvas.viewport).y);
            (GameCanvas.bufferGraphics).translate(32, 16);
         }

         // Window half-width is 17 cells, or highlight when set. Example: focus (20,20) with
         // highlight -1 scans cells 3 to 36 on both axes.
         mx = (level.focus).x - (level.highlight == -1 ? (byte) 17 : level.highlight);
         my = (level.focus).y - (level.highlight == -1 ? (byte) 17 : level.highlight);
         nx = (level.focus).x + (level.highlight == -1 ? (byte) 17 : level.highlight);
         ny = (level.focus).y + (level.highlight == -1 ? (byte) 17 : level.highlight);

         // Shifting by tileShift-1 multiplies by half a tile (16 and 8), placing cell (mx,my) at
         // origin + mx*(16,8) + my*(-16,8); for mx = my = 3 that is origin + (0,48).
         cx = (level.origin).x
               - (my << level.tileShiftX - 1)
               + ((mx << level.tileShiftX - 1));
         cy = (level.origin).y
               + (my << level.tileShiftY - 1)
               + ((mx << level.tileShiftY - 1));
         int cxx = cx;
         int cyy = cy;
         int t = 0;
         
         for (int j = my; j < ny; j++) {
            if (j > -1 && j < level.mapHeight) {
               for (int i = mx; i < nx; i++) {
                  if (i > -1 && i < level.mapWidth) {

                     // Culls tiles beyond a margin around a 240x320 screen: x must lie in -64..272
                     // and y in -32..336.
                     if (cxx <= 240 + level.tileWidth
                           && cxx >= -(level.tileWidth << 1)) {
                        if (cyy <= 320 + level.tileHeight
                              && cyy >= -(level.tileHeight << 1)) {

                           if (fullRedraw) {
                              for (int k = 0; k < level.layerCount; k++) {
                                 // Layer bytes hold frame+1, so 0 draws nothing.
                                 if ((t = level.layers[i][j][k] - 1) >= 0) {
                                    GameCanvas.drawSprite(GameCanvas.bufferGraphics, level.stageId, cxx,
                                          cyy, t, null, null, -1);
                                 }
                              }

                           } else {
                              // Solo se redibujan las tiles del borde que entra en pantalla
                              boolean redraw = false;
                              // With a negative horizontal move, only tiles past the right edge
                              // minus half a tile are redrawn; otherwise only those left of minus
                              // half a tile. The vertical test works the same way with 320, and
                              // either test alone triggers a redraw.
                              if (level.lastMoveX < 0) {
                                 if (cxx > (240 - level.halfTileWidth)) {
                                    redraw = true;
                                 }
                              } else {
                                 if (cxx < -level.halfTileWidth) {
                                    redraw = true;
                                 }
                              }

                              if (level.lastMoveY < 0) {
                                 if (cyy > (320 - level.halfTileHeight)) {
                                    redraw = true;
                                 }
                              } else {
                                 if (cyy < -level.halfTileHeight) {
                                    redraw = true;
                                 }
                              }

                              if (redraw) {
                                 for (int k = 0; k < level.layerCount; k++) {
                                    if ((t = level.layers[i][j][k] - 1) >= 0) {
                                       GameCanvas.drawSprite(GameCanvas.bufferGraphics, level.stageId, cxx,
                                             cyy, t, null, null, -1);
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
                  // Steps advance even for skipped cells, so screen positions stay tied to map
                  // coordinates.
                  cxx += level.halfTileWidth;
                  cyy += level.halfTileHeight;
               }
            }
            cx -= level.halfTileWidth;
            cy += level.halfTileHeight;
            cxx = cx;
            cyy = cy;
         }
         this.fullRedraw = false;
      }
      graphics.setClip(GameCanvas.offsetX, GameCanvas.offsetY, 240, 320);
      // The buffer was painted under a (-32,-16) translate, so blitting at -32,-16 realigns it,
      // and the followed unit's offset adds smooth movement.
      graphics.drawImage(GameCanvas.bufferImage, -32 + drawOffset.x, -16 + drawOffset.y, 0);

      // Runs only once stageCount came from a marker: draws team -1 units from stageCount up on
      // cells flagged 127, before decor, so decor drawn later overlaps them.
      if ( countFixed)
      {
         Graphics gf = graphics;
         Level level = this;
         mx = (level.focus).x - (level.highlight == -1 ? (byte) 17 : level.highlight);
         my = (level.focus).y - (level.highlight == -1 ? (byte) 17 : level.highlight);
         nx = (level.focus).x + (level.highlight == -1 ? (byte) 17 : level.highlight);
         ny = (level.focus).y + (level.highlight == -1 ? (byte) 17 : level.highlight);

         // Same cell-to-pixel mapping as the buffer, plus drawOffset, because these passes draw
         // straight to the screen.
         cx = (level.origin).x
         - (my << level.tileShiftX - 1)
         + ((mx << level.tileShiftX - 1))
         + level.drawOffset.x;
         cy = (level.origin).y
         + (my << level.tileShiftY - 1)
         + ((mx << level.tileShiftY - 1))
         + level.drawOffset.y;
         int cxx = cx;
         int cyy = cy;


         for (int j = my; j < ny; j++) {
            if (j > -1 && j < level.mapHeight) {
               for (int i = mx; i < nx; i++) {
                  if (i > -1 && i < level.mapWidth
                        && level.fxFlags[i][j] == 127) {
                     drawUnitsAt(gf, i, j, cxx,
                           cyy, false);
                  }
                  cxx += level.halfTileWidth;
                  cyy += level.halfTileHeight;
               }
            }
            cx -= level.halfTileWidth;
            cy += level.halfTileHeight;
            cxx = cx;
            cyy = cy;
         }
      }

      Graphics gf = graphics;
      Level level = this;
      mx = (level.focus).x - (level.highlight == -1 ? (byte) 17 : level.highlight);
      my = (level.focus).y - (level.highlight == -1 ? (byte) 17 : level.highlight);
      nx = (level.focus).x + (level.highlight == -1 ? (byte) 17 : level.highlight);
      ny = (level.focus).y + (level.highlight == -1 ? (byte) 17 : level.highlight);

      cx = (level.origin).x
      - (my << level.tileShiftX - 1)
      + ((mx << level.tileShiftX - 1))
      + level.drawOffset.x;
      cy = (level.origin).y
      + (my << level.tileShiftY - 1)
      + ((mx << level.tileShiftY - 1))
      + level.drawOffset.y;
      int cxx = cx;
      int cyy = cy;


      for (int j = my; j < ny; j++) {
         if (j > -1 && j < level.mapHeight) {
            for (int i = mx; i < nx; i++) {
               if (i > -1 && i < level.mapWidth) {
                  try {
                     imageId = 0;
                     // The image index is GameData.levelData[stageMajor][|decor|+1]. Positive
                     // decor sits on the tile's bottom and negative on its top, both centred; e.g.
                     // a 20-pixel-wide image starts at cxx+6.
                     if (level.decor[i][j] != 0) {
                        imageId = GameData.levelData[GameCanvas.stageMajor][Math
                                                                     .abs(level.decor[i][j]) + 1];

                        width = GameCanvas.images[imageId].getWidth();
                        height = GameCanvas.images[imageId].getHeight();

                        decorY = cyy
                        + (level.decor[i][j] > 0 ? level.tileHeight - height
                              : 0);

                        // Draws only when the image overlaps the screen: left of its right edge,
                        // right of x = 0, top above the bottom and bottom below y = 0.
                        if ((cxx + level.halfTileWidth - (width >> 1)) < GameCanvas.screenWidth
                              && (cxx + level.halfTileWidth - (width >> 1)) + width > 0
                              && decorY < GameCanvas.screenHeight) {
                           if (decorY + height > 0) {
                              GameCanvas.drawSprite(gf, imageId,
                                    cxx + level.halfTileWidth
                                    - (width >> 1), decorY, -1, null, null, -1);
                           }
                        }
                     }
                     // Drawing consumes the flag, so after this frame a cell shows its flagged
                     // units again only after another setTerrain with state 1.
                     if (level.fxFlags[i][j] == 127) {
                        level.fxFlags[i][j] = -1;
                        drawUnitsAt(gf, i, j, cxx,
                              cyy, true);
                     }
                  } catch (java.lang.Exception e) {}

               }
               cxx += level.halfTileWidth;
               cyy += level.halfTileHeight;
            }
         }
         cx -= level.halfTileWidth;
         cy += level.halfTileHeight;
         cxx = cx;
         cyy = cy;
      }


      // Shows message, or "_" when it is empty and no character is pending, followed by the
      // pending character or "_". Example: "AB" with 'C' pending shows "ABC", and empty with none
      // pending shows "__".
      if(showMessage) {
         GameCanvas.fillPanel(graphics, 252, 68, 0, 240, false, (int)0x00F9C884);
         GameCanvas.drawSprite(graphics, 19, 0, 228, 0, null, null, -1);
         GameCanvas.drawWrappedText(true, graphics, new StringBuffer().append((message.length() > 0 ? message : (GameCanvas.pendingChar != -1 ? "" : "_"))).append((GameCanvas.pendingChar != -1 ? new StringBuffer().append("").append((char)GameCanvas.pendingChar).toString() : "_")).toString(), 10, 257, 225, (byte)-1, (byte)-1, null, null, (byte)1, new Coord(257, 255+54), 0);

         GameCanvas.textColor = -1;
         GameCanvas.drawAlignedText(graphics, GameCanvas.getText(1, 7, -1), 60, 233, (byte)-1, -1, null, null, -1);

         GameCanvas.needRedrawOverlay = true;
      }
   }
   
   /**
    * Search scratch table: each row holds x, y, three fields starting at -1 and, in column 4, one
    * starting at 10000.
    */
   public short[][] pathNodes;
   public short searchSize;
   
   /**
    * Resets all 140 rows; positions of -1 never match, since checkNode rejects negative cells
    * first.
    */
   private void initSearchTable() {
      searchSize = 140;
      pathNodes = new short[searchSize][6];
      
      for(int i = 0; i < searchSize; ++i) {
         pathNodes[i][0] = -1; //posX
         pathNodes[i][1] = -1; //posY
         pathNodes[i][2] = -1;
         pathNodes[i][3] = -1;
         pathNodes[i][4] = 10000;
         pathNodes[i][5] = -1;
      }
   }
   
   /**
    * Manhattan distance; e.g. (1,2) to (4,0) gives 3 + 2 = 5.
    */
   static short estimate(short x, short y, short goalX, short goalY) {
      return (short)(Math.abs(x - goalX) + Math.abs(y - goalY));
   }
   
   /**
    * Returns 1 only for an in-map cell with terrain 0 that is not already in pathNodes entries
    * 0..index inclusive.
    */
   final short checkNode(short x, short y, short index) {
      if(x < 0 || x >= mapWidth) return 0;
      if(y < 0 || y >= mapHeight) return 0;
      
      if(getTerrain(x, y, 0, (byte)0) != 0) return 0;
      
      // Linear scan of rows 0..index, so cost grows with the number of rows in use.
      for(int i = 0; i <= index; ++i) {
         if(pathNodes[i][0] == x && pathNodes[i][1] == y)
            return 0;
      }
      return 1;
   }
}
