/*
 * Drives a running sketch through SketchRun to check note buttons and button functions end to end.
 * Clicks, drags and keys go in as events, and the MIDI bytes sent come back from midiLines as hex
 * lines. Each test builds its layouts as XML strings and starts the sketch past the splash screen;
 * the AfterEach hook then stops the run. The helpers pick controls that are enabled, because some
 * controls in a layout may be disabled.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

class ButtonsTest {

  SketchRun run;

  @AfterEach
  void stop() {
    run.stop();
  }

  /**
   * Builds count one-cell controls of one type on channel 0 with consecutive numbers, and pastes
   * extra into each tag. For example, buttons(0, 60, 6, "") gives numbers 60 to 65.
   */
  static String buttons(int type, int from, int count, String extra) {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < count; i++) {
      s.append("<Control type=\"" + type + "\" spx=\"1\" spy=\"1\" mch=\"0\" mnr=\"" + (from + i) + "\" " + extra + "/>");
    }
    return s.toString();
  }

  /**
   * Expected hex line: status plus channel, then number, then velocity 7F. A note on for channel
   * 0, number 60 gives "90 3C 7F".
   */
  static String note(int status, Control c) {
    return String.format("%02X %02X 7F", status + c.midiChannel, c.midiNumber);
  }

  /**
   * Default holds six switch buttons (60 to 65), one at 66 that is on by default, four touch
   * buttons (70 to 73) and four switch buttons with function 12 (80 to 83). Default2 holds a
   * single label.
   */
  SketchRun startNoteLayout() throws Exception {
    return new SketchRun().port()
        .layout("Default", 1, "_col=\"8\" _row=\"4\"", buttons(0, 60, 6, ""), buttons(0, 66, 1, "opt=\"1\""),
            buttons(1, 70, 4, ""), buttons(0, 80, 4, "sfn=\"12\""))
        .layout("Default2", 1, "", "<Control type=\"4\" lbl=\"two\"/>")
        .start("en").afterSplash();
  }

  /**
   * Returns the first control of the type that is enabled, off, without a special function and not
   * the excluded one, and fails the test when none exists.
   */
  Control enabledOff(int type, Control not) {
    for (Control c : run.sketch.currentLayout.controls) {
      if (c.type == type && !c.isDisabled && !c.isActive && c.specialFunction == 0 && c != not) return c;
    }
    throw new AssertionError("no enabled control");
  }

  @Test
  void switchButtonClickTogglesAndSendsNoteOnThenOff() throws Exception {
    run = startNoteLayout();
    Control c = enabledOff(0, null);
    run.click(c);
    assertTrue(c.isActive);
    run.click(c);
    assertFalse(c.isActive);
    assertEquals(List.of(note(0x90, c), note(0x80, c)), run.midiLines());
    // Control 6 is the button with opt 1.
    assertTrue(run.control(6).isActive, "option default on starts it on");
  }

  @Test
  void dragAcrossSwitchButtonsSetsThemAlike() throws Exception {
    run = startNoteLayout();
    Control first = enabledOff(0, null);
    Control second = enabledOff(0, first);
    // Pressing on one switch and dragging onto another gives the second the state the first took;
    // the release adds no further note.
    run.mouse(MouseEvent.PRESS, first.posX + 5, first.posY + 5, PApplet.LEFT, 1);
    run.mouse(MouseEvent.DRAG, second.posX + 5, second.posY + 5, PApplet.LEFT, 1);
    run.mouse(MouseEvent.RELEASE, second.posX + 5, second.posY + 5, PApplet.LEFT, 1);
    assertTrue(first.isActive && second.isActive);
    assertEquals(List.of(note(0x90, first), note(0x90, second)), run.midiLines());
  }

  @Test
  void touchButtonClickFlashesAndSendsNoteOn() throws Exception {
    run = startNoteLayout();
    Control c = run.enabled(1);
    run.click(c);
    assertFalse(c.isActive);
    assertEquals(List.of(note(0x90, c)), run.midiLines());
  }

  @Test
  void incomingNotesSetSwitchesAndRunInternalFunctions() throws Exception {
    run = startNoteLayout();
    Control c = run.control(0);
    // Incoming notes find the switch by channel 0 and number 60; a note off turns it off again.
    run.sketch.noteOn(0, 60, 100);
    assertTrue(c.isActive);
    run.sketch.noteOff(0, 60, 0);
    assertFalse(c.isActive);
    // Number 80 belongs to a function-12 button, and the incoming note switches the layout to
    // Default2.
    run.sketch.noteOn(0, 80, 100);
    assertEquals("Default2", run.sketch.currentLayout.layoutName);
    assertTrue(run.midiLines().isEmpty(), "incoming notes send nothing");
  }

  /**
   * Buttons with functions 13, 4 and 3 (a shell script, then a layout file), plus the layouts
   * Default3 and Live. The script writes its arguments to args.txt and prints two lines one second
   * apart.
   */
  SketchRun startFunctionLayout() throws Exception {
    return new SketchRun().port()
        .layout("Default", 1, "_col=\"8\" _row=\"4\"", buttons(0, 40, 4, "sfn=\"13\""), buttons(0, 50, 4, "sfn=\"4\""),
            buttons(0, 60, 4, "sfn=\"3\" scm=\"show.sh\" lbl=\"show\""), buttons(0, 70, 4, "sfn=\"3\" scm=\"LayoutProperties.Live.1.xml\""))
        .layout("Default3", 1, "", "<Control type=\"4\" lbl=\"three\"/>")
        .layout("Live", 1, "", "<Control type=\"4\" lbl=\"live\"/>")
        .write("show.sh", "#!/bin/sh\necho \"$*\" > args.txt\necho first line\nsleep 1\necho last line\nsleep 1\n")
        .start("en").afterSplash();
  }

  Control enabledWith(int function) {
    for (Control c : run.sketch.currentLayout.controls) {
      if (c.specialFunction == function && !c.isDisabled) return c;
    }
    throw new AssertionError("no enabled control");
  }

  @Test
  void buttonFunctionsByMouse() throws Exception {
    run = startFunctionLayout();
    // The script must be executable for the function-3 button to run it.
    new File(run.data.resolve("show.sh").toString()).setExecutable(true);

    Control ping = enabledWith(4);
    run.click(ping);
    // The ping goes out a few frames after the click, so frames must pass before the lines are
    // read.
    run.frames(5);
    assertEquals(List.of(note(0x90, ping), "9F 79 7F"), run.midiLines(), "ping 1 follows the button's note");

    run.click(enabledWith(3));
    // While the script runs, the loading screen shows, and its first printed line becomes the
    // header subtitle.
    run.waitFor(() -> run.sketch.renderer.headerSubtitle.equals("first line"));
    assertTrue(run.sketch.showLoadingScreen);
    assertEquals("show running, please wait", run.sketch.renderer.headerTitle);
    run.waitFor(() -> !run.sketch.showLoadingScreen);
    assertEquals("show ready", run.sketch.renderer.statusText);
    // The script received "#ON" as its argument.
    assertEquals("#ON", Files.readString(run.data.resolve("args.txt")).trim());

    Control load = null;
    for (Control c : run.sketch.currentLayout.controls) {
      if (c.specialCommand.endsWith(".xml") && !c.isDisabled) load = c;
    }
    // The button whose command names a layout file loads Live into slot 3.
    run.click(load);
    assertEquals("Live", run.sketch.currentLayout.layoutName);
    assertSame(run.sketch.currentLayout, run.sketch.layouts[3]);

    // Ctrl 1 returns to the first layout, whose function-13 button then opens Default3.
    run.ctrl('1');
    run.click(enabledWith(13));
    assertEquals("Default3", run.sketch.currentLayout.layoutName);
  }

  @Test
  void keysSwitchLayoutsPingAndShowVersion() throws Exception {
    run = startFunctionLayout();
    run.ctrl('3');
    assertEquals("Default3", run.sketch.currentLayout.layoutName);
    run.ctrl('H');
    assertEquals("Default", run.sketch.currentLayout.layoutName);
    run.ctrl('I');
    assertEquals("Default", run.sketch.currentLayout.layoutName, "no instrument layout yet");
    run.sketch.loadSelectedLayoutFile(new File("LayoutProperties.Live.1.xml"));
    run.ctrl('1');
    run.ctrl('I');
    assertEquals("Live", run.sketch.currentLayout.layoutName);
    run.frames(8);
    // Clearing the recorded MIDI leaves only the ping line from Ctrl P to compare.
    run.midiOut.reset();
    run.ctrl('P');
    assertEquals(List.of("9F 7F 7F"), run.midiLines());
    run.ctrl('V');
    assertEquals("version 2.1", run.sketch.renderer.statusText);
    // Esc must not end the sketch; Ctrl T iconifies the frame instead.
    run.key((char) PApplet.ESC, PApplet.ESC);
    run.frames(3);
    assertFalse(run.sketch.finished, "Esc does not quit");
    run.ctrl('T');
    assertEquals(JFrame.ICONIFIED, run.sketch.frame.getState() & JFrame.ICONIFIED);
  }
}
