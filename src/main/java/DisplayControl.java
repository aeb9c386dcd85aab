/**
 * Type 2 display showing the text of incoming system exclusive messages. Its MIDI number is the
 * device number; it has no channel and takes no input.
 */
final class DisplayControl extends Control {

  //-------------------------------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------------------------------

  DisplayControl(DoMidi parent, MidiLayout currentParentLayout) {
    super(parent);
    parentLayout = currentParentLayout;
    index = parentLayout.controls.size();
    type = 2;
    midiType = 2;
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
      if (stHideBackColor == 1) {
        pgControl.noFill();
      } else {
        pgControl.fill(calcCurrentColorBack);
      }
      pgControl.rect(calcX, calcY, calcW, calcH, calcCornerTL, calcCornerTR, calcCornerBR, calcCornerBL);
    }

    // Draw label - the last received text, already split into two lines when it had 32 characters
    pgControl.fill(calcCurrentColorFront);
    pgControl.text(calcLabel, calcX + calcTextShiftX, calcY + calcTextShiftY, calcW + calcTextShiftW, calcH + calcTextShiftH);

    super.endFrame();
  }

}
