import processing.core.PApplet;
import processing.core.PConstants;

/**
 * Type 6 rotary sending controller changes. Its value is drawn as an arc on a ring, clockwise from
 * the top: value 0 at -90 degrees up to value 127 at 270 degrees.
 */
final class RotaryControl extends Control {

  //-------------------------------------------------------------------------------------------------
  // Class constants
  //-------------------------------------------------------------------------------------------------

  // Arc modes for stRotaryType 0 = arc, 1 = chord, 2 = pie
  private static final int[] ARC_MODES = {PConstants.OPEN, PConstants.CHORD, PConstants.PIE};


  //-------------------------------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------------------------------

  RotaryControl(DoMidi parent, MidiLayout currentParentLayout) {
    super(parent);
    parentLayout = currentParentLayout;
    index = parentLayout.controls.size();
    type = 6;
    midiType = 0;
    setLabel(parent.getText(9), true);
  }


  //-------------------------------------------------------------------------------------------------
  // Core interface
  //-------------------------------------------------------------------------------------------------

  @Override
  public final void draw() {
    if (!isInsideGrid) return;
    super.beginFrame();

    float centerX = calcX + calcW / 2;
    float centerY = calcY + calcH / 2;
    float diameter = Math.min(calcW, calcH);

    // A slot width below 1 falls back to 10% of the diameter. The ring is drawn inside the
    // diameter, so neither the slot nor the wider button stroke sticks out of the box.
    float slotWidth = (stSlotWidth < 1 ? 10 : stSlotWidth) / 100f * diameter;
    float buttonWidth = stRotaryButtonWidth / 100f * slotWidth;
    float ring = Math.max(1, diameter - Math.max(slotWidth, buttonWidth));

    float start = PApplet.radians(-90);
    float angle = PApplet.radians(-90 + value / 127f * 360);

    // Draw slot
    pgControl.noFill();
    pgControl.stroke(stColorSlot);
    pgControl.strokeWeight(slotWidth);
    pgControl.circle(centerX, centerY, ring);

    // Draw value arc - "arc" is a stroke along the slot, chord and pie are filled shapes
    if (value > 0) {
      int mode = ARC_MODES[DoMidi.rangeVal(stRotaryType, 0, ARC_MODES.length - 1)];
      if (mode == PConstants.OPEN) {
        pgControl.stroke(calcCurrentColorBack);
      } else {
        pgControl.noStroke();
        pgControl.fill(calcCurrentColorBack);
      }
      pgControl.arc(centerX, centerY, ring, ring, start, angle, mode);
    }

    // Draw button - a short arc of stRotaryButtonRadius degrees centred on the value angle
    float half = PApplet.radians(stRotaryButtonRadius) / 2;
    pgControl.noFill();
    pgControl.stroke(calcCurrentColorFront);
    pgControl.strokeWeight(buttonWidth);
    pgControl.arc(centerX, centerY, ring, ring, angle - half, angle + half, PConstants.OPEN);

    // Draw label
    pgControl.fill(calcCurrentColorFront);
    pgControl.text(sketch.makeControllerLabel(this), calcX + calcTextShiftX, calcY + calcTextShiftY, calcW + calcTextShiftW, calcH + calcTextShiftH);

    super.endFrame();
  }


  //-------------------------------------------------------------------------------------------------
  // Instant trigger interface
  //-------------------------------------------------------------------------------------------------

  @Override
  public final void onPress() {
    setActive(true);
    onTouch(true);
  }


  @Override
  public final void onTouch(boolean touched) {
    if (!touched) return;
    // getAngle runs from -90 at the top clockwise to 270, which maps onto 0..127.
    float degrees = DoMidi.getAngle(posX + calcX + calcW / 2, posY + calcY + calcH / 2, sketch.mouseX, sketch.mouseY);
    onKey(Math.round((degrees + 90) / 360 * 127), true);
  }


  @Override
  public final void onRelease() {
    setActive(false);
  }


  @Override
  public final void onKey(int newValue, boolean send) {
    newValue = DoMidi.rangeVal(newValue, 0, 127);
    if (newValue == value) return;
    value = newValue;
    render = true;
    if (send) {
      sketch.midiBus.sendControllerChange(midiChannel, midiNumber, value);
    }
  }


  //-------------------------------------------------------------------------------------------------
  // Text input interface
  //-------------------------------------------------------------------------------------------------

  @Override
  public final void onTextInput(String name) {
    // Background image (key 5); beginFrame draws it into the cached background.
    stImageBackground = name;
    piImageBackground = sketch.getImage(name, IMAGE_MAX_FILESIZE);
    renderBack = true;
    render = true;
  }

}
