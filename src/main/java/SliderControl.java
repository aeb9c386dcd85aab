/**
 * Type 3 slider sending controller changes. A button moves along a slot, vertical (value 0 at the
 * bottom) or horizontal (value 0 at the left).
 */
final class SliderControl extends Control {

  //-------------------------------------------------------------------------------------------------
  // Constructors
  //-------------------------------------------------------------------------------------------------

  SliderControl(DoMidi parent, MidiLayout currentParentLayout) {
    super(parent);
    parentLayout = currentParentLayout;
    index = parentLayout.controls.size();
    type = 3;
    midiType = 0;
    setLabel(parent.getText(6), true);
  }


  //-------------------------------------------------------------------------------------------------
  // Core interface
  //-------------------------------------------------------------------------------------------------

  @Override
  public final void draw() {
    if (!isInsideGrid) return;
    super.beginFrame();

    boolean vertical = stOrientation == 0;
    float longSide = vertical ? calcH : calcW;
    float crossSide = vertical ? calcW : calcH;
    float centerX = calcX + calcW / 2;
    float centerY = calcY + calcH / 2;

    // Slot sizes are percentages of the box; a slot width below 1 falls back to 10%.
    float slotThickness = (stSlotWidth < 1 ? 10 : stSlotWidth) / 100f * crossSide;
    float slotLength = stSlotHeight / 100f * longSide;
    float buttonThickness = stSliderButtonWidth / 100f * crossSide;
    float buttonLength = stSliderButtonHeight / 100f * longSide;

    // The button centre moves along the slot, so the button stays within the slot ends.
    float travel = Math.max(0, slotLength - buttonLength);
    float shift = travel / 2 - value / 127f * travel;

    float buttonX;
    float buttonY;
    float buttonW;
    float buttonH;

    // Draw slot - without the border stroke, which pushStyle/popStyle keep for the button
    pgControl.pushStyle();
    pgControl.noStroke();
    pgControl.fill(stColorSlot);
    if (vertical) {
      pgControl.rect(centerX - slotThickness / 2, centerY - slotLength / 2, slotThickness, slotLength);
      buttonW = buttonThickness;
      buttonH = buttonLength;
      buttonX = centerX - buttonW / 2;
      buttonY = centerY + shift - buttonH / 2;
    } else {
      pgControl.rect(centerX - slotLength / 2, centerY - slotThickness / 2, slotLength, slotThickness);
      buttonW = buttonLength;
      buttonH = buttonThickness;
      buttonX = centerX - shift - buttonW / 2;
      buttonY = centerY - buttonH / 2;
    }
    pgControl.popStyle();

    // Draw button
    if (piImageIdle != null) {
      pgControl.image(isActive && piImageActive != null ? piImageActive : piImageIdle, buttonX, buttonY, buttonW, buttonH);
    } else {
      pgControl.fill(calcCurrentColorBack);
      pgControl.rect(buttonX, buttonY, buttonW, buttonH, calcCornerTL, calcCornerTR, calcCornerBR, calcCornerBL);
    }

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
    boolean vertical = stOrientation == 0;
    float longSide = vertical ? calcH : calcW;
    float travel = (stSlotHeight - stSliderButtonHeight) / 100f * longSide;
    if (travel <= 0) return;

    // Distance of the mouse from the button centre at value 0, in screen coordinates
    float distance;
    if (vertical) {
      distance = posY + calcY + calcH / 2 + travel / 2 - sketch.mouseY;
    } else {
      distance = sketch.mouseX - (posX + calcX + calcW / 2 - travel / 2);
    }
    onKey(Math.round(distance / travel * 127), true);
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
