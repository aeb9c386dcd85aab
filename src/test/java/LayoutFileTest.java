/*
 * Checks that a layout survives editing, saving and reloading, and how a bad layout file and a
 * background image are handled. Each test writes a LayoutProperties file with SketchRun, starts
 * the sketch and presses keys and clicks controls through Processing's event queue. It then reads
 * fields of the controls and the statusText of the renderer or editor. saved turns the layout's
 * attributes and each control's stored fields into strings, so a list taken before a save can be
 * compared with one taken after the reload. stop runs after every test and dereferences run, so
 * each test has to assign run before anything else can fail.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;

class LayoutFileTest {

  /**
   * SketchRun.layout copies these attributes verbatim into the opening LayoutProperties tag; the
   * first and third tests both use them.
   */
  static final String GRID = "_col=\"8\" _row=\"4\" _mgy=\"10\" _bgc=\"-13408615\" _sst=\"5\"";
  SketchRun run;

  @AfterEach
  void stop() {
    run.stop();
  }

  // the saved look and MIDI address of every control (a display has no channel), and the layout's own attributes
  static List<String> saved(MidiLayout l) {
    List<String> all = new ArrayList<>();
    // The first entry is the layout itself, followed by one entry per control in list order, so a
    // reload that reorders controls or changes any listed field makes the two lists differ.
    all.add(List.of(l.cellCountX, l.cellCountY, l.cellMarginX, l.cellMarginY, l.backgroundColor,
        l.showStateTrigger, l.backgroundImageName).toString());
    for (Control c : l.controls) {
      all.add(List.of(c.type, c.spanX, c.spanY, c.sizeX, c.sizeY, c.stColorBack, c.stColorFront, c.stColorSlot,
          c.stFont, c.stFontSize, c.stFontHeight, c.stTextPosition, c.stFontHShift, c.stFontVShift, c.stBorder,
          c.stBorderColor, c.stCorners, c.stCornerBend, c.label, c.labelExtra, c.midiType == 2 ? "-" : c.midiChannel, c.midiNumber,
          c.showStateTrigger, c.showStateTriggerHideMode, c.stImageIdle, c.stImageBackground, c.stHideBackColor,
          c.specialFunction, c.specialCommand, c.options, c.stShowValue, c.stSlotWidth, c.stSlotHeight,
          c.stSliderButtonWidth, c.stSliderButtonHeight, c.stOrientation, c.stRotaryType, c.stRotaryButtonWidth,
          c.stRotaryButtonRadius).toString());
    }
    return all;
  }

  /**
   * Ctrl+U is sent before the right-click here. The two-control selection in
   * aligningSelectionCopiesLookWithBackgroundImage right-clicks both controls without it.
   */
  void select(int index) {
    run.ctrl('U');
    run.click(run.control(index), PApplet.RIGHT);
  }

  @Test
  void editedLayoutSavesAndReloadsTheSame() throws Exception {
    // Seven controls, one of each type 0 to 6; control(i) follows file order, so index 0 is the
    // switch on number 60 and index 1 the type-1 control on number 61, which the Ctrl+M step below
    // moves onto 60.
    run = new SketchRun().layout("Default", 1, GRID,
        "<Control type=\"0\" spx=\"2\" spy=\"1\" mch=\"0\" mnr=\"60\" lbl=\"Switch\" tps=\"7\" fsh=\"10\" fst=\"-5\""
            + " crs=\"5\" crn=\"30\" sfn=\"3\" scm=\"run.cmd\" hbc=\"1\" opt=\"1\"/>",
        "<Control type=\"1\" spx=\"2\" spy=\"1\" mch=\"0\" mnr=\"61\"/>",
        "<Control type=\"2\" spx=\"4\" spy=\"1\" mnr=\"5\"/>",
        "<Control type=\"3\" spx=\"1\" spy=\"2\" mch=\"2\" mnr=\"7\" imb=\"bg.png\" exc=\"-16711936\" swd=\"20\""
            + " sht=\"80\" sbw=\"60\" sbh=\"20\"/>",
        "<Control type=\"4\" spx=\"2\" spy=\"1\" lbl=\"Label\"/>",
        "<Control type=\"5\" spx=\"1\" spy=\"1\"/>",
        "<Control type=\"6\" spx=\"2\" spy=\"2\" mch=\"2\" mnr=\"8\" rbw=\"150\" rbr=\"20\"/>").start().afterSplash();
    DoMidi s = run.sketch;
    // Ctrl+F6 (key code 117) before any edit only reports that nothing changed; the same keys
    // after the edits write the file.
    run.coded(117, PApplet.CONTROL);
    assertEquals("layout not changed", s.renderer.statusText);

    run.coded(112); // F1
    select(0);
    run.ctrl('T');
    run.type("\nB");
    run.ctrl('D');
    run.coded(PApplet.LEFT);
    run.coded(PApplet.DOWN);
    run.ctrl('1');
    run.coded(PApplet.LEFT, 'R');
    run.ctrl('F');
    run.coded(PApplet.RIGHT);
    run.coded(PApplet.UP);
    run.ctrl('8');
    run.type("3w");
    run.ctrl('B');
    run.coded(PApplet.RIGHT);
    run.type("c");
    select(1);
    run.ctrl('M');
    run.coded(PApplet.DOWN); // touch button to number 60, as the switch
    assertTrue(s.editor.statusText.contains("midi doubles occur"), s.editor.statusText);
    assertTrue(run.control(0).isMidiDouble && run.control(1).isMidiDouble);
    select(2);
    run.ctrl('Y');
    run.type("idle");
    select(3);
    run.ctrl('L');
    run.type("ov");
    select(6);
    run.ctrl('R');
    run.type("s");
    run.ctrl('5');
    run.type("bg.png");
    select(4);
    run.ctrl('S');
    run.coded(PApplet.RIGHT);

    Control sw = run.control(0);
    // These expected values are the combined result of every key sent to control 0 from F1 to
    // Ctrl+B, so changing any of those steps changes this list.
    assertEquals(List.of("Switch" + DoMidi.lineSeparator + "B", 95, 95, 0xFFC9B78D, "Serif", 28, 3, 1, 3, 0),
        List.of(sw.label, sw.sizeX, sw.sizeY, sw.stColorBack, sw.stFont, sw.stFontSize, sw.showStateTrigger,
            sw.showStateTriggerHideMode, sw.stBorder, sw.stBorderColor));
    // The snapshot is taken before the save, so it holds what was edited on screen, not what was
    // read back.
    List<String> before = saved(s.currentLayout);
    run.coded(117, PApplet.CONTROL);
    assertEquals("layout saved", s.renderer.statusText);
    // The name follows SketchRun.layout's pattern, so the save overwrote the file the test wrote
    // at the start.
    String file = Files.readString(run.data.resolve("LayoutProperties.Default.1.xml"));
    assertTrue(file.contains("lbl=\"Switch\u00a7B\""), file);

    // Ctrl+F5 (116) reloads the saved file. The MIDI doubles are detected again during the load,
    // because both the status text and the isMidiDouble flags come back.
    run.coded(116, PApplet.CONTROL);
    assertTrue(s.renderer.statusText.contains("midi doubles occur"), s.renderer.statusText);
    assertEquals(before, saved(s.currentLayout));
    assertTrue(run.control(0).isMidiDouble && run.control(1).isMidiDouble);
  }

  @Test
  void layoutFileWithoutValidControlKeepsEmptyLayoutLabel() throws Exception {
    // The file has an empty grid string and a single control of type 9, outside the types 0 to 6
    // used elsewhere; the status is read before afterSplash.
    run = new SketchRun().layout("Default", 1, "", "<Control type=\"9\"/>").start();
    assertEquals("layout file Default bad or empty", run.sketch.renderer.statusText);
    run.afterSplash();
    run.frames(5);
    // The layout then holds a single LabelPanel with the same text that StartTest expects when no
    // layout file exists at all.
    assertEquals(1, run.sketch.currentLayout.controls.size());
    assertTrue(run.control(0) instanceof LabelPanel);
    assertEquals("lege lay-out", run.control(0).calcLabel);
  }

  @Test
  void aligningSelectionCopiesLookWithBackgroundImage() throws Exception {
    run = new SketchRun().layout("Default", 1, GRID,
        "<Control type=\"3\" spx=\"2\" spy=\"2\" mch=\"0\" mnr=\"7\" imb=\"bg.png\" bgc=\"-65536\" brd=\"4\"/>",
        "<Control type=\"6\" spx=\"2\" spy=\"2\" mch=\"0\" mnr=\"8\" lbl=\"Pan\"/>");
    // A 16x16 PNG is written into the data folder before start, so the bg.png named by control 0
    // can be loaded; piImageBackground is checked below.
    BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
    ImageIO.write(image, "png", run.data.resolve("bg.png").toFile());
    run.start().afterSplash();
    run.coded(112); // F1
    run.click(run.control(0), PApplet.RIGHT);
    run.click(run.control(1), PApplet.RIGHT);
    // With both controls right-clicked, two presses of Ctrl+1 copy the look of control 0 onto
    // control 1.
    run.ctrl('1');
    run.ctrl('1');
    Control rotary = run.control(1);
    assertEquals("bg.png", rotary.stImageBackground);
    assertNotNull(rotary.piImageBackground);
    // The back colour -65536 and the border 4 arrive from control 0, while the rotary keeps its
    // own label "Pan" and MIDI number 8.
    assertEquals(List.of(-65536, 4, "Pan", 8), List.of(rotary.stColorBack, rotary.stBorder, rotary.label, rotary.midiNumber));
    assertTrue(run.sketch.currentLayout.changed); // so Ctrl+F6 saves
  }
}
