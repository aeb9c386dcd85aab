/**
 * Static text label (type 4) with no MIDI type: the constructor replaces the base defaults with a
 * dark panel, light text, a one-pixel border, square corners and a wide span, and draw() paints
 * either the idle image or a rounded rectangle, then the label, between beginFrame and endFrame.
 */
final class LabelPanel extends Control {

  //-------------------------------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------------------------------

  LabelPanel(DoMidi parent, MidiLayout currentParentLayout) {
    super(parent);
    parentLayout = currentParentLayout;
    index = parentLayout.controls.size();
    type = 4;
    // These overrides must follow super(parent), which sets the defaults.
    sizeX = 90;
    sizeY = 60;
    spanX = 8;
    stBorder = 1;
    stColorBack = 0xFF1D1B1A;
    stColorFront = 0xFFDDCCAA;
    stCornerBend = 0;
    stFont = DoMidi.fontFamilies[1];
    stFontSize = 39;
    stFontHeight = 100;
    // Label text comes from the sketch's text for key 4, with symbols converted.
    setLabel(parent.getText(type), true);
  }


  //-------------------------------------------------------------------------------------------------
  // Core interface
  //-------------------------------------------------------------------------------------------------

  @Override
  public final void draw() {
    if (!isInsideGrid) return;
    super.beginFrame();

    // Draw background
    if (piImageIdle != null) {
      pgControl.image(piImageIdle, calcX, calcY, calcW, calcH);
    } else {
      pgControl.fill(calcColorBack);
      pgControl.rect(calcX, calcY, calcW, calcH, calcCornerTL, calcCornerTR, calcCornerBR, calcCornerBL);
    }

    // Draw label
    pgControl.fill(calcColorFront);
    pgControl.text(calcLabel, calcX + calcTextShiftX, calcY + calcTextShiftY, calcW + calcTextShiftW, calcH + calcTextShiftH);

    super.endFrame();
  }

}
