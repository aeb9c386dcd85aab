/*
 * Loads, applies and saves the app's window, cursor, registration and MIDI port settings, which
 * are kept in two XML files in the data folder. The constructor reads only the display file, so
 * the fullscreen choice is known before start runs. start then reads the command-line arguments
 * and the app file, checks the registration, and applies cursor, always-on-top and window state to
 * the host surface. It ends by opening a MidiBus on the saved input and output names. Both save
 * methods write the current fields back and clear unsaved.
 */
import processing.core.PConstants;
import processing.data.StringList;
import processing.data.XML;

import themidibus.MidiBus;

/**
 * Application settings: the window and display choices in DisplayProperties.xml, the licence, the
 * MIDI devices, the cursor and always on top in AppProperties.xml, both in the data folder.
 */
final class AppSettings {

  final DoMidi host;

  boolean fixedWindow = false;       // fullscreen in this run
  boolean fixedWindowSaved = false;  // fullscreen at the next start
  /**
   * Frame extended-state bits, passed to setExtendedState only in windowed mode; 0 unless the
   * display file gives a value.
   */
  int windowState = 0;
  boolean alwaysOnTop = false;
  /**
   * Used by applyCursor: 1 hides the cursor, 2 is a hand, 3 a cross, and any other value the
   * arrow.
   */
  int cursorMode = 0;
  boolean unsaved = false;
  boolean forceStatusRedraw = false;

  String licenseName = "";
  String licenseCode = "";
  /**
   * After checkLicense, licensed and isRegistered always hold the same value.
   */
  boolean licensed = false;
  boolean isRegistered = false;
  String registeredName = "";

  String inputName = "";
  /**
   * Position of inputName in the list of available inputs, or 0 when the name is not in it.
   */
  int inputIndex = 0;
  boolean inputConnected = false;
  String outputName = "";
  int outputIndex = 0;
  boolean outputConnected = false;

  AppSettings(final DoMidi _host) {
    host = _host;

    XML xml = host.getXMLFile("DisplayProperties.xml", "display settings");
    if (xml != null) {
      // Only 1 means fullscreen; any other stored number counts as windowed.
      fixedWindowSaved = xml.getInt("fixedWindow", 0) == 1;
      windowState = xml.getInt("windowState", 0);
    }
    // This run starts with the saved choice, so changing fixedWindowSaved takes effect only at the
    // next start.
    fixedWindow = fixedWindowSaved;
  }

  // START ARGUMENTS, SAVED SETTINGS, WINDOW AND MIDI CONNECTION
  public final void start(final String[] args) {
    if (args != null) {
      for (final String arg : args) {
        // A single digit 1 to 9 picks the layout number; "0" and longer numbers fall through to
        // the language check.
        if (arg.matches("^[1-9]$")) {
          host.layoutNumber = Integer.parseInt(arg);
        } else if (host.languageCodes.hasValue(arg)) {
          host.languageIndex = host.languageCodes.index(arg);
        }
      }
    }

    XML xml = host.getXMLFile("AppProperties.xml", "app settings");
    // Without the file, every field keeps its default and the registration check below fails on
    // the empty name.
    if (xml != null) {
      licenseName = xml.getString("licenseName", "");
      licenseCode = xml.getString("licenseCode", "");
      inputName = xml.getString("inputName", "");
      outputName = xml.getString("outputName", "");
      cursorMode = DoMidi.rangeVal(xml.getInt("cursorMode", 0), DoMidi.cursorNames);
      alwaysOnTop = xml.getInt("alwaysOnTop", 0) == 1;
    }
    // Must run after the name and code are loaded, because it reads both.
    checkLicense();

    // the own title and status bar of a fullscreen window is drawn over the controls
    forceStatusRedraw = fixedWindow;
    applyCursor();
    host.getSurface().setAlwaysOnTop(alwaysOnTop);
    // Only a windowed run becomes resizable and gets its saved maximized or iconified state back.
    if (!fixedWindow) {
      host.getSurface().setResizable(true);
      host.frame.setExtendedState(windowState);
    }

    // The bus must exist before the two connect calls, which both call its methods and use the
    // names read above.
    host.midiBus = new MidiBus(host);
    connectInput();
    connectOutput();
  }

  // THE CODE IS THE START OF THE HASH OF THE NAME
  public final void checkLicense() {
    final String hash = DoMidi.getMD5Hash(licenseName);
    // The length check keeps substring from throwing on a short hash. An empty name is never
    // licensed, whatever the code.
    licensed = !licenseName.isEmpty() && hash.length() >= 13 && licenseCode.equals(hash.substring(0, 13));
    isRegistered = licensed;
    registeredName = licensed ? licenseName : "";
    DoMidi.registrationState = licensed ? 1 : 0;
  }

  public final void connectInput() {
    // Clearing first means that switching devices does not leave the previous input attached.
    host.midiBus.clearInputs();
    inputConnected = host.midiBus.addInput(inputName);
    // index gives -1 for a missing device, and Math.max turns that into 0. For example, an empty
    // inputName selects the first entry.
    inputIndex = Math.max(0, new StringList(MidiBus.availableInputs()).index(inputName));
  }

  public final void connectOutput() {
    host.midiBus.clearOutputs();
    outputConnected = host.midiBus.addOutput(outputName);
    outputIndex = Math.max(0, new StringList(MidiBus.availableOutputs()).index(outputName));
  }

  public final void applyCursor() {
    switch (cursorMode) {
    case 1:
      host.noCursor();
      break;
    case 2:
      host.cursor(PConstants.HAND);
      break;
    case 3:
      host.cursor(PConstants.CROSS);
      break;
    default:
      host.cursor(PConstants.ARROW);
    }
  }

  public final void saveAppProperties() {
    final XML xml = new XML("AppProperties");
    xml.setString("licenseName", licenseName);
    xml.setString("licenseCode", licenseCode);
    xml.setString("inputName", inputName);
    xml.setString("outputName", outputName);
    xml.setInt("cursorMode", cursorMode);
    xml.setInt("alwaysOnTop", alwaysOnTop ? 1 : 0);
    // Only the six fields above are written; window settings go to the other file.
    host.saveXML(xml, host.dataPath("AppProperties.xml"));
    unsaved = false;
  }

  public final void saveDisplayProperties() {
    final XML xml = new XML("DisplayProperties");
    xml.setInt("fixedWindow", fixedWindowSaved ? 1 : 0);
    xml.setInt("windowState", windowState);
    // fixedWindowSaved is written here, not fixedWindow, so the next start uses the newly chosen
    // mode.
    host.saveXML(xml, host.dataPath("DisplayProperties.xml"));
    unsaved = false;
  }
}
