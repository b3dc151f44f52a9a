/*
 * Runs data-driven menu screens: a binary menu file supplies sprites, fonts, a block of draw
 * records and a node tree per item, and a language file supplies the strings. enterScreen loads
 * these in phases, and enterMenu picks an item, binds its flags and runs a layout pass over the
 * node tree. paintFrame runs a draw pass over the same tree, drawing records from frameBuf.
 * handleInput reduces key bits to one, then updateEffects runs the selected entry's actions, moves
 * the selection and scroll counters and pages wrapped text. All state is held in static fields
 * shared by every method; registers persist in a record store and flags hold per-item values bound
 * to them.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static; the constructor must run once before enterScreen, because it creates the
 * path buffers, the title strip and the registers that later calls use.
 */
public final class ScriptScreen {
    private static Random rng;
    /**
     * Number of paint calls that still redraw; updateAndDraw does nothing at zero and counts down
     * once per drawn frame. enterScreen sets 10 and any key press sets 1.
     */
    public static int     redrawTicks;
    /**
     * Its two decimal digits name both the /menuNN.bin data file and the text file, and it selects
     * the per-menu branches in the switch-based helpers.
     */
    public static int     menuId;
    /**
     * Reused for every resource path; readString refills it, and nameBuffer holds the frame-table
     * path while sprites load.
     */
    private static StringBuffer pathBuffer;
    private static StringBuffer nameBuffer;
    /**
     * Whole menu file. Its header holds little-endian 16-bit offsets: bytes 2-3 the item table,
     * 4-5 the template table, 6-7 and 8-9 the bounds of the draw-record block, 12-13 the sprite
     * list; byte 16 is the default item.
     */
    private static byte[] menuData;
    /**
     * Language strings: byte 2 plus 2 gives the index table start, bytes 6-7 the char buffer size,
     * and each text entry is a line count followed by length-prefixed lines.
     */
    private static byte[] textData;
    /**
     * Read cursor of the draw pass, used by the readScript methods and readString.
     */
    private static int    dataPos;
    /**
     * Read cursor of the layout pass, used by readByte, readShort and readInt; updateEffects also
     * sets it to resumePos to read the selected entry's actions.
     */
    private static int    scriptPos;
    /**
     * Start of the template table: two bytes per template giving the menuData position of the node
     * that a reference node jumps to.
     */
    private static int    tableOffset;
    /**
     * dataStart and dataEnd bound the draw-record block copied into frameBuf and frameCopy; the
     * font table starts at dataEnd with six bytes per font.
     */
    private static int    dataStart;
    private static int    dataEnd;
    /**
     * Position of the current item's script header, or -1 when the item number is past the item
     * table, which turns off drawing, layout and flag binding.
     */
    private static int    scriptStart;
    private static int    textBase;
    /**
     * Working copy of the draw-record block for the draw pass. It starts with two bytes per record
     * index giving that record's offset; reference nodes patch it before drawing and
     * copyScriptData restores it.
     */
    private static byte[] frameBuf;
    /**
     * Layout-pass twin of frameBuf, patched and restored by runCommandSequence so the two passes
     * never disturb each other's records.
     */
    private static byte[] frameCopy;
    /**
     * Text indices of the left and right soft-key labels, set from script header bytes 2 and 3;
     * read back with & 0xFF so values above 127 survive the byte cast.
     */
    private static byte[] softKeyTexts = new byte[2];
    /**
     * Receives expanded text for drawing; sized from textData bytes 6-7, it must hold the longest
     * expanded line plus the 0 that expandText writes after it.
     */
    public static  char[] textBuffer;
    /**
     * Expansion target of drawFrameAt in the layout pass, kept apart from textBuffer.
     */
    public static char[] textBufferAlt;

    /**
     * Target of every draw helper. paintFrame and drawTextAt set it, while prepareTitle points it
     * at the title strip, so it must be set again before drawing to the screen.
     */
    public static Graphics    gfx;

    /**
     * One frame array per sprite entry in the menu file; fonts, records and the selector refer to
     * sprites by this index.
     */
    private static Image[][]  sprites;
    /**
     * Per-sprite byte data: frame rectangles for plain sprites, or a char-to-glyph map followed by
     * glyph records for fonts.
     */
    private static byte[][]   spriteInfo;
    /**
     * Stride in bytes of one frame record in spriteInfo, 4 or 6, as chosen by classifySprite.
     */
    private static byte[]     spriteKind;
    private static Image      overlayImage;

    /**
     * Output of formatNumber, and also the scratch copy of the line being measured in
     * drawWrapLayout.
     */
    public static char[] digitChars;

    /**
     * Runtime text in the same layout as a textData entry: byte 0 counts lines, then each line is
     * a 2-byte little-endian length and its bytes. expandText reads line n of it for text index
     * 255.
     */
    public static byte[][] messageBuf;

    /**
     * Char count of each wrapped line; bit 16 (0x10000) marks a line ended by a backslash, which
     * is counted in the low bits but not shown.
     */
    private static int[] lineWidths;
    private static int   lastDrawKey;
    private static int   lineCount;
    private static int   visibleLines;
    /**
     * First wrapped line shown; scrollSpan is how many lines a page key moves, with 0 meaning one
     * full window.
     */
    private static int   scrollLine;
    private static int   scrollSpan;
    /**
     * Number of wrapped lines that fit the text box height.
     */
    private static int   visibleRows;
    /**
     * Count of chars the typewriter reveal shows; 16777215 shows all text at once.
     */
    private static int   revealPos;
    /**
     * Time accumulated for the reveal, 50 units per char, and capped in tickAnimation.
     */
    private static int   scrollAccum;
    /**
     * Furthest char index laid out by drawWrappedLines, where the reveal stops.
     */
    private static int   revealEnd;

    /**
     * 256 persistent ints loaded from and saved to a record store. Index 0 picks both the language
     * file and the saved-game slot, with -1 meaning unset.
     */
    public static int[] registers;
    /**
     * 256 per-item values, cleared on each enterMenu; bindings load them from registers or
     * constants, patches copy them into records, and slots 251 to 254 hold the scroll-availability
     * bits set here.
     */
    public static int[] flags;

    /**
     * Per flag, its binding's mode byte: the low 6 bits are the value count for the increment and
     * decrement ops, bit 7 makes them wrap instead of clamp, and bit 6 marks a register binding.
     */
    private static byte[] counterLimits;
    private static int[]  scratch;
    /**
     * Number of the selected entry among selectable entries counted in tree order; moved by
     * per-key steps packed in that entry's word.
     */
    private static int    selectionIndex;
    /**
     * Script header byte 6. Zero means no selection list, so every selectable entry counts as
     * selected and keys 4 and 8 step the counter in scrollState slot 5 instead.
     */
    private static int    viewSize;
    /**
     * True while the draw pass is inside the selected entry's subtree, so groups use their
     * alternate frame and template patches apply; layoutSelected does the same for the layout
     * pass.
     */
    private static boolean drawSelected;
    private static boolean layoutSelected;
    /**
     * menuData position of the selected entry's packed word and action list, found during a pass;
     * -1 until a pass finds one, and updateEffects acts only when it is positive.
     */
    private static int     resumePos;
    /**
     * Item to return to for action kinds 2 and 3, stored by kinds 0 and 1.
     */
    private static int     savedItem;
    public static int      currentItem;

    /**
     * Two five-int counter slots at 0 and 5: current step, offset read from the step table,
     * maximum step or -1, a 16-bit header value and the table position. Slot 0 offsets x; slot 5
     * offsets y, with index 8 as visible height and index 7 above 0 enabling row culling.
     */
    private static int[] scrollState = new int[10];

    /**
     * Scratch node geometry (x, y, w, h, then a copy of them) for the draw pass, with posState
     * serving the layout pass; shared through recursion, so a node keeps its x and y in locals
     * before children overwrite the array.
     */
    private static int[] pointerState       = new int[8];
    private static int[] posState  = new int[8];

    /**
     * Set only by initApp for menu 1, after pixelBuf exists; enterScreen clears it on each load,
     * so other menus draw boxes opaque.
     */
    private static boolean hasAlphaBuffer;
    /**
     * Off-screen 240x20 image holding a rendered title, shown by drawProgressBar.
     */
    private static Image   textStrip;

    public static Image backgroundImage;
    public static int   lastChosen;
    public static int   lastPicked;

    /**
     * Y of each row marked by event 10 during a pass, minus 9, indexed from the first visible
     * scroll row; tickAnimation moves the selector to these.
     */
    private static int[] rowValues = new int[10];

    /**
     * Copies of GameCanvas.topIndex and itemCount taken when item labels were last written;
     * clampScroll and applyFlagOps compare against them.
     */
    private static int firstItem;
    private static int itemTotal;

    private static int selectorX;
    /**
     * Selector y, sliding from animStart toward the target row between animStartTick and
     * animEndTick.
     */
    private static int animY;
    private static int animStart;
    private static int animStartTick;
    private static int animEndTick;
    /**
     * Selection index the selector last moved to; -1 makes the next tick snap without sliding.
     */
    private static int lastIndex;
    /**
     * baseIndex is the first visible scroll row and rowCount the next row slot to fill during a
     * pass.
     */
    private static int baseIndex;
    private static int rowCount;
    /**
     * While nonzero, slideDx and slideDy are added to every node handled after event 30, until
     * event 31.
     */
    private static int slideActive;
    private static int slideDx;
    private static int slideDy;
    private static int bobOffset;
    /**
     * Scale of the slide, where 256 means one full 240-pixel screen width.
     */
    public static  int slideFactor;
    private static int labelX;
    private static int labelY;
    private static int valueX;
    private static int valueY;

    public static int frameTick;

    private static Graphics    stripGfx;
    /**
     * Line height of the title font, 0 until prepareTitle first draws the strip.
     */
    private static int   stripHeight;
    /**
     * ARGB fill buffer, allocated at 240*320 ints, used for translucent boxes.
     */
    private static int[]  pixelBuf;
    // Characters 192..252 map to a base glyph and an accent glyph offset
    private static byte[] charMap = {
        65,  24, 65,  30, 65,  18, 65,  12, 65,   6,  0,   0, 0,   0, -57, 0,
        69,  24, 69,  30, 69,  18, 69,   6, 73,  24, 73,  30, 73,  18, 73,   6,
        0,   0, -47,  0, 79,  24, 79,  30, 79,  18, 79,  12, 79,   6,  0,   0,
        0,   0, 85,  24,  85,  30, 85,  18, 85,   6,  0,   0,  0,   0, -33, 0
    };



    /**
     * Zeroes the registers, applies the defaults from initRegisters, then overwrites them with the
     * saved record; if reading fails, the values not yet read keep their defaults.
     */
    public ScriptScreen() {
        rng = new Random();
        pathBuffer = new StringBuffer(32);
        nameBuffer = new StringBuffer(32);
        textStrip = Image.createImage(240, 20);
        stripGfx     = textStrip.getGraphics();

        registers     = new int[256];
        for (int idx = 0; idx < 256; idx++) registers[idx] = 0;
        initRegisters();
        scratch  = new int[3];
        loadRegisters();
    }






    /**
     * Called once per phase, in order 0, 1, 2: phase 0 loads the menu file, text and sprites,
     * phase 1 allocates the record buffers and enters the first item, phase 2 loads the
     * background.
     */
    public static void enterScreen(int id, int phase, int arg) throws Exception {
        switch (phase) {
          case 0:
            // -1 stops enterMenu from running a leave action for an item of an earlier menu.
            currentItem  = -1;
            menuId = id;




            digitChars  = new char[128];
            lineWidths = new int[450];
            flags  = new int[256];
            counterLimits = new byte[256];
            messageBuf = new byte[1][1024];
            hasAlphaBuffer = false;
            // Builds /menuNN.bin from menuId's two decimal digits, e.g. menuId 3 gives
            // /menu03.bin.
            pathBuffer.setLength(0);
            pathBuffer.insert(0, "/menu00.bin");
            pathBuffer.setCharAt(5, (char)('0' + menuId / 10));
            pathBuffer.setCharAt(6, (char)('0' + menuId % 10));
            menuData = ResourceLoader.loadSizedResource(pathBuffer.toString());
            // Text must exist before any expandText call; loading reads registers[0] to choose the
            // language.
            loadLanguageText();
            // The sprite list is read with the draw-pass cursor, so readScriptByte and readString
            // start here.
            dataPos = menuData[12] & 255 | (menuData[13] & 255) << 8;
            int count;
            sprites = new Image[count = readScriptByte()][];
            spriteInfo = new byte[count][];
            spriteKind = new byte[count];
            for (int i = 0; i < count; ++i) {
              int width = -1;
              int height = -1;
              // Each sprite entry is three zero-terminated strings: image path, frame-table path
              // and info path. An empty image path leaves the sprite null and passes width and
              // height -1 to classifySprite.
              readString(pathBuffer);
              readString(nameBuffer);
              if (pathBuffer.length() > 0) {
                if (nameBuffer.length() > 0) {
                  byte[] imageBytes = ResourceLoader
                      .loadSizedResource(pathBuffer.toString());
                  byte[] tableBytes;
                  // Frame-table bytes 4-5 give the bytes per frame after an 8-byte header, so
                  // frames = (length - 8) / frameSize; e.g. 408 bytes at size 100 gives 4 frames.
                  int frameSize = ( tableBytes = ResourceLoader
                      .loadSizedResource(nameBuffer.toString()))[4]
                      & 255
                      | (tableBytes[5] & 255) << 8;
                  int frames = (tableBytes.length - 8) / frameSize;
                  sprites[i] = new Image[frames];
                  for (int f = 0; f < frames; ++f) {
                    sprites[i][f] = GameUtil.loadFrame(imageBytes, tableBytes,
                        imageBytes.length, f);
                  }
                  System.gc();
                } else {
                  sprites[i] = new Image[1];
                  sprites[i][0] = Image.createImage(pathBuffer.toString());
                }
                // The first frame's size bounds the rectangles that classifySprite checks.
                width = sprites[i][0].getWidth();
                height = sprites[i][0].getHeight();
              }
              readString(pathBuffer);
              if (pathBuffer.length() > 0) {
                spriteInfo[i] = ResourceLoader.loadSizedResource(pathBuffer
                    .toString());
                spriteKind[i] = (byte)classifySprite(spriteInfo[i], width,
                    height);
              }
            }
            System.gc();
            break;
          case 1:
            // Both record buffers span the draw-record block from dataStart to dataEnd.
            int size = (menuData[8] & 255 | (menuData[9] & 255) << 8)
                - (menuData[6] & 255 | (menuData[7] & 255) << 8);
            frameBuf  = new byte[size];
            frameCopy = new byte[size];
            int item;
            // initApp returns arg unchanged, so 0 or less falls back to the default item in
            // menuData byte 16.
            if ((item = initApp(menuId, arg)) <= 0) item = menuData[16] & 255;
            enterMenu(item);
            // A zero-time tick snaps the selector, because resetMenuState set lastIndex to -1 and
            // enterMenu's layout pass already filled rowValues.
            tickAnimation(menuId, 0);
            redrawTicks = 10;
            System.gc();
            break;
          case 2:
            loadBackground(menuId);
            break;
          default:
            break;
        }
    }
    /**
     * registers[0] picks the language suffix, with -1 treated as 0; the menu digits are then
     * patched in, e.g. language 1 on menu 4 gives /menu04_fr.txb.
     */
    private static void loadLanguageText() {
      pathBuffer.setLength(0);
      switch (registers[0]) {
        case 0:
        case -1:
          pathBuffer.insert(0, "/menu00_en.txb");
          break;
        case 1:
          pathBuffer.insert(0, "/menu00_fr.txb");
          break;
        case 2:
          pathBuffer.insert(0, "/menu00_it.txb");
          break;
        case 3:
          pathBuffer.insert(0, "/menu00_de.txb");
          break;
        case 4:
          pathBuffer.insert(0, "/menu00_es.txb");
          break;
        default:
          break;
      }
      pathBuffer.setCharAt(5, (char)('0' + menuId / 10));
      pathBuffer.setCharAt(6, (char)('0' + menuId % 10));
      textData = ResourceLoader.loadSizedResource(pathBuffer.toString());
      // Index table start: byte 2 plus 2 header bytes.
      textBase = (textData[2] & 255) + 2;

      // Both char buffers get the size from bytes 6-7, so a longer expansion overruns them.
      int size = (textData[6] & 255 | (textData[7] & 255) << 8);
      textBuffer = new char[size];
      textBufferAlt = new char[size];
    }
    /**
     * Renders the title strip first, while menu data and text still exist, then drops every loaded
     * reference so the collector can free it.
     */
    public static void releaseResources() {
      clearBackground();
      if (menuData != null) {
        releaseMenu(menuId);
      }
      if (sprites != null) {
        for (int i = 0; i < sprites.length; ++i) {
          if (sprites[i] != null) {
            for (int j = 0; j < sprites[i].length; ++j) {
              sprites[i][j] = null;
            }
          }
          sprites[i] = null;
          spriteInfo[i] = null;
        }
      }
      sprites = null;
      spriteInfo = null;
      spriteKind = null;
      menuData = null;
      textData = null;
      textBuffer = null;
      textBufferAlt = null;
      frameBuf = null;
      frameCopy = null;
      digitChars = null;
      lineWidths = null;
      flags = null;
      counterLimits = null;
      messageBuf = null;
      pixelBuf = null;
      System.gc();
    }
    /**
     * Bit 16 is treated as bit 64, then only one bit survives, in priority 64, 32, 4, 8, 1, 2;
     * e.g. 4|1 becomes 4. When none of the six is set, keys pass on unchanged.
     */
    public static void handleInput(int keys) {
        rng.nextInt();
        if ((keys & 16) != 0) keys |= 64;

        // keep only the highest-priority key
        if ((keys & 64) != 0)
            keys = 0x40;
        else if ((keys & 32) != 0)
            keys = 0x20;
        else if ((keys & 4) != 0)
            keys = 0x04;
        else if ((keys & 8) != 0)
            keys = 0x08;
        else if ((keys & 1) != 0)
            keys = 0x01;
        else if ((keys & 2) != 0)
            keys = 0x02;



        updateEffects(keys);
        // One redraw follows each key so the changed state is painted once.
        if (keys != 0) redrawTicks = 1;
    }
    /**
     * Stores the target graphics, then runs the draw pass.
     */
    public static void paintFrame(Graphics g) {
        gfx = g;
        updateAndDraw(true);
    }

    /**
     * Layout pass: walks the item's node tree with the layout cursor and frameCopy so wrapped text
     * is measured, rows are recorded and the selected entry's resumePos is found, without drawing.
     */
    private static void runInitScript() {
        // With draw false this only resets the row counter for event 10.
        drawBackground(menuId, false);
        if (scriptStart >= 0) {
          scriptPos = scriptStart;
          // Skips header bytes 0-6; byte 7 is the size of the flag bindings, then 2 more bytes and
          // the two scroll blocks, each with a length byte, come before the root node.
          readByte();
          readByte();
          readByte();
          readByte();
          readByte();
          readByte();
          readByte();
          int firstSkip = readByte();
          scriptPos += firstSkip;
          scriptPos += 2;
          int secondSkip = readByte();
          scriptPos += secondSkip;
          int thirdSkip = readByte();
          scriptPos += thirdSkip;
          // The pass starts from unpatched records.
          copyFrameData();
          runCommandSequence(0, 0, 0, 0);
        }
      }
    /**
     * Layout-pass twin of drawScriptNode: reads one node at scriptPos, resolves its position and
     * recurses into children, returning the running count of selectable entries. Type 8 records
     * are laid out through drawFrameAt; nothing is drawn.
     */
    private static int runCommandSequence(int idx, int mode, int px, int py) {
        int[] state = posState;
        int frameIndex;
        int kind = readByte();
        for (int k = 0; k < 4; ++k) {
          state[k] = readShort();
        }
        // Mode bit 0 shifts children by both scroll offsets; with vertical scrolling on, a child
        // whose y leaves 0..height gets mode 2, which skips its frame.
        if ((mode & 1) != 0) {
          mode = 0;
          state[0] -= scrollState[1];
          state[1] -= scrollState[6];
          if (scrollState[7] > 0
              && (state[1] < 0 || state[1] >= scrollState[8])) {
            mode = 2;
          }
        }
        state[0] += px;
        state[1] += py;
        int x = state[0], y = state[1];
        int placement;
        int count;
        // Kind low bits: 0 or 1 is a group, 3 a template reference, 2 a leaf.
        if ((kind & 0x3) < 2) {
          int altFrame = 255;
          frameIndex = 255;
          count = readByte();
          if ((kind & 0x80) != 0) frameIndex = readByte();
          if ((kind & 0x40) != 0) altFrame = readByte();
          if (layoutSelected && altFrame != 255) frameIndex = altFrame;
          if ((kind & 0x20) != 0) {
            readByte();
            mode = 1;
          }
          if ((kind & 0x10) != 0) x -= scrollState[1];
          // Keeps the node's x, y, w, h in slots 4-7.
          System.arraycopy(state, 0, state, 4, 4);
          placement = 0;
        } else if ((kind & 0x3) == 3) {
          int target = readByte();
          copyFrameData();
          readFrameData(true);
          if ((kind & 0x80) != 0) {
            // With viewSize 0 every selectable entry counts as selected, so resumePos ends at the
            // last one in tree order.
            if (viewSize == 0 || selectionIndex == idx) {
              layoutSelected = true;
              resumePos = scriptPos;
            }
            // Skips the 4-byte packed word and the action list, whose length is the next byte.
            scriptPos += 4;
            int skip = readByte();
            scriptPos += skip;
            ++idx;
          }
          int savedPos = scriptPos;
          // Jumps to the template's node through the two-byte table entry.
          scriptPos = (menuData[tableOffset + target * 2 + 0] & 255 | (menuData[tableOffset
              + target * 2 + 1] & 255) << 8);
          readByte();
          // Template patches apply only to the selected entry and only once the selector animation
          // has ended.
          if (GameCanvas.tick >= animEndTick) {
            readFrameData(layoutSelected);
          } else {
            readFrameData(false);
          }
          runCommandSequence(idx, mode, x, y);
          // Selection, records and cursor are restored so patches do not leak to siblings.
          layoutSelected = false;
          copyFrameData();
          scriptPos = savedPos;
          return idx;
        } else {
          frameIndex = readByte();
          placement = readByte();
          count = 0;
        }
        int frameOffset;
        // Mode bit 1 hides rows culled by vertical scrolling.
        if (frameIndex != 255 && (mode & 2) == 0) {
          frameOffset = frameCopy[(frameIndex << 1) + 0] & 255
              | (frameCopy[(frameIndex << 1) + 1] & 255) << 8;
          // Placement above 3 carries an event number; e.g. placement 41 gives event 10 and
          // alignment 1.
          handleScriptEvent(menuId, state, placement >> 2, false);
          drawFrameAt(frameOffset, state[2], state[3]);
        }
        for (int n = 0; n < count; ++n) {
          idx = runCommandSequence(idx, mode, x, y);
        }
        return idx;
      }
    /**
     * Handles only type 8 records with the visible byte set: the text is expanded and wrapped,
     * skipping the layout while lastDrawKey matches. ax and ay are the node's w and h, used as
     * wrap width and box height.
     */
    private static void drawFrameAt(int pos, int ax, int ay) {
        if ((frameCopy[pos] & 0xFF) != 8 || frameCopy[pos + 1] == 0)
            return;


        // Record byte 4 is the text index, 5 the line and 6 the font.
        int textWidth = expandText(textBufferAlt, 0, frameCopy[pos + 4] & 0xFF, frameCopy[pos + 5] & 0xFF);
        if (lastDrawKey != (pos << 16 | ((frameCopy[pos + 4] & 0xFF) << 8 | frameCopy[pos + 5] & 0xFF))) {


            lastDrawKey = (pos << 16 | ((frameCopy[pos + 4] & 0xFF) << 8 | frameCopy[pos + 5] & 0xFF));

            drawWrapLayout(frameCopy[pos + 6] & 0xFF, textBufferAlt, 0, textWidth, ax, ay);
        }
    }
    /**
     * Draw pass: walks the node tree with the draw cursor and frameBuf, then draws the bottom
     * panel and soft-key labels. With draw false it would walk without painting, laying out
     * wrapped text only.
     */
    private static void updateAndDraw(boolean draw) {
      if (redrawTicks > 0) {
        if (draw) --redrawTicks;
        drawBackground(menuId, draw);
        if (scriptStart >= 0) {
          dataPos = scriptStart;
          // Header bytes: 0 font, 1 label frame, 4 panel record, 5 label inset.
          int font = readScriptByte();
          int keyFrame = readScriptByte();
          readScriptByte();
          readScriptByte();
          int panel = readScriptByte();
          int keyPos = readScriptByte();
          readScriptByte();
          int firstSkip = readScriptByte();
          dataPos += firstSkip;
          dataPos += 2;
          int secondSkip = readScriptByte();
          dataPos += secondSkip;
          int thirdSkip = readScriptByte();
          dataPos += thirdSkip;
          copyScriptData();
          drawScriptNode(0, 0, 0, 0, draw);
          // A touch value other than -1 replaces the label frame.
          if (GameCanvas.pollTouch() != -1)
            keyFrame = GameCanvas.pollTouch();
          if (draw) {
            drawPanel(font, keyFrame, panel, keyPos, true);
            if (overlayImage != null
                && (scrollState[7] > 0 || scrollSpan != 0)) {
              gfx.setClip(0, 0, 240, 320);
              gfx.drawImage(overlayImage, 120, 320, Graphics.BOTTOM | Graphics.HCENTER);
            }
          }
        }
      }
    }
      /**
       * Panel 255 means no panel; otherwise that record is drawn full width at the bottom with its
       * summed natural height. With firstPass false only text layout happens and no labels are
       * drawn.
       */
      public static void drawPanel(int font, int keyFrame, int panel, int keyPos,
          boolean firstPass) {
        if (panel != 255) {
          copyScriptData();
          int packed;
          int panelH = frameHeightSum(
              packed = frameBuf[(panel << 1) + 0] & 0xFF
                  | (frameBuf[(panel << 1) + 1] & 0xFF) << 8);
          drawFrame(packed, true, 0, 320 - panelH, 240, panelH, 0, firstPass);
        }
        gfx.setClip(0, 0, 240, 320);
        if (!firstPass) {
          return;
        }

        int w1 = expandText(textBuffer, 0,
            softKeyTexts[0] & 0xFF, 0);
        // keyPos low nibble is the inset from the side and high nibble the inset from the bottom;
        // e.g. 0x35 puts the label's bottom at y 317, 5 pixels in.
        drawWrappedText(keyPos & 0xF, 320 - (keyPos >> 4), font, textBuffer, 0, w1, keyFrame,
            Graphics.BOTTOM | Graphics.LEFT);
        int w2 = expandText(textBuffer, 0, softKeyTexts[1] & 0xFF, 0);
        drawWrappedText(240 - (keyPos & 0xF), 320 - (keyPos >> 4), font, textBuffer, 0,
            w2, keyFrame, Graphics.BOTTOM | Graphics.RIGHT);
      }
      public static void drawLabel(int leftText, int rightText, int font, int keyFrame,
          int keyPos) {

        int w1 = expandText(textBuffer, 0, leftText & 0xFF, 0);
        drawWrappedText(keyPos & 0xF, 320 - (keyPos >> 4), font, textBuffer, 0, w1, keyFrame,
            Graphics.BOTTOM | Graphics.LEFT);
        int w2 = expandText(textBuffer, 0, rightText & 0xFF, 0);
        drawWrappedText(240 - (keyPos & 0xF), 320 - (keyPos >> 4), font, textBuffer, 0, w2,
            keyFrame, Graphics.BOTTOM | Graphics.RIGHT);
      }
      /**
       * Sets gfx, then expands and draws one text line; index is the font and row its image frame.
       */
      public static void drawTextAt(Graphics g, int x, int y, int index, int row,
          int textIndex, int line, int style) {
        gfx        = g;
        int width = expandText(textBuffer, 0, textIndex, line);
          drawWrappedText(x, y, index, textBuffer, 0, width, row, style);
      }

    /**
     * Reads zero-terminated bytes at the draw cursor into buffer, one char per byte, consuming the
     * terminator.
     */
    private static String readString(StringBuffer buffer) {
        buffer.setLength(0);
        int pos = 0;
        char ch;
        while ((ch = (char) readScriptByte()) != 0) {
            buffer.insert(pos, ch);
            pos++;
        }
        return buffer.toString();
    }

                    /**
                     * Picks a record stride of 4 or 6. Lengths divisible by both, such as 24, are
                     * read as 4-byte (x, y, w, h) rectangles, and if any rectangle has x or y at 0
                     * or runs past the image, the stride is 6. Lengths divisible only by 6 give 6;
                     * all others give 4, e.g. 18 gives 6 and 8 gives 4.
                     */
                    private static int classifySprite(byte[] data, int maxW, int maxH) {
                        int length = data.length;
                        int q = length / 4;
                        int s = length / 6;
                        if (q * 4 == length && s * 6 == length) {
                            int ok = 1;
                            for (int k = 0; k < length / 4; k++) {
                                int sx = data[k * 4 + 0] & 255;
                                int sy = data[k * 4 + 1] & 255;
                                int sw = data[k * 4 + 2] & 255;
                                int sh = data[k * 4 + 3] & 255;
                                if (sx <= 0 || sy <= 0 || sw + sx > maxW || sh + sy > maxH) {
                                    ok = 0;
                                    break;
                                }
                            }
                            if (ok == 0) return 6;
                        }
                        else if (q * 4 != length && s * 6 == length) return 6;
                        return 4;
                    }
    /**
     * Layout-cursor readers; multi-byte values are little-endian, e.g. bytes 0x34 0x12 read as
     * 0x1234.
     */
    private static int readByte() {
        int value = menuData[scriptPos] & 255;
        scriptPos++;
        return value;
    }

    private static int readShort() {
        int value = (menuData[scriptPos + 0] & 255
                | (menuData[scriptPos + 1] & 255) << 8);
        scriptPos += 2;
        return value;
    }

    private static int readInt() {
        int value = (menuData[scriptPos + 0] & 255
                | (menuData[scriptPos + 1] & 255) << 8
                | (menuData[scriptPos + 2] & 255) << 16
                | (menuData[scriptPos + 3] & 255) << 24);
        scriptPos += 4;
        return value;
    }

    /**
     * Draw-cursor readers with the same little-endian layout.
     */
    private static int readScriptByte() {
        int value = menuData[dataPos] & 255;
        dataPos++;
        return value;
    }

    private static int readScriptShort() {
        int value = (menuData[dataPos + 0] & 255
                | (menuData[dataPos + 1] & 255) << 8);
        dataPos += 2;
        return value;
    }

    private static int readScriptInt() {
        int value = (menuData[dataPos + 0] & 255
                | (menuData[dataPos + 1] & 255) << 8
                | (menuData[dataPos + 2] & 255) << 16
                | (menuData[dataPos + 3] & 255) << 24);
        dataPos += 4;
        return value;
    }

    /**
     * Size of the sprite's first image frame.
     */
    private static int spriteWidth(int index) {
        return sprites[index][0].getWidth();
    }

    private static int spriteHeight(int index) {
        return sprites[index][0].getHeight();
    }

    private static void drawSprite(int x, int y, int index, int frame,
                                   int anchor) {
        gfx.drawImage(sprites[index][frame], x, y, Graphics.TOP | anchor);
    }

    /**
     * First byte of a frame record, which drawSpriteFrame uses as the clip width; getFrameY reads
     * the clip height.
     */
    private static int getFrameX(int index, int frame) {
        return spriteInfo[index][spriteKind[index] * frame + 0] & 255;
    }

    private static int getFrameY(int index, int frame) {
        return spriteInfo[index][spriteKind[index] * frame + 1] & 255;
    }

    /**
     * Shows one rectangle of a sprite image: record bytes 0-1 give its width and height and 2-3
     * its source position. Mode bit 0 (HCENTER) shifts left by half the width and bit 1 shifts up
     * by half the height.
     */
    private static void drawSpriteFrame(int x, int y, int index, int frame,
                                        int sub, int mode) {
        byte[] info = spriteInfo[index];
        int off = spriteKind[index] * frame;
        if ((mode & 1) != 0) x -= (info[off + 0] & 255) >> 1;
        if ((mode & 2) != 0) y -= (info[off + 1] & 255) >> 1;
        gfx.clipRect(x, y, info[off + 0] & 255, info[off + 1] & 255);
        gfx.drawImage(sprites[index][sub], x - (info[off + 2] & 255), y
                - (info[off + 3] & 255), Graphics.TOP | Graphics.LEFT);
    }

      /**
       * Copies one line of a text entry into cs from pos, expands references, writes a 0 after it
       * and returns the char count without the 0. A line past the entry's count writes nothing and
       * returns 0.
       */
      public static int expandText(char[] cs, int pos, int textIndex, int line) {
        byte[] data;
        int p;
        // Indices of 254 and above address messageBuf at 1-(textIndex-254), so 255 reads
        // messageBuf[0] from its start.
        if (textIndex >= 254) {
            data = messageBuf[1-(textIndex-254)];
            p    = 0;
        } else {
            data = textData;
            p    = textData[textBase+textIndex*2+0]&255|(textData[textBase+textIndex*2+1]&255)<<8;
        }
        int total = 0;
        int lineCountLocal = data[p] & 255;
        p++;
        int ln = 0;
        while (ln < lineCountLocal) {
            int lineLen = data[p+0]&255|(data[p+1]&255)<<8;
            p += 2;
            // Earlier lines are skipped by their stored length.
            if (ln != line) { p += lineLen; ln++; continue; }
            int k = 0;
            while (k < lineLen) {
                // '{' starts a reference: type 1 inserts a flag value, otherwise another text line
                if (data[p] == '{') {
                    // A reference is three bytes, '{', a type and a 1-based index; the & 255 turns
                    // index 0 into 255.
                    int refIdx = data[p+2] - 1 & 255;
                    int n;
                    if (data[p+1] == 1) {
                        // Prints the flag with up to 10 digits and no leading zeros, e.g. -45
                        // inserts three chars '-45'.
                        n = formatNumber(flags[refIdx], 10, 0);
                        for (int d = 0; d < n; d++) cs[pos++] = digitChars[d];
                    } else {
                        // Other types insert line refIdx of messageBuf[0], expanded in turn.
                        n = expandText(cs, pos, 255, refIdx);
                        pos += n;
                    }
                    total += n;
                    // Together with the k++ and p++ below this consumes all three reference bytes.
                    p += 2; k += 2;
                } else {
                    cs[pos++] = (char)(data[p] & 255); total++;
                }
                k++; p++;
            }
            // The 0 marks the end of the line for callers that scan cs.
            cs[pos] = 0;
            break;
        }
        return total;
    }
      public static int measureLabel(int index, int textIndex, int line) {
        int w = expandText(textBuffer, 0, textIndex, line);
        return measureChars(index, textBuffer, 0, w);
      }
      /**
       * Sums each char's glyph width plus the font's signed spacing. Codes 192 to 252 use their
       * base glyph, and chars with no glyph (map value 255) use the glyph that map slot 101 names.
       * The index 101 + g*6 + 155 equals 256 + g*6, a glyph's width byte.
       */
      public static int measureChars(int index, char[] cs, int pos, int count) {
        byte spacing = menuData[dataEnd + index * 6 + 3];
        byte[] info = spriteInfo[menuData[dataEnd + index * 6 + 0] & 255];
        int total = 0;
        int start = pos;
        for (; count > 0; --count) {
          int ch;
          if ((ch = cs[start] & 255) >= 192 && ch <= 252) {
            // The & 31 folds codes 32 apart onto one entry, e.g. 193 and 225 both read pair 1.
            ch = charMap[((ch - 192 & 31) << 1) + 0] & 255;
          }
          if ((info[ch] & 255) != 255) {
            total += info[101 + (info[ch] & 255) * 6 + 155] + spacing;
          } else {
            total += info[101 + (info[101] & 255) * 6 + 155] + spacing;
          }
          ++start;
        }
        return total;
      }
      /**
       * Draws count chars from cs[pos] in a bitmap font, clipping each glyph from the font image
       * and advancing the pen by width plus spacing. Font entry bytes: 0 sprite, 2 glyph height, 3
       * spacing, 5 not 255 when row selects the image frame. Nothing is drawn when the font sprite
       * has no info data.
       */
      public static void drawWrappedText(int x, int y, int index, char[] cs,
          int pos, int count, int row, int anchor) {
        int height = menuData[dataEnd + index * 6 + 2] & 255;
        byte spacing = menuData[dataEnd + index * 6 + 3];
        int frameIdx;
        if ((menuData[dataEnd + index * 6 + 5] & 255) != 255) {
          frameIdx = row;
        } else {
          frameIdx = 0;
        }
        Image image = sprites[menuData[dataEnd + index * 6 + 0] & 255][frameIdx];
        byte[] info;
        if ((info = spriteInfo[menuData[dataEnd + index * 6 + 0] & 255]) != null) {
          // RIGHT and HCENTER align by the measured width. BOTTOM lifts the text by the glyph
          // height.
          if ((anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0) {
            int w = measureChars(index, cs, pos, count);
            if ((anchor & Graphics.RIGHT) != 0)
              x -= w;
            else
              x -= w >> 1;
          }
          if ((anchor & Graphics.BOTTOM) != 0) y -= height;
          int infoLen = info.length;
          // Glyphs hang from a baseline one glyph height below y.
          int baseY = y + height;
          int k = pos;
          for (; count > 0; --count) {
            byte extra = 0;
            int ch;
            if ((ch = cs[k] & 255) >= 192 && ch <= 252) {
              int map = (ch - 192 & 31) << 1;
              extra = charMap[map + 1];
              ch = charMap[map + 0] & 255;
            }
            if ((info[ch] & 255) != 255) {
              // Glyph record: 0 width, 1 height, 2-3 source position, 4 x bearing, 5 rise above
              // the baseline.
              int e = (info[ch] & 255) * 6 + 256;
              gfx.setClip(x - info[e + 4], baseY - info[e + 5],
                  info[e + 0], info[e + 1]);
              gfx.drawImage(image, x
                  - info[e + 4] - (info[e + 2] & 255), baseY - info[e + 5]
                  - (info[e + 3] & 255), Graphics.TOP | Graphics.LEFT);
              if (extra > 0) {
                // The accent record lies extra bytes before the end of the info data and is
                // centred over the base glyph; e.g. base width 8 and accent width 4 give a 2-pixel
                // inset.
                int f2 = infoLen - extra;
                gfx.setClip((x - info[e + 4] + (info[e + 0] - info[f2 + 0])
                    / 2), baseY - info[f2 + 5], info[f2 + 0],
                    info[f2 + 1]);
                gfx.drawImage(image,
                    (x - info[e + 4] + (info[e + 0] - info[f2 + 0])
                        / 2 - (info[f2 + 2] & 255)), baseY
                        - info[f2 + 5] - (info[f2 + 3] & 255), Graphics.TOP | Graphics.LEFT);
              }
              x += info[e + 0] + spacing;
            } else {
              // A char without a glyph only advances by the width of the glyph that slot 101
              // names.
              x += info[(info[101] & 255) * 6 + 256 + 0] + spacing;
            }
            ++k;
          }
        }
      }
    /**
     * Breaks count chars into lines no wider than maxWidth, breaking after a space, backslash or
     * slash, and stores each line's char count in lineWidths. A backslash always ends a line, and
     * a run with no break point is cut at the last char that fits. rows is the box height, divided
     * by line height to give visibleRows.
     */
    private static void drawWrapLayout(int index, char[] cs, int pos,
                                       int count, int maxWidth, int rows) {
        visibleRows = rows / ((menuData[dataEnd + index * 6 + 1] & 255) + menuData[dataEnd
                + index * 6 + 4]);
        int i = 0;
        int j = -1;
        int lineIdx = 0;
        boolean flush = false;
        for (int k = 0; k < count; k++) {
            char c1 = (char) (cs[pos + k] & 255);
            if (k == count - 1 || c1 == ' ' || c1 == '\\' || c1 == '/') {
                // Measures the chars gathered since the line start, not yet counting the current
                // one.
                int w = measureChars(index, digitChars, 0, k - i);
                if (k == count - 1) {
                    // On the last char a line that fits is left for the tail step below.
                    if (w >= maxWidth) flush = true;
                } else if (w < maxWidth) j = k;
                else flush = true;
            }
            if (c1 == '\\') flush = true;
            digitChars[k - i] = c1;
            if (flush) {
                // With no break point the cut backs up until the gathered chars fit.
                if (j == -1) {
                    while (measureChars(index, digitChars, 0, k - i + 1) >= maxWidth)
                        k--;
                    j = k;
                    c1 = (char) (cs[pos + k] & 255);
                }
                // The line keeps chars i..j, so the break char stays at its end; e.g. 'ab cd'
                // breaking at the space stores 3.
                lineWidths[lineIdx] = (j - i + 1);
                // marks a line ended by a forced break
                if (c1 == '\\') lineWidths[lineIdx] |= 0x10000;
                i = j + 1;
                // The loop's k++ resumes right after the break.
                k = j;
                lineIdx++;
                j = -1;
                flush = false;
            }
        }
        // Remaining chars form the last line.
        if (count - i > 0) {
            lineWidths[lineIdx] = (count - i);
            lineIdx++;
        }
        lineCount = lineIdx;
        visibleLines = lineIdx;
        // Flag 251 is 1 when lines lie above the window and 252 when lines lie below it.
        if (scrollLine <= 0) flags[251] = 0;
        else flags[251] = 1;
        if (scrollLine + visibleRows >= lineCount) flags[252] = 0;
        else flags[252] = 1;
    }
    /**
     * Line height of a font: table byte 1 plus signed byte 4.
     */
    public static int frameSize(int index) {
      return (menuData[dataEnd + index * 6 + 1] & 255)
          + menuData[dataEnd + index * 6 + 4];
    }
      /**
       * Lines before firstLine are skipped but still advance startPos. Only visibleRows lines are
       * drawn. Each drawn line is cut at revealPos characters into the text for the typewriter
       * reveal.
       */
      private static void drawWrappedLines(int firstLine, int x, int y, int font,
          char[] cs, int startPos, int row, int anchor) {
        int lineH = (menuData[dataEnd + font * 6 + 1] & 255) + menuData[dataEnd + font * 6 + 4];
        int offsetAcc = 0;
        for (int i = 0; i < lineCount && i < firstLine + visibleRows; ++i) {
          int w;
          if (((w = lineWidths[i]) & 0x10000) != 0) {
            // A forced-break line hides its trailing backslash.
            w = (w & 0xffff) - 1;
          }
          // The reveal jumps to the window's start, so text scrolled off above counts as shown.
          if (i <= firstLine && revealPos < startPos) {
            revealPos = startPos;
          }
          if (i >= firstLine && i < firstLine + visibleRows) {
            // Cuts the line at the reveal cursor; a negative width skips drawing it.
            if (w + offsetAcc > revealPos) {
              w = (revealPos - offsetAcc);
            }
            if (w >= 0) {
              drawWrappedText(x, y, font, cs, startPos, w, row, anchor);
            }
            y += lineH;
          }
          // offsetAcc counts shown chars while startPos counts stored chars, which include each
          // backslash.
          offsetAcc += w;
          startPos += lineWidths[i] & 0xffff;
        }
        // revealEnd records the furthest character index laid out, which stops the reveal in
        // tickAnimation.
        if (startPos > revealEnd) revealEnd = startPos;
      }
      /**
       * This fills result with the line holding revealPos, that line's length and its start
       * offset. result is left unchanged if the cursor is past the text.
       */
      private static void findLineAtCursor(int[] result) {
        int offset = 0;
        for (int i = 0; i < lineCount; ++i) {
          int w;
          if (((w = lineWidths[i]) & 0x10000) != 0) {
            w = (w & 0xffff) - 1;
          }
          if (revealPos >= offset && revealPos < offset + w) {
            result[0] = i;
            result[1] = w;
            result[2] = offset;
          }
          offset += w;
        }
      }
    /**
     * Writes value into digitChars using at most digits places and returns the char count. Leading
     * zeros are dropped unless pad is nonzero, and the last digit is always written: (7, 2, 1)
     * gives '07', (507, 10, 0) gives '507', and (123, 2, 1) keeps only '23'.
     */
    public static int formatNumber(int value, int digits, int pad) {
        int pos = 0;
        if (value < 0) {
            digitChars[0] = '-';
            value = -value;
            pos = 1;
        }
        int div = 1;
        for (int i = digits - 1; i > 0; i--)
            div *= 10;
        for (int i = digits; i > 0; i--) {
            int digit = value / div % 10;
            if (i == 1 || pad != 0 || digit != 0) {
                digitChars[pos] = (char) (digit + '0');
                pad = 1;
                pos++;
            }
            div /= 10;
        }
        return pos;
    }
      /**
       * This is a nine-slice layout. Corner cells keep the size of the first row and column. The
       * middle row and column repeat until they reach the far edge, and the last row and column
       * are pinned to the bottom and right edges. The cells are stored row by row, one command
       * each, after the 1-byte type, where commandLength and the size sums also read them.
       */
      private static void layoutGrid(int pos, int x, int y, int w, int h, int cols,
          int rows) {
        int[] colW = new int[] { 0, 0, 0 };
        int[] rowH = new int[] { 0, 0, 0 };
        int[] cellPos = new int[9];
        // Cells start right after the grid's type byte.
        pos += 1;
        for (int r = 0; r < rows; ++r) {
          for (int c = 0; c < cols; ++c) {
            // Each cell's start is kept so the stretch loop can draw it any number of times.
            cellPos[r * 3 + c] = pos;
            if (r == 0) {
              colW[c] = frameWidthSum(pos);
            }
            if (c == 0) {
              rowH[r] = frameHeightSum(pos);
            }
            // The next cell begins where this one ends.
            pos += commandLength(pos);
          }
        }
        // the middle row and column stretch to fill the area
        int row = 0;
        int step;
        // Example with h 100 and row heights 10, 20, 10: row 0 at y, row 1 at y+10, y+30, y+50 and
        // y+70, the last one cut to 20 so row 2 lands at y+90.
        for (int cy = y; row < rows && cy < y + h; cy += step) {
          int rem = h - (cy - y);
          if (cy == y + rowH[0]) {
            row = 1;
          }
          if (row == 1 && rem <= rowH[2]) {
            row = 2;
            cy = y + h - rowH[2];
            step = rowH[2];
          } else if (row == 1 && rem <= rowH[1] + rowH[2]) {
            step = rem - rowH[2];
          } else {
            step = rowH[row];
          }
          int col = 0;
          int cstep;
          // Columns follow the same first, stretched, pinned-last pattern using colW and remW.
          for (int cx = x; col < cols && cx < x + w; cx += cstep) {
            int remW = w - (cx - x);
            if (cx == x + colW[0]) {
              col = 1;
            }
            if (col == 1 && remW <= colW[2]) {
              col = 2;
              cx = x + w - colW[2];
              cstep = colW[2];
            } else if (col == 1 && remW <= colW[1] + colW[2]) {
              cstep = remW - colW[2];
            } else {
              cstep = colW[col];
            }
            drawFrame(cellPos[row * 3 + col], false, cx, cy, cstep, step, 0,
                true);
          }
        }
      }
    /**
     * Natural width of a record: frame or sprite width, the stored width of boxes, text and
     * numbers, sprite width times repeat count for bars. Types 4 and 10 sum their first three
     * cells and type 11 uses its first cell.
     */
    private static int frameWidthSum(int pos) {
        int width = 0;
        switch (frameBuf[pos] & 255) {
        case 3:
            width = spriteWidth(frameBuf[pos + 2] & 255);
            break;
        case 5:
            width = frameBuf[pos + 2] & 255;
            break;
        case 6:
            width = spriteWidth(frameBuf[pos + 2] & 255)
                    * (frameBuf[pos + 3] & 255);
            break;
        case 7:
        case 8:
        case 12:
            width = frameBuf[pos + 2] & 255;
            break;
        case 1:
            width = getFrameX(frameBuf[pos + 2] & 255,
                    frameBuf[pos + 3] & 255);
            break;
        case 4:
        case 10:
            pos++;
            for (int i = 0; i < 3; i++) {
                width += frameWidthSum(pos);
                pos += commandLength(pos);
            }
            break;
        case 11:
            pos++;
            width += frameWidthSum(pos);
            break;
        }
        return width;
    }
    /**
     * Natural height of a record. Type 4 sums the first cell of each of its three rows, skipping
     * three cells per row; type 11 sums its three stacked cells; type 10 uses its first cell.
     */
    private static int frameHeightSum(int pos) {
        int height = 0;
        switch (frameBuf[pos] & 255) {
        case 3:
            height = spriteHeight(frameBuf[pos + 2] & 255);
            break;
        case 5:
            height = frameBuf[pos + 3] & 255;
            break;
        case 6:
            height = spriteHeight(frameBuf[pos + 2] & 255);
            break;
        case 7:
        case 8:
        case 12:
            height = frameBuf[pos + 3] & 255;
            break;
        case 10:
            pos++;
            height = frameHeightSum(pos);
            break;
        case 1:
            height = getFrameY(frameBuf[pos + 2] & 255,
                    frameBuf[pos + 3] & 255);
            break;
        case 4:
            pos++;
            for (int i = 0; i < 3; i++) {
                height += frameHeightSum(pos);
                for (int j = 0; j < 3; j++) {
                    pos += commandLength(pos);
                }
            }
            break;
        case 11:
            pos++;
            for (int i = 0; i < 3; i++) {
                height += frameHeightSum(pos);
                pos += commandLength(pos);
            }
            break;
        }
        return height;
    }
      /**
       * Draws one record into the box x, y, w, h, aligned left (0), right (1) or centred (2). With
       * firstPass false it only lays out type 8 text, cached by lastDrawKey, and draws nothing;
       * otherwise it clips to the box first.
       */
      private static void drawFrame(int pos, boolean isCopy, int x, int y, int w, int h,
          int align, boolean firstPass) {

        if (firstPass) {
          gfx.setClip(x, y, w, h);
        }
        int anchor;
        // x moves to the box edge that matches the anchor given to the drawing calls.
        if (align == 1) {
          x += w;
          anchor = Graphics.RIGHT;
        } else if (align == 2) {
          x += w / 2;
          anchor = Graphics.HCENTER;
        } else {
          anchor = Graphics.LEFT;
        }
        if (!firstPass) {
          // Text layout must run before any drawWrappedLines call reads lineWidths.
          if ((frameBuf[pos] & 255) == 8 && frameBuf[pos + 1] != 0) {
            int i = expandText(textBuffer, 0, frameBuf[pos + 4] & 255,
                frameBuf[pos + 5] & 255);
            if (lastDrawKey != ((pos << 16) | ((frameBuf[pos + 4] & 255) << 8
                | (frameBuf[pos + 5] & 255)))) {

              lastDrawKey = ((pos << 16) | ((frameBuf[pos + 4] & 255) << 8
                  | (frameBuf[pos + 5] & 255)));
              drawWrapLayout(frameBuf[pos + 6] & 255, textBuffer, 0, i, w, h);
            }
          }
          return;
        }
        switch (frameBuf[pos] & 255) {
        case 1:
          if (frameBuf[pos + 1] != 0) {
            drawSpriteFrame(x, y, frameBuf[pos + 2] & 255, frameBuf[pos + 3] & 255,
                frameBuf[pos + 4] & 255, anchor);
          }
          break;
        case 3:
          if (frameBuf[pos + 1] != 0) {
            drawSprite(x, y, frameBuf[pos + 2] & 255, frameBuf[pos + 3] & 255,
                anchor);
          }
          break;
        case 5:
          // Byte 1: bit 0 shows the box and bit 2 rounds its corners.
          if ((frameBuf[pos + 1] & 1) != 0) {
            // Byte 13: bit 7 adds a copy in the colour of bytes 10-12 drawn one pixel right and
            // down, and the low 7 bits give the corner radius.
            int radius = frameBuf[pos + 13] & 127;
            // Boxes in grids, or at placement exactly 2, use their own stored size rather than the
            // node's.
            if (!isCopy) {
              w = (frameBuf[pos + 2] & 255);
              h = (frameBuf[pos + 3] & 255);
            }

            // The clip is reset to the 240x320 screen, so boxes are not cut by the node box.
            gfx.setClip(0, 0, 240, 320);
            if (frameBuf[pos + 13] < 0) {
              gfx.setColor(frameBuf[pos + 10] & 255, frameBuf[pos + 11] & 255,
                  frameBuf[pos + 12] & 255);
              if ((frameBuf[pos + 1] & 4) == 0) {
                gfx.fillRect((x + 1), (y + 1), w, h);
              } else {
                gfx.fillRoundRect((x + 1), (y + 1), w, h, radius, radius);
              }
            }
            // Byte 14 is alpha, and 255 draws opaque. A translucent box fills w*h entries of
            // pixelBuf with one ARGB colour from bytes 14 and 4-6 and blends it with drawRGB, with
            // no border.
            if (hasAlphaBuffer && (frameBuf[pos + 14] & 0xFF) != 255) {
              for (int i = 0; i < w * h; i++) {
                pixelBuf[i] = ((frameBuf[pos + 14] & 255)
                    << 24 | (frameBuf[pos + 4] & 255)
                    << 16 | (frameBuf[pos + 5] & 255)
                    << 8 | (frameBuf[pos + 6] & 255)
                    << 0);

              }
              gfx.drawRGB(pixelBuf, 0, w, x, y, w, h, true);

            } else {
              gfx.setColor(frameBuf[pos + 4] & 255, frameBuf[pos + 5] & 255,
                  frameBuf[pos + 6] & 255);
              if ((frameBuf[pos + 1] & 4) == 0) {
                gfx.fillRect(x, y, w, h);

                gfx.setColor(frameBuf[pos + 7] & 255,
                    frameBuf[pos + 8] & 255, frameBuf[pos + 9] & 255);
                gfx.drawRect(x, y, w - 1, h - 1);
              } else {
                gfx.fillRoundRect(x, y, w, h, radius, radius);
                gfx.setColor(frameBuf[pos + 7] & 255,
                    frameBuf[pos + 8] & 255, frameBuf[pos + 9] & 255);
                gfx.drawRoundRect(x, y, w - 1, h - 1, radius, radius);
              }
            }
          }
          break;
        case 6:
          if (frameBuf[pos + 1] != 0) {
            int limit;
            // Bytes 5-8 hold a big-endian value and byte 4 a signed maximum; below the maximum,
            // width shrinks in proportion, e.g. w 60, max 10 and value 4 give 24, and the clip
            // cuts the repeated sprites there.
            if ((limit = (frameBuf[pos + 5] & 255)
                << 24 | (frameBuf[pos + 6] & 255)
                << 16 | (frameBuf[pos + 7] & 255)
                << 8 | (frameBuf[pos + 8] & 255)
                << 0) < frameBuf[pos + 4]) {
              w = limit * w / frameBuf[pos + 4];
            }

            gfx.setClip(x, y, w, h);
            // Byte 3 is the repeat count, byte 2 the sprite and byte 9 its frame.
            for (int i = frameBuf[pos + 3] & 255; i > 0; --i) {
              drawSprite(x, y, frameBuf[pos + 2] & 255,
                  frameBuf[pos + 9] & 255, anchor);
              x += spriteWidth(frameBuf[pos + 2] & 255);
            }
          }
          break;
        case 7:
          if (frameBuf[pos + 1] != 0) {
            int i = expandText(textBuffer, 0, frameBuf[pos + 4] & 255,
                frameBuf[pos + 5] & 255);
            drawWrappedText(x, y, frameBuf[pos + 6] & 255, textBuffer, 0,
                i, frameBuf[pos + 7] & 255, Graphics.TOP | anchor);
          }
          break;
        case 12:
          if (frameBuf[pos + 1] != 0) {
            // Bytes 6-9 hold the big-endian value, 2 the digit count, 3 the pad flag, 4 the font
            // and 5 the font frame.
            int value = (frameBuf[pos + 6] & 255)
                << 24 | (frameBuf[pos + 7] & 255)
                << 16 | (frameBuf[pos + 8] & 255)
                << 8 | (frameBuf[pos + 9] & 255)
                << 0;
            int nd = formatNumber(value, frameBuf[pos + 2],
                frameBuf[pos + 3]);
            drawWrappedText(x, y, frameBuf[pos + 4] & 255,
                digitChars, 0, nd, frameBuf[pos + 5] & 255,
                Graphics.TOP | anchor);
          }
          break;
        case 8:
          if (frameBuf[pos + 1] != 0) {
            int i = expandText(textBuffer, 0, frameBuf[pos + 4] & 255,
                frameBuf[pos + 5] & 255);
            if (lastDrawKey != ((pos << 16) | ((frameBuf[pos + 4] & 255)
                << 8 | (frameBuf[pos + 5] & 255)))) {

              lastDrawKey = ((pos << 16) | ((frameBuf[pos + 4] & 255)
                  << 8 | (frameBuf[pos + 5] & 255)));
              drawWrapLayout(frameBuf[pos + 6] & 255, textBuffer, 0,
                  i, w, h);
            }
            // Lines are drawn from scrollLine on each frame, even when the layout was cached.
            drawWrappedLines(scrollLine, x, y, frameBuf[pos + 6] & 255, textBuffer,
                0, frameBuf[pos + 7] & 255, Graphics.TOP | anchor);
          }
          break;
        case 10:
          if (frameBuf[pos + 1] != 0) {
            // Type 10 is one row of three cells, type 11 one column of three and type 4 a
            // three-by-three grid.
            layoutGrid(pos, x, y, w, h, 3, 1);
          }
          break;
        case 11:
          if (frameBuf[pos + 1] != 0) {
            layoutGrid(pos, x, y, w, h, 1, 3);
          }
          break;
        case 4:
          if (frameBuf[pos + 1] != 0) {
            layoutGrid(pos, x, y, w, h, 3, 3);
          }
          break;
        }
      }
    /**
     * Record sizes in bytes: a sprite frame is 5, a sprite 4, a box 15, a bar 10, text 9, a number
     * 10. Grids are 1 plus their 9 or 3 children, each read where the one before it ends. Unknown
     * types return 0, which would stop any walk over them.
     */
    private static int commandLength(int pos) {
        int len = 0;
        switch (frameBuf[pos] & 255) {
        case 3:
            len = 4;
            break;
        case 5:
            len = 15;
            break;
        case 6:
            len = 10;
            break;
        case 7:
        case 8:
            len = 9;
            break;
        case 12:
            len = 10;
            break;
        case 1:
            len = 5;
            break;
        case 4:
            pos++;
            len = 1;
            for (int i = 0; i < 9; i++)
                len += commandLength(pos + len - 1);
            break;
        case 10:
        case 11:
            pos++;
            len = 1;
            for (int i = 0; i < 3; i++)
                len += commandLength(pos + len - 1);
            break;
        }
        return len;
    }
      /**
       * Restores frameBuf to the unpatched records, undoing every earlier patch.
       */
      private static void copyScriptData() {
        int length = dataEnd - dataStart;
        System.arraycopy(menuData, dataStart, frameBuf, 0, length);
      }
      /**
       * Reads a patch list: a count, then per patch a record index, a byte offset, a mode and
       * bytes. Mode bits 0-2 give the byte count, bit 7 takes the bytes from a flag and bit 5 ORs
       * them in instead of storing them.
       */
      private static void readSpriteData(boolean apply) {
        int count = readScriptByte();
        for (int i = 0; i < count; ++i) {
          int idx = readScriptByte();
          // Target is record idx's offset plus 1 plus the given byte, so offset 0 addresses the
          // byte after the type.
          int dst = readScriptByte()
              + 1
              + (frameBuf[(idx << 1) + 0] & 0xFF
                  | (frameBuf[(idx << 1) + 1] & 0xFF) << 8);
          int mode = readScriptByte();
          int pattern = 0;
          if ((mode & 128) != 0) {
            pattern = readScriptByte();
          }
          for (int k = 0; k < (mode & 7); ++k) {
            int value;
            if ((mode & 128) != 0) {
              // Flag bytes go most significant first; e.g. count 2 and flag 0x1234 write 0x12 then
              // 0x34.
              value = flags[pattern] >> (((mode & 7) - 1) - k) * 8 & 255;
            } else {
              value = readScriptByte();
            }
            // With apply false the patch is still read, so the cursor stays in step.
            if (apply) {
              if ((mode & 32) != 0) {
                frameBuf[dst] |= (byte) value;
              } else {
                frameBuf[dst] = (byte) value;
              }
            }
            ++dst;
          }
        }
      }
      /**
       * Restores frameCopy to the unpatched records for the layout pass.
       */
      private static void copyFrameData() {
        int length = dataEnd - dataStart;
        System.arraycopy(menuData, dataStart, frameCopy, 0, length);
      }
      /**
       * Layout-pass twin of readSpriteData, reading with the layout cursor and patching frameCopy.
       */
      private static void readFrameData(boolean apply) {
        int count = readByte();
        for (int i = 0; i < count; ++i) {
          int idx = readByte();
          int dst = readByte()
              + 1
              + (frameCopy[(idx << 1) + 0] & 0xFF
                  | (frameCopy[(idx << 1) + 1] & 0xFF) << 8);
          int mode = readByte();
          int pattern = 0;
          if ((mode & 128) != 0) {
            pattern = readByte();
          }
          for (int k = 0; k < (mode & 7); ++k) {
            int value;
            if ((mode & 128) != 0) {
              value = flags[pattern] >> (((mode & 7) - 1) - k) * 8 & 255;
            } else {
              value = readByte();
            }
            if (apply) {
              if ((mode & 32) != 0) {
                frameCopy[dst] |= (byte) value;
              } else {
                frameCopy[dst] = (byte) value;
              }
            }
            ++dst;
          }
        }
      }
      /**
       * Reads one node at dataPos and draws its record from frameBuf: groups carry children and an
       * optional frame, kind 3 references a template with patches, kind 2 is a leaf with a frame
       * and placement. Returns the running count of selectable entries, matched against
       * selectionIndex to mark the selected one.
       */
      private static int drawScriptNode(int idx, int mode, int px, int py,
          boolean draw) {
        int[] state = pointerState;
        int kind = readScriptByte();
        for (int k = 0; k < 4; ++k) {
          state[k] = readScriptShort();
        }
        // Mode bit 0 comes from a parent group with kind bit 0x20: children shift by both scroll
        // offsets, and with vertical scrolling on, a child whose y leaves 0..height gets mode 2,
        // which skips its frame and its subtree's frames.
        if ((mode & 1) != 0) {
          mode = 0;
          state[0] -= scrollState[1];
          state[1] -= scrollState[6];
          if (scrollState[7] > 0
              && (state[1] < 0 || state[1] >= scrollState[8])) {
            mode = 2;
          }
        }
        // Positions are relative to the parent's origin.
        state[0] += px;
        state[1] += py;
        int x = state[0], y = state[1];
        int placement;
        int frameIndex;
        int count;
        if ((kind & 0x3) < 2) {
          int altFrame = 255;
          frameIndex = 255;
          count = readScriptByte();
          if ((kind & 0x80) != 0) frameIndex = readScriptByte();
          if ((kind & 0x40) != 0) altFrame = readScriptByte();
          // The selected entry's groups swap in their alternate frame.
          if (drawSelected && altFrame != 255) frameIndex = altFrame;
          if ((kind & 0x20) != 0) {
            readScriptByte();
            mode = 1;
          }
          // Kind bit 0x10 ties the group to the horizontal scroll offset.
          if ((kind & 0x10) != 0) {
            x -= scrollState[1];
          }
          System.arraycopy(state, 0, state, 4, 4);
          placement = 0;
        } else if ((kind & 0x3) == 3) {
          int target = readScriptByte();
          copyScriptData();
          readSpriteData(true);
          // Bit 7 marks a selectable entry; with viewSize 0 each one counts as selected, so
          // resumePos ends at the last one in tree order.
          if ((kind & 0x80) != 0) {
            if (viewSize == 0 || selectionIndex == idx) {
              drawSelected = true;
              resumePos = dataPos;
            }
            dataPos += 4;
            int skip = readScriptByte();
            dataPos += skip;
            ++idx;
          }
          int savedPos = dataPos;
          // Jumps to the template's node through the two-byte table entry.
          dataPos = (menuData[tableOffset + target * 2 + 0] & 255 | (menuData[tableOffset
              + target * 2 + 1] & 255) << 8);
          readScriptByte();
          if (GameCanvas.tick >= animEndTick) {
            readSpriteData(drawSelected);
          } else {
            readSpriteData(false);
          }
          // The template is drawn with this node's x and y as its origin.
          drawScriptNode(idx, mode, x, y, draw);
          // Selection, records and cursor are restored so patches and selection do not leak to
          // siblings.
          drawSelected = false;
          copyScriptData();
          dataPos = savedPos;
          return idx;
        } else {
          frameIndex = readScriptByte();
          placement = readScriptByte();
          count = 0;
        }
        int frameOffset;
        if (frameIndex != 255 && (mode & 0x2) == 0) {
          frameOffset = frameBuf[(frameIndex << 1) + 0] & 0xFF
            | (frameBuf[(frameIndex << 1) + 1] & 0xFF) << 8;
          // The event handler runs first because it can move state[0] and state[1].
          handleScriptEvent(menuId, state, placement >> 2, draw);
          // The low 2 bits of placement give the horizontal alignment. Values above 3 are passed on
          // as an event number via placement>>2.
          drawFrame(frameOffset, placement != 2, state[0], state[1], state[2],
            state[3], placement & 3, draw);
        }
        for (int n = 0; n < count; n++) {
          idx = drawScriptNode(idx, mode, x, y, draw);
        }
        return idx;
      }
      /**
       * Binds flags to registers or constants. With apply false it loads: register bindings copy
       * registers into flags and constant bindings set the flag. With apply true only register
       * bindings run, copying flags back into registers. Each binding's mode byte is also stored
       * in counterLimits.
       */
      private static void bindFlags(boolean apply) {
        if (scriptStart >= 0) {
          int saved = dataPos;
          dataPos = scriptStart;
          dataPos += 7;
          // Each binding is 6 bytes: flag index, mode and a 4-byte little-endian value.
          int n = readScriptByte() / 6;
          for (int i = 0; i < n; ++i) {
            int idx = readScriptByte();
            int mode = readScriptByte();
            counterLimits[idx] = (byte) mode;
            int v = readScriptInt();
            // Mode bit 6 means the value is a register index rather than a constant.
            if ((mode & 64) != 0) {
              if (apply) {
                registers[v] = flags[idx];
              } else {
                flags[idx] = registers[v];
              }
            } else {
              if (!apply) {
                flags[idx] = v;
              }
            }
          }
          dataPos = saved;
        }
      }
      public static void setOffset(int left, int right) {
        softKeyTexts[0] = (byte) left;
        softKeyTexts[1] = (byte) right;
      }

    /**
     * Switches to item id: runs the leave action of the current item, resets scroll, reveal and
     * selection state, reads the item header and scroll blocks, rebinds flags and runs the layout
     * pass. An id past the item count sets scriptStart to -1 and leaves an empty item.
     */
    public static void enterMenu(int id) {
        if (currentItem != -1) handleMenuAction(menuId, currentItem);
        // resetMenuState may change the id, e.g. menu 1 item 0 becomes 1 when a saved game exists.
        int newItem = resetMenuState(menuId, id);

        scrollLine = 0;
        scrollSpan = 0;
        visibleRows = 0;
        revealEnd = 0;
        revealPos = 16777215;
        selectionIndex = 0;
        drawSelected = false;
        layoutSelected = false;
        resumePos = -1;
        // Forces text to be laid out again for the new item.
        lastDrawKey = -1;
        currentItem = newItem;
        redrawTicks = 1;
        tableOffset = menuData[4] & 255 | (menuData[5] & 255) << 8;
        dataStart = menuData[6] & 255 | (menuData[7] & 255) << 8;
        dataEnd = menuData[8] & 255 | (menuData[9] & 255) << 8;

        scriptPos = (menuData[2] & 255 | (menuData[3] & 255) << 8);

        // Byte at the item table start counts the items; 2-byte offsets of item headers follow.
        if (currentItem < (menuData[scriptPos] & 255)) {
            scriptPos++;
            scriptStart = (menuData[scriptPos + currentItem * 2 + 0]
                    & 255 | (menuData[scriptPos + currentItem * 2 + 1] & 255) << 8);
            scriptPos = scriptStart;

            // Skips header bytes 0-5; byte 6 is viewSize, byte 7 the bindings length, then 2 more
            // bytes come before the scroll blocks.
            scriptPos += 6;
            viewSize = readByte();
            int skip = readByte();
            scriptPos += skip;
            scriptPos += 2;

            setOffset(menuData[scriptStart + 2],
                    menuData[scriptStart + 3]);

            int i = 0;
            int j = 0;
            // Reads the two scroll blocks into slots 0 and 5. A block is a length byte, then the
            // maximum step, a 16-bit value and a table of 2-byte offsets; a zero length leaves the
            // maximum at -1 so stepCounter ignores that slot.
            for (; j < 2; i += 5, j++) {
              scrollState[i + 0] = 0;
              scrollState[i + 1] = 0;
              scrollState[i + 2] = -1;
              int blockLen;
              if ((blockLen = readByte()) > 0) {
                scrollState[i + 2] = readByte();
                scrollState[i + 3] = readShort();
                scrollState[i + 4] = scriptPos;
                scriptPos += blockLen - 3;
              }
            }
        } else {
            scriptStart = -1;
        }

        // Flags and counter limits are cleared before setupMenuRegisters and bindFlags fill them
        // for the new item.
        for (int i = 0; i < 256; ++i) {
            flags[i]     = 0;
            counterLimits[i] = 0;
        }

        // Registers are prepared before bindFlags copies them into flags.
        setupMenuRegisters(menuId, currentItem);
        bindFlags(false);
        // The layout pass fills rowValues and resumePos that input handling and the selector need.
        runInitScript();


        // Flag 253 is 1 when the vertical counter is above 0 and 254 when it is below its maximum.
        if (scrollState[5] <= 0)
            flags[253] = 0;
        else
            flags[253] = 1;
        if (scrollState[5] >= scrollState[7])
            flags[254] = 0;
        else
            flags[254] = 1;
    }

    /**
     * Applies one key bit set to the selected entry from the last pass: its action list may change
     * item, step counters, set registers or dispatch a command, and its packed word moves the
     * selection. Wrapped text then pages, counters step and scroll flags refresh. Returns the bits
     * that were not consumed.
     */
    private static int updateEffects(int flagBits) {
        int result = 0;
        // Keys are dropped while the selector animation runs.
        if (animEndTick > GameCanvas.tick) {
          flagBits = 0;
        }
        if (resumePos > 0) {
          scriptPos = resumePos;
          boolean doEnterScreen = false;
          int screenArg = 0;
          int targetScreen = -1;
          int handledBits = 0;
          int packed;
          // Packed word: a little-endian int whose top byte names an applyFlagOps action, 255 for
          // none, and whose low 24 bits hold four 6-bit selection steps.
          int action = (packed = readInt()) >> 24 & 255;
          // remaining counts action-list bytes: each op takes 2, a conditional op 2 more and kinds
          // 7 to 9 one more.
          for (int remaining = readByte(); remaining > 0; remaining -= 2) {
            int op = readByte();
            int value = readByte();
            int alt = 0;
            if ((op & 0x80) != 0) {
              int condIdx = readByte();
              alt = readByte();
              remaining -= 2;
              // A conditional op uses its alternate value when the condition flag is 0.
              if (flags[condIdx] == 0) value = alt;
            }
            int opKind = (op & 0xf);
            // Op bits 4-6 name the key bit that fires it; e.g. op 0x34 fires on key bit 3 (value
            // 8) with kind 4.
            int bit = (op >> 4 & 7);
            if (opKind == 7 || opKind == 9 || opKind == 8) {
              alt = readByte();
              remaining--;
            }
            if ((flagBits & (1 << bit)) != 0) {
              switch (opKind) {
                // Kind 0 saves bound flags to registers and falls through to kind 1, which
                // remembers this item and targets item value.
                case 0:
                  bindFlags(true);
                case 1:
                  savedItem = currentItem;
                  targetScreen = value;
                  break;

                // Kind 2 saves bound flags and falls through to kind 3, which returns to the
                // remembered item.
                case 2:
                  bindFlags(true);
                case 3:
                  targetScreen = savedItem;
                  break;

                case 4:
                  flags[value]++;
                  // With limit byte 0x83 (wrap, 3 values) a flag at 2 steps to 3 and wraps to 0;
                  // with 0x03 it stays at 2.
                  if (flags[value] >= (counterLimits[value] & 0x3F)) {
                    if ((counterLimits[value] & 0x80) == 0) {
                      flags[value] = (counterLimits[value] & 0x3F) - 1;
                    }
                    else {
                      flags[value] -= counterLimits[value] & 0x3F;
                    }
                  }
                  result = 1;
                  break;

                case 5:
                  flags[value]--;
                  if (flags[value] < 0) {
                    if ( (counterLimits[value] & 0x80) == 0) {
                      flags[value] = 0;
                    }
                    else {
                      flags[value] =
                          (counterLimits[value] & 0x3F) - 1;
                    }
                  }
                  result = 1;
                  break;

                // Kind 6 saves bound flags and dispatches command value after the loop.
                case 6:
                  doEnterScreen = true;
                  screenArg = value;
                  bindFlags(true);
                  break;

                // Kinds 7 to 9 store value into the register named by the extra byte.
                case 7:
                case 8:
                case 9:
                  registers[alt] = value;
                  break;
                default:
                  break;
              }
              // Bits consumed here are cleared below, so the same key does not also move the
              // selection.
              handledBits |= (1 << bit);
            }
          }
          if (action != 255) {
            flagBits = applyFlagOps(menuId, flagBits, action);
          }
          flagBits &= ~handledBits;
          if (targetScreen >= 0) {
            result = 1;
            // enterMenu runs at once, so later checks see the new item's state.
            enterMenu(targetScreen);
          }
          // A dispatched command ends handling before selection and paging.
          if (doEnterScreen) {
            dispatchMenuCommand(menuId, screenArg);
            SoundManager.play(0, false);
            return flagBits;
          }
          if (result != 0) SoundManager.play(0, false);
          int prevSelection = selectionIndex;
          if (viewSize != 0 && targetScreen < 0) {
            // each direction holds a signed 6-bit step in the packed word
            if ((flagBits & 1) != 0) {
              // Shifts extract bits 12-17 for key bit 0, 18-23 for bit 1, 0-5 for bit 2 and 6-11
              // for bit 3, sign-extended; e.g. low bits 0x3F give -1.
              selectionIndex += packed << 14 >> 26;
            }
            if ((flagBits & 2) != 0) {
              selectionIndex += packed << 8 >> 26;
            }
            if ((flagBits & 4) != 0) {
              selectionIndex += packed << 26 >> 26;
            }
            if ((flagBits & 8) != 0) {
              selectionIndex += packed << 20 >> 26;
            }
            selectionIndex = clampScroll(menuId, currentItem, selectionIndex, prevSelection);
            // The vertical window steps until the selected row's y lies between the offset and
            // offset plus visible height, using the table at scrollState[9] for each row's y.
            if (scrollState[7] > 0) {
              int rowY = (menuData[scrollState[9] + selectionIndex * 2 + 0] & 255
                  | (menuData[scrollState[9] + selectionIndex * 2 + 1] & 255) << 8);
              while (rowY < scrollState[6] && scrollState[5] > 0) {
                scrollState[5]--;
                scrollState[6] = (menuData[scrollState[9] + scrollState[5] * 2 + 0] & 255
                    | (menuData[scrollState[9] + scrollState[5] * 2 + 1] & 255) << 8);
              }
              while (rowY > scrollState[6] + scrollState[8]
                  && scrollState[5] < scrollState[7]) {
                ++scrollState[5];
                scrollState[6] = (menuData[scrollState[9] + scrollState[5] * 2 + 0] & 255
                    | (menuData[scrollState[9] + scrollState[5] * 2 + 1] & 255) << 8);
              }
            }
          }
        }
        // Without a vertical scroll block, keys 4 and 8 page the wrapped text instead.
        if (scrollState[7] < 0 && (flagBits & 12) != 0) {
          // A zero span means paging by one full window.
          if (scrollSpan == 0) scrollSpan = visibleRows;
          if ((flagBits & 4) != 0) {
            scrollLine -= scrollSpan;
            flagBits ^= 4;
          }
          if ((flagBits & 8) != 0) {
            // 16777215 means the text is shown in full. Any other revealPos is a typewriter
            // reveal cursor, and paging then follows that cursor line by line.
            if (revealPos == 16777215) {
              if (scrollLine + visibleRows < lineCount) {
                scrollLine += scrollSpan;
              }
            } else {
              // Reveal mode: a cursor line below the window scrolls one line; otherwise the
              // cursor's line is completed and the window scrolls one line if the next line falls
              // outside a full window.
              findLineAtCursor(scratch);
              int cursorRow = scratch[0] - scrollLine;
              if (cursorRow >= visibleRows) {
                scrollLine++;
              } else {
                revealPos = scratch[2] + scratch[1];
                findLineAtCursor(scratch);
                int nextRow = scratch[0] - scrollLine;
                if (visibleLines >= visibleRows && nextRow >= visibleRows) {
                  scrollLine++;
                }
              }
              // The window is clamped so it does not pass the last line.
              if (scrollLine + visibleRows > lineCount) {
                scrollLine = (lineCount - visibleRows);
                if (scrollLine < 0) scrollLine = 0;
              }
            }
            flagBits ^= 8;
          }
          if (scrollLine <= 0) {
            scrollLine = 0;
            flags[251] = 0;
          } else {
            flags[251] = 1;
          }
          if (scrollLine + visibleRows < lineCount) {
            flags[252] = 1;
          } else {
            flags[252] = 0;
          }
        }
        // Keys 1 and 2 step slot 0; keys 4 and 8 step slot 5 only when there is no selection list.
        stepCounter(flagBits, 1, 0);
        if (viewSize == 0) {
          stepCounter(flagBits, 4, 5);
        }
        if (scrollState[5] <= 0) {
          flags[253] = 0;
        } else {
          flags[253] = 1;
        }
        if (scrollState[5] >= scrollState[7]) {
          flags[254] = 0;
        } else {
          flags[254] = 1;
        }
        return flagBits;
      }
    /**
     * For a slot with a positive maximum, bit mask steps down and bit mask*2 up, clamped to
     * 0..maximum, then the slot's offset is read from its table; e.g. mask 4 uses bits 4 and 8.
     */
    private static void stepCounter(int bits, int mask, int slot) {
        if (scrollState[slot + 2] > 0) {
          if ((bits & mask) != 0) {
            scrollState[slot + 0]--;
            if (scrollState[slot + 0] < 0)
              scrollState[slot + 0] = 0;
          }
          if ((bits & mask + mask) != 0) {
            scrollState[slot + 0]++;
            if (scrollState[slot + 0] > scrollState[slot + 2])
              scrollState[slot + 0] = scrollState[slot + 2];
          }
          scrollState[slot + 1] = (menuData[scrollState[slot + 4] + scrollState[slot + 0] * 2
              + 0] & 255 | (menuData[scrollState[slot + 4] + scrollState[slot + 0] * 2 + 1]
              & 255) << 8);
        }
      }
    /**
     * Reads 256 big-endian ints from the saved record; returns 1 when reading fails, leaving the
     * registers not yet read unchanged.
     */
    private static int loadRegisters() {
      int result = 0;
      try {
        byte[] bytes = ResourceLoader.readRecord("tomb8_3djava");
        int i = 0;
        int pos = 0;
        for (; i < 256; pos += 4, ++i) {
          registers[i] = (bytes[pos + 0] & 255) << 24 | (bytes[pos + 1] & 255)
              << 16 | (bytes[pos + 2] & 255) << 8 | (bytes[pos + 3] & 255) << 0;
        }
      } catch (Exception ex) {
        result = 1;
      }
      System.gc();
      return result;
    }
    /**
     * Writes all 256 registers big-endian into 1024 bytes; returns 1 when the save reports
     * failure.
     */
    public static int saveRegisters() {
      int result = 0;
      System.gc();
      byte[] bytes = new byte[1024];
      int i = 0;
      int pos = 0;
      for (; i < 256; pos += 4, ++i) {
        bytes[pos + 0] = (byte)(registers[i] >> 24 & 255);
        bytes[pos + 1] = (byte)(registers[i] >> 16 & 255);
        bytes[pos + 2] = (byte)(registers[i] >> 8 & 255);
        bytes[pos + 3] = (byte)(registers[i] >> 0 & 255);
      }
      if (!ResourceLoader.saveRecord("tomb8_3djava", bytes, bytes.length)) {
        result = 1;
      }
      return result;
    }
      private static void prepareTitle(int index, int text, boolean draw) {
        if (stripHeight == 0 || draw) {
          gfx = stripGfx;
          gfx.setClip(0, 0, 240, 20);
          gfx.setColor(0);
          gfx.fillRect(0, 0, 240, 20);
          int w = expandText(textBuffer, 0, text, 0);
          drawWrappedText(120, 0, index, textBuffer, 0, w, 0, Graphics.TOP | Graphics.HCENTER);
          stripHeight = ((menuData[dataEnd + index * 6 + 1] & 255) + menuData[dataEnd
              + index * 6 + 4]);
        }
      }
    /**
     * Draws the title strip, if rendered, at y 292 and a frame below it. value and max both gain
     * 2, so -1 still shows a short fill and -2 or less shows none; e.g. value 3 and max 8 fill
     * 216*5/10 = 108 pixels.
     */
    public static void drawProgressBar(Graphics graphics, int value, int max) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setGrayScale(255);
      if (stripHeight > 0) {
        graphics.drawImage(textStrip, 0, 292, Graphics.TOP | Graphics.LEFT);
      }
      graphics.drawRect(10, 294 + stripHeight, 219, 5);
      if (value > -2) {
        value += 2;
        max += 2;
        if (value > max) {
          value = max;
        }
        int barW = 216 * value / max;
        graphics.fillRect(12, 296 + stripHeight, barW, 2);
      }
    }
    /**
     * Per-menu setup before the first item; returns arg unchanged.
     */
    private static int initApp(int menu, int arg) throws Exception {
      switch (menu) {
        case 2:
          initLayout();
        break;
        case 1:
          initLayout();
          int dot = 0;
          String version;
          // Splits a version 'a.b.c' into registers 10 to 12; e.g. '2.1.7' gives 2, 1 and 7.
          if ((version = GameCanvas.midlet
              .getAppProperty("MIDlet-Version")) != null) {
            registers[10] = Integer.parseInt(version
                .substring(0, dot = version.indexOf('.', dot)));
            registers[11] = Integer.parseInt(version
                .substring(dot + 1, dot = version.indexOf('.', dot + 1)));
            registers[12] = Integer.parseInt(version.substring(dot + 1,
                version.length()));
          }




          // Full-screen ARGB buffer, 240*320, allocated before translucent boxes are turned on.
          pixelBuf = new int[76800];

          hasAlphaBuffer = true;


          SoundManager.playMidi(0, false);
          GameUtil.vibrateEnabled = (registers[2]);
          break;
      }
      return arg;
    }
    /**
     * Menus 1 and 2 share one image; menu 3 sets frameTick to 1 unless the scene is 4, 7 or 8,
     * then enters item 12.
     */
    private static void loadBackground(int menu) throws IOException {
      switch (menu) {
        case 1:
        case 2:
          backgroundImage = Image.createImage("/mbg.png");
          break;
        case 3:
          if (GameCanvas.sceneId == 7 || GameCanvas.sceneId == 8
              || GameCanvas.sceneId == 4) {
            // nothing
          } else {
            frameTick = 1;
          }
          enterMenu(12);
          break;
      }
    }
    private static void clearBackground() {
      backgroundImage = null;
    }
    /**
     * Renders the title strip for the listed menus, only if it was not rendered yet.
     */
    private static void releaseMenu(int id) {
      switch (id) {
        case 1:
          prepareTitle(0, 0, false);
          break;
        case 2:
          prepareTitle(0, 0, false);
          break;
        case 4:
          prepareTitle(0, 0, false);
          break;
        case 3:
          prepareTitle(0, 0, false);
          break;
      }
    }
    /**
     * Fills registers and flags that the new item's bindings and text read, per menu and item,
     * before bindFlags runs.
     */
    private static void setupMenuRegisters(int menu, int item) {
      switch (menu) {
        case 1:
          switch (item) {
            case 14:
              // For i 1 to 4, registers 53 to 56 get 46 when registers 107 to 110 are zero, and
              // otherwise a fixed value per position.
              for (int i = 1; i <= 4;) {
                int idx = 53 + i - 1;
                if (registers[107 + i - 1] == 0) {
                  registers[idx] = 46;
                } else {
                  switch (i) {
                    case 1:
                      registers[idx] = 14;
                      break;
                    case 2:
                      registers[idx] = 12;
                      break;
                    case 3:
                      registers[idx] = 13;
                      break;
                    case 4:
                      registers[idx] = 11;
                      break;
                  }
                }
                ++i;
              }
              break;
            case 17:
              // Registers 31 to 34 hold their own index while it is below registers[100], and 4
              // after that.
              for (int i = 0; i < 4; ++i) {
                if (i < registers[100]) {
                  registers[31 + i] = i;
                } else {
                  registers[31 + i] = 4;
                }
              }
              break;
            case 18: {
              int i = registers[30];
              int target = registers[103 + i];
              resetMessage();
              formatTime(target, -1, 0, 1);
              break;
            }
          }
          break;
        case 3:
          switch (item) {
            case 2:
              break;

            case 7:
            // Starts the typewriter reveal at the first char and pages one line at a time.
            case 6:
              scrollSpan = 1;
              scrollAccum = 0;
              revealPos = 0;
              break;

            case 12:
              flags[0] = GameCanvas.mode;
              break;
          }
          break;
        case 4:
          switch (GameCanvas.slotIndex) {
            case 1:
              registers[50] = 16;
              break;

            case 2:
              registers[50] = 15;
              break;

            case 3:
              registers[50] = 17;
              break;

            case 4:
              registers[50] = 14;
              break;
          }
          // Slot number is stored 0-based.
          registers[57] = GameCanvas.slotIndex - 1;
          switch (item) {
            case 3:
              if (GameCanvas.stageCleared())
                registers[51] = 0;
              else
                registers[51] = 1;
              break;

            case 6:
              switch (GameCanvas.slotIndex) {
                case 1:
                  registers[52] = 31;
                  break;

                case 2:
                  registers[52] = 30;
                  break;

                case 3:
                  registers[52] = 29;
                  break;

                case 4:
                  registers[52] = 28;
                  break;
              }
              break;
          }
          break;
      }
    }
    /**
     * Runs when an item is left, before the next one is set up; some items save registers, and
     * those that change the language reload text, with menu 1 also re-rendering the title.
     */
    private static void handleMenuAction(int menu, int item) {
      switch (menu) {
        case 3:
          switch (item) {
            case 2:
              saveRegisters();
              break;
          }
          break;
        case 1:
          switch (item) {
            case 5:
              saveRegisters();
              loadLanguageText();
              prepareTitle(0, 0, true);
              break;
          }
          break;
        case 4:
          switch (item) {
            case 5:
              saveRegisters();
              break;
          }
          break;
        case 2:
          switch (item) {
            case 0:
              saveRegisters();
              loadLanguageText();
              break;
          }
          break;
      }
    }
    /**
     * Runs the entry's numbered action for the key bits, per menu; e.g. action 31 applies flags[0]
     * to sound and action 32 applies flags[1] to vibration. Returns bits unchanged.
     */
    private static int applyFlagOps(int menu, int bits, int action) {
      switch (menu) {
        case 1:
          switch (action) {
            case 36:
              if ((bits & 64) != 0) {
                // Each saved game takes 256 bytes; its first byte picks item 2 or 3, and 1 also
                // writes a summary into messageBuf[0].
                int off = 256 * currentSlot();
                switch (GameCanvas.savedGames[off + 0]) {
                  case 1:
                    GameCanvas.writeSummary(messageBuf[0], off);
                    enterMenu(2);
                    break;
                  case 2:
                    enterMenu(3);
                    break;
                }
              }
              break;
            case 32:
              if ((bits & 3) != 0) {
                GameUtil.vibrateEnabled = (flags[1]);
                if (GameUtil.vibrateEnabled == 1)
                  GameUtil.vibrate(1000);
              }
              break;
            case 31:
              if ((bits & 3) != 0) {
                SoundManager.setEnabled(flags[0] == 1);
                if (SoundManager.isEnabled()) {
                  SoundManager.playMidi(0, false);
                } else {
                  SoundManager.stop();
                }
              }
              break;
            case 35:
              if ((bits & 3) != 0)
                GameCanvas.flagB = flags[4] != 0;
              break;
            case 34:
              if ((bits & 3) != 0)
                GameCanvas.fxEnabled = flags[3] != 0;
              break;
          }
          break;
        case 3:
          switch (action) {
            case 36:
              // Scrolls the item list by one when the selection sits on the top row with items
              // above, or on the last row while items remain below.
              if ((bits & 4) != 0 && selectionIndex == 0 && firstItem > 0) {
                scrollItems(-1);
              }
              if ((bits & 8) != 0 && firstItem + selectionIndex < itemTotal
                  && selectionIndex == viewSize - 1) {
                scrollItems(1);
              }
              break;
            case 32:
              if ((bits & 3) != 0) {
                GameUtil.vibrateEnabled = (flags[1]);
                if (GameUtil.vibrateEnabled == 1)
                  GameUtil.vibrate(1000);
              }
              break;
            case 31:
              if ((bits & 3) != 0) {
                SoundManager.setEnabled(flags[0] == 1);
                if (SoundManager.isEnabled()) {
                  SoundManager.play(0, false);
                } else {
                  SoundManager.stop();
                }
              }
              break;
            case 35:
              if ((bits & 3) != 0)
                GameCanvas.flagB = flags[4] != 0;
              break;
            case 34:
              if ((bits & 3) != 0)
                GameCanvas.fxEnabled = flags[3] != 0;
              break;
          }
          break;
        case 4:
          switch (action) {
            case 32:
              if ((bits & 3) != 0) {
                GameUtil.vibrateEnabled = (flags[1]);
                if (GameUtil.vibrateEnabled == 1)
                  GameUtil.vibrate(1000);
              }
              break;
            case 31:
              if ((bits & 3) != 0) {
                SoundManager.setEnabled(flags[0] == 1);
                if (SoundManager.isEnabled()) {
                  SoundManager.play(0, false);
                } else {
                  SoundManager.stop();
                }
              }
              break;
            case 35:
              if ((bits & 3) != 0)
                GameCanvas.flagB = flags[4] != 0;
              break;
            case 34:
              if ((bits & 3) != 0)
                GameCanvas.fxEnabled = flags[3] != 0;
              break;
          }
          break;
      }
      return bits;
    }
    /**
     * Carries out a command number from action kind 6 against GameCanvas, flushing input first.
     */
    private static void dispatchMenuCommand(int menu, int cmd) {
      GameCanvas.flushInput();
      switch (menu) {
        // In menu 1, commands that leave the inner switch by break end with setAction(12): 9, 11
        // when registers[101] is 0, and 12 when affordable with registers[30] not 3. All others
        // return without it.
        case 1:
          switch (cmd) {
            case 1:
              GameCanvas.changeState(6);
              return;
            case 2:
              GameCanvas.continueGame(256 * currentSlot());
              return;
            case 3:
              GameCanvas.prepareEntry(4, false);
              GameCanvas.setValue(GameCanvas.lastValue());
              GameCanvas.setAction(6);
              return;
            case 4:
              GameCanvas.prepareEntry(2, false);
              GameCanvas.setValue(GameCanvas.lastValue());
              GameCanvas.setAction(6);
              return;
            case 5:
              GameCanvas.prepareEntry(1, false);
              GameCanvas.setValue(GameCanvas.lastValue());
              GameCanvas.setAction(6);
              return;
            case 6:
              GameCanvas.prepareEntry(3, false);
              GameCanvas.setValue(GameCanvas.lastValue());
              GameCanvas.setAction(6);
              return;
            case 7:
              GameCanvas.setFlag(0);
              GameCanvas.setAction(13);
              return;
            case 8:
              GameCanvas.setFlag(1);
              GameCanvas.setAction(13);
              return;
            case 9:
              GameCanvas.setFlag(0);
              break;
            case 10:
              if (registers[30] < registers[100]) {
                enterMenu(18);
              }
              return;
            case 11:
              if (registers[101] == 0) {
                GameCanvas.setFlag(0);
                break;
              }
              return;
            case 12:
              if (GameCanvas.canAfford(registers[30])) {
                GameCanvas.setFlag(1);
                if (registers[30] == 3) {
                  GameCanvas.setAction(15);
                  return;
                }
                break;
              }
              return;
            case 13:
              if (registers[102] == 0) {
                enterMenu(13);
              } else {
                enterMenu(16);
              }
              return;
            default:
              return;
          }
          GameCanvas.setAction(12);
          return;
        case 2:
          switch (cmd) {
            case 0:
              GameCanvas.setPhase(1);
              SoundManager.setEnabled(registers[1] == 1);
              break;
          }
          break;
        case 4:
          switch (cmd) {
            case 5:
              GameCanvas.resetFrame();
              GameCanvas.setPhase(8);
              break;
            case 8:
              GameCanvas.setAction(5);
              break;
            case 2:
              GameCanvas.setAction(4);
              GameCanvas.showInfo();
              break;
            case 7:
              GameCanvas.setAction(4);
              GameCanvas.showInfo();
              GameCanvas.showDetail(28);
              break;
            case 3:
              GameCanvas.hideInfo();
              GameCanvas.setAction(5);
              GameCanvas.setPhase(8);
              break;
            case 4:
              if (GameCanvas.countOf(GameCanvas.slotIndex) < 24
                  || !GameCanvas.stageCleared()) {
                if (GameCanvas.stageCleared())
                  GameCanvas.setCount(GameCanvas.slotIndex,
                      GameCanvas.countOf(GameCanvas.slotIndex) + 1);
                GameCanvas.resetFrame();
                GameCanvas.setAction(5);
                GameCanvas.setPhase(8);
              } else {
                GameCanvas.setCount(GameCanvas.slotIndex, 0);
                enterMenu(4);
              }
              break;
            case 6:
              GameCanvas.setCount(GameCanvas.slotIndex, 0);
              GameCanvas.setValue(GameCanvas.lastValue());
              GameCanvas.resetFrame();
              GameCanvas.setAction(5);
              GameCanvas.setPhase(8);
              break;
            case 0:
              GameCanvas.setPhase(8);
              GameCanvas.clearOverlay();
              break;
            case 1:
              GameCanvas.setPhase(4);
          }
          break;
        case 3:
          switch (cmd) {
            case 0:
              GameCanvas.setPhase(8);
              GameCanvas.clearOverlay();
              break;
            case 1:
              GameCanvas.setPhase(4);
              break;
            case 5:
              GameCanvas.setAction(3);
              enterMenu(0);
              GameCanvas.clearOverlay();
              break;
            case 2:
              GameCanvas.openMenu();
              GameCanvas.setAction(3);
              GameCanvas.setPhase(8);
              GameCanvas.clearOverlay();
              break;
            case 3:
              GameCanvas.openSettings();
              break;
            case 4:
              GameCanvas.closeMenu();
              break;
            case 11:
              // Mode 0 becomes 2 and the list refreshes; modes 1 and 2, or modeState 1, open item
              // 8; any other mode does nothing.
              if (registers[24] != 2 && registers[24] != 1
                  && GameCanvas.modeState != 1) {
                if (registers[24] == 0) {
                  registers[24] = 2;
                  refreshMenu();
                }
                break;
              }
              enterMenu(8);
              break;
            case 6:
              if (GameCanvas.modeState == 1)
                registers[24] = 0;
              GameCanvas.topIndex = 0;
              refreshMenu();
              break;
            case 7:
              GameCanvas.topIndex = 0;
              refreshMenu();
              break;
            case 8:
              registers[24] = 0;
              refreshMenu();
              break;
            case 9:
              registers[24] = 1;
              refreshMenu();
              break;
            case 10:
              // The id is read before itemCount is checked; registers[24] then decides between
              // showing detail, picking the item, or recording it and returning to mode 0.
              int itemId = GameCanvas.itemIds[selectionIndex + GameCanvas.topIndex];
              if (GameCanvas.itemCount > 0)
                switch (registers[24]) {
                  case 0:
                    GameCanvas.showDetail(itemId);
                    break;

                  case 1:
                    lastPicked = itemId;
                    GameCanvas.refreshView();
                    break;

                  case 2:
                    registers[24] = 0;
                    lastChosen = itemId;
                    refreshMenu();
                    break;
                }
              break;
          }
          break;
      }
    }
      /**
       * Resets the row counter to the first visible scroll row so event 10 fills rowValues from
       * index 0 on each pass; only menus 1 and 2 draw an image.
       */
      private static void drawBackground(int menu, boolean draw) {

        baseIndex = scrollState[5];
        rowCount = baseIndex;
        switch (menu) {
        case 1:
        case 2:
          if (draw) {
            gfx.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
          }
          break;
        }
      }
    /**
     * Called for each frame before it is drawn; it can move state[0] and state[1], so it must run
     * before drawFrame.
     */
    private static void handleScriptEvent(int menu, int[] state, int event,
        boolean draw) {
      if (event == 10) {
        // The row's y minus 9 becomes a selector target.
        rowValues[rowCount - baseIndex] = state[1] - 9;
        ++rowCount;
      }
      if (event == 30) {
        slideActive = 1;
        // slideFactor 256 shifts nodes 240 pixels left, and 128 shifts them 120.
        slideDx = -240 * slideFactor >> 8;
        slideDy = 0;
      } else if (event == 31) {
        slideActive = 0;
      }
      if (slideActive != 0) {
        state[0] += slideDx;
        state[1] += slideDy;
      }
      switch (menu) {
        case 3:
          switch (event) {
            case 33:
              if (draw) {
                drawScrollBar(state);
              }
              break;
          }
          break;
        case 1:
        case 2:
          switch (event) {
            case 22:
              if (draw) {
                drawSelector(menu);
              }
              break;
          }
          break;
      }
    }
    /**
     * Only menu 3 item 9 adjusts: a step that would pass the last item reverts to fallback. Flag
     * 251 is 0 only at the very top of list and window, and 252 is 0 only when both are at the
     * end.
     */
    private static int clampScroll(int menu, int item, int value, int fallback) {
      switch (menu) {
        case 3:
          switch (item) {
            case 9:
              if (firstItem + viewSize >= itemTotal
                  && firstItem + value >= itemTotal) {
                value = fallback;
              }
              int hiddenRows = ( viewSize - scrollState[7] );
              int firstRow = scrollState[5];
              int shownRows = viewSize;
              if (itemTotal < viewSize) {
                shownRows = itemTotal;
              }
              if (firstItem == 0 && firstRow == 0) {
                flags[251] = 0;
              } else {
                flags[251] = 1;
              }
              if (firstItem + viewSize >= itemTotal && firstRow + hiddenRows >= shownRows) {
                flags[252] = 0;
              } else {
                flags[252] = 1;
              }
              break;
          }
          break;
      }
      return value;
    }
    /**
     * Advances per-menu animation by dt, capped at 2000; returns false for menus without one.
     */
    public static boolean tickAnimation(int menu, int dt) {

        if (dt > 2000) {
            dt = 2000;
        }
        baseIndex = (scrollState[5]);
        switch (menu) {
        case 1:
        case 2:


            // A first tick after a reset snaps to the selected row.
            if (lastIndex == -1) {
                lastIndex = (selectionIndex);
                animY = (rowValues[lastIndex - baseIndex]);
            }
            // A new selection starts a 150-tick slide from the current y.
            if (selectionIndex != lastIndex) {
                lastIndex = (selectionIndex);
                animStartTick = (GameCanvas.tick);
                animEndTick = (GameCanvas.tick + 150);
                animStart = animY;
            }
            if (GameCanvas.tick < animEndTick) {
                animY = (GameCanvas.tick - animStartTick);
                // 436/65536 is about 1/150, so animY moves from animStart to the target row over
                // the 150-tick window. For a 60-pixel move, 75 ticks in gives 75*60*436>>16 = 29.
                animY *= (rowValues[lastIndex - baseIndex] - animStart) * 436;
                animY >>= 16;
                animY += animStart;
                // 655/65536 is about 1/100, so bobOffset flips between 0 and 1 about every 100
                // ticks; e.g. 101 ticks gives 66155>>16 = 1.
                bobOffset = ((GameCanvas.tick - animStartTick) * 655 >> 16 & 1);
            } else {
                animY = (rowValues[lastIndex - baseIndex]);
            }

            return true;
        case 3:




            // In score modes 2 and 3 the reveal advances one char per 50 units of dt.
            if (GameCanvas.scoreMode == 2 || GameCanvas.scoreMode == 3) {
                // Keeps the accumulator at least at the cursor, which paging may have moved
                // forward.
                if (revealPos * 50 > scrollAccum) {
                    scrollAccum = (revealPos * 50);
                }
                scrollAccum += dt;
                // The 1200000 cap keeps scrollAccum*1310 below 2^31.
                if (scrollAccum > 1200000) {
                    scrollAccum = (1200000);
                }
                // e.g. scrollAccum 5000 gives 5000*1310>>16 = 99 chars.
                revealPos = (scrollAccum * 1310 >> 16);
                // Past the laid-out text the accumulator drops back to revealEnd*50, so the reveal
                // does not run ahead.
                if (revealPos > revealEnd) {
                    scrollAccum = (revealEnd * 50);
                }
            }

            return true;
        default:
            return false;
        }
    }
    /**
     * Resets selector timing so the next tick snaps, and may replace the item number for the menu.
     */
    private static int resetMenuState(int menu, int item) {
      int result = item;
      animEndTick = animStartTick = 0;
      lastIndex = -1;
      switch (menu) {
        case 1:
          switch (result) {
            case 0:
              int idx = 256 * currentSlot();
              if (GameCanvas.savedGames[idx + 0] != 0) {
                result = 1;
              }
              break;
          }
          break;
      }
      return result;
    }
    private static void initLayout() {
      selectorX = 27;
      labelX = 41;
      labelY = 83;
      valueX = 65;
      valueY = 266;
    }
    /**
     * Menu 1 uses sprite 1 and menu 2 sprite 0; two fixed runs take frames shifted by bobOffset
     * and a third run is drawn at the animated y.
     */
    private static void drawSelector(int menu) {
      int spriteIndex;
      if (menu == 1) {
        spriteIndex = 1;
      } else {
        spriteIndex = 0;
      }

      GameUtil.drawVerticalTiles(gfx, sprites[spriteIndex][0], spriteInfo[spriteIndex], 12
          + bobOffset, 10 + bobOffset, 14 + bobOffset, labelX, labelY,
          160, spriteKind[spriteIndex]);
      GameUtil.drawHorizontalTiles(gfx, sprites[spriteIndex][0], spriteInfo[spriteIndex], 5
          + bobOffset, 3 + bobOffset, 7 + bobOffset, valueX, valueY, 136,
          spriteKind[spriteIndex]);
      GameUtil.drawHorizontalTiles(gfx, sprites[spriteIndex][0], spriteInfo[spriteIndex], 0,
          1, 2, selectorX, animY, 200, spriteKind[spriteIndex]);
    }
      /**
       * The track is the node height minus 14, starting 7 pixels below the node, and the thumb
       * scales by scrollLine and visibleRows over visibleLines, which must be positive. e.g. track
       * 100, 20 lines, 5 visible and scrollLine 10 give a thumb 25 high at 50. End frames are 14
       * or 12 and 15 or 13 by flags 251 and 252.
       */
      private static void drawScrollBar(int[] state) {
        int h = state[3] - 12 - 2;
        int y = state[1];
        int trackY = y + 6 + 1;
        int barY = trackY + h + 1;
        int thumbY = h * scrollLine / visibleLines + trackY;
        int thumbH = h * visibleRows / visibleLines;
        int barX = state[0] + 1;
        int barW = state[2] - 2;
        GameUtil.drawFrame(gfx, sprites[2][0], spriteInfo[2], (14 - (flags[251] << 1)),
            state[0], y, spriteKind[2]);
        GameUtil.drawFrame(gfx, sprites[2][0], spriteInfo[2], 15 - (flags[252] << 1), state[0],
            barY, spriteKind[2]);
        gfx.setColor(801860);
        gfx.setClip(0, 0, 240, 320);
        gfx.fillRect(barX, trackY, barW, h);
        if (thumbY + thumbH >= trackY + h - 1) {
          thumbH = trackY + h - thumbY;
        }
        gfx.setColor(5807252);
        gfx.fillRect(barX, thumbY, barW, thumbH);
      }
      /**
       * registers[0] doubles as the saved-game slot, with -1 read as slot 0.
       */
      private static int currentSlot() {
        if (registers[0] == -1) {
          return 0;
        }
        return registers[0];
      }
    /**
     * Re-enters item 9 after a list change: registers[27] follows registers[24], the list is
     * rebuilt and the visible labels rewritten. The layout pass runs again with the cache cleared
     * because enterMenu's own pass ran before the labels changed.
     */
    public static void refreshMenu() {
        switch (registers[24]) {
        case 0:
            registers[27] = 2;
            break;
        case 1:
            registers[27] = 1;
            break;
        case 2:
            registers[27] = 2;
            break;
        }

        enterMenu(9);
        GameCanvas.mode2 = false;
        GameCanvas.rebuildList();
        refreshItems();
        lastDrawKey = -1;
        runInitScript();
    }

    /**
     * Writes one message line per visible item, from topIndex for up to viewSize items, starting
     * at byte 1 after resetMessage.
     */
    private static void refreshItems() {
        int first = 1;
        resetMessage();
        for (int i = GameCanvas.topIndex; i < GameCanvas.itemCount
                && i < GameCanvas.topIndex + viewSize; i++) {
            first = writeItem(GameCanvas.getItemType(i),
                    GameCanvas.getItemParam(i), first);
        }

        firstItem = GameCanvas.topIndex;
        itemTotal = GameCanvas.itemCount;
    }

    /**
     * Moves the list window by one item within bounds and rewrites the labels.
     */
    private static void scrollItems(int dir) {
        if (dir < 0) {
            if (GameCanvas.topIndex > 0) {
                GameCanvas.topIndex--;
                refreshItems();
            }
        } else if (dir > 0) {
            if (GameCanvas.topIndex + viewSize < GameCanvas.itemCount) {
                GameCanvas.topIndex++;
                refreshItems();
            }
        }
    }
      /**
       * Appends an 'hh:mm:ss' line, preceded by label line field of text kind and a space unless
       * kind is -1, to messageBuf[0] at pos, returning the next position. Hours above 99 show
       * 99:59:59; e.g. 3723000 ms gives 01:02:03.
       */
      public static int formatTime(int ms, int kind, int field, int pos) {
        int width = 8;
        int labelLen = 0;
        if (kind != -1) {
          labelLen = expandText(GameCanvas.labelBuffer, 0, kind, field);
          // Line length is the 8 time chars plus the label and its space.
          width = 8 + (labelLen + 1);
        }
        int hours = ms / 3600000;
        int rest;
        int minutes = (rest = ms - hours * 1000 * 60 * 60) / 60000;
        int seconds = (rest - minutes * 1000 * 60) / 1000;
        if (hours > 99) {
          hours = 99;
          minutes = 59;
          seconds = 59;
        }
        messageBuf[0][0]++;
        messageBuf[0][pos++] = (byte)(width & 255);
        messageBuf[0][pos++] = (byte)(width >> 8 & 255);
        if (kind != -1) {
          for (int k = 0; k < labelLen; ++k) {
            messageBuf[0][pos++] = (byte)(GameCanvas.labelBuffer[k] & 255);
          }
          messageBuf[0][pos++] = ' ';
        }
        formatNumber(hours, 2, 1);
        for (int k = 0; k < 2; ++k) {
          messageBuf[0][pos++] = (byte)(digitChars[k] & 255);
        }
        messageBuf[0][pos++] = ':';
        formatNumber(minutes, 2, 1);
        for (int k = 0; k < 2; ++k) {
          messageBuf[0][pos++] = (byte)(digitChars[k] & 255);
        }
        messageBuf[0][pos++] = ':';
        formatNumber(seconds, 2, 1);
        for (int k = 0; k < 2; ++k) {
          messageBuf[0][pos++] = (byte)(digitChars[k] & 255);
        }
        return pos;
      }
    /**
     * Appends line param of text type as a new message line at pos, with a 2-byte length, and
     * returns the next position.
     */
    public static int writeItem(int type, int param, int pos) {
        int len;
        len = expandText(GameCanvas.labelBuffer, 0, type, param);
        messageBuf[0][0]++;
        messageBuf[0][pos++] = (byte) (len & 255);
        messageBuf[0][pos++] = (byte) (len >> 8 & 255);
        for (int k = 0; k < len; ++k) {
            messageBuf[0][pos++] = (byte) (GameCanvas.labelBuffer[k] & 255);
        }
        return pos;
    }
    /**
     * Appends an empty message line and returns the next position.
     */
    public static int writeEmpty(int pos) {
        messageBuf[0][0]++;
        messageBuf[0][pos++] = 0;
        messageBuf[0][pos++] = 0;
        return pos;
    }
      public static void writeItemAt(int type, int param) {
        int pos = messageBuf[0][1] & 255 | (messageBuf[0][2] & 255) << 8;
        int len = expandText(GameCanvas.labelBuffer, 0, type, param);
        int start = pos + 3;
        int newLen = len + pos;
        messageBuf[0][0] = 1;
        messageBuf[0][1] = (byte)(newLen & 255);
        messageBuf[0][2] = (byte)(newLen >> 8 & 255);
        for (int k = 0; k < len; ++k) {
          messageBuf[0][start++] = (byte)(GameCanvas.labelBuffer[k] & 255);
        }
      }
      public static void appendChar(char ch) {
        int pos;
        int at = (pos = (messageBuf[0][1] & 255 | (messageBuf[0][2] & 255) << 8)) + 3;
        messageBuf[0][0] = 1;
        messageBuf[0][at] = (byte)(ch & 255);
        ++pos;
        messageBuf[0][1] = (byte)(pos & 255);
        messageBuf[0][2] = (byte)(pos >> 8 & 255);
      }
      /**
       * Zero lines and a zero-length first line, so appends start from empty.
       */
      public static void resetMessage() {
        messageBuf[0][0] = 0;
        messageBuf[0][1] = 0;
        messageBuf[0][2] = 0;
      }
      /**
       * Defaults kept when no saved record loads: register 0 unset at -1, register 1 at 0,
       * registers 2 to 4 at 1.
       */
      private static void initRegisters() {
        registers[0] = -1;
        registers[1] = 0;
        registers[2] = 1;
        registers[3] = 1;
        registers[4] = 1;
      }
}
