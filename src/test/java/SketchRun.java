import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

/**
 * Starts the real sketch as DoMidi.main does, in a temporary sketch folder whose data files the
 * test writes, and drives it through Processing's own event queue.
 */
class SketchRun {

  static final String PORT = "Stand-in MIDI port";
  static final PrintStream STDOUT = System.out;

  final Path folder;
  final Path data;
  final ByteArrayOutputStream midiOut = new ByteArrayOutputStream();
  DoMidi sketch;

  SketchRun() throws IOException {
    folder = Files.createTempDirectory("domidi");
    data = Files.createDirectories(folder.resolve("data"));
    System.setOut(new PrintStream(midiOut, true));
  }

  SketchRun write(String name, String text) throws IOException {
    Files.writeString(data.resolve(name), text);
    return this;
  }

  // the stand-in port as MIDI input and output
  SketchRun port() throws IOException {
    return write("AppProperties.xml", "<AppProperties inputName=\"" + PORT + "\" outputName=\"" + PORT + "\"/>");
  }

  // a layout file from control lines such as <Control type="0" mnr="60"/>
  SketchRun layout(String name, int number, String grid, String... controls) throws IOException {
    return write("LayoutProperties." + name + "." + number + ".xml",
        "<LayoutProperties " + grid + ">" + String.join("", controls) + "</LayoutProperties>");
  }

  SketchRun start(String... args) {
    String[] all = PApplet.concat(new String[] { "--sketch-path=" + folder, "DoMidi" }, args);
    sketch = new DoMidi();
    PApplet.runSketch(all, sketch);
    try {
      waitFor(() -> sketch.theme != null && sketch.frameCount > 2);
    } catch (AssertionError e) {
      // AWT under Xvfb now and then fails to create a new window's buffers, which ends the
      // animation thread before the first frames; such a start is tried once more
      stop();
      System.setOut(new PrintStream(midiOut, true));
      sketch = new DoMidi();
      PApplet.runSketch(all, sketch);
      waitFor(() -> sketch.theme != null && sketch.frameCount > 2);
    }
    return this;
  }

  SketchRun afterSplash() {
    waitFor(() -> !sketch.showSplash && !sketch.fullRedrawNeeded);
    frames(2);
    return this;
  }

  void stop() {
    if (sketch != null) {
      sketch.noLoop();
      sketch.dispose();
      try {
        SwingUtilities.invokeAndWait(() -> {
          if (sketch.frame != null) sketch.frame.dispose();
        });
      } catch (Exception e) {
        throw new AssertionError(e);
      }
      pause(300);
    }
    System.setOut(STDOUT);
  }

  void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      pause(20);
    }
  }

  void frames(int n) {
    int target = sketch.frameCount + n;
    waitFor(() -> sketch.frameCount >= target);
  }

  static void pause(long ms) {
    try {
      Thread.sleep(ms);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  List<String> midiLines() {
    List<String> lines = new ArrayList<>();
    for (String line : midiOut.toString().split("\n")) {
      if (line.matches("^([0-9A-F]{2} ?)+$")) lines.add(line.trim());
    }
    return lines;
  }

  // MOUSE: posted to the sketch and handled in its animation thread, as a user's input is
  void mouse(int action, int x, int y, int button, int count) {
    sketch.postEvent(new MouseEvent(null, System.currentTimeMillis(), action, 0, x, y, button, count));
    frames(2);
  }

  void click(Control c, int button) {
    int x = c.posX + c.posW / 2;
    int y = c.posY + c.posH / 2;
    mouse(MouseEvent.PRESS, x, y, button, 1);
    mouse(MouseEvent.RELEASE, x, y, button, 1);
  }

  void click(Control c) {
    click(c, PApplet.LEFT);
  }

  // KEYS: a key code with the key codes held down before it, e.g. key(ctrl, 'D') for Ctrl+D
  void key(char key, int keyCode, int... held) {
    for (int h : held) post(KeyEvent.PRESS, (char) PApplet.CODED, h);
    post(KeyEvent.PRESS, key, keyCode);
    if (key != PApplet.CODED) post(KeyEvent.TYPE, key, 0);
    post(KeyEvent.RELEASE, key, keyCode);
    for (int h : held) post(KeyEvent.RELEASE, (char) PApplet.CODED, h);
    frames(2);
  }

  void ctrl(char letter) {
    key((char) (letter & 0x1f), letter, PApplet.CONTROL);
  }

  void type(String text) {
    for (char c : text.toCharArray()) key(c, Character.toUpperCase(c));
  }

  void coded(int keyCode, int... held) {
    key((char) PApplet.CODED, keyCode, held);
  }

  private void post(int action, char key, int keyCode) {
    sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode, false));
  }

  // the first enabled control of a type; without a licence some are disabled at random
  Control enabled(int type) {
    for (Control c : sketch.currentLayout.controls) {
      if (c.type == type && !c.isDisabled) return c;
    }
    throw new AssertionError("no enabled control of type " + type);
  }

  Control control(int index) {
    return sketch.currentLayout.controls.get(index);
  }
}
