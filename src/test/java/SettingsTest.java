/*
 * Drives the F3 settings editor, the licence fields and the window through SketchRun. It then
 * checks AppSettings fields, status texts and the XML files written into the temporary data
 * folder. layout builds a grid of switches on MIDI numbers counting up from 60 and appends any
 * extra control lines after them. One test catches System.exit with a SecurityManager; its finally
 * block removes the manager and restores the earlier uncaught-exception handler, so later tests
 * run without either.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.nio.file.Files;
import java.security.Permission;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;

// the settings editor (F3), the licence, fullscreen and window resize
class SettingsTest {

  /**
   * Attributes of the opening LayoutProperties tag; windowResizeLaysGridOutAgain relies on a
   * four-control layout filling one row of this grid.
   */
  static final String GRID = "_col=\"4\" _row=\"2\"";
  /**
   * A switch control of one cell; %d becomes its MIDI number.
   */
  static final String SW = "<Control type=\"0\" spx=\"1\" spy=\"1\" mnr=\"%d\"/>";

  SketchRun run;

  @AfterEach
  void stop() {
    run.stop();
  }

  /**
   * Switches come first, then the extras. For example, layout(r, 5, label, display, label) gives
   * eight controls: switches on 60 to 64, then a label, a display and a label.
   */
  SketchRun layout(SketchRun r, int n, String... extra) throws Exception {
    String[] c = new String[n + extra.length];
    for (int i = 0; i < n; i++) c[i] = String.format(SW, 60 + i);
    System.arraycopy(extra, 0, c, n, extra.length);
    return r.layout("Default", 1, GRID, c);
  }

  /**
   * Reads a file from the sketch's data folder; a missing file makes Files.readString throw, which
   * fails the test.
   */
  String file(String name) throws Exception {
    return Files.readString(run.data.resolve(name));
  }

  @Test
  void settingsEditorPicksInputSetsOptionsAndSavesOnLeave() throws Exception {
    run = layout(new SketchRun().port(), 4).start("en").afterSplash();
    assertTrue(run.sketch.settings.inputConnected);
    run.coded(114); // F3
    run.ctrl('M');
    // RIGHT with the 'I' key code held steps the input to another device; the status text then
    // shows whether that device connected.
    run.coded(PApplet.RIGHT, 'I');
    AppSettings s = run.sketch.settings;
    assertNotEquals(SketchRun.PORT, s.inputName);
    assertTrue(run.sketch.editor.statusText.contains(
        "input <" + s.inputName + "> = " + (s.inputConnected ? "\u2713 ok" : "\u2715 fail")), run.sketch.editor.statusText);
    run.ctrl('O');
    // Typed after Ctrl+O, these three letters together produce the three values asserted next.
    run.type("cft");
    assertEquals(1, s.cursorMode);
    assertTrue(s.fixedWindowSaved);
    assertTrue(s.alwaysOnTop);
    run.coded(114); // leaving F3 saves them
    // Existence is recorded right after leaving F3, before Ctrl+F11 can write the same file, so
    // the last assertion shows which step wrote it.
    boolean fullscreenSaved = Files.exists(run.data.resolve("DisplayProperties.xml"));
    String app = file("AppProperties.xml");
    assertTrue(app.contains("inputName=\"" + s.inputName + "\""), app);
    assertTrue(app.contains("outputName=\"" + SketchRun.PORT + "\""), app);
    assertTrue(app.contains("cursorMode=\"1\"") && app.contains("alwaysOnTop=\"1\""), app);
    assertEquals("app settings saved", run.sketch.renderer.statusText);
    // Ctrl+F11 (key code 122) saves the settings, including fixedWindow in DisplayProperties.xml.
    run.coded(122, PApplet.CONTROL); // Ctrl+F11
    assertEquals("settings saved", run.sketch.renderer.statusText);
    assertTrue(file("DisplayProperties.xml").contains("fixedWindow=\"1\""));
    assertTrue(fullscreenSaved, "leaving F3 did not save 'fullscreen at restart' (DisplayProperties.xml)");
  }

  @Test
  void arrowsWithHeldLetterStepBackgroundColourAndInputFromTheSavedOne() throws Exception {
    String saved = "Real Time Sequencer"; // the second input after the stand-in port
    // a background colour equal to the key '9' (57) is the default of the colour pick, not a key
    run = new SketchRun().layout("Default", 1, GRID + " _bgc=\"57\"", String.format(SW, 60))
        .write("AppProperties.xml", "<AppProperties inputName=\"" + saved + "\"/>").start("en").afterSplash();
    run.coded(114);
    // Ctrl+9 opens the colour pick, and the two arrow presses with R held step from the saved 57.
    run.ctrl('9');
    run.coded(PApplet.RIGHT, 'R');
    run.coded(PApplet.UP, 'R');
    // Starting from 57 = 0x000039, the blue byte 0x39 stays, red ends at 0x06 and alpha is FF.
    assertEquals(0xFF060039, run.sketch.currentLayout.backgroundColor);
    assertTrue(run.sketch.editor.statusText.endsWith("RGB #060039)"), run.sketch.editor.statusText);
    run.ctrl('M');
    run.coded(PApplet.RIGHT, 'I');
    // The input is stepped from the one saved in AppProperties.xml, so it moves away from that
    // name.
    assertNotEquals(saved, run.sketch.settings.inputName);
  }

  @Test
  void wrongLicenceCodeIsRefused() throws Exception {
    run = layout(new SketchRun(), 4).start("en").afterSplash();
    run.coded(114);
    run.ctrl('K');
    run.type("Ann");
    run.ctrl('L');
    run.type("A2468BCDEFGHIJ"); // 14 characters, digits stay digits
    AppSettings s = run.sketch.settings;
    assertEquals("Ann", s.licenseName);
    // Fourteen characters are typed but thirteen are kept, so the trailing 'J' is dropped and the
    // check runs on "A2468BCDEFGHI".
    assertEquals("A2468BCDEFGHI", s.licenseCode);
    assertTrue(run.sketch.editor.statusText.endsWith("(\"A2468BCDEFGHI\" = \u2715 failed)"), run.sketch.editor.statusText);
    assertFalse(s.licensed);
    // registrationState is static on DoMidi and stays 0, as in the trial start of StartTest.
    assertEquals(0, DoMidi.registrationState);
  }

  @Test
  void trialDisablesOneToThreeNoteOrControllerControlsOnEachLoad() throws Exception {
    String label = "<Control type=\"4\" spx=\"1\" spy=\"1\"/>";
    String display = "<Control type=\"2\" spx=\"1\" spy=\"1\" mnr=\"5\"/>";
    // Five switches on 60 to 64, then a label, a display and a label: eight controls, of which
    // only the switches have a note or controller MIDI type.
    run = layout(new SketchRun(), 5, label, display, label).start().afterSplash();
    // The loop checks five loads, the first load plus four reloads; the reload after the last
    // check is not checked.
    for (int load = 0; load < 5; load++) {
      int disabled = 0;
      for (Control c : run.sketch.currentLayout.controls) {
        if (c.isDisabled) disabled++;
        // Only controls with midiType 0 or 1 may be disabled, so the labels and the display must
        // stay enabled.
        assertFalse(c.isDisabled && c.midiType != 0 && c.midiType != 1, "type " + c.type);
      }
      assertTrue(disabled >= 1 && disabled <= 3, disabled + " disabled");
      run.coded(116, PApplet.CONTROL); // Ctrl+F5 reloads
    }
  }

  @Test
  void fixedWindowDrawsOwnStatusBar() throws Exception {
    // DisplayProperties.xml is written before start, so the sketch starts in fixed-window mode.
    run = layout(new SketchRun(), 4).write("DisplayProperties.xml", "<DisplayProperties fixedWindow=\"1\"/>").start().afterSplash();
    assertTrue(run.sketch.settings.fixedWindow);
    run.sketch.renderer.setStatusText("x");
    // After the status text is set, the pixel three from the right edge and 12 down must turn
    // 0xFF555555 within SketchRun's 15-second wait.
    run.waitFor(() -> run.sketch.get(run.sketch.width - 3, 12) == 0xFF555555);
  }

  @Test
  void ctrlF9TogglesFullscreenSavesAndQuits() throws Exception {
    run = layout(new SketchRun(), 4).start().afterSplash();
    // A one-element array, so the SecurityManager's anonymous class can record the status.
    int[] exitStatus = { -1 };
    // The current handler is kept so that finally can put it back.
    Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> { // Processing does not catch the refusal
      if (!(e instanceof SecurityException)) e.printStackTrace();
    });
    // checkPermission is empty, so every other check passes; only checkExit records the status and
    // refuses with a SecurityException.
    System.setSecurityManager(new SecurityManager() {
      @Override
      public void checkPermission(Permission perm) {
      }

      @Override
      public void checkExit(int status) {
        exitStatus[0] = status;
        throw new SecurityException("exit refused by test");
      }
    });
    try {
      // These events go through the local post, which waits for no frames and never releases
      // CONTROL; 120 is the key code of F9.
      post(KeyEvent.PRESS, (char) PApplet.CODED, PApplet.CONTROL);
      post(KeyEvent.PRESS, (char) PApplet.CODED, 120);
      post(KeyEvent.RELEASE, (char) PApplet.CODED, 120);
      // Returns once the sketch has tried to exit with status 0; otherwise waitFor fails after 15
      // seconds.
      run.waitFor(() -> exitStatus[0] == 0);
    } finally {
      // The manager is removed and the handler restored even when the wait times out, so the next
      // test runs normally.
      System.setSecurityManager(null);
      Thread.setDefaultUncaughtExceptionHandler(handler);
    }
    // Both files must already exist when the sketch tries to exit, so the save happens before the
    // quit.
    assertTrue(file("DisplayProperties.xml").contains("fixedWindow=\"1\""));
    assertTrue(Files.exists(run.data.resolve("AppProperties.xml")));
  }

  @Test
  void windowResizeLaysGridOutAgain() throws Exception {
    // No afterSplash here, because the resizing has to begin while the splash is still showing.
    run = layout(new SketchRun(), 4).start();
    Control last = run.control(3); // rightmost column
    // posX stays 0 until the grid has been laid out, so this waits for the first layout before
    // reading posW.
    run.waitFor(() -> last.posX > 0);
    int w = last.posW;
    // still resizing when the splash would end
    run.waitFor(() -> run.sketch.frameCount >= run.sketch.splashEndFrame - 3);
    // The width grows by 4 pixels per step (804, 808, ...) every 100 ms until the frame count
    // passes splashEndFrame + 1.
    for (int i = 1; run.sketch.frameCount <= run.sketch.splashEndFrame + 1; i++) {
      resize(800 + 4 * i, 480);
      SketchRun.pause(100);
    }
    resize(900, 500);
    run.afterSplash();
    run.waitFor(() -> run.sketch.width == 900 && last.posW != w);
    assertTrue(last.posW > w);
    // After the last resize the rightmost control must end within 8 pixels of the new 900-pixel
    // width.
    assertTrue(Math.abs(last.posX + last.posW - 900) <= 8, last.posX + " " + last.posW);
  }

  /**
   * The frame's size includes its decorations, so the difference between the frame size and the
   * sketch size is added. For example, a frame 816 wide around an 800-wide sketch is set to 916 to
   * give the sketch 900.
   */
  private void resize(int width, int height) throws Exception {
    // Runs on the Swing event thread and waits for it there before the test goes on.
    SwingUtilities.invokeAndWait(() -> run.sketch.frame.setSize(new Dimension(
        width + run.sketch.frame.getWidth() - run.sketch.width, height + run.sketch.frame.getHeight() - run.sketch.height)));
  }

  /**
   * Same as SketchRun's private post, which this class cannot call: the event is queued without
   * waiting for frames.
   */
  private void post(int action, char key, int keyCode) {
    run.sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode, false));
  }
}
