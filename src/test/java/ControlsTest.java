/*
 * Checks controls in a running sketch. The tests cover grid placement from spans and margins,
 * label symbols and show states, slider and rotary values from the mouse, the wheel and incoming
 * controller changes, and sysex text on displays and instrument layouts. Outgoing MIDI is compared
 * as the hex lines that cc builds, and incoming messages are handed straight to the sketch's MIDI
 * methods.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import javax.sound.midi.SysexMessage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.MouseEvent;

class ControlsTest {

  static final String NL = DoMidi.lineSeparator;
  SketchRun run;

  @AfterEach
  void stop() {
    run.stop();
  }

  /**
   * One Control tag with type and spans; more is pasted in as extra attributes.
   */
  static String ctl(int type, int spx, int spy, String more) {
    return "<Control type=\"" + type + "\" spx=\"" + spx + "\" spy=\"" + spy + "\" " + more + "/>";
  }

  // 4 sliders (channel 0, numbers 7..10) and 4 rotaries (channel 1, numbers 20..23): with up to 3
  // disabled, one of each type stays enabled
  SketchRun controllers() throws Exception {
    // Slots 0 to 3 hold the sliders and 4 to 7 the rotaries. Each slider spans one column and two
    // rows, and each rotary two columns and one row.
    String[] c = new String[8];
    for (int i = 0; i < 4; i++) {
      c[i] = ctl(3, 1, 2, "mch=\"0\" mnr=\"" + (7 + i) + "\" lbl=\"Vol\"");
      c[i + 4] = ctl(6, 2, 1, "mch=\"1\" mnr=\"" + (20 + i) + "\" lbl=\"Pan\" ssv=\"2\"");
    }
    return new SketchRun().port().layout("Default", 1, "_col=\"8\" _row=\"2\" _mgy=\"10\"", c);
  }

  /**
   * Controller change line: "B" plus the channel digit, then number and value. For example,
   * channel 1, number 20, value 48 gives "B1 14 30".
   */
  static String cc(Control c, int value) {
    return String.format("B%X %02X %02X", c.midiChannel, c.midiNumber, value);
  }

  @Test
  void layoutShowsAllTypesOnGridBySpanWithBackgroundSymbolsAndShowStates() throws Exception {
    int bgc = 0xFF336699;
    run = new SketchRun().layout("Default", 1, "_col=\"8\" _row=\"2\" _mgy=\"10\" _sst=\"2\" _bgc=\"" + bgc + "\"",
        ctl(0, 2, 1, "mnr=\"60\" lbl=\"[n1] A\""),
        ctl(1, 1, 2, "mnr=\"61\" sst=\"1\""),
        ctl(2, 3, 1, "mnr=\"5\" sst=\"3\" ssh=\"1\""),
        ctl(3, 1, 2, "mnr=\"7\""),
        ctl(4, 1, 2, "sst=\"2\""),
        ctl(5, 2, 1, ""),
        ctl(6, 3, 1, "mnr=\"8\""),
        ctl(4, 1, 1, "lbl=\"extra\"")).start().afterSplash();
    // 768 x 450 window, 8 x 2 cells of 95 x 220 pixels, margins 4 and 5
    Control sw = run.control(0), touch = run.control(1), disp = run.control(2), empty = run.control(5),
        rot = run.control(6);
    assertEquals(List.of(768, 450), List.of(run.sketch.width, run.sketch.height));
    // The 760 pixels inside the 4-pixel side margins split into 8 columns of 95. The 440 pixels
    // inside the 5-pixel margins split into 2 rows of 220. The switch spans 2 columns, so it is
    // 190 wide.
    assertEquals(List.of(4, 5, 190, 220), List.of(sw.posX, sw.posY, sw.posW, sw.posH));
    assertEquals(List.of(194, 5, 95, 440), List.of(touch.posX, touch.posY, touch.posW, touch.posH));
    // Row 0 fills as 2 + 1 + 3 + 1 + 1 columns, so control 3 lands in column 6 and the display at
    // 4 + 3 × 95 = 289.
    assertEquals(List.of(289, 285, 6, 0), List.of(disp.posX, disp.posW, run.control(3).gridX, run.control(3).gridY));
    // In row 1, columns 2, 6 and 7 are taken by the two-row controls. The empty control starts at
    // column 0 and the rotary at column 3, at y 5 + 220 = 225.
    assertEquals(List.of(0, 1, 4, 225), List.of(empty.gridX, empty.gridY, empty.posX, empty.posY));
    assertEquals(List.of(3, 1, 289, 225, 285), List.of(rot.gridX, rot.gridY, rot.posX, rot.posY, rot.posW));
    for (int i = 0; i < 7; i++) assertTrue(run.control(i).isInsideGrid, "control " + i);
    // The grid has no free cell left for the last label.
    assertFalse(run.control(7).isInsideGrid);
    // the layout background shows in the empty control's cell and the margin
    assertEquals(bgc, run.sketch.get(empty.posX + empty.posW / 2, empty.posY + empty.posH / 2));
    assertEquals(bgc, run.sketch.get(1, 1));
    // The "[n1]" marker in the label becomes a note symbol.
    assertEquals("\u266a A", sw.calcLabel);
    // trigger mask 2 (bit 1): trigger 2 shown, trigger 1 greyed (hide mode 0), trigger 3 hidden (mode 1)
    assertEquals(2, run.control(4).calcShowState);
    assertEquals(0, touch.calcShowState);
    assertEquals(1, disp.calcShowState);
  }

  @Test
  void sliderAndRotaryFollowMouseAndWheelAndSendControllerChanges() throws Exception {
    run = controllers().start().afterSplash();
    Control slider = run.enabled(3), rotary = run.enabled(6);
    int x = slider.posX + slider.posW / 2, y = slider.posY + slider.posH / 2;

    // vertical slider: below the middle is below 64, above the slot's top end is 127
    run.mouse(MouseEvent.PRESS, x, y + 40, PApplet.LEFT, 1);
    int v = slider.value;
    assertTrue(v > 0 && v < 64, "value " + v);
    assertTrue(run.midiLines().contains(cc(slider, v)), run.midiLines().toString());
    // The label shows the value plus one: value 30 shows "Vol", a line break and "31".
    assertEquals("Vol" + NL + (v + 1), run.sketch.makeControllerLabel(slider));
    // Dragging far above the slot clamps the value to 127.
    run.mouse(MouseEvent.DRAG, x + 300, 0, PApplet.LEFT, 1);
    assertEquals(127, slider.value);
    assertTrue(run.midiLines().contains(cc(slider, 127)));
    run.mouse(MouseEvent.RELEASE, x + 300, 0, PApplet.LEFT, 1);
    assertFalse(slider.isActive);

    // rotary: value 0 at the top, clockwise; 45 degrees below right is 135/360 of 127, left is 270/360
    x = rotary.posX + rotary.posW / 2;
    y = rotary.posY + rotary.posH / 2;
    run.mouse(MouseEvent.PRESS, x + 50, y + 50, PApplet.LEFT, 1);
    // 50 right and 50 down is 45 degrees past the right, so (45 + 90) / 360 × 127 = 47.6, which
    // rounds to 48.
    assertEquals(48, rotary.value);
    run.mouse(MouseEvent.DRAG, x - 100, y, PApplet.LEFT, 1);
    // Straight left is 180 degrees, so 270 / 360 × 127 = 95.25, which rounds to 95.
    assertEquals(95, rotary.value);
    run.mouse(MouseEvent.RELEASE, x - 100, y, PApplet.LEFT, 1);
    assertTrue(run.midiLines().containsAll(List.of(cc(rotary, 48), cc(rotary, 95))));
    // With ssv 2 the label is a percentage: 95 / 127 is about 74.8, shown as 75%.
    assertEquals("Pan" + NL + "75%", run.sketch.makeControllerLabel(rotary));

    // the wheel (a wheel event does not move mouseX/Y, so move first): 10 per step, down lowers
    run.mouse(MouseEvent.MOVE, x, y, 0, 0);
    // Two wheel steps down: 95 − 2 × 10 = 75.
    run.mouse(MouseEvent.WHEEL, x, y, 0, 2);
    assertEquals(75, rotary.value);
    assertTrue(run.midiLines().contains(cc(rotary, 75)));
  }

  @Test
  void incomingControllerChangesSetSliderAndRotaryWithoutSending() throws Exception {
    run = controllers().start().afterSplash();
    Control slider = run.enabled(3), rotary = run.enabled(6);
    // Incoming changes find the control by channel and number and set its value without sending
    // anything back.
    run.sketch.controllerChange(slider.midiChannel, slider.midiNumber, 100);
    run.sketch.controllerChange(rotary.midiChannel, rotary.midiNumber, 33);
    run.frames(2);
    assertEquals(100, slider.value);
    assertEquals(33, rotary.value);
    assertEquals(List.of(), run.midiLines());
  }

  // F0, maker, 2 bytes, device, 2 bytes, text, F7
  static SysexMessage sysex(int device, String text) throws Exception {
    // ISO-8859-1 turns each char into exactly one byte, so a device number up to 127 stays a
    // single byte.
    byte[] b = ("\u00f0\u0041\u0010" + (char) device + "\u0042\u0012" + text + "\u00f7").getBytes("ISO-8859-1");
    return new SysexMessage(b, b.length);
  }

  @Test
  void incomingSysexShowsTextOnDisplayAndSwitchesInstrumentLayout() throws Exception {
    run = new SketchRun().layout("Default", 1, "_col=\"8\" _row=\"2\"",
        ctl(2, 4, 1, "mnr=\"5\" lbe=\"idle\""), ctl(2, 4, 1, "mnr=\"6\" lbl=\"six\""))
        .layout("Piano", 1, "_col=\"8\" _row=\"2\"", ctl(4, 4, 1, "lbl=\"piano\""))
        .start().afterSplash();
    DoMidi s = run.sketch;
    Control d5 = run.control(0);
    // Only the display with number 5 takes the text; the one with number 6 keeps its own label.
    s.midiMessage(sysex(5, "Hello"));
    assertEquals("Hello", d5.calcLabel);
    assertEquals("six", run.control(1).calcLabel);
    // A 32-character text is split into two 16-character lines.
    s.midiMessage(sysex(5, "0123456789abcdefGHIJKLMNOPQRSTUV"));
    assertEquals("0123456789abcdef" + NL + "GHIJKLMNOPQRSTUV", d5.calcLabel);
    // A blank text brings back the idle label given by lbe.
    s.midiMessage(sysex(5, "  "));
    assertEquals("idle", d5.calcLabel);

    // Device 127 loads the layout named by the text into slot 3.
    s.midiMessage(sysex(127, "Piano"));
    run.frames(2);
    assertEquals("Piano", s.currentLayout.layoutName);
    assertSame(s.currentLayout, s.layouts[3]);
    assertEquals("piano", run.control(0).calcLabel);
    // a blank text; a message with no text at all (7 bytes) is dropped as too short
    s.midiMessage(sysex(127, " "));
    run.frames(2);
    // A blank text for device 127 goes back to Default and empties slot 3.
    assertEquals("Default", s.currentLayout.layoutName);
    assertNull(s.layouts[3]);
  }
}
