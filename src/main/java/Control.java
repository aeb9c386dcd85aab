/*
 * Base class for the controls of a MidiLayout: it holds each control's style settings, pixel
 * rectangle, MIDI address and state, plus values derived from them. computeLayout turns style and
 * rectangle into the calc fields (drawing area, corners, colours, font size, show state). A
 * subclass draw() then calls beginFrame, paints its content into its own pgControl buffer and
 * calls endFrame, which draws the buffer onto the sketch at posX, posY with a tint chosen from the
 * show state. beginFrame caches the background in piBack and rebuilds it only while renderBack is
 * set. Setters set render when something visible changes, and endFrame clears it.
 */
import processing.core.PConstants;
import processing.core.PGraphics;
import processing.core.PImage;

class Control {

  //-------------------------------------------------------------------------------------------------
  // Class constants
  //-------------------------------------------------------------------------------------------------

  static final int IMAGE_MAX_FILESIZE = 256000;


  //-------------------------------------------------------------------------------------------------
  // Class variables
  //-------------------------------------------------------------------------------------------------

  MidiLayout parentLayout;

  /**
   * Subclass constructors set this to the layout's control count at construction time; -1 until
   * then.
   */
  int index;
  /**
   * The code branches on this number: 5 skips colours, text and tint; 3 and 6 change border space
   * and corner bend; 0, 1 and 3 look for an active image; 5 and 6 ignore idle images.
   */
  int type;
  String label;
  String labelExtra;
  /**
   * While true, beginFrame swaps the back and front colours.
   */
  boolean isActive;
  boolean isEdited;
  boolean isDisabled;
  /**
   * Kept in step with calcLabelExtra, which starts empty, hence the initial true.
   */
  boolean isLabelExtraEmpty;
  /**
   * Subclass draw() methods return at once when this is false.
   */
  boolean isInsideGrid;
  /**
   * In edit mode a yellow marker is drawn in the top-left corner while this is set.
   */
  boolean isMidiDouble;

  /**
   * -1 means no MIDI address; otherwise it indexes parentLayout.midiRangeMax in setMidiAddress.
   */
  int midiType;
  int midiChannel;
  int midiNumber;
  /**
   * 0 means no trigger; a value n shows the control only while bit n - 1 of sketch.triggerMask is
   * set.
   */
  int showStateTrigger;
  /**
   * Copied into calcShowState while the trigger bit is clear.
   */
  int showStateTriggerHideMode;
  int specialFunction;
  String specialCommand;
  int value;
  int oldValue;

  /**
   * Bit 2 makes isUntouchable return true.
   */
  int options;

  int gridX;  // Relative to grid
  int gridY;  // Relative to grid
  /**
   * posX, posY, posW and posH are the control's pixel rectangle on the sketch, used for hit tests,
   * background cut-outs and blitting.
   */
  int posX;
  int posY;
  int posW;
  int posH;
  /**
   * Percent of the cell (after margins) that the drawing area fills.
   */
  int sizeX;
  int sizeY;
  int spanX;
  int spanY;

  PImage piBack;  // Cached background of the control
  /**
   * Buffer each frame is painted into before being drawn onto the sketch.
   */
  PGraphics pgControl;
  /**
   * While true, the next beginFrame repaints the background and refreshes piBack.
   */
  boolean renderBack;
  /**
   * Set whenever something visible changes; endFrame clears it.
   */
  boolean render;

  String stFont;
  int stBorder;
  int stBorderColor;
  int stColorBack;
  int stColorFront;
  int stColorSlot;
  int stCorners;
  int stCornerBend;
  int stFontSize;
  int stFontHeight;
  int stFontHShift;
  int stFontVShift;
  int stHideBackColor;
  int stOrientation;
  int stShowValue;
  int stRotaryType;
  int stRotaryButtonRadius;
  int stRotaryButtonWidth;
  int stSliderButtonHeight;
  int stSliderButtonWidth;
  int stSlotWidth;
  int stSlotHeight;
  int stTextPosition;
  String stImageIdle;
  PImage piImageIdle;
  PImage piImageActive;
  String stImageBackground;
  PImage piImageBackground;

  /**
   * The calc fields are derived by computeLayout and beginFrame, never set directly from a layout.
   */
  float calcX;
  float calcY;
  float calcW;
  float calcH;
  float calcCornerBend;
  float calcCornerTL;
  float calcCornerTR;
  float calcCornerBR;
  float calcCornerBL;

  float calcFontSize;
  float calcFontHeight;
  float calcTextShiftX;
  float calcTextShiftY;
  float calcTextShiftW;
  float calcTextShiftH;
  int calcShowState;  // 2 = shown, 0 = greyed out, otherwise hidden
  int calcColorBack;
  int calcColorFront;
  int calcColorBorder;
  int calcCurrentColorBack;
  int calcCurrentColorFront;
  /**
   * 255 draws fully, 120 greyed out, 0 skips drawing.
   */
  int calcTint;

  String calcLabel;
  String calcLabelExtra;

  final DoMidi sketch;

  //-------------------------------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------------------------------

  Control(DoMidi parent) {
    // Fields backed by a layout attribute take its default, the rest get fixed starting values;
    // parentLayout stays null, so a subclass must set it before computeLayout, beginFrame or
    // setMidiAddress run.
    sketch = parent;
    index = -1;
    type = LayoutAttribute.TYPE.defaultValue;
    label = LayoutAttribute.LBL.defaultText;
    labelExtra = LayoutAttribute.LBE.defaultText;
    isActive = false;
    isEdited = false;
    isDisabled = false;
    isLabelExtraEmpty = true;
    isInsideGrid = true;
    isMidiDouble = false;
    midiType = -1;
    midiChannel = LayoutAttribute.MCH.defaultValue;
    midiNumber = LayoutAttribute.MNR.defaultValue;
    showStateTrigger = LayoutAttribute.SST.defaultValue;
    showStateTriggerHideMode = LayoutAttribute.SSH.defaultValue;
    specialFunction = LayoutAttribute.SFN.defaultValue;
    specialCommand = LayoutAttribute.SCM.defaultText;
    value = 0;
    oldValue = 0;
    options = LayoutAttribute.OPT.defaultValue;
    gridX = -1;
    gridY = -1;
    posX = -1;
    posY = -1;
    posW = 100;
    posH = 100;
    sizeX = LayoutAttribute.SZX.defaultValue;
    sizeY = LayoutAttribute.SZY.defaultValue;
    spanX = LayoutAttribute.SPX.defaultValue;
    spanY = LayoutAttribute.SPY.defaultValue;
    piBack = null;
    // 1 by 1 placeholder buffer.
    pgControl = parent.createGraphics(1, 1);
    // True so the first beginFrame builds the background cache.
    renderBack = true;
    render = true;
    stFont = LayoutAttribute.FNT.defaultText;
    stBorder = LayoutAttribute.BRD.defaultValue;
    stBorderColor = LayoutAttribute.BDC.defaultValue;
    stColorBack = LayoutAttribute.BGC.defaultValue;
    stColorFront = LayoutAttribute.FRC.defaultValue;
    stColorSlot = LayoutAttribute.EXC.defaultValue;
    stCorners = LayoutAttribute.CRS.defaultValue;
    stCornerBend = LayoutAttribute.CRN.defaultValue;
    stFontSize = LayoutAttribute.FSZ.defaultValue;
    stFontHeight = LayoutAttribute.FHT.defaultValue;
    stFontHShift = LayoutAttribute.FSH.defaultValue;
    stFontVShift = LayoutAttribute.FST.defaultValue;
    stHideBackColor = LayoutAttribute.HBC.defaultValue;
    stOrientation = LayoutAttribute.ORI.defaultValue;
    stShowValue = LayoutAttribute.SSV.defaultValue;
    stRotaryType = LayoutAttribute.RTP.defaultValue;
    stRotaryButtonRadius = LayoutAttribute.RBR.defaultValue;
    stRotaryButtonWidth = LayoutAttribute.RBW.defaultValue;
    stSliderButtonHeight = LayoutAttribute.SBH.defaultValue;
    stSliderButtonWidth = LayoutAttribute.SBW.defaultValue;
    stSlotWidth = LayoutAttribute.SWD.defaultValue;
    stSlotHeight = LayoutAttribute.SHT.defaultValue;
    stTextPosition = LayoutAttribute.TPS.defaultValue;
    stImageIdle = LayoutAttribute.IMG.defaultText;
    stImageBackground = LayoutAttribute.IMB.defaultText;
    calcLabel = "";
    calcLabelExtra = "";
  }


  //-------------------------------------------------------------------------------------------------
  // Core calculations
  //-------------------------------------------------------------------------------------------------


  public final void beginFrame() {

    // Colors
    if (isActive) {
      // An active control draws with inverted colours: the front colour becomes the fill and the
      // back colour the text.
      calcCurrentColorBack = calcColorFront;
      calcCurrentColorFront = calcColorBack;
    } else {
      calcCurrentColorBack = calcColorBack;
      calcCurrentColorFront = calcColorFront;
    }

    // Opened here and closed only in endFrame, including when beginFrame returns early, so every
    // beginFrame needs a matching endFrame.
    pgControl.beginDraw();

    // Reuse the cached background, or render it once and cache it
    if (renderBack == false && piBack != null) {
      pgControl.image(piBack, 0, 0);
    } else {
      // Without a layout image the buffer is filled with the layout colour; with one, the region
      // posX, posY, posW, posH is cut out, so the control shows the part of the background behind
      // it.
      if (parentLayout.scaledBackgroundImage == null) {
        pgControl.background(parentLayout.backgroundColor);
      } else {
        pgControl.image(parentLayout.scaledBackgroundImage.get(posX, posY, posW, posH), 0, 0);
      }
      if (piImageBackground != null) {
        pgControl.image(piImageBackground, calcX, calcY, calcW, calcH);
      }
      // Snapshot taken before edit marks and content, so later frames start from the bare
      // background.
      piBack = pgControl.get();
      renderBack = false;
    }

    // Edit mode overlay - shows control selected, and adds a circle if MIDI note is double-assigned
    if (sketch.editor.isActive()) {

      // Selected
      if (isEdited) {
        // Pink frame around the whole buffer marks the control being edited.
        pgControl.stroke(0xFFFF1493);
        pgControl.strokeWeight(10);
        pgControl.noFill();
        pgControl.rect(0, 0, posW, posH);
      }

      // MIDI note double-assignment
      if (isMidiDouble) {
        pgControl.stroke(0xFF000000);
        pgControl.strokeWeight(1);
        pgControl.fill(0xFFFFFF00);
        // Diameter 18 centred on the buffer's corner, so only a quarter circle of radius 9 shows.
        pgControl.circle(0, 0, 18);
      }

      // Controls near the top of a fixed window need another redraw
      if (sketch.settings.fixedWindow && posY < 25) {
        sketch.redrawNeeded = true;
      }

    }

    // Shortcut exit - overlays don't get affected by tint
    if (type == 5) return;

    // Shown controls and any control in edit mode draw at full opacity. For the others the bare
    // background is first drawn opaque onto the sketch, so a hidden control leaves just its
    // background and a greyed one fades only its content over it.
    if (calcShowState == 2 || sketch.editor.isActive()) {
      calcTint = 255;
    } else {
      // Draw the background onto the sketch, then continue drawing into pgControl
      pgControl.endDraw();
      sketch.image(pgControl, posX, posY);
      pgControl.beginDraw();

      if (calcShowState != 0) {
        // Hidden
        calcTint = 0;
        // Skips border and font setup; the subclass still paints, but endFrame draws nothing with
        // tint 0.
        return;
      } else {
        // calcShowState == 0, shown but greyed out
        calcTint = 120;
      }
    }

    if (stBorder == 0) {
      // Handles border - 0 = no border
      pgControl.noStroke();
    } else {
      pgControl.strokeWeight(stBorder);
      pgControl.stroke(calcColorBorder);
    }

    // Text settings
    // calcFontSize can be less than 0 on certain conditions eg. when width is near zero for a button
    if (calcFontSize > 0) {
      // Skipped when the size is 0 or less, leaving the previous font settings in the buffer.
      pgControl.textFont(sketch.getFont(stFont), calcFontSize);
      pgControl.textLeading(calcFontHeight);
      pgControl.textAlign(DoMidi.textAlignH[stTextPosition], DoMidi.textAlignV[stTextPosition]);
      // Shifts are percent of the font size: stFontHShift 10 with calcFontSize 20 gives 2 pixels.
      calcTextShiftX = stFontHShift / 100f * calcFontSize;
      calcTextShiftY = stFontVShift / 100f * calcFontSize;
      // Vertically centered text is shifted up based on textAscent()
      if (DoMidi.textAlignV[stTextPosition] == PConstants.CENTER) calcTextShiftY +=  -0.35f * pgControl.textAscent();
      // The text box shrinks by the shift so it doesn't run past the far edge; right-aligned text
      // keeps its width and bottom-aligned text its height.
      calcTextShiftW = DoMidi.textAlignH[stTextPosition] == PConstants.RIGHT ? 0 : -calcTextShiftX;
      calcTextShiftH = DoMidi.textAlignV[stTextPosition] == PConstants.BOTTOM ? 0 : -calcTextShiftY;
    }
  }


  public final void endFrame() {
    // Closes the buffer opened in beginFrame.
    pgControl.endDraw();

    // Draw the finished control onto the sketch
    if (calcTint == 255 || sketch.editor.isActive()) {
      // In edit mode the buffer is drawn at full opacity whatever calcTint holds.
      sketch.image(pgControl, posX, posY);
    } else if (calcTint > 0) {
      // Tint alpha 120 fades greyed controls; with tint 0 neither branch draws.
      sketch.tint(255, calcTint);
      sketch.image(pgControl, posX, posY);
      sketch.noTint();
    }

    render = false;

    // While the splash is shown, draw its box again over the control
    if (sketch.showSplash) {
      sketch.redrawSplashBox = true;
    }
  }


  public void loadImages() {
    PImage piNew;
    boolean loadImages = false;

    // Changes are found by comparing the reference getImage returns with the current one, so only
    // a different result reloads the active image.
    if ((piNew = sketch.getImage(stImageIdle, IMAGE_MAX_FILESIZE)) != piImageIdle) {
      piImageIdle = piNew;
      loadImages = true;
      if (piImageIdle == null) {
        // With no idle image, no active image is kept either.
        piImageActive = null;
      } else {
        // Other types keep whatever active image they had. The name needs at least four characters
        // or substring throws; "pad.png" becomes "padOn.png".
        if (DoMidi.or(type, 0, 1, 3)) {
          // Active image: same file name with "On" before the 4-character extension
          String stImageActive =
            stImageIdle.substring(0, stImageIdle.length() - 4) +
            "On" +
            stImageIdle.substring(stImageIdle.length() - 4);
          piImageActive = sketch.getImage(stImageActive, IMAGE_MAX_FILESIZE);
        }
      }
    }
    // A new image only marks the control for redrawing; the background cache is not touched.
    if (loadImages) render = true;
  }


  //-------------------------------------------------------------------------------------------------
  // General behaviour and methods
  //-------------------------------------------------------------------------------------------------

  public void draw() {}  // Overridden


  public final boolean contains(int cursorX, int cursorY) {
    // Edges count as inside: posX 10 and posW 100 accept x from 10 to 110, which is 101 pixels.
    if (cursorX < posX || cursorX > posX + posW || cursorY < posY || cursorY > posY + posH) return false;
    return true;
  }

  public void onPress() {  // Overridden

  }

  public void setActiveLater(boolean active) { // Overridden
  }

  public void onRelease() {  // Overridden
  }

  public void onTouch(boolean touched) {  // Overridden
  }

  public void sendNote() {  // Overridden
  }

  public void onKey(int code, boolean pressed) {  // Overridden
  }

  public void onTextInput(String input) {  // Overridden
  }

  public final boolean isUntouchable() {
    // Tests bit 2 of options through DoMidi.matchBit.
    return DoMidi.matchBit(options, 2);
  }

  public final void setActive(boolean isNew) {
    // Returning early on no change keeps render from being set needlessly.
    if (isActive == isNew) return;
    isActive = isNew;
    render = true;
  }

  public final void setEdited(boolean isNew) {
    if (isEdited == isNew) return;
    isEdited = isNew;
    render = true;
  }

  public final void setImageIdle(String stNew) {
    // Types 5 and 6 ignore idle images.
    if (DoMidi.or(type, 5, 6)) return;
    if (stImageIdle.equals(stNew)) return;
    stImageIdle = stNew;
    loadImages();
  }

  public final void setLabel(String stNew, boolean symbolMode) {
    if (label.equals(stNew)) return;
    label = stNew;
    // The early return compares only the raw label, so repeating the same label with a different
    // symbolMode leaves calcLabel as it was.
    calcLabel = symbolMode ? sketch.getTextWithSymbols(label) : label;
    render = true;
  }

  public final void setLabelText(String stNew) {
    // Always converts symbols.
    setLabel(stNew, true);
  }

  public void setLabelExtra(String stNew) {
    if (labelExtra.equals(stNew)) return;
    labelExtra = stNew;
    // The extra label always goes through symbol conversion, unlike setLabel.
    calcLabelExtra = sketch.getTextWithSymbols(labelExtra);
    isLabelExtraEmpty = calcLabelExtra.isEmpty();
    render = true;
  }

  public final void setMidiAddress(boolean useLayout, int chanUser, int addressUser) {
    if (midiType == -1) return;  // Controls without a MIDI type are skipped
    if (useLayout) {
      // The layout value packs channel and number as channel * 128 + number: 300 gives channel 2,
      // number 44.
      midiChannel = parentLayout.midiRangeMax[midiType] / 128;
      midiNumber = parentLayout.midiRangeMax[midiType] % 128;
    } else {
      midiChannel = chanUser;
      midiNumber = addressUser;
    }
    // The layout is told after every address change.
    parentLayout.registerControl(this);
  }

  public void computeLayout() {

    // Leave room for the border, but not for image controls and types 3 and 6
    float borderSpace = stBorder;
    // Image controls and types 3 and 6 use the full area; others shrink by the border width.
    if (piImageIdle != null || DoMidi.or(type, 3, 6)) {
      borderSpace = 0;
    }

    // Determine calc X and Y position within control by size %
    calcW = ((float) (posW - parentLayout.cellMarginX)) * sizeX / 100 - borderSpace;
    // Width and height each take the cell size minus the layout margin, scaled by sizeX or sizeY
    // percent, minus the border space: posH 100, cellMarginY 10, sizeY 80 and stBorder 2 give 90 *
    // 80 / 100 - 2 = 70.
    calcH = ((float) (posH - parentLayout.cellMarginY)) * sizeY / 100 - borderSpace;
    // Centres the drawing area in the buffer: posW 100 with calcW 70 gives calcX 15.
    calcX = (posW - calcW) / 2;
    calcY = (posH - calcH) / 2;

    // Shortcut exit for overlay
    if (type == 5) return;

    // Grab colors
    calcColorBack = sketch.alpha(stColorBack) == 0 ? 0xFFFFFF : stColorBack;
    calcColorFront = sketch.alpha(stColorFront) == 0 ? 0xFFFFFF : stColorFront;
    // stBorderColor 0 borrows the back colour, any other value the front colour, taken from the
    // raw style values.
    calcColorBorder = stBorderColor == 0 ? stColorBack : stColorFront;

    // Corner bend
    float dimensionForCornerBend = calcH;
    // Sliders base corners and font size on the button rather than the whole area: with
    // orientation 0 and vertically centred text that is stSliderButtonHeight percent of calcH,
    // otherwise half of calcW; other orientations mirror this.
    if (type == 3) {
      if (stOrientation == 0) {
        dimensionForCornerBend = (DoMidi.textAlignV[stTextPosition] == PConstants.CENTER) ? calcH * stSliderButtonHeight / 100 : calcW / 2;
      } else {
        dimensionForCornerBend = (DoMidi.textAlignH[stTextPosition] == PConstants.CENTER) ? calcW * stSliderButtonHeight / 100 : calcH / 2;
      }
    } else if (type == 6) {
      // Type 6 uses the shorter side.
      dimensionForCornerBend = Math.min(calcH, calcW);
    }
    // stCornerBend is percent of half the smaller of calcW and the base: bend 50 with both at 70
    // gives radius 17.5, and bend 100 fully rounds the ends.
    calcCornerBend = (float) stCornerBend / 100 * Math.min(calcW, dimensionForCornerBend) / 2;
    // Bits 0 to 3 of stCorners select top-left, top-right, bottom-right and bottom-left, each
    // scaling the shared bend through DoMidi.getBit.
    calcCornerTL = calcCornerBend * DoMidi.getBit(stCorners, 0);
    calcCornerTR = calcCornerBend * DoMidi.getBit(stCorners, 1);
    calcCornerBR = calcCornerBend * DoMidi.getBit(stCorners, 2);
    calcCornerBL = calcCornerBend * DoMidi.getBit(stCorners, 3);

    // Text
    calcFontSize = (float) stFontSize / 100 * dimensionForCornerBend;
    // Font size is percent of the same base, and line height percent of font size: stFontSize 40
    // on a base of 70 gives 28, and stFontHeight 100 then gives 28 too.
    calcFontHeight = stFontHeight / 100f * calcFontSize;

    // Show state of controls
    if (parentLayout.layoutType != 3 && showStateTrigger > 0) {
      if (DoMidi.isBit(sketch.triggerMask, showStateTrigger - 1)) {  // Minus 1 as trigger 0 means always shown
        calcShowState = 2;
      } else {
        // Hide mode 0 greys the control, any value other than 2 hides it.
        calcShowState = showStateTriggerHideMode;
        // Deactivate control when hidden
        isActive = false;
        // Greyed or hidden controls lose their active state and value; render is not set here.
        value = 0;
      }
    } else {
      // Layout type 3 and controls without a trigger ignore triggers and are greyed only when
      // disabled.
      calcShowState = isDisabled ? 0 : 2;
    }

    // Controls with special function 2 are greyed out while layout 3 is missing
    if (specialFunction == 2) {
      // A show state of 1 stays hidden; any other state becomes greyed.
      if (sketch.layouts[3] == null && calcShowState != 1) {
        calcShowState = 0;
      }
    }

  }


}
