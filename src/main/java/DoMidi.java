import java.awt.Dimension;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.io.File;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sound.midi.MidiMessage;
import javax.swing.JFrame;

import processing.awt.PSurfaceAWT;
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PSurface;
import processing.data.IntList;
import processing.data.StringList;
import processing.data.XML;
import processing.event.MouseEvent;

import themidibus.MidiBus;

/** 
 * DoMidi - MIDI controller application based on the Processing library
 */
public class DoMidi extends PApplet {
	
	static final String lineSeparator = System.getProperty("line.separator" );
	
	int 
		layoutNumber = 1,
		languageIndex = 0,
		frameUnit = 30;
	boolean 
		redrawNeeded = true,
		fullRedrawNeeded = true,
		redrawSplashBox = true,
		showSplash = true,
		showLoadingScreen = false;
	private boolean resizePending = false;
	private int 
		canvasWidth = 768,
		canvasHeight = 450;
	int
		splashEndFrame = frameUnit * 3,  // splashscreen duration in frames
		pingNumber = 127,                // ping MIDI number
		pingFrame = -1,                  // frame at which the ping is sent
		triggerMask = 0;
	
	Object self = this; // reference for use by other classes

	MidiBus midiBus;        // midi object
	AppSettings settings;   // settings object
	Theme theme;            // theme object
	
	MidiLayout currentLayout;
	LayoutRenderer renderer;   // rendering object
	KeyEditor editor;          // layout editing object
	JFrame frame;
	
	// special functions configuration constants and arguments
	final static String[] buttonTypeNames = { "SwitchButton", "TouchButton" };
	
	/**
	 * The index in this array is the value stored in a control's specialFunction.
	 */
	final static String[] specialFunctionNames = { "none", "show Default layout", "show Instrument layout", 
		"execute command", "ping 1: channel 16 / number 121", "ping 2: channel 16 / number 122", 
		"ping 3: channel 16 / number 123", "ping 4: channel 16 / number 124", 
		"ping 5: channel 16 / number 125", "ping 6: channel 16 / number 126",
		"ping 7: channel 16 / number 127", "minimize to taskbar", "show Default layout #2", 
		"show Default layout #3", "execute command (public)" };
	
	// special functions that are handled internally
	private static IntList internalFunctionIds = new IntList( 1, 12, 13, 2, 11, 14 );     
																								
	static int flashFrames = 5; // length of a touch button's flash
	
	final static String[] rotaryTypeNames = { "arc", "chord", "pie" };
	
	final static String[] showValueNames = { "hide", "1..128", "%", "0..10", "0..100" };
	
	final static String[] orientationNames = { "vertical", "horizontal" };
	
	final static StringList controlTypes = 
		new StringList("SwitchButton","TouchButton", "Display", "Slider", "Label", "Empty", "Rotary");
	
	final static String[] borderColorNames = { "background", "text" };
	
	final static String[] textPositionNames = { "center", "bottom left", "bottom", 
		"bottom right", "left", "center", "right", "top left", "top", "top right" };
	
	/**
	 * Both arrays follow textPositionNames by index; entries 0 and 5 both center the text.
	 */
	final static int textAlignH[] = { CENTER, LEFT, CENTER, RIGHT, LEFT, CENTER, RIGHT, LEFT, CENTER, RIGHT },
	textAlignV[] = { CENTER, BOTTOM, BOTTOM, BOTTOM, CENTER, CENTER, CENTER, TOP, TOP, TOP };
	
	// flag characters
	final static char[] flagChars = { 'D', 'K', 'L', 'F' }; 
	
	// registration state of the application; -1 = unknown
	static int registrationState = -1;
	
	static String 
		appName = "DoMidi", // base name
		productName,        // displayed in title bar
		version = "2.1";
	
	// MidiLayout array for assigned layouts; index 3 holds the instrument layout
	MidiLayout[] layouts = new MidiLayout[4];
	
	final static String editModeNames[] = { "off", "mixed", "panel" };
	
	// arrays for Settings > controller board
	final static int[][]
		fileKeyFilter    = { {}, { 52, 53, 88 }, { 48 } },
		numberKeyFilter  = { {}, { 52, 53, 56, 84, 88, 89 }, { 48, 56, 75, 76 } },
		layoutKeyFilter  = { {}, { 71, 78 }, { 42 } },
		keepKeyFilter    = { {}, { 56, 77 }, { 56, 77 } },
		navigateKeyFilter = { {}, { 52, 53, 56, 75, 79, 84, 88, 89 }, {} },
		singleSelectKeyFilter = { {}, { 80, 84, 89 }, {} },
		typeKeyFilter  =
		{
			{ 49, 50, 52, 56, 66, 68, 69, 70, 75, 77, 79, 80, 83, 84, 88, 89 },
			{ 49, 50, 52, 56, 66, 68, 69, 70, 75, 77, 79, 80, 83, 84, 88 },
			{ 49, 50, 52, 56, 66, 68, 69, 70, 77, 80, 83, 89 },
			{ 49, 50, 51, 52, 53, 56, 66, 68, 69, 70, 76, 77, 79, 80, 83, 84, 89 },
			{ 49, 50, 52, 56, 66, 68, 69, 70, 80, 83, 84 },
			{ 69, 80, 83 },
			{ 49, 50, 51, 53, 56, 68, 69, 70, 77, 79, 80, 82, 83, 84, 89 }
		};
	
	// map for images cache
	private HashMap<String, PImage> imageCache = new HashMap<>();
	
	// transform incoming system exclusive texts
	boolean transformSysx = false;
	
	// sysx filter check reg expr
	private Pattern sysxPattern = Pattern.compile("A=[0-9]{3}[ ]{1,3}(\\-|\\+)[0-9]{1,3}\\% T(\\-|\\+)[0-9]{1,2}");
	
	// loading screen animation frames
	final static String decorativeFrames[] =
	{ 
		"\u00ab\u00bb", "\u00ab  \u00bb", "\u00ab    \u00bb", "\u00ab      \u00bb",
		"\u00ab        \u00bb", "\u00bb        \u00ab", "\u00bb      \u00ab", 
		"\u00bb    \u00ab", "\u00bb  \u00ab", "\u00bb\u00ab" 
	};
	
	// key states
	private boolean[] keyStates = new boolean[ 128 ];  
	
	// last received midi message
	private MidiMessage lastMidiMessage;
	
	// mouse cursors
	final static String[] cursorNames = { "arrow", "off", "hand", "cross" };
	
	// pressed control
	private Control pressedControl = null;
	// dragged control
	private Control draggedControl = null;              
	
	// fonts preferences
	final static String[] fontFamilies = { "SansSerif", "Serif", "Monospaced" };
	// default font
	PFont defaultFont; 
	// list of loaded font names
	StringList fontNames;
	// associative array of fonts
	private HashMap<String, PFont> fontMap = new HashMap<>();
	
	// array with symbol replacements
	private String[] symbolReplacements = { "[l]", "\u25c4", "[r]", "\u25ba", 
		"[u]", "\u25b2", "[d]", "\u25bc", "[la]", "\u21e6", "[ra]", 
		"\u21e8", "[ua]", "\u21e7", "[da]", "\u21e9", "[lb]", "\u2190", "[rb]", "\u2192", 
		"[ub]", "\u2191", "[db]", "\u2193", "[lc]", "\u00ab", "[rc]", "\u00bb", "[stop]", 
		"\u25a0", "[record]", "\u2022", "[rec]", "\u23fa", "[menu]", "\u2630", "[gear]", "\u263c", 
		"[h]", "\u2302","[n1]", "\u266a", "[n2]", "\u266b", 
		"[1/2]", "\u00bd", "[1/3]", "\u2153", "[2/3]", "\u2154", "[1/4]", "\u00bc", "[3/4]", "\u00be" 
	};
	
	// language setting 
	final StringList languageCodes = new StringList("nl", "en", "de", "fr", "es", "da", "it");
	
	// string list for translations; items are String.format() compatible with %s parameters
	private String[][] texts = new String[10][languageCodes.size()];
	
	// setup object references and settings
	public void settings() {
		renderer = new LayoutRenderer(this);
		editor = new KeyEditor(this);
		settings = new AppSettings(this);
		
		// fullScreen() must be called from settings(), so AppSettings has to exist here before
		// setup() runs.
		if(settings.fixedWindow)
			fullScreen();
		else
			size(canvasWidth, canvasHeight);
	}
	
	// initialize the sketch
	public void setup() {
		
		background(0);
		
		// get frame reference
		frame = getJFrame(getSurface());
		frame.setMinimumSize(new Dimension(300, 200));
		
		// process the start arguments
		settings.start(args);
		
		// call initialization methods: texts/translations and fonts
		initTexts(); 
		initFonts();
		
		// setup layout array
		layouts[1] = new MidiLayout(this, "Default2");  
		layouts[2] = new MidiLayout(this, "Default3");
		layouts[0] = new MidiLayout(this, "Default" );
		currentLayout = layouts[0];
		
		// LAST: theme settings
		theme = new Theme(this, appName);
	}
	
	// couple of things like the canvas for each frame
	public void draw() {
		
		// window has been resized: slow down and remember the new size
		if(canvasWidth != width || canvasHeight != height) {
			// While the size keeps changing each frame returns here at 2 frames per second; the
			// first frame with a stable size triggers the reload below.
			frameRate(2);
			resizePending = true;
			canvasWidth = width;
			canvasHeight = height;
			
			// store new window state
			settings.windowState = frame.getExtendedState();
			// Nothing is drawn while the size is still changing.
			return;
		}
		
		// only used after window size changes
		if(resizePending) {
			// force reload background image
			currentLayout.backgroundDirty = true;
			fullRedrawNeeded = true;
			resizePending = false;
		}
		
		// loading screen
		if(showLoadingScreen) {
			// frameUnit / 6 updates the loading text every 5th frame, cycling through the 10
			// decorative frames.
			if(frameCount % (frameUnit / 6) == 0) {
				String text = renderer.headerTitle + lineSeparator + lineSeparator + decorativeFrames[renderer.loadingFrame];
				renderer.loadingFrame++;
				if(renderer.loadingFrame == 10) {
					renderer.loadingFrame = 0;
				}
				fill(0xFF111111);
				rect(-10.0F, -10.0F, width + 20, height + 20);
				fill(0xFFCCCCCC);
				textFont(defaultFont, 16.0F);
				textLeading(25.0F);
				textAlign(CENTER, TOP);
				text(text, width * 0.1F, height * 0.25F, width * 0.8F, height * 0.5F);
				fill(0xFF333333);
				textAlign(CENTER, BOTTOM);
				text(renderer.headerSubtitle, width * 0.1F, height * 0.25F, width * 0.8F, height * 0.5F);
			}
			return;
		}
		
		// start with the layout: full redraw only if (re)loading
		if(fullRedrawNeeded) {
			renderer.drawGrid();
			
			// unset redraw flag
			fullRedrawNeeded = false;
		}
		
		// A CopyOnWriteArrayList iterator walks a snapshot, so controls added or removed during
		// the loop neither break it nor show up in it.
		for(Control o : currentLayout.controls) {
			if(o.render) {
				o.draw();
			}
		}
		
		// draw title bar/status bar
		if(redrawNeeded) {
			boolean highlight = false;
			boolean statusDone = false;
			String title;
			
			if(editor.isActive() && !editor.statusText.isEmpty()) {
				title = "Edit " + editor.statusText;
				highlight = true;
			} else {
				title = productName + " - Layout " + layoutNumber + "." + currentLayout.layoutName;
				if(currentLayout.changed) {
					title += " <not saved yet>";
				}
			}
			
			// append the status text while it is valid
			if(!renderer.statusText.isEmpty()) {
				// While a status is shown redrawNeeded stays true, so the title is rebuilt every
				// frame until statusUntil has passed.
				if(renderer.statusExpiry > millis()) {
					title += " <" + renderer.statusText + ">";
					highlight = true;
				} else {
					renderer.statusText = "";
					statusDone = true;
					if(settings.fixedWindow) {
						renderer.drawHeader();
					}
				}
			} else {
				statusDone = true;
			}
			
			// window title, or an own bar in fullscreen mode
			if(!settings.fixedWindow) {
				surface.setTitle(title);
			} else if(highlight) {
				int barColor;
				if(editor.isActive()) {
					barColor = 0xAA333333;
					renderer.drawHeader();
				} else {
					barColor = 0xFF555555;
				}
				noStroke();
				fill(barColor);
				rect(0.0F, 0.0F, width, 25.0F);
				textFont(defaultFont, 15.000001F);
				textAlign(LEFT, TOP);
				fill(0xFFFFFFFF);
				text(title, 8.0F, 2.0F, width - 20, 24.0F);
			}
			
			// redrawNeeded is cleared only once no status text is pending.
			if(statusDone) {
				redrawNeeded = false;
			}
		}
		
		// draw splash screen over grid
		if(showSplash) {
			// redrawSplashBox is cleared after one pass, so the splash box is drawn once and stays
			// until the full redraw at splashEndFrame.
			if(redrawSplashBox) {
				float boxHeight = theme.getFloat("bmH");
				// The box is 450 pixels wide and centered, then lifted by 10% of its height, e.g.
				// height 450 and boxHeight 200 give boxY 105.
				float boxX = (width - 450.0F) / 2.0F;
				float boxY = (height - boxHeight) / 2.0F - boxHeight * 0.1F;
				textFont(defaultFont);
				// A background color of 0 skips the full-window cover.
				if(theme.getColor("bmBackC") != 0) {
					fill(theme.getColor("bmBackC"));
					rect(-10.0F, -10.0F, width + 20, height + 25);
				}
				float fillX = theme.getFloat("bmFillX");
				float fillW = theme.getFloat("bmFillW");
				// -1 keeps the box's own position and width; other values are percentages of the
				// window width, e.g. bmFillW 50 at width 768 gives 384.
				float boxFillX = fillX == -1.0F ? boxX : width * fillX / 100.0F;
				float boxFillW = fillW == -1.0F ? 450.0F : width * fillW / 100.0F;
				stroke(theme.getColor("bmLineC"));
				strokeWeight(theme.getFloat("bmLineW"));
				fill(theme.getColor("bmFillC"));
				rect(boxFillX, boxY, boxFillW, boxHeight, theme.getFloat("bmFillR"));
				image(theme.logo, boxX + theme.getFloat("bmLogoX"), boxY + theme.getFloat("bmLogoY"));
				if(registrationState == 0) {
					fill(0xFF777777);
					textAlign(RIGHT, TOP);
					textSize(11.0F);
					text(getText(2, "maker.example"), boxX + theme.getFloat("bmLogoX"),
							boxY + theme.getFloat("bmLogoY") + theme.logo.height, theme.logo.width, 20.0F);
				}
				fill(0xFF777777);
				textAlign(RIGHT, BOTTOM);
				textSize(10.0F);
				textLeading(12.0F);
				text("built with Processing and more\nsee LICENSE.txt for more info and credits", boxX,
						boxY + boxHeight - 6.0F, 430.0F, -40.0F);
				float textY = theme.getFloat("bmTxtY");
				float nameY = textY + 30.0F;
				fill(theme.getColor("bmTxtC"));
				textSize(15.0F);
				textLeading(25.0F);
				textAlign(LEFT, TOP);
				text(getText(0, productName), boxX + 30.0F, boxY + textY, 390.0F, boxHeight - textY);
				textSize(18.0F);
				text(settings.isRegistered ? settings.registeredName : getText(1), boxX + 30.0F,
						boxY + nameY, 390.0F, boxHeight - nameY);
				redrawSplashBox = false;
			}
			
			// splashEndFrame is frameUnit * 3, i.e. frame 90 with frameUnit 30; a frame that a resize
			// or the loading screen took ends it at the next drawn frame.
			if(frameCount >= splashEndFrame) {
				showSplash = false;
				redrawSplashBox = false;
				fullRedrawNeeded = true;
			}
		}
		
		// send the ping note, once
		if(pingFrame >= 0 && frameCount >= pingFrame) {
			midiBus.sendNoteOn(15, pingNumber, 127);
			pingFrame = -1;
		}
	}
	
	// here's the starting point, as a static method
	public static void main(String[] passedArgs) {
		// PApplet.main needs the sketch class name first; the passed arguments follow and reach
		// settings.start via args.
		String[] appletArgs = new String[] { "DoMidi" };
		if(passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
	
	// EXTERNAL INITIALIZERS
	
	// converts the native window into a JFrame, accessible via processing.awt.PSurfaceAWT.SmoothCanvas
	public static final JFrame getJFrame(PSurface surface) {
		// The cast holds only for the AWT renderer; a surface whose native object is not a
		// SmoothCanvas throws ClassCastException.
		return (JFrame)((PSurfaceAWT.SmoothCanvas)surface.getNative()).getFrame();
	}
	
	public static boolean fileExists(String filePath) {
		File myFile = new File(filePath);
		boolean exists = true;
		
		try {
			if(!myFile.isFile()) {
				exists = false;
			}
			
			// On a case-insensitive file system the canonical path carries the stored spelling, so
			// a name in a different case counts as missing.
			if(!myFile.getCanonicalPath().endsWith(myFile.getName())) {
				exists = false; // check case
			}
		} catch(Exception e) {
			exists = false;
		} 

		return exists;
	}
	
	// returns angle between two points; range from -90 to 270
	public static float getAngle(float x1, float y1, float x2, float y2) {
		// atan2 yields -180..180 degrees; only the part below -90 is moved up by 360, e.g. dx -1
		// and dy -1 give -135 and then 225.
		float degrees = degrees(atan2(y2 - y1, x2 - x1));
		
		if(degrees < -90)
			degrees += 360.0f;
		
		return degrees;
	}
	
	public String getClipboardText(int maxLength) {
		
		String data = null;
		Clipboard clipboard = frame.getToolkit().getSystemClipboard();
		Transferable contents = clipboard.getContents(null);

		if(contents != null && contents.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			try {
				
				// get clipboard data
				data = (String)contents.getTransferData(DataFlavor.stringFlavor);

			} catch (Exception ex) {
				
				// data not found/unknown/etc. 
				data = null;
			} 
		}
		
		// invalid
		if(data == null || data.length() > maxLength 
			
			// object replacement character only
			|| data.equals("\uFFFC")) {  
			data = "";
		}
	
		return data;
	}
	
	public static long getFileSize(String filePath) {
		File myFile = new File(filePath);
		// File.length returns 0 for a missing file.
		return myFile.length();
	}
	
	public static String getMD5Hash(String base) {
		String hex = "";
		String md5 = "";
		
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(base.getBytes());
			byte[] hash = md.digest();

			for (int i = 0; i < hash.length; i++)
				hex += hex(hash[i], 2);
		} catch (Exception ex) {
			// hash not available
		}

		// compact it to one character per byte
		for(int i = 0; i < hex.length(); i = i + 2) {
			int c = unhex(hex.substring(i, i + 2)),
				r = round(c / 4.18f);
			
			if(r < 10)
				r += 48;
			else if(r < 36)
				r += 55;
			else
				r += 61;

			md5 += parseChar(r);
		}
		
		return md5;
	}
	
	public static boolean matchArrayFilter(int[][] notes, int channelIndex, int number) {
		// A row whose first entry equals '*' (42) matches every number, so a row that starts with
		// note 42 matches all notes; channelIndex must be a valid row index.
		boolean noteFound = or(number, notes[channelIndex])
				||  notes[channelIndex].length > 0 && notes[channelIndex][0] == '*';
		
		return noteFound;
	}
	
	// SMALL HELPER FUNCTIONS
	
	// returns true if value is between min and max
	public static boolean isBetween(int value, int min, int max) {
		return value >= min && value <= max;
	}
	
	// returns "yes" if flag true, else "no"
	public static String yesNo(boolean flag) {
		return flag ? "yes" : "no";
	}
	
	// returns "yes" if value one, else "no"
	public static String yesNo(int value) {
		// Only 1 gives "yes".
		return yesNo(value == 1);
	}
	
	// returns true if <value> is found somewhere in <arguments> (compact if clause)
	public static boolean or(int value, int... arguments) {
		for(int arg : arguments) {
			if(arg == value) {
				return true;
			}
		}
		return false;
	}
	
	// returns true if <value> is found somewhere in <arguments> (compact if clause)
	public static boolean or(String value, String... arguments) {
		// A null value never matches; the arguments themselves must not be null.
		for(String arg : arguments) {
			if(arg.equals(value)) {
				return true;
			}
		}
		return false;
	}
	
	// returns true if <value> is not found anywhere in <arguments> (compact if clause)
	public static boolean nor(int value, int... arguments) {
		return !or(value, arguments);
	}
	
	// returns true if <value> is not found anywhere in <arguments> (compact if clause)
	public static boolean nor(String value, String... arguments) {
		return !or(value, arguments);
	}
	
	// returns bit index (0-x)
	public static int bitIndex(int value) {
		// Returns the position of the lowest set bit, e.g. 8 gives 3; 0 gives 32.
		return Integer.numberOfTrailingZeros(value);
	}
	
	// returns range 0-range of portion of bit string; leading bits are ignored (max. 32 bits as param limit)
	public static int getBit(int value, int offset, int range) {
		// The mask keeps the lowest <range> bits of the shifted value, e.g. getBit(0xABCD, 4, 8)
		// is 0xBC.
		int mask = (1 << range) - 1 /* minus 1 for e.g. 8 ranges above zero */;
		int shifted = value >> offset;
		return mask & shifted;
	}

	// returns the single bit at bit-offset <offset>
	public static int getBit(int value, int offset) {
		// The shift binds before the AND, so this is (value >> offset) & 1.
		return value >> offset & 1;
	}
	
	// returns range 0-range of portion bit string; offset and range in hex units (4 bits)
	public static int getHex(int value, int offset, int range) {
		// Offset and range count hex digits, so getHex(0xABCD, 1, 2) reads bits 4..11 and returns
		// 0xBC.
		return getBit(value, 4 * offset, 4 * range); 
	}
	
	// returns true if bit with given <offset> is set
	public static boolean isBit(int value, int offset) {
		return getBit(value, offset) == 1;
	}
	
	// returns true if flag is set in <value>
	public static boolean matchBit(int value, int flag) {
		// Every bit of <flag> must be set, so a multi-bit flag needs all its bits and a flag of 0
		// always matches.
		return (value & flag) == flag;
	}
	
	// increases or decreases bit string by <lgt>, shifted by <offset>; 
	// range: how many bits are affected, <stay> as flag to round at end range; min always zero
	public static int rangeBit(int value, int lgt, int offset, int range, boolean stay) {
		// Only the field of <range> bits at <offset> changes; the other bits pass through, e.g.
		// value 0x35, lgt 1, offset 4, range 4 gives oldval 3, newval 4 and the result 0x45.
		int oldval = getBit(value, offset, range);
		int newval = oldval + lgt;
		
		// min and max bit value
		int max = (int)pow(2, range) - 1;
		// A step past the field's ends wraps when stay is true, so a 4-bit field at 15 plus 1
		// becomes 0; with stay false it stays at 15.
		newval = rangeVal(newval, 0, max, stay);
		value -= (oldval << offset);
		value += (newval << offset);
		return value;
	}
	
	// increases or decreases bit string
	public static int rangeBit(int value, int lgt, int offset, int range) {
		// This overload and the two single-bit ones pass stay true, so they wrap; rangeHex passes
		// false and clamps instead.
		return rangeBit(value, lgt, offset, range, true);
	}
	
	// increases or decreases a single bit
	public static int rangeBit(int integer, int lgt, int offset, boolean stay) {
		return rangeBit(integer, lgt, offset, 1, stay);
	}
	
	// increases or decreases a single bit
	public static int rangeBit(int integer, int lgt, int offset) {
		return rangeBit(integer, lgt, offset, 1, true);
	}
	
	// increases or decreases bit string with offset and range in hex units
	public static int rangeHex(int integer, int lgt, int offset, int range) {
		return rangeBit(integer, lgt, 4 * offset, 4 * range, false);
	}
	
	// keeps value inside min..max; <stay> swaps which bound is returned outside the range
	public static int rangeVal(int integer, int min, int max, boolean stay) {
		if(isBetween(integer, min, max)) {
			return integer;
		} else {
			// The comparison binds before the XOR, so this is (integer < min) ^ stay: with stay
			// false a value below min gives min and above max gives max; with stay true it wraps,
			// so rangeVal(-1, 0, 7, true) is 7 and rangeVal(8, 0, 7, true) is 0.
			return integer < min ^ stay ? min : max; 
		}
	}
	
	// make smaller than min become min, or greater than max become max
	public static int rangeVal(int integer, int min, int max) {
		return rangeVal(integer, min, max, false);
	}
	
	// keeps value inside the index range of <array>
	public static int rangeVal(int integer, Object[] array, boolean stay) {
		return rangeVal(integer, 0, array.length - 1, stay);
	}
	
	// make smaller than 0, or greater than max become 0 or max
	public static int rangeVal(int integer, Object[] array) {
		return rangeVal(integer, 0, array.length - 1);
	}
	
	// selects a value from given selection array; last argument is default value
	public static int selectVal(int key, int... selection){ 
		// The arguments are key/value pairs followed by one default, e.g. selectVal(2, 1, 10, 2,
		// 20, 99) is 20 and selectVal(5, 1, 10, 2, 20, 99) is 99.
		for(int i = 0; i < selection.length - 1; i += 2) {
			if(selection[i] == key) {
				return selection[i + 1];
			}
		}
		
		// if key not found; return last parameter for default value
		return selection[selection.length - 1];
	}
	
	// returns modified value if <flag> is true
	public static int typeAdd(int value, boolean flag, int addValue) {
		if(flag) {
			value += addValue; 
		}
		return value;
	}
	
	// returns an value, subtracted, added or unchanged by a given <addValue>
	public static int typeAdd(int value, boolean flagMin, boolean flagPlus, int addValue) {
		// flagMin wins when both flags are set.
		if(flagMin) 
			value -= addValue;
		else if(flagPlus) 
			value += addValue;
		return value;
	}
	
	// returns an added value by one, if <flag> is true
	public static int typeAdd(int value, boolean flag) {
		return typeAdd(value, flag, 1);
	}
	
	// returns an value, subtracted, added or unchanged by one
	public static int typeAdd(int value, boolean flagMin, boolean flagPlus) {
		return typeAdd(value, flagMin, flagPlus, 1);
	}
	
	// returns a text changed by a typed character
	public static String typeText(String text, char keyCh, int maxLength, boolean allowReturn) {
		// Coded keys are ignored; return and newline pass only with allowReturn; backspace on
		// empty text and typing at maxLength leave the text unchanged.
		if (keyCh != CODED) {
			if(allowReturn || nor(keyCh, '\r', '\n')) {
				if(keyCh == BACKSPACE) {
					if(text.length() > 0)
						text = text.substring(0, text.length() - 1);
				} else {
					// maxLength is maximum length
					if(text.length() < maxLength)
						text += keyCh;
				}
			}
		}
		return text;
	}
	
	// returns a text changed by a typed character
	public static String typeText(String text, char keyCh, int maxLength) {
		return typeText(text, keyCh, maxLength, false);
	}
	
	// add piece of text to String if not exceeding maxLength
	public static String addText(String base, String value, int maxLength) {
		String newText = base;
		
		// The piece is added whole or not at all.
		if(base.length() + value.length() <= maxLength) {
			newText += value;
		}
		
		return newText;
	}
	
	// returns a PImage object, or if not present, error message + null image
	public PImage getImage(String name, long maxSize, boolean sizeMustMatch) {
		
		// variable to return
		PImage image = null; 
		
		// invalid image name
		if(name == null || name.isEmpty() || name.length() < 4) {
			return null;
		}
		
		// check if image had been loaded before
		if(!editor.isActive()) { 
			if(imageCache.containsKey(name)) {
				return imageCache.get(name);
			}
		}
		
		// get full path
		String path = dataPath(name);
		
		// check extension
		String ext = path.toLowerCase().substring(path.length() - 4);
		
		// image found?
		if(!nor(ext, ".jpg", ".png", ".gif") && fileExists(path)) {
			
			// check image file size?
			if(!sizeMustMatch || getFileSize(path) == maxSize) { 

				// image file too big?
				if(getFileSize(path) > maxSize) {
					renderer.setStatusText("file '" + name + "' too big; max " + maxSize + " bytes");
				} else {
					// try to load image
					try {
						image = loadImage(path);
						
						// basic validation: report as invalid
						if(image == null || image.width == -1 || image.height == -1) { 
							image = null;
							renderer.setStatusText("error loading file '" + name + "'");
						}
					} catch(Exception e) {
						image = null;
						renderer.setStatusText("error loading file '" + name + "'");
					}
				}
			}
		}
		
		// store in imagecache
		imageCache.put(name, image);
		
		return image;
	}
	
	// returns a PImage object, or if not present, error message + null image
	public PImage getImage(String name, long maxSize) {
		return getImage(name, maxSize, false);
	}
	
	// returns transformed system exclusive text 
	public String getSysxTransformation(String data) {
		
		// use reg expr: transform only for registration states 1 and 2
		Matcher match;
		if( 
			(registrationState == 1 || registrationState == 2 ) && (match = sysxPattern.matcher(data)).find()) {
			// Drops the first block of up to three spaces plus a signed 1-3 digit percentage, e.g.
			// "A=120  +5% T-3" becomes "A=120 T-3"; text that fails the full pattern is returned
			// unchanged.
			data = data.replaceFirst("[ ]{1,3}(\\-|\\+)[0-9]{1,3}\\% ", " ");
		}
		
		return data;
	}
	
	// load XML file; if not present, alert + return null
	public XML getXMLFile(String name, String type) {
		XML xml = null;
		
		// get full path       
		String path = dataPath(name);
		// The caller gets null both for a missing file and for a failed load; the status text
		// tells them apart.
		if(!fileExists(path)) {
			renderer.setStatusText(type + " not found");
		} else {
			try {
				xml = loadXML(path);
				
				// basic validation: report as invalid
				if(xml == null) { 
					renderer.setStatusText("error loading " + type);
				}
				
			} catch(Exception e) {
				renderer.setStatusText("error loading " + type);
			}
		}
		
		// either xml or error message has been prepared
		return xml;
	}

	// returns the displayed label text with the value line
	public String makeControllerLabel(Control c) {
 		
 		// use the extra label if filled in and control active
 		String s = (c.isLabelExtraEmpty || !c.isActive) ? c.calcLabel : c.calcLabelExtra;
 		
		// calculate current value text line
		switch(c.stShowValue) {
			// Values 0..127 are shown as 1..128, a percentage, 0..10 or 0..100, e.g. value 64
			// gives 65, 50%, 5 and 50.
			case 1: s += lineSeparator + String.valueOf( c.value + 1 ); break;
			case 2: s += lineSeparator + String.valueOf( round( c.value * 100f / 127 ) ) + "%"; break;
			case 3: s += lineSeparator + String.valueOf( round( c.value * 10f / 127 ) ); break;
			case 4: s += lineSeparator + String.valueOf( round( c.value * 100f / 127 ) ); break;
		}
		
		// trim removes the leading separator when the label is empty.
		return s.trim();
	}
	
	// executes the special functions handled by the application itself
	public void executeInternalFunction(Control c) {
		switch (c.specialFunction) {
			case 1: 
				switchLayout( "Default" );
				break;
			case 2: 
				if( layouts[3] != null )
					switchLayout( layouts[3].layoutName ); // show instrument layout if assigned 
				break;
			case  3: 
			case  14: // runs an external command
				runBatch( c ); 
				break;
			case 11: frame.setState( JFrame.ICONIFIED ); break;
			case 12: 
				switchLayout( "Default2" );
				break;
			case 13: 
				switchLayout( "Default3" );
				break;
		}
	}
	
	// load a layout file by its file name
	public void loadLayoutFile(String fileName) {
		if(!fileName.matches( "^LayoutProperties\\.[a-zA-Z0-9\\_\\-\\.]+\\.[1-9]{1}\\.xml$" )) { 
			return;
		}
		File file = new File(dataPath(fileName));
		if(!file.isFile()) {
	    	return;
	    }	
		// "LayoutProperties." is 17 characters and ".N.xml" is 6, so "LayoutProperties.Live.2.xml"
		// switches to "Live"; names longer than 32 characters then fail the check in switchLayout.
		switchLayout(fileName.substring(17, fileName.length() - 6), true, false ); 
	}
	               
	// handle file selection
	public void loadSelectedLayoutFile(File selection) {
		if(selection == null) {
			// If a file was not selected, so just return.
			return;
		}
		loadLayoutFile(selection.getName());
	}
	
	// handle file selection
	public void setSelectedFile(File selection) {
		if (selection != null) {
			editor.handleKeyInput('\u2666', -2, selection.getName());
		}
	}

	// HANDLING FUNCTIONS
	
	// prints the message and exits the program
	public static void errorExit(String function) { 
		println(function); 
		System.exit(0); 
	}
	
	// switch between available layouts
	public void switchLayout(String name, boolean keepList, boolean setBank) {
		
		boolean found = false;

		// invalid name
		if(!name.matches("^[a-zA-Z0-9\\_\\-\\.]{1,32}$")) {
			return;
		}

		// current layout
		if(!setBank && name.equals(currentLayout.layoutName)) {
			return;
		}

		// default layouts are only used from the stored list
		if(!keepList && name.matches("^Default[2-3]?$")) {
			return;
		}

		// stop drawing for the time being
		noLoop();

		// clear state, so flags are triggered correctly after layout switch 
		draggedControl = null;
		pressedControl = null;
		editor.setMode(0);

		// search in stored layouts                 
		if(keepList) {
			// The search covers all four slots, the instrument layout in index 3 included.
			for(MidiLayout iterLayout : layouts) {
				if(iterLayout != null && iterLayout.layoutName.equals(name)) {
					currentLayout = iterLayout;
					found = true;
					break;
				}
			}                      
		}

		// if not found; create new
		if(!found) {
			currentLayout = new MidiLayout(this, name);
		}

		if(setBank) {
			triggerMask = currentLayout.showStateTrigger;
		}

		// set redraw flags
		currentLayout.backgroundDirty = true;
		fullRedrawNeeded = true;
		redrawNeeded = true;
		loop();
	}
	
	public void switchLayout(String name) {
		switchLayout(name, true, false);
	}
	
	// interpret parsed string as file or command and run it
	public void runBatch(Control c) {
		boolean hidden = true;
		String  pathName = c.specialCommand.trim(),
				param;
		
		// string must contain something
		if(pathName.isEmpty()) {
			return;
		}
		
		// string must at least contain filename like a.cmd or b.bat
		if(pathName.length() < 5) {
			// Commands shorter than five characters are ignored, so at least one character
			// precedes the four-character suffix.
			return;
		}
		
		// The last four characters decide the mode: ".xml" loads a layout through the file-name
		// check, and "@hid" is stripped and skips the output thread.
		param = pathName.substring(pathName.length() - 4).toLowerCase();
		if( param.equals(".xml")) {
			loadLayoutFile(pathName);
			return;
		}
		if( param.equals("@hid")) {
			hidden = false;
			pathName = pathName.substring(0, pathName.length() - 4); //omit last four letters
		}
		
		// add state parameter for switch buttons
		if(c.type == 0) {
			// isActive is read at call time, so the mouse path sends the state after onPress has
			// changed it.
			pathName += c.isActive ? " #ON" : " #OFF";
		}
		
		try {
			// The command goes through "cmd /c", so starting it works only where that interpreter
			// exists; a failed start is shown in the status.
			ProcessBuilder processBuilder = new ProcessBuilder("cmd", "/c", pathName.trim());
			// Relative command and file names resolve against the sketch's data folder.
			processBuilder.directory(new File(dataPath("")));
			Process process = processBuilder.start();

			// if displaying is not chosen, there's no thread to start
			if(!hidden)
				return;

			// Output is read only when no "@hid" suffix was given; the thread gets the control's
			// calcLabel.
			ProcessOutputThread outputThread = new ProcessOutputThread(this, process.getInputStream(), c.calcLabel);
			outputThread.start();
		} catch (Exception e) {
			// command could not be started
			renderer.setStatusText("command " + pathName.trim() + " could not be started");
		}
	}
	
	// returns true if one of the given key codes is currently down
	public boolean keyHit(int... arg) {
		for(int keyCode : arg) {
			if(keyCode < keyStates.length && keyStates[keyCode])
				return true;
		}
		return false;
	}
	
	public void keyPressed() {
		
		// during loading screen or splash, don't handle keys
		if (showLoadingScreen || showSplash)
			return;
		
		// override 'esc' being defined as 'exit program'
		if(key == ESC) {
			// Setting key to 0 stops Processing from closing the sketch on Escape.
			key = 0;
			return;
		}
		
		// Only key codes below 128 are tracked; higher codes are ignored here and in keyHit.
		if (keyCode < keyStates.length) {
			keyStates[keyCode] = true;
		}
	}
	
	public void keyTyped() {
		
		// during loading screen or splash, don't handle keys
		if (showLoadingScreen || showSplash)
			return;
		
		// pass typed characters to the editor, except some control keys
		if(editor.isActive() && !keyHit(CONTROL) && key != DELETE && (key >= 32 || key == BACKSPACE || key == RETURN || key == ENTER)) {
			// Only printable characters plus backspace, return and enter go to the editor, and
			// none while Ctrl is held.
			editor.handleKey(key, keyCode);
		}
	}
	
	// check key requests while running program
	public void keyReleased() {
		
		// during loading screen or splash, don't handle keys
		if (showLoadingScreen || showSplash)
			return;
		
		if(keyCode < keyStates.length) {
			keyStates[keyCode] = false;
		}
		if(keyCode == CONTROL) {
			// Releasing Ctrl also clears ALT, so a Ctrl+Alt press never leaves ALT marked as down.
			keyStates[ALT] = false;
		}
		
		// Ctrl counts only when neither Alt nor Shift is held.
		boolean ctrlPressed = keyHit(CONTROL) && !keyHit(ALT /* 18 */) && !keyHit(SHIFT /* 16 */);  
		
		// F1 and F3 toggle the editor modes
		if(keyCode == KeyEvent.VK_F1) {
			editor.setMode(editor.mode == 1 ? 0 : 1);
			return;
		} else if(keyCode == KeyEvent.VK_F3) {
			editor.setMode(editor.mode == 2 ? 0 : 2);
			return;
		}
		
		// ctrl + F5..F12
		if(ctrlPressed && keyCode >= KeyEvent.VK_F5 && keyCode <= KeyEvent.VK_F12) {
			switch(keyCode) {
				case KeyEvent.VK_F5: 
					currentLayout.loadLayoutFile(); 
					break;
				case KeyEvent.VK_F6:
					// proceed only if changed
					if(!currentLayout.changed) {
						renderer.setStatusText("layout not changed"); 
						break;
					}              
	
					// create layout XML object;    
					XML xml = new XML("LayoutProperties");
					LayoutAttribute._COL.writeInt(xml, currentLayout.cellCountX);
					LayoutAttribute._ROW.writeInt(xml, currentLayout.cellCountY);
					LayoutAttribute._MGX.writeInt(xml, currentLayout.cellMarginX);
					LayoutAttribute._MGY.writeInt(xml, currentLayout.cellMarginY);
					LayoutAttribute._BGC.writeInt(xml, currentLayout.backgroundColor);
					LayoutAttribute._SST.writeInt(xml, currentLayout.showStateTrigger);
					LayoutAttribute._BGI.writeString(xml, currentLayout.backgroundImageName.trim());
	
					// create control objects and save to XML
					for(Control c : currentLayout.controls) {
						
						// validate control
						if(!c.isInsideGrid) {
							// Controls outside the grid are not written to the file.
							continue;
						}
	
						// create controller object and store control properties into XML
						XML child = xml.addChild("Control");   
						LayoutAttribute.TYPE.writeIntFor(child, c, c.type);
						LayoutAttribute.SPX.writeIntFor(child, c, c.spanX);
						LayoutAttribute.SPY.writeIntFor(child, c, c.spanY);
						
						// An EditOverlay stores only type and span.
						if(!(c instanceof EditOverlay)) { 
							LayoutAttribute.SZX.writeIntFor(child, c, c.sizeX);
							LayoutAttribute.SZY.writeIntFor(child, c, c.sizeY);
							LayoutAttribute.BGC.writeIntFor(child, c, c.stColorBack);
							LayoutAttribute.FRC.writeIntFor(child, c, c.stColorFront);
							LayoutAttribute.FSZ.writeIntFor(child, c, c.stFontSize);
							LayoutAttribute.FHT.writeIntFor(child, c, c.stFontHeight);
							LayoutAttribute.FNT.writeStringFor(child, c, c.stFont);
							LayoutAttribute.TPS.writeIntFor(child, c, c.stTextPosition);
	
							LayoutAttribute.FSH.writeIntFor(child, c, c.stFontHShift);
							LayoutAttribute.FST.writeIntFor(child, c, c.stFontVShift);
	
							if(currentLayout.layoutType != 3) {
								LayoutAttribute.SST.writeIntFor(child, c, c.showStateTrigger);
								LayoutAttribute.SSH.writeIntFor(child, c, c.showStateTriggerHideMode);
							}
							// no channel for system exclusive controls
							if(c.midiType != 2) {
								LayoutAttribute.MCH.writeIntFor(child, c, c.midiChannel);
							}
							LayoutAttribute.MNR.writeIntFor(child, c, c.midiNumber);
							LayoutAttribute.BRD.writeIntFor(child, c, c.stBorder);
							LayoutAttribute.CRS.writeIntFor(child, c, c.stCorners);
							LayoutAttribute.CRN.writeIntFor(child, c, c.stCornerBend);
							LayoutAttribute.BDC.writeIntFor(child, c, c.stBorderColor);
							LayoutAttribute.IMG.writeStringFor(child, c, c.stImageIdle.trim());    
							LayoutAttribute.LBL.writeStringFor(child, c, c.label.replace(lineSeparator, "\u00A7")); 
							LayoutAttribute.LBE.writeStringFor(child, c, c.labelExtra.replace(lineSeparator, "\u00A7"));
							LayoutAttribute.OPT.writeIntFor(child, c, c.options);
							LayoutAttribute.EXC.writeIntFor(child, c, c.stColorSlot);
							LayoutAttribute.SWD.writeIntFor(child, c, c.stSlotWidth);
	
							LayoutAttribute.SSV.writeIntFor(child, c, c.stShowValue);
							LayoutAttribute.IMB.writeStringFor(child, c, c.stImageBackground.trim());
							LayoutAttribute.HBC.writeIntFor(child, c, c.stHideBackColor);
							LayoutAttribute.SFN.writeIntFor(child, c, c.specialFunction);
							LayoutAttribute.SCM.writeStringFor(child, c, c.specialCommand.trim());
	
							// rotary controls
							LayoutAttribute.RBW.writeIntFor(child, c, c.stRotaryButtonWidth);
							LayoutAttribute.RBR.writeIntFor(child, c, c.stRotaryButtonRadius);
							LayoutAttribute.RTP.writeIntFor(child, c, c.stRotaryType);
	
							// slider controls
							LayoutAttribute.ORI.writeIntFor(child, c, c.stOrientation);
							LayoutAttribute.SBH.writeIntFor(child, c, c.stSliderButtonHeight);
							LayoutAttribute.SBW.writeIntFor(child, c, c.stSliderButtonWidth);
							LayoutAttribute.SHT.writeIntFor(child, c, c.stSlotHeight);
						}
					}
	
					saveXML(xml, currentLayout.getLayoutPath());
	
					// set properties
					currentLayout.changed = false;
					renderer.setStatusText("layout saved"); 
					break;
				case KeyEvent.VK_F9:
					// toggle the fixed window setting
					settings.fixedWindowSaved = !settings.fixedWindowSaved;
					
					//store settings
					settings.saveAppProperties();
					settings.saveDisplayProperties();
					
					exit();
					// falls through
				case KeyEvent.VK_F10: keyStates[CONTROL] = false; break;
				case KeyEvent.VK_F11:
					settings.saveAppProperties();
					settings.saveDisplayProperties();
					renderer.setStatusText("settings saved");
					break;
			}
			return;
		}
		
		if(editor.isActive()) {
			if (key == CODED) {
				if (keyCode == LEFT || keyCode == UP || keyCode == RIGHT || keyCode == DOWN) {
					editor.handleKey(key, keyCode);
	        	}
	      	} else if(ctrlPressed) {
				// Letter and digit key codes equal their uppercase ASCII characters, so the code
				// is compared instead of key, which holds a control character while Ctrl is down.
				char shortcut = (char)keyCode;
				if(editor.isActive()) {
					
					// shortcut of the current editor mode
					if(editor.mode == 2 && editor.settingsHints.containsKey(shortcut)
							|| editor.mode == 1 && editor.controlHints.containsKey(shortcut)) {
						editor.shortcutKey = shortcut;
						editor.applyShortcut();
						return;
					}
					if(editor.mode == 1) {
						switch(shortcut) {
							case 'A':
								editor.selectByType(7, true);
								return;
							case 'I':
								editor.selectByType(8, true);
								return;
							case 'U':
								editor.selectByType(7, false);
								return;
							case 'V':
								// Clipboard text longer than 25 characters arrives as an empty
								// string. Only the texts (T, Y) take it.
								if(or(editor.editKey, 'T', 'Y'))
									editor.handleKeyInput('\u2666', -3, getClipboardText(25));
								break;
						}
					}
				}
			}
		} else {
			if(ctrlPressed && !editor.isActive()) {
				if (keyCode == 'T') {
					frame.setState(JFrame.ICONIFIED);
					return;
				} else if (keyCode == 'P') {
					midiBus.sendNoteOn(15, 127, 127);
					return;
				} else if (keyCode == '1' || keyCode == 'H' ) {
					switchLayout("Default");
					return;
				} else if(keyCode == '2') {
					switchLayout("Default2");
					return;
				} else if(keyCode == '3') {
					switchLayout("Default3");
					return;
				} else if(keyCode == 'I') /* instrument layout */ {
					if(layouts[3] != null)
						switchLayout(layouts[3].layoutName);
					return;
				} else if (keyCode == 'V') {
					renderer.setStatusText("version "+ version);
					return;
				} else if (keyHit('F')) {
					if(keyCode == 'L') {
						// selectInput calls the method named here by reflection, so the name must
						// match loadSelectedLayoutFile.
						selectInput("Select a DoMidi lay-out file:", "loadSelectedLayoutFile", 
							dataFile("LayoutProperties*." + layoutNumber + ".xml"));
					}
				}
			}
		}
	}
	
	public void noteOn(int channel, int number, int velocity) {
		noteAllLayouts(channel, number, true);
	}
	
	public void noteOff(int channel, int number, int velocity) {
		noteAllLayouts(channel, number, false);
	}
	
	public void noteAllLayouts(int channel, int number, boolean activate) {
		// Only layouts held in <layouts> receive notes; a layout that switchLayout creates new is
		// not stored there.
		for(MidiLayout iterateLayout : layouts) {
			if(iterateLayout == null) 
				continue;
			
			// note controls
			Control c = iterateLayout.findControl(1, channel, number);
			
			if(c == null) 
				continue;
			
			if(c.type == 0) {			
				c.setActive(activate);
			} else if(activate && c.type == 1) {
				c.onPress();
			}
			
			// Function 3 is not in internalFunctionIds, so an incoming note never runs the private
			// command; only function 14 runs one.
			if(internalFunctionIds.hasValue(c.specialFunction)) {  
				
				// execute internal commands on note on, or for a switch button running a public command
				if(activate || (c.specialFunction == 14 && c.type == 0)) { 
					executeInternalFunction(c);
				}
			}
		}
	}
	
	public void controllerChange(int channel, int number, int value) {
		ctrlAllLayouts(channel, number, value);
	}
	
	public void ctrlAllLayouts(int channel, int number, int value) {
		for(MidiLayout iterateLayout : layouts) {
			if(iterateLayout == null) 
				continue;
			
			// controller change controls
			Control c = iterateLayout.findControl(0, channel, number);
			
			if(c == null) 
				continue;
			
			c.onKey(value, false); 
		}
	}
	
	public void midiMessage(MidiMessage message) {
		
		// ignore repeated messages
		if (message.equals(lastMidiMessage)) {
			return;
		}
		
		lastMidiMessage = message;
		
		byte[] array = message.getMessage();
		String sysxData;

		// ignore short system-exclusive messages
		if (array.length > 7) {
			
			// SysX message should start with 240 and end with 247 decimal key codes
			if((array[0] & 0xFF) == 240 && (array[array.length - 1] & 0xFF) == 247) { 
				
				// address byte
				int deviceId = array[3];                 
				
				// text after the header, without the end byte
				sysxData = new String(array).substring(6, new String(array).length() - 1);
				
				// address 127 selects a layout by name
				if (deviceId == 127) {
					String layoutName = sysxData.trim();
					
					if(layoutName.isEmpty()) {
						
						// back to the default layout; drop the instrument layout
						switchLayout( "Default", true, true );
						layouts[3] = null;
					} else {
						switchLayout( layoutName );
					}
					
					return;
				}
				
				sysxAllLayouts(deviceId, sysxData);
			}
		}
	}
	
	public void sysxAllLayouts(int deviceId, String sysxData) {
		
		for(MidiLayout iterateLayout : layouts) {
			if(iterateLayout == null) 
				continue;
			
			// system exclusive controls
			Control c = iterateLayout.findControl(2, 0, deviceId);
			
			if(c == null) 
				continue;
			
			// each layout's display starts from the received text
			String text = sysxData;
			
			// split a 32 character text into two lines of 16
			if(text.length() == 32 && !text.substring(16).equals("                ")) {
				text = text.substring(0, 16) + lineSeparator + text.substring(16);
			} else {
				text = trim(text);
				
				// take current label if message empty
				if(text.isEmpty()) {
					text = c.calcLabelExtra;
				}
			}
			if( transformSysx ) {
				text = getSysxTransformation(text);
			}
			c.setLabel(text, false); 
		}
	}
	
	public void mousePressed() {
		
		// during loading screen or splash, don't handle the mouse
		if (showLoadingScreen || showSplash)
			return;
		
		for(Control c : currentLayout.controls) {
			if(!c.contains(mouseX, mouseY))
				continue;
			
			// select control(s) in edit mode; shift selects by type
			if(mouseButton == RIGHT) {
				if(editor.isActive()) {
					if(keyHit(SHIFT)) {
						editor.selectByType(c.type, !c.isEdited);
					} else {
						editor.selectControl(c);
						draggedControl = c; // allows selecting by dragging
					}
					return;
				}
			} else {
				
				// visible and active (show state 2) controls only
				if((!c.isDisabled) && (!c.isUntouchable()) && (c.calcShowState == 2)) {
					if(c instanceof MidiNoteButton) {
						// The mouse runs function 3 as well as the internal functions; onPress
						// comes before executeInternalFunction, so runBatch appends the new switch
						// state.
						if(c.specialFunction == 3 || internalFunctionIds.hasValue(c.specialFunction)) {
							if(c.specialFunction == 3 || c.specialFunction == 14) 
								c.onPress(); // command buttons also change their state
							executeInternalFunction(c);
						} else {
							// set state before send note
							c.onPress();
							c.sendNote(); 
							
							// ping functions: send the ping a few frames later
							if(c.specialFunction >= 4 && c.specialFunction <= 10 && !editor.isActive()) {
								pingNumber = (c.specialFunction - 4) + 121; 
								// frameUnit / 10 is 3 frames, so the button's own note goes out
								// first.
								pingFrame = frameCount + (frameUnit / 10);
								return;
							} else {
								// Only switch buttons start a drag.
								if(c.type == 0) {
									draggedControl = c;  // switch button
								}
							}
						}
					} else if(c.midiType == 0) {  
						c.onPress();
						pressedControl = c;
					}
				}
			}
			return;
		}
	}
	
	public void mouseDragged() {
		
		// during loading screen or splash, don't handle the mouse
		if (showLoadingScreen || showSplash)
			return;
		
		if(pressedControl != null) {
			// Once pressed, the control gets every drag wherever the mouse goes.
			pressedControl.onTouch(true);
			return;
		}
		
		if(draggedControl == null)
			return;
		
		for(Control c : currentLayout.controls) {
			if(!c.contains(mouseX, mouseY))
				continue;
			
			if(mouseButton == RIGHT) {
				// Only controls whose isEdited differs from the drag's start control are passed to
				// the editor.
				if(editor.isActive() && c.isEdited != draggedControl.isEdited) {
					editor.selectControl(c);
				}
			} else {
				if((!c.isDisabled) && (!c.isUntouchable()) && (c.calcShowState == 2)) {
					// A drag toggles only switch buttons whose state differs from the first one,
					// so a sweep leaves them all in the same state; buttons with a special
					// function are skipped.
					if((c.type == 0) && c.isActive != draggedControl.isActive && c.specialFunction == 0) {
						c.onPress();
						c.sendNote();
					}
				}
			}
			return;
		}
	}
	
	public void mouseReleased() {
		// Not blocked by the splash check, so a pressed control is always released and both
		// references cleared.
		if(pressedControl != null) {
			pressedControl.onRelease();
		}
		pressedControl = null;
		draggedControl = null;
	}
	
	public void mouseWheel(MouseEvent e) {
		
		// during loading screen or splash, don't handle the mouse
		if (showLoadingScreen || showSplash)
			return;
		
		for(Control c : currentLayout.controls) {
			if(c.contains(mouseX, mouseY)) {
				
				if((!c.isDisabled) && (!c.isUntouchable()) && (c.calcShowState == 2)) {
					if(c.midiType == 0) {
						
						// value is increased or decreased by 10 per wheel step
						c.onKey(c.value - (10 * e.getCount()), true);
					}
				}
				return;
			}
		}
	}
	
	// IMPORT RESOURCES
	// the fonts must be located in the sub-folder fonts of the sketch folder
	// the fonts must be TrueType fonts (.TTF extension)
	
	// called once by setup().
	public void initFonts() {

		// add fonts
		for(String o : fontFamilies) {  
			fontMap.put(o, createFont(o, 16, true));
		}
		// The default font is the SansSerif family entry at size 16.
		defaultFont = fontMap.get(fontFamilies[0]);
		loadFontsFolder("fonts");
		
		// get sorted font names
		fontNames = new StringList(fontMap.keySet().toArray()); 
		fontNames.sort();
	}
	
	// load font files from font folder + subfolders (if existing); the file name without extension is the identifier
	public void loadFontsFolder(String path) {
		
		try {
			File dir = new File(sketchPath(path));

			if(!dir.isDirectory()) 
				return;

			for(File file : dir.listFiles()) {
				if(file.isDirectory()) {    // recursive call for sub folders
					loadFontsFolder(path + "/" + file.getName()); 
				} else {
					String fileName = file.getName();
					if(!fileName.toLowerCase().endsWith(".ttf"))
						continue;
					
					PFont font = createFont(path + "/" + fileName, 16, true);
					
					if(font != null) {
						String name = fileName.substring(0, fileName.length() - 4);
						// The first font stored under a name wins, so a file cannot replace a
						// family or an earlier file of the same name.
						if(!fontMap.containsKey(name))
							fontMap.put(name, font);
					}
				}
			}
		} catch(Exception e) {
			// folder could not be read
		}
	}
	
	public PFont getFont(String name) {
		// Unknown names fall back to the default font.
		return fontMap.getOrDefault(name, defaultFont);
	}
	
	// replaces symbol codes enclosed by brackets with their characters
	public String getTextWithSymbols(String text) {
		
		// Codes are replaced in array order; each includes its closing bracket, so "[l]" never
		// touches "[la]".
		if(text.indexOf("[") >= 0) {
			for(int i = 0; i < symbolReplacements.length; i += 2) {
				text = text.replace(symbolReplacements[i], symbolReplacements[i + 1]);
			}
		}
		return text;
	}
	
	// returns formatted string translations from texts array
	public String getText(int textId, Object... arguments) {
		// The column is languageIndex, in languageCodes order; fewer arguments than %s
		// placeholders throw.
		return String.format(texts[textId][languageIndex], arguments);
	}
	
	// language-dependent messages
	public void initTexts() {
		
		// second index: dutch=0, english=1, german=2, french=3, spanish=4, danish=5, italian=6
		// [0] %s = product name
		texts[0][0] = "%s is geregistreerd op naam van:"; 
		texts[0][1] = "%s is registered in name of:"; 
		texts[0][2] = "%s ist registriert im Namen von:"; 
		texts[0][3] = "%s est enregistr\u00e9 au nom de:"; 
		texts[0][4] = "%s est\u00e1 registrado a nombre de:"; 
		texts[0][5] = "%s er registreret i navnet p\u00e5:"; 
		texts[0][6] = "%s \u00e8 registrato con il nome di:"; 
		
		texts[1][0] = "Proefversie"; 
		texts[1][1] = "Trial Version"; 
		texts[1][2] = "Testversion"; 
		texts[1][3] = "Version d'essai"; 
		texts[1][4] = "Versi\u00f3n de prueba"; 
		texts[1][5] = "Pr\u00f8veversion"; 
		texts[1][6] = "Versione di prova"; 

		texts[2][0] = "door %s"; 
		texts[2][1] = "by %s"; 
		texts[2][2] = "von %s"; 
		texts[2][3] = "par %s"; 
		texts[2][4] = "por %s"; 
		texts[2][5] = "af %s"; 
		texts[2][6] = "da %s"; 
		
		texts[3][0] = "schakel\nknop"; 
		texts[3][1] = "switch\nbutton"; 
		texts[3][2] = "Umschalt\nfl\u00e4che"; 
		texts[3][3] = "bouton \u00e0\nbascule"; 
		texts[3][4] = "bot\u00f3n de\nactivaci\u00f3n"; 
		texts[3][5] = "skifte\nknap"; 
		texts[3][6] = "interruttore"; 
		
		texts[4][0] = "label"; 
		texts[4][1] = "label"; 
		texts[4][2] = "Etikette"; 
		texts[4][3] = "\u00e9tiquette"; 
		texts[4][4] = "etiqueta"; 
		texts[4][5] = "etiket"; 
		texts[4][6] = "etichetta"; 
		
		texts[5][0] = "druk\nknop"; 
		texts[5][1] = "touch\nbutton"; 
		texts[5][2] = "Touch\nTaste"; 
		texts[5][3] = "bouton\ntactile"; 
		texts[5][4] = "bot\u00f3n\nt\u00e1ctil"; 
		texts[5][5] = "kontakt\nknap"; 
		texts[5][6] = "pulsante\ntouch"; 
		
		texts[6][0] = "schuifknop"; 
		texts[6][1] = "slider"; 
		texts[6][2] = "Schieberegler"; 
		texts[6][3] = "curseur"; 
		texts[6][4] = "deslizador"; 
		texts[6][5] = "skyderen"; 
		texts[6][6] = "cursore"; 
		
		texts[7][0] = "%s wordt uitgevoerd, even geduld aub"; 
		texts[7][1] = "%s running, please wait"; 
		texts[7][2] = "%s l\u00e4uft, bitte warten"; 
		texts[7][3] = "%s est en cours d'ex\u00e9cution, s'il vous pla\u00eet attendre"; 
		texts[7][4] = "%s se est\u00e1 ejecutando, por favor, espere"; 
		texts[7][5] = "%s k\u00f8rer, vent venligst"; 
		texts[7][6] = "%s in esecuzione, attendere"; 
		
		texts[8][0] = "%s klaar"; 
		texts[8][1] = "%s ready"; 
		texts[8][2] = "%s fertig"; 
		texts[8][3] = "%s pr\u00eat"; 
		texts[8][4] = "%s listo"; 
		texts[8][5] = "%s klar"; 
		texts[8][6] = "%s pronto"; 
		
		texts[9][0] = "draaiknop"; 
		texts[9][1] = "rotary"; 
		texts[9][2] = "Drehknopf"; 
		texts[9][3] = "rotatif"; 
		texts[9][4] = "giratorio"; 
		texts[9][5] = "drejeknap"; 
		texts[9][6] = "rotante"; 
	}
	
}
