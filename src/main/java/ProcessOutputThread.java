import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

//-----------------------------------RUN PROCESS CLASS----------------------------------------------
final class ProcessOutputThread extends Thread
{ // CLASSES verwerken de standaard en error output van een process
  private InputStream  stream;
  private String commandLine;
  private DoMidi midi;

  ProcessOutputThread(final DoMidi midi, final InputStream stream, final String commandLine)
  {
    super();
    this.midi = midi;
    this.stream = stream;
    this.commandLine = commandLine.replace(DoMidi.lineSeparator, " ");
  }

  @Override
  public final void run()
  {
    midi.showLoadingScreen = true;
    
    midi.messages.headerTitle = midi.getText(7,commandLine);
   
    try (InputStreamReader isr = new InputStreamReader(stream);
         BufferedReader br = new BufferedReader(isr))
    {
      String line;

      while ((line = br.readLine ()) != null)
      {
        midi.messages.headerSubtitle = DoMidi.trim(line);
      }
    }
    catch (Exception e)
    {
      // reading stops when the process output can no longer be read
    }

    midi.messages.headerTitle = "";
    midi.messages.headerSubtitle = "";
    midi.showLoadingScreen = false;

    midi.currentLayout.backgroundDirty = true;
    midi.fullRedrawNeeded = true;
  
    midi.messages.setStatusText(midi.getText(8,commandLine));
  }
}
