/*
 * Checks the control editor, opened with F1, in a running sketch. It covers selecting by right
 * click, Shift click and Ctrl keys, resizing and typing labels, copying the first selected
 * control's settings to others, choosing an image in a file chooser, and adding a control. Each
 * test gets a fresh ten-control layout on a 4 × 3 grid with the editor already open, and the
 * AfterEach hook stops the run.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;

// the control editor (F1)
class EditorTest {

  SketchRun run;

  // 0 switch button, 1 empty, 2 label, 3..8 switch buttons (enough for the trial to leave some
  // enabled), 9 label
  @BeforeEach
  void start() throws Exception {
    String sw = "<Control type=\"0\" spx=\"1\" spy=\"1\" mnr=\"%d\" lbl=\"b%d\"/>";
    String[] c = new String[10];
    // Every slot starts as a switch button with number 60 + i and label "b" + i; slots 0, 1, 2 and
    // 9 are then replaced.
    for (int i = 0; i < c.length; i++) c[i] = String.format(sw, 60 + i, i);
    // Control 0 differs by width 50 and a red background (−65536 is 0xFFFF0000), which the copy
    // test expects to carry over.
    c[0] = "<Control type=\"0\" spx=\"1\" spy=\"1\" mnr=\"60\" lbl=\"b0\" szx=\"50\" bgc=\"-65536\"/>";
    c[1] = "<Control type=\"5\" spx=\"1\" spy=\"1\"/>";
    c[2] = c[9] = "<Control type=\"4\" spx=\"1\" spy=\"1\" lbl=\"L\"/>";
    run = new SketchRun().layout("Default", 1, "_col=\"4\" _row=\"3\"", c).start("en").afterSplash();
    run.coded(112); // F1
  }

  @AfterEach
  void stop() {
    run.stop();
  }

  @Test
  void rightClickSelectsThenCtrlDArrowsResizeAndCtrlTTypesLabel() {
    Control c = run.enabled(0);
    run.click(c, PApplet.RIGHT);
    assertTrue(c.isEdited);
    int w = c.sizeX;
    // Ctrl D chooses the dimension setting. The left arrow then narrows sizeX by 5, and the down
    // arrow leaves sizeY at 95.
    run.ctrl('D');
    run.coded(PApplet.LEFT);
    run.coded(PApplet.DOWN);
    assertEquals(w - 5, c.sizeX);
    assertEquals(95, c.sizeY);
    String status = "mixed : dimension (" + (w - 5) + "% wide | 95% high)";
    assertEquals(status, run.sketch.editor.statusText);
    // The frame title picks up the status text after a delay, so the test polls for it.
    run.waitFor(() -> run.sketch.frame.getTitle().startsWith("Edit " + status));
    // Ctrl T edits the label, and typed characters are appended to it.
    run.ctrl('T');
    String label = c.label;
    run.type("xy");
    assertEquals(label + "xy", c.label);
    assertTrue(run.sketch.editor.statusText.endsWith("(\"" + label + "xy\")"));
  }

  @Test
  void shiftClickCtrlAIUSelectAndArrowsNavigateForTextKey() {
    // Key code 16 holds Shift, so the right click selects every label control: slots 2 and 9.
    post(KeyEvent.PRESS, 16);
    run.click(run.control(2), PApplet.RIGHT);
    post(KeyEvent.RELEASE, 16);
    assertEquals("0010000001", edited()); // all labels
    run.ctrl('I');
    assertEquals("1101111110", edited());
    run.ctrl('U');
    assertEquals("0000000000", edited());
    run.ctrl('A');
    assertEquals("1111111111", edited());
    run.ctrl('U');
    run.click(run.control(0), PApplet.RIGHT);
    run.ctrl('T');
    // With text editing on, the arrows move the selection between controls that have text, without
    // changing any label.
    run.coded(PApplet.RIGHT); // skips the empty control, which has no text
    assertEquals("0010000000", edited());
    run.coded(PApplet.LEFT);
    assertEquals("1000000000", edited());
    assertEquals("b0", run.control(0).label);
  }

  @Test
  void sameCtrlKeyTwiceAlignsToFirstOrOpensFileChooser() throws Exception {
    Control first = run.control(0), other = run.control(3);
    run.click(first, PApplet.RIGHT);
    run.click(other, PApplet.RIGHT);
    // Pressing the same Ctrl key twice copies the first selected control's settings to the others,
    // but each keeps its own label and number.
    run.ctrl('D');
    run.ctrl('D');
    assertEquals(50, other.sizeX);
    assertEquals(0xFFFF0000, other.stColorBack);
    assertEquals("b3", other.label);
    assertEquals(63, other.midiNumber);

    run.ctrl('U');
    run.click(other, PApplet.RIGHT);
    // The flag is global, so it is restored in finally for the other tests.
    boolean nativeSelect = PApplet.useNativeSelect;
    PApplet.useNativeSelect = false; // a Swing chooser the test can answer
    try {
      // The second Ctrl 4 on a single selection opens the file chooser for the idle image.
      run.ctrl('4');
      run.ctrl('4');
      JFileChooser chooser = awaitChooser();
      SwingUtilities.invokeAndWait(() -> {
        chooser.setSelectedFile(new File(run.data.toFile(), "x.png"));
        chooser.approveSelection();
      });
    } finally {
      PApplet.useNativeSelect = nativeSelect;
    }
    // The chosen file is stored on the selected control only.
    run.waitFor(() -> "x.png".equals(other.stImageIdle));
    assertEquals("", first.stImageIdle);
    run.ctrl('V'); // pastes into texts only
    assertEquals("x.png", other.stImageIdle);
  }

  @Test
  void ctrlNWithBHeldAndPlusAddsSwitchButton() {
    int n = run.sketch.currentLayout.controls.size();
    run.ctrl('N');
    // Key code 107 is the '+' key, and holding B picks the switch button type to add.
    run.key('+', 107, 'B');
    assertEquals(n + 1, run.sketch.currentLayout.controls.size());
    Control added = run.control(n);
    assertEquals(0, added.type);
    assertTrue(added instanceof MidiNoteButton);
    assertEquals("mixed : add controls (added SwitchButton)", run.sketch.editor.statusText);
    // The new control gets its grid place a few frames later, so the test waits for it.
    run.waitFor(() -> added.isInsideGrid && added.posX >= 0);
  }

  /**
   * One character per control, '1' if it is selected for editing; for example, "0010000001" is
   * slots 2 and 9.
   */
  private String edited() {
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < 10; i++) s.append(run.control(i).isEdited ? '1' : '0');
    return s.toString();
  }

  /**
   * Posts a raw coded key event, then lets two frames pass so the sketch handles it.
   */
  private void post(int action, int keyCode) {
    run.sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, (char) PApplet.CODED, keyCode, false));
    run.frames(2);
  }

  private JFileChooser awaitChooser() {
    // The one-element array lets the polling lambda hand its result out.
    JFileChooser[] found = new JFileChooser[1];
    run.waitFor(() -> {
      // The chooser opens on another thread, so every showing window is searched until it appears.
      for (Window w : Window.getWindows()) if (w.isShowing() && (found[0] = find(w)) != null) return true;
      return false;
    });
    return found[0];
  }

  private static JFileChooser find(Component c) {
    if (c instanceof JFileChooser) return (JFileChooser) c;
    // Depth-first search; a component that is not a Container has no children to search.
    for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
      JFileChooser f = find(child);
      if (f != null) return f;
    }
    return null;
  }
}
