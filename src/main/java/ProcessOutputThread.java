/*
 * Reads a process's output stream on its own thread, showing the loading screen with a header
 * built from the label and the newest output line as subtitle until the stream ends or fails. It
 * then clears the header, hides the loading screen, forces a background and full redraw, and posts
 * a status message built from the label.
 */
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

//-----------------------------------RUN PROCESS CLASS----------------------------------------------
final class ProcessOutputThread extends Thread
{ // CLASSES verwerken de standaard en error output van een process
  private InputStream  stream;
  private String label;
  private DoMidi midi;

  ProcessOutputThread(final DoMidi midi, final InputStream stream, final String label)
  {
    super();
    this.midi = midi;
    this.stream = stream;
    // Line separators become spaces so the label fits the one-line header.
    this.label = label.replace(DoMidi.lineSeparator, " ");
  }

  @Override
  public final void run()
  {
    midi.showLoadingScreen = true;
    
    midi.renderer.headerTitle = midi.getText(7,label);
   
    try (InputStreamReader isr = new InputStreamReader(stream);
         BufferedReader br = new BufferedReader(isr))
    {
      String line;

      while ((line = br.readLine ()) != null)
      {
        // Each line overwrites the previous one, so only the newest is shown.
        midi.renderer.headerSubtitle = DoMidi.trim(line);
      }
    }
    catch (Exception e)
    {
      // reading stops when the process output can no longer be read
    }

    midi.renderer.headerTitle = "";
    midi.renderer.headerSubtitle = "";
    midi.showLoadingScreen = false;

    midi.currentLayout.backgroundDirty = true;
    midi.fullRedrawNeeded = true;
  
    midi.renderer.setStatusText(midi.getText(8,label));
  }
}
