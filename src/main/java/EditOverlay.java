/**
 * Edit-mode highlight layered over a layout: as type 5 it skips the colour, text and tint work in
 * computeLayout and beginFrame, and its draw() paints a translucent pink rectangle over the
 * drawing area, but only while the editor is active.
 */
final class EditOverlay extends Control {

  //-------------------------------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------------------------------

  EditOverlay(DoMidi parent, MidiLayout currentParentLayout) {
    super(parent);
    parentLayout = currentParentLayout;
    index = parentLayout.controls.size();
    type = 5;
  }


  //-------------------------------------------------------------------------------------------------
  // Core interface
  //-------------------------------------------------------------------------------------------------

  @Override
  public final void draw() {
    if (!isInsideGrid) return;
    super.beginFrame();
    // Only in edit mode do we then draw this transparent pink overlay over everything else
    if (sketch.editor.isActive()) {
      pgControl.noStroke();
      pgControl.fill(0xFFFF1493, 80);
      pgControl.rect(calcX, calcY, calcW, calcH);
    }
    super.endFrame();
  }

}
