/*
 * Checks start-up: the trial splash and product state, the first layout, the fallback when no
 * layout file exists, and command-line arguments that choose the layout number and the language of
 * the texts.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartTest {

  SketchRun run;

  @AfterEach
  void stop() {
    run.stop();
  }

  @Test
  void startShowsTrialSplashThenDefaultLayout() throws Exception {
    run = new SketchRun().layout("Default", 1, "_col=\"8\" _row=\"4\"", "<Control type=\"4\" lbl=\"hello\"/>").start("en");
    // Read straight after start, while the splash is still showing.
    assertTrue(run.sketch.showSplash);
    assertEquals("DoMidi 2.1", DoMidi.productName);
    assertEquals(0, DoMidi.registrationState);
    assertEquals("Trial Version", run.sketch.getText(1));
    run.afterSplash();
    assertEquals("Default", run.sketch.currentLayout.layoutName);
    assertEquals("hello", run.control(0).calcLabel);
    assertTrue(run.control(0).isInsideGrid);
  }

  @Test
  void startWithoutLayoutFileShowsEmptyLayoutLabel() throws Exception {
    run = new SketchRun().start();
    // The status is read before afterSplash, while it still holds the load result.
    assertEquals("layout file Default not found", run.sketch.renderer.statusText);
    run.afterSplash();
    assertEquals(1, run.sketch.currentLayout.controls.size());
    assertEquals("lege lay-out", run.control(0).calcLabel);
  }

  @Test
  void argumentsPickLayoutNumberAndLanguage() throws Exception {
    run = new SketchRun()
        .layout("Default", 1, "", "<Control type=\"4\" lbl=\"one\"/>")
        .layout("Default", 2, "", "<Control type=\"4\" lbl=\"two\"/>")
        .start("2", "de");
    run.afterSplash();
    assertEquals(2, run.sketch.layoutNumber);
    assertEquals("two", run.control(0).calcLabel);
    assertEquals("Testversion", run.sketch.getText(1));
  }
}
