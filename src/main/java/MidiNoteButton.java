/**
 * MIDI note button: type 1 flashes briefly on each press, any other type toggles. onPress starts
 * the flash or flips isActive; sendNote sends note-on for type 1 and note-on or note-off by state
 * otherwise. draw() blends colours over the flash frames and keeps render set until the flash
 * ends.
 */
final class MidiNoteButton extends Control {

  //-------------------------------------------------------------------------------------------------
  // Class variables
  //-------------------------------------------------------------------------------------------------

  private int flashCountdown = -1;
  /**
   * Frame number after which a flash is cut short; flashCountdown -1 means no flash.
   */
  private int flashUntilFrame = -1;
  private String currentLabel;


  //-------------------------------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------------------------------

  MidiNoteButton(DoMidi parent, MidiLayout currentParentLayout, int controlType) {
    super(parent);
    parentLayout = currentParentLayout;
    index = parentLayout.controls.size();
    type = controlType;
    midiType = 1;
    // Type 0 takes text key 3, any other type key 5.
    setLabel(parent.getText(type == 0 ? 3 : 5), true);
  }


  //-------------------------------------------------------------------------------------------------
  // Core interface
  //-------------------------------------------------------------------------------------------------

  @Override
  public final void draw() {
    if (!isInsideGrid) return;
    super.beginFrame();

    // Draw visual feedback on button press
    if (flashCountdown >= 0) {
      // If drawing fell behind past the cap, the countdown jumps to 0 so the flash ends on this
      // step.
      if (sketch.frameCount > flashUntilFrame) {
        flashCountdown = 0;
      } else if (flashCountdown > 0) {
        // The mix starts at 1 (colors fully swapped) and falls by 1/flashFrames per frame. For
        // example, with flashFrames 3 it runs 3/3, 2/3, 1/3.
        calcCurrentColorBack = sketch.lerpColor(calcColorBack, calcColorFront, (float) flashCountdown / DoMidi.flashFrames);
        calcCurrentColorFront = sketch.lerpColor(calcColorFront, calcColorBack, (float) flashCountdown / DoMidi.flashFrames);
      }
      // Once at 0 the button draws plain colours once, then falls to -1, which ends the flash.
      flashCountdown--;
    }

    // Draw background
    if (piImageIdle != null) {
      // The active image shows while active or flashing, falling back to the idle image when there
      // is none.
      pgControl.image(isActive == true || flashCountdown > 0 ? (piImageActive != null ? piImageActive : piImageIdle) : piImageIdle, calcX, calcY, calcW, calcH);
    } else {
      if (stHideBackColor == 1) {
        pgControl.noFill();
      } else {
        pgControl.fill(calcCurrentColorBack);
      }
      pgControl.rect(calcX, calcY, calcW, calcH, calcCornerTL, calcCornerTR, calcCornerBR, calcCornerBL);
    }

    // Draw label
    if (isLabelExtraEmpty || isActive == false) {
      // The extra label replaces the main one only while active and non-empty.
      currentLabel = calcLabel;
    } else {
      currentLabel = calcLabelExtra;
    }
    pgControl.fill(calcCurrentColorFront);
    pgControl.text(currentLabel, calcX + calcTextShiftX, calcY + calcTextShiftY, calcW + calcTextShiftW, calcH + calcTextShiftH);

    super.endFrame();
    // Overrides endFrame's reset so the button keeps being marked while a flash runs.
    render = flashCountdown >= 0;
  }


  //-------------------------------------------------------------------------------------------------
  // Instant trigger interface
  //-------------------------------------------------------------------------------------------------

  @Override
  public final void onPress() {
    if (type == 1) {
      // Flash steps: flashFrames 3 draws mixes 3/3, 2/3 and 1/3, then one plain frame.
      flashCountdown = DoMidi.flashFrames;
      // Caps the flash at 2 * flashFrames frames after the press, however few of those frames are
      // drawn.
      flashUntilFrame = sketch.frameCount + (2 * DoMidi.flashFrames);
      render = true;
    } else {
      // Non-flash types toggle, redrawing through setActive.
      setActive(!isActive);
    }
  }


  @Override
  public final void sendNote() {
    if (type == 1) {
      // Momentary buttons send only note-on; toggles send note-on or note-off by their state, each
      // with velocity 127.
      sketch.midiBus.sendNoteOn(midiChannel, midiNumber, 127);
    } else {
      if (isActive) {
        sketch.midiBus.sendNoteOn(midiChannel, midiNumber, 127);
      } else {
        sketch.midiBus.sendNoteOff(midiChannel, midiNumber, 127);
      }
    }
  }

}
