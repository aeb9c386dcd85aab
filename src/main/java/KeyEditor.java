/*
 * Turns key presses into edits of the current layout's controls and of the app settings, and
 * builds the status line that describes them. The mode and editKey together pick a property group.
 * selectedIndexes holds list positions in midi.currentLayout.controls, and typeCounts keeps a
 * per-type tally of that selection. Input enters through handleKey or handleKeyInput, and refresh
 * reruns the same path with keyCode -1 so that only the status is rebuilt. Within one key event,
 * values are computed from the first selected control and then written to every selected control,
 * after which redraw flags are raised. setMode, applyShortcut and the selection methods all end in
 * refresh, so the status always follows the latest state.
 */
import java.util.HashMap;

import processing.core.PConstants;
import processing.data.IntList;
import processing.data.StringList;

import themidibus.MidiBus;

final class KeyEditor {

  /**
   * Mode 0 means not editing, and isActive reports false for it. Mode 2 uses settingsHints and
   * saves app settings when it is left. Every other mode uses controlHints.
   */
  int mode = 0;
  /**
   * The last composed status line. setStatus compares against it so that a redraw is only
   * requested when the text changes.
   */
  String statusText = "";
  /**
   * Positions in midi.currentLayout.controls of the selected controls. Their order is arbitrary
   * until handleKeyInput or alignSelected sorts them.
   */
  private IntList selectedIndexes = new IntList();
  /**
   * Count of selected controls for each type index 0..6. recountTypes rebuilds it from scratch,
   * while toggleControl and the delete branch adjust it one entry at a time with add and sub.
   */
  private IntList typeCounts = new IntList();
  /**
   * Status hint for each editKey, shown while the mode is not 2.
   */
  HashMap<Character, String> controlHints = new HashMap<>();
  /**
   * Status hint for each editKey, shown in mode 2.
   */
  HashMap<Character, String> settingsHints = new HashMap<>();
  /**
   * Sub key that picks which property group keys change. '-' means none is chosen, and
   * handleKeyInput then returns without doing anything.
   */
  char editKey = '-';
  /**
   * The key of the last Ctrl+key shortcut; applyShortcut makes it the edit key.
   */
  char shortcutKey = '-';
  /**
   * Owner object giving access to the layout, settings, renderer, fonts and held-key state.
   */
  final DoMidi midi;

  KeyEditor(final DoMidi _midi) {
    midi = _midi;

    // SETTINGS / COMMENTS
    settingsHints.put('8', "show state trigger");
    settingsHints.put('9', "background color");
    settingsHints.put('0', "background image");
    settingsHints.put('O', "options");
    settingsHints.put('K', "license name");
    settingsHints.put('L', "license code");
    settingsHints.put('M', "midi");

    // CONTROLS / COMMENTS
    controlHints.put('1', "background color");
    controlHints.put('2', "front color");
    controlHints.put('3', "slot color");
    controlHints.put('4', "image");
    controlHints.put('5', "background image");
    controlHints.put('8', "trigger show state");
    controlHints.put('B', "border");
    controlHints.put('D', "dimension");
    controlHints.put('E', "erase controls");
    controlHints.put('F', "font");
    controlHints.put('G', "grid options");
    controlHints.put('K', "button options");
    controlHints.put('L', "slider options");
    controlHints.put('M', "midi");
    controlHints.put('N', "add controls");
    controlHints.put('O', "options");
    controlHints.put('P', "position");
    controlHints.put('R', "rotary options");
    controlHints.put('S', "span");
    controlHints.put('T', "text");
    controlHints.put('X', "execute");
    controlHints.put('Y', "2nd text");

    // The selection is still empty here, so this only creates the zeroed slots 0..6: IntList.set
    // grows the list as needed. Later add and sub calls on typeCounts rely on these slots
    // existing.
    recountTypes();
  }

  // SET EDIT MODE
  public final void setMode(final int _mode) {
    // Switching to the mode already active does nothing, so no save, reset or refresh happens.
    if (_mode == mode) return;
    // Clean-up only applies when leaving an editing mode. Coming from mode 0 just stores the new
    // mode.
    if (isActive()) {
      // RELEASE SELECTION WHEN SWITCHING TO MODE 0
      if (_mode == 0) {
        // Type 7 with false releases every control and empties selectedIndexes.
        selectByType(7, false);
      }
      // RESET SUB KEY IF THE CURRENT MODE DOES NOT KEEP IT
      if (_mode == 0 || !matchesModeFilter(DoMidi.keepKeyFilter)) {
        // This runs before mode is reassigned, so keepKeyFilter is tested against the mode being
        // left together with the current editKey.
        editKey = '-';
      }
      // SAVE SETTINGS WHEN LEAVING OPTIONS
      if (mode == 2 && midi.settings.unsaved) {
        midi.settings.saveAppProperties();
        midi.settings.saveDisplayProperties();
        midi.renderer.setStatusText("app settings saved");
      }
    }
    // The mode is assigned before refresh so that the status prefix and hint lookup in setStatus
    // use the new mode.
    mode = _mode;

    refresh();
    midi.fullRedrawNeeded = true;
  }

  /**
   * Asks DoMidi.matchArrayFilter whether the current editKey matches the filter row chosen by
   * groupIndex. The row is a mode in matchesModeFilter and a control type in isTypeAllowed.
   */
  private boolean matchesKeyFilter(final int[][] filter, final int groupIndex) {
    return DoMidi.matchArrayFilter(filter, groupIndex, editKey);
  }

  private boolean matchesModeFilter(final int[][] filter) {
    return matchesKeyFilter(filter, mode);
  }

  /**
   * Used to skip selected controls whose type the current key does not apply to, and to pick
   * navigation targets.
   */
  private boolean isTypeAllowed(final int type) {
    return matchesKeyFilter(DoMidi.typeKeyFilter, type);
  }

  /**
   * Flips the edited state of one control and keeps selectedIndexes and typeCounts in step with
   * it. When refresh is true and the control is being selected, the whole previous selection is
   * released first, which makes this a single-select.
   */
  private void toggleControl(final Control control,
      final boolean refresh
      ) {
    if (control.isEdited) {
      control.setEdited(false);
      selectedIndexes.removeValue(control.index);
      typeCounts.sub(control.type, 1);
    } else {
      if (refresh) {
        // selectByType clears selectedIndexes and recounts, so the append and add below start from
        // an empty selection.
        selectByType(7, false); // RELEASE PREVIOUS SELECTION
      }
      control.setEdited(true);
      selectedIndexes.append(control.index);
      typeCounts.add(control.type, 1);
    }
    // Rebuilds the status so that it describes the new selection.
    refresh();
  }

  public final void selectControl(final Control control) {
    // The mode's single-select filter decides whether a click replaces the selection or adds to
    // it.
    toggleControl(control, matchesModeFilter(DoMidi.singleSelectKeyFilter));
  }

  // SELECT ALL CONTROLS OF TYPE
  public final void selectByType(final int type,
      final boolean refresh
      ) {
    {
      // selectedIndexes is rebuilt by scanning every control's isEdited flag, so after the loop it
      // matches the flags exactly. For example, selectByType(2, true) selects all type-2 controls
      // and keeps other controls as they were.
      selectedIndexes.clear();

      // controls is a CopyOnWriteArrayList. Its iterator walks a snapshot, so
      // changes made while looping do not disturb it.
      for (final Control control : midi.currentLayout.controls) {
        // SELECT/RELEASE ALL
        if (type == 7) {
          control.setEdited(refresh);
        }
        // INVERT SELECTION
        else if (type == 8) {
          control.setEdited(!control.isEdited);
        }
        // SELECT/RELEASE TYPE
        else if (type == control.type) {
          control.setEdited(refresh);
        }
        if (control.isEdited) {
          selectedIndexes.append(control.index);
        }
      }
    }
    // Incremental counts no longer hold after a bulk change, so every type is counted again.
    recountTypes();
    refresh();
  }

  public final void refresh() {
    setStatus("");
    handleKey('\u2666', -1);
  }

  // WRAPPER TO INJECT EMPTY TEXT
  public final void handleKey(final char typedKey, final int keyCode) {
    // keyCode -2 (whole text from an event) and keyCode -3 (append event text) only make sense
    // through handleKeyInput with real text. Here the text is always empty.
    handleKeyInput(typedKey, keyCode, "");
  }

  // PERFORM CHOSEN EDITING ACTION ON AN INPUT KEY EVENT
  public final void handleKeyInput(final char typedKey, final int keyCode, final String eventText) {
    // While true, no control has computed values yet. The first control that does sets it false,
    // and the remaining controls reuse the stored optTmp and optText values. After the loop, false
    // together with not onlyStatus means something changed.
    boolean fullStatus = true; // STATUS IS SET ONLY ONCE WHILE TRUE
    boolean deselect = false; // FORCE RELEASE SINGLE SELECT

    // -1 is the keyCode refresh passes.
    boolean onlyStatus = keyCode == -1; // STATUS ONLY, NO ACTION

    // Only keyCode -2 sets this. Image, background image and command branches then take eventText
    // whole instead of editing it key by key.
    boolean fromEvent = false; // TEXT IS TAKEN FROM EVENT TEXT

    // SUB OPTION KEY, '-' WHILE NOT CHOSEN
    int heldKey = '-';
    // INPUT VALUES
    int optTmp = -999;
    // These keep their values across loop iterations, so controls after the first receive the same
    // results.
    int optTmp2 = -999;
    int optTmp3 = -999;
    int optTmp4 = -999;
    int optTmp5 = -999;
    String optText = "";

    // SKIP IF NO SUB KEY IS SET
    if (editKey == '-') return;

    // FILE SELECT DIALOG
    if (typedKey == '\u263a' && matchesModeFilter(DoMidi.fileKeyFilter)) {
      midi.selectInput("Select a file:", "setSelectedFile", midi.dataFile("*.*"));
      return;
    }
    // Event text whose length falls outside DoMidi.isBetween(…, 0, 128) is dropped without any
    // change.
    if (keyCode == -2) {
      // INPUT FILTERS AND FROM EVENT TAG
      if (!DoMidi.isBetween(eventText.length(), 0, 128)) return;
      fromEvent = true;
    }

    // GET NUMBER FROM CHARACTER
    int pressedNumber = Character.getNumericValue(typedKey);

    // REPLACE CHAR FROM CODED KEY, ARROWS ALSO GIVE THE KEYPAD NUMBER
    char typedUnicode;
    // Processing arrow codes become arrow characters, and pressedNumber becomes the matching
    // keypad digit (up 8, down 2, left 4, right 6). Number-reading branches such as text position
    // therefore treat arrows like keypad digits.
    switch (keyCode) {
    case PConstants.UP:
      typedUnicode = '\u2191';
      pressedNumber = 8;
      break;
    case PConstants.DOWN:
      typedUnicode = '\u2193';
      pressedNumber = 2;
      break;
    case PConstants.LEFT:
      typedUnicode = '\u2190';
      pressedNumber = 4;
      break;
    case PConstants.RIGHT:
      typedUnicode = '\u2192';
      pressedNumber = 6;
      break;
    default:
      // When the mode's number filter does not match, the digits 8, 6, 2 and 4 also become arrows,
      // so a keypad steers the editor. pressedNumber still holds the digit. Keys 7, 9, 3, 1 and 5
      // stay digits.
      typedUnicode = typedKey;
      // BLOCK ARROWS / NUMERIC KEYPAD
      if (!matchesModeFilter(DoMidi.numberKeyFilter))
        switch (typedKey) {
        case '8':
          typedUnicode = '\u2191';
          break;
        case '6':
          typedUnicode = '\u2192';
          break;
        case '2':
          typedUnicode = '\u2193';
          break;
        case '4':
          typedUnicode = '\u2190';
          break;
        }
    }

    // FORCE UPPERCASE CHARS
    final char typedUpper = Character.toUpperCase(typedUnicode);

    // NAVIGATE SELECTION
    if (matchesModeFilter(DoMidi.navigateKeyFilter) && DoMidi.or(typedUnicode, '\u2190', '\u2192', '\u2191', '\u2193')) {
      // Starting from the lowest selected index, steps in the arrow's direction (left and up are
      // -1) past controls whose type is not allowed. Example: selection {3, 5}, right arrow,
      // control 4 allowed: only 4 becomes selected. If the list end is reached first, nothing
      // changes. Arrows never reach the editing branches in navigating modes, because this block
      // always returns.
      if (selectedIndexes.size() > 0) {
        boolean select = false;
        final int direction = DoMidi.or(typedUnicode, '\u2190', '\u2191') ? -1 : 1;
        int selectedIndex = selectedIndexes.min();
        // JUMP TO NEXT CONTROL OF AN ALLOWED TYPE
        do {
          selectedIndex += direction;
        } while (selectedIndex >= 0 && selectedIndex < midi.currentLayout.controls.size() && !(select = isTypeAllowed(midi.currentLayout.controls.get(selectedIndex).type)));
        if (select) {
          selectedIndex = DoMidi.rangeVal(selectedIndex, 0, midi.currentLayout.controls.size() - 1);
          // Clearing the flag makes toggleControl take its select path. With true, it also
          // releases the previous selection.
          midi.currentLayout.controls.get(selectedIndex).setEdited(false);
          toggleControl(midi.currentLayout.controls.get(selectedIndex), true);
        }
      }
      return;
    }

    // USE FIRST CONTROL WHEN NOTHING IS SELECTED
    if (selectedIndexes.size() == 0 && matchesModeFilter(DoMidi.layoutKeyFilter)) {
      selectedIndexes.clear();
      selectedIndexes.append(0);
      deselect = true;
    }

    // STATUS ONLY FOR A SINGLE SELECTION
    if (onlyStatus && selectedIndexes.size() != 1 && !matchesModeFilter(DoMidi.layoutKeyFilter)) return;

    // ASCENDING CONTROL CHANGE FOR MIDI EDITOR
    selectedIndexes.sort();

    // ALTER ALL SELECTED COLORS, POSITIONS OR DIMENSIONS
    for (int j = 0; j < selectedIndexes.size(); j++) {
      // GET SELECTED CONTROL
      final Control control = midi.currentLayout.controls.get(selectedIndexes.get(j));

      // SKIP CONTROL TYPES THE KEY DOES NOT APPLY TO
      if (mode == 1 && !isTypeAllowed(control.type) && !matchesModeFilter(DoMidi.layoutKeyFilter)) continue;

      // EDIT SLOT COLORS
      if (DoMidi.or(editKey, '1', '2', '3', '9')) {

        // HOLD A, R, G OR B TO CHANGE ONE CHANNEL
        if ((midi.keyHit('A', 'R', 'G', 'B') && DoMidi.or(typedUnicode,
            '\u2190', '\u2192', '\u2191', '\u2193', '-', '+')) ||
            onlyStatus) {

          // CHECK VALUE ONLY ONCE
          if (fullStatus) {
            // COLOR SLIDER SELECT
            optTmp = DoMidi.selectVal(editKey, '1', control.stColorBack, '2', control.stColorFront, '3', control.stColorSlot, midi.currentLayout.backgroundColor);

            // optTmp starts from the control's back, front or slot colour for keys 1 to 3, or from
            // the layout background for key 9. In the status-only path it is shown unchanged.
            if (!onlyStatus) {
              // STEP 1 DOWN/UP, 5 LEFT/RIGHT, 40 -/+
              optTmp2 = DoMidi.typeAdd(0, typedUnicode == '\u2193', typedUnicode == '\u2191');
              optTmp2 = DoMidi.typeAdd(optTmp2, typedUnicode == '\u2190', typedUnicode == '\u2192', 0x5);
              optTmp2 = DoMidi.typeAdd(optTmp2, typedUnicode == '-', typedUnicode == '+', 0x28);
              if (midi.keyHit('A')) {
                // The field offsets 6, 4, 2 and 0 are the hex digit positions that getHex uses for
                // alpha, red, green and blue in the status line below.
                optTmp = DoMidi.rangeHex(optTmp, optTmp2, 6, 2);
              } else if (midi.keyHit('R')) {
                optTmp = DoMidi.rangeHex(optTmp, optTmp2, 4, 2);
              } else if (midi.keyHit('G')) {
                optTmp = DoMidi.rangeHex(optTmp, optTmp2, 2, 2);
              } else if (midi.keyHit('B')) {
                optTmp = DoMidi.rangeHex(optTmp, optTmp2, 0, 2);
              }
            }

            // The background is stored fully opaque, so only its six RGB hex digits are shown.
            if (editKey == '9') {
              // BACKGROUND ALPHA 100%
              optTmp |= 0xFF000000;
              // RGB
              setFormattedStatus("r\u0332ed %s | g\u0332reen %s | b\u0332lue %s | RGB #%s",
                  DoMidi.getHex(optTmp, 4, 2), DoMidi.getHex(optTmp, 2, 2), DoMidi.getHex(optTmp, 0, 2), DoMidi.hex(optTmp, 6));
            } else
              // ALPHA | RGB
              setFormattedStatus("a\u0332lpha %s | r\u0332ed %s | g\u0332reen %s | b\u0332lue %s | ARGB #%s",
                  DoMidi.getHex(optTmp, 6, 2), DoMidi.getHex(optTmp, 4, 2), DoMidi.getHex(optTmp, 2, 2), DoMidi.getHex(optTmp, 0, 2), DoMidi.hex(optTmp));

            // FULL STATUS ONLY AT FIRST ITERATION
            fullStatus = false;
          }

          // ONLY ON ACTIONS
          if (!onlyStatus) {
            // APPLY CHANGES
            switch (editKey) {
            // optTmp was computed once from the first control, so every selected control receives
            // the same colour.
            case '1':
              // BACKGROUND COLOR
              control.stColorBack = optTmp;
              break;
            case '2':
              control.stColorFront = optTmp;
              break;
            case '3':
              // SLOT COLOR
              control.stColorSlot = optTmp;
              break;
            case '9':
              midi.currentLayout.setBackgroundColor(optTmp);
              break;
            }
          }
        }
      }

      // EDIT SLOT IMAGE / BACKGROUND IMAGE
      else if (editKey == '4' || editKey == '5') {
        // The text comes from the first control. typeText edits it with the typed key and caps it
        // at 128 characters, while event text replaces it whole.
        if (fullStatus) {
          // IMAGE NAME APPEND TEXT
          optText = editKey == '5' ? control.stImageBackground : control.stImageIdle;
          if (!onlyStatus) {
            optText = fromEvent ? eventText : DoMidi.typeText(optText, typedUnicode, 128);
          }
          setFormattedStatus("\"%s\"", optText);
          fullStatus = false;
        }
        // Key 5 stores the text through onTextInput and key 4 through setImageIdle, for every
        // selected control.
        if (!onlyStatus) {
          if (editKey == '5')
            control.onTextInput(optText);
          else
            control.setImageIdle(optText);
        }
      }

      // EDIT SHOW-STATE ACTIVATION BANK BUTTON INDEX
      else if (editKey == '8' && mode == 1) {
        // # 0 = off | 1..9 = 1..9 | A..G = 10..16
        if (DoMidi.or(typedUpper, 'T', 'W') || DoMidi.isBetween(pressedNumber, 0, 16) || onlyStatus) {

          // NOT AVAILABLE IN LAYOUT TYPE 3
          if (midi.currentLayout.layoutType == 3) {
            // break leaves the whole selection loop, so no control is changed and no redraw flags
            // are set.
            setStatus("this can only be set in Default layouts");
            break;
          }

          if (fullStatus) {
            // T steps the trigger and W steps the hide mode, each kept in range by
            // DoMidi.rangeVal. 'T' and 'W' give pressedNumber 29 and 32, which are outside 0..16,
            // so those letters never count as a trigger number.
            optTmp = DoMidi.rangeVal(DoMidi.typeAdd(control.showStateTrigger, typedUpper == 'T'), 0, 16, true);
            optTmp2 = DoMidi.rangeVal(DoMidi.typeAdd(control.showStateTriggerHideMode, typedUpper == 'W'), 0, 1, true);

            // NUMERIC KEY OVERWRITES SHORTCUT
            if (DoMidi.isBetween(pressedNumber, 0, 16)) optTmp = pressedNumber;

            // Example: typing 'c' gives pressedNumber 12 and the status "#12". When the value is
            // 0, the empty last part leaves a trailing pipe, which setFormattedStatus strips.
            setFormattedStatus("activate at t\u0332rigger %s | 0 = off, 1..9, a..g = 10-16 | %s", optTmp == 0 ? "off" : "#" + optTmp,
                optTmp == 0 ? "" : "w\u0332hen not active: " + (optTmp2 == 0 ? "blur" : "hide"));
            fullStatus = false;
          }
          if (!onlyStatus) {
            control.showStateTrigger = optTmp;
            control.showStateTriggerHideMode = optTmp2;
          }
        }
      }

      // EDIT SHOW-STATE TRIGGER BANK
      else if (editKey == '8' && mode == 2) {
        // Only layout types 0 and 3 pass this check, as the message says.
        if (DoMidi.nor(midi.currentLayout.layoutType, 0, 3)) {
          setStatus("this can only be set in Default and Instrument layouts");
          break;
        }

        // GET LAYOUT TRIGGER MASK
        optTmp = midi.currentLayout.showStateTrigger;

        // NUMERIC INPUT
        if (!onlyStatus && DoMidi.isBetween(pressedNumber, 1, 16)) {
          // Key 1 addresses bit 0 and 'g' (16) bit 15. The mask is stored both in the layout and
          // in midi.triggerMask.
          optTmp = DoMidi.rangeBit(optTmp, 1, pressedNumber - 1);
          midi.currentLayout.showStateTrigger = optTmp;
          midi.triggerMask = optTmp;
          fullStatus = false;
        }

        // SET STATUS FROM LAYOUT TRIGGER MASK
        {
          // Bit b stands for bank b+1. Example: mask 0b101 gives "1, 3", and an empty mask gives
          // "none".
          final IntList activeBanks = new IntList();
          // GO THROUGH BANKS
          for (int b = 0; b < 16; b++) {
            // SKIP NOT ACTIVE
            if (!DoMidi.isBit(optTmp, b)) continue;
            activeBanks.append(b + 1);
          }
          // PRODUCE INLINE STRING LIST OF ACTIVE BANKS
          optText = DoMidi.join(DoMidi.nf(activeBanks.values(), 0), ", ");
          if (optText.isEmpty()) {
            optText = "none";
          }
          setFormattedStatus("triggers on: %s | use 1..9, a..g = 10-16", optText);
        }
      }

      // EDIT BACKGROUND IMAGE
      else if (editKey == '0') {
        // The layout's image name is read every time. It is only written back when a key was typed
        // or event text arrived.
        optText = midi.currentLayout.backgroundImageName;
        if (!onlyStatus) {
          optText = fromEvent ? eventText : DoMidi.typeText(optText, typedUnicode, 128);
          midi.currentLayout.setBackgroundImageName(optText);
          fullStatus = false;
        }
        setFormattedStatus("\"%s\"", optText);
      }

      // EDIT BORDER THICKNESS / COLOR / ROUNDED CORNERS
      else if (editKey == 'B') {
        // Left/right change thickness by 1 in 0..15, down/up change bend by 5 in 0..100, and C
        // steps the border colour index within borderColorNames. Keys 7, 9, 3 and 1 target corner
        // bits 0 to 3, in the order of the four corner glyphs in the status.
        if (DoMidi.or(typedUpper, '\u2190', '\u2192', '\u2191', '\u2193', 'C', '7', '9', '3', '1') || onlyStatus) {
          if (fullStatus) {
            optTmp = DoMidi.rangeVal(DoMidi.typeAdd(control.stBorder, typedUnicode == '\u2190', typedUnicode == '\u2192'), 0, 15);
            optTmp2 = DoMidi.rangeVal(DoMidi.typeAdd(control.stCornerBend, typedUnicode == '\u2193', typedUnicode == '\u2191', 0x5), 0, 100);
            optTmp3 = DoMidi.rangeVal(DoMidi.typeAdd(control.stBorderColor, typedUpper == 'C'), DoMidi.borderColorNames, true);
            // KEYPAD 7, 9, 3, 1 PICK CORNER BITS 0..3
            optTmp4 = control.stCorners;
            // The typed digit passes 1 to DoMidi.rangeBit for its own corner bit; the other three
            // corners get 0.
            optTmp4 = DoMidi.rangeBit(optTmp4, typedUpper == '7' ? 1 : 0, 0);
            optTmp4 = DoMidi.rangeBit(optTmp4, typedUpper == '9' ? 1 : 0, 1);
            optTmp4 = DoMidi.rangeBit(optTmp4, typedUpper == '3' ? 1 : 0, 2);
            optTmp4 = DoMidi.rangeBit(optTmp4, typedUpper == '1' ? 1 : 0, 3);

            setFormattedStatus("thick %spx | bend %s%% | c\u0332olor %s | rounded corners \u25f8 %s | \u25f9 %s | \u25ff %s | \u25fa %s",
                // OUTLINE THICKNESS
                optTmp,
                // CORNER BEND
                optTmp2,
                // OUTLINE COLOR
                DoMidi.borderColorNames[optTmp3],
                // ROUNDED CORNERS
                DoMidi.yesNo(DoMidi.getBit(optTmp4, 0)),
                DoMidi.yesNo(DoMidi.getBit(optTmp4, 1)),
                DoMidi.yesNo(DoMidi.getBit(optTmp4, 2)),
                DoMidi.yesNo(DoMidi.getBit(optTmp4, 3)));

            fullStatus = false;
          }
          if (!onlyStatus) {
            control.stBorder = optTmp;
            control.stCornerBend = optTmp2;
            control.stBorderColor = optTmp3;
            control.stCorners = optTmp4;
          }
        }
      }

      // EDIT BUTTON SIZE
      else if (editKey == 'D') {
        // Each arrow steps the size by 5 percent within 10..100. renderBack asks for the control's
        // background to be rebuilt.
        if (DoMidi.or(typedUnicode, '\u2190', '\u2192', '\u2191', '\u2193') || onlyStatus) {
          if (fullStatus) {
            optTmp = DoMidi.rangeVal(DoMidi.typeAdd(control.sizeX, typedUnicode == '\u2190', typedUnicode == '\u2192', 0x5), 10, 100);
            optTmp2 = DoMidi.rangeVal(DoMidi.typeAdd(control.sizeY, typedUnicode == '\u2193', typedUnicode == '\u2191', 0x5), 10, 100);
            setFormattedStatus("%s%% wide | %s%% high", optTmp, optTmp2);
            fullStatus = false;
          }
          if (!onlyStatus) {
            control.sizeX = optTmp;
            control.sizeY = optTmp2;
            control.renderBack = true;
          }
        }
      }

      // DELETE BUTTON
      else if (editKey == 'E') {
        // Deleting needs '-' plus the held letter that matches the control's type, so one key
        // press removes only the selected controls of that type.
        if (typedUnicode == '-') {
          // KEEP AT LEAST 1 CONTROL
          if (midi.currentLayout.controls.size() <= 1) {
            // Only the first iteration reports this, and break then stops the loop.
            if (fullStatus) {
              setStatus("at least 1 control is required");
              break;
            }
          }
          // CONTROLS TYPE SPECIFIC KEYS
          else if (
          (midi.keyHit('B') && control.type == 0) ||
              (midi.keyHit('D') && control.type == 2) ||
              (midi.keyHit('S') && control.type == 3) ||
              (midi.keyHit('T') && control.type == 1) ||
              (midi.keyHit('L') && control.type == 4) ||
              (midi.keyHit('R') && control.type == 6) ||
              (midi.keyHit('E') && control.type == 5)
          ) {

            // ONE ACTION KEY = ONE STATUS
            if (fullStatus) {
              fullStatus = false;
              // optTmp counts the controls removed during this key event, so the status reads for
              // example "3 x …".
              optTmp = 0;
            }

            typeCounts.sub(control.type, 1);

            // Controls after the removed one are shifted down in the list. The loop below lowers
            // their stored index by one so that index keeps matching list position.
            midi.currentLayout.controls.remove(control.index);
            // RE-INDEX
            for (int i = selectedIndexes.get(j); i < midi.currentLayout.controls.size(); i++) {
              // Removing selection entry j moves later entries into its place. Their values are
              // lowered by one because the controls moved, and j-- revisits position j. Example:
              // selection [2, 5], deleting 2 gives [4], and control 4 (formerly 5) is handled
              // next.
              midi.currentLayout.controls.get(i).index--;
            }

            // DELETE ALL SELECTED CONTROLS
            selectedIndexes.remove(j);

            // ADJUST FOLLOWING CONTROL INDEX AFTER DELETION
            for (int m = j; m < selectedIndexes.size(); m++)
              selectedIndexes.add(m, -1);

            j--;

            // MIDI duplicates are recomputed after every deletion, since the removed control may
            // have caused one.
            midi.currentLayout.refreshMidiDoubles();

            midi.fullRedrawNeeded = true;

            setStatus(++optTmp + " x " + DoMidi.controlTypes.get(control.type) + " removed");
          }
        }
      }

      // SET FONT
      else if (editKey == 'F') {
        // P = TEXT POSITION | S = TEXT SHIFT | OTHERWISE FONT, SIZE, HEIGHT
        if (fullStatus && heldKey == '-') heldKey =
          midi.keyHit('P') ? 'P' :
          midi.keyHit('S') ? 'S' : 'D';

        // TEXT POSITION
        if (heldKey == 'P' && DoMidi.isBetween(pressedNumber, 0, 9)) {
          // Digits 0..9, or arrows through their keypad numbers, index textPositionNames. Choosing
          // a position also resets both text shifts to 0.
          if (fullStatus) {
            optTmp = pressedNumber;
            setFormattedStatus("text position %s", DoMidi.textPositionNames[optTmp]);
            fullStatus = false;
          }
          if (!onlyStatus) {
            control.stFontHShift = 0;
            control.stFontVShift = 0;
            control.stTextPosition = optTmp;
          }
        }
        // TEXT SHIFT
        else if (heldKey == 'S'
            && DoMidi.or(typedUpper, '\u2190', '\u2192', '\u2191', '\u2193', '1', '3', '5', '7', '9')
            ) {
          if (fullStatus) {
            // Arrows and keypad diagonals step the shifts by 5 within -100..100. Up, 7 and 9 act
            // on the vertical shift opposite to down, 1 and 3, and 5 resets both shifts to 0.
            optTmp = DoMidi.rangeVal(DoMidi.typeAdd(control.stFontHShift, typedUnicode == '\u2190' || typedUnicode == '1' || typedUnicode == '7', typedUnicode == '\u2192' || typedUnicode == '3' || typedUnicode == '9', 0x5), -100, 100);
            optTmp2 = DoMidi.rangeVal(DoMidi.typeAdd(control.stFontVShift, typedUnicode == '\u2191' || typedUnicode == '7' || typedUnicode == '9', typedUnicode == '\u2193' || typedUnicode == '1' || typedUnicode == '3', 0x5), -100, 100);
            if (typedUnicode == '5') {
              optTmp = optTmp2 = 0;
            }
            setFormattedStatus("horizontal shift %s%% | vert shift %s%%", optTmp, optTmp2);
            fullStatus = false;
          }
          if (!onlyStatus) {
            control.stFontHShift = optTmp;
            control.stFontVShift = optTmp2;
          }
        }
        // FONT | FONT SIZE | HEIGHT
        else if (heldKey == 'D'
            && (DoMidi.or(typedUpper,
            '\u2190', '\u2192', '\u2191', '\u2193', '+', '-', '5')
            || onlyStatus)
            ) {
          if (fullStatus) {
            // An unknown font name falls back to index 0. Left/right step through midi.fontNames,
            // down/up step the size by 2 within 5..95, and -/+ step the line height by 10 within
            // 50..200.
            int fontIndex = midi.fontNames.index(control.stFont);
            if (fontIndex == -1) fontIndex = 0; // DEFAULT TO FIRST FONT IN ARRAY
            optTmp = DoMidi.rangeVal(DoMidi.typeAdd(fontIndex, typedUnicode == '\u2190', typedUnicode == '\u2192'), midi.fontNames.values(), true);
            optTmp2 = DoMidi.rangeVal(DoMidi.typeAdd(control.stFontSize, typedUnicode == '\u2193', typedUnicode == '\u2191', 0x2), 5, 95);
            optTmp3 = DoMidi.rangeVal(DoMidi.typeAdd(control.stFontHeight, typedUnicode == '-', typedUnicode == '+', 0xa), 50, 200);
            // RESET FONT SIZE 49
            if (typedUnicode == '5') {
              optTmp2 = 49;
            }
            setFormattedStatus("%s | size %s%% | line height %s%%", midi.fontNames.get(optTmp), optTmp2, optTmp3);
            fullStatus = false;
          }
          if (!onlyStatus) {
            control.stFont = midi.fontNames.get(optTmp);
            control.stFontSize = optTmp2;
            control.stFontHeight = optTmp3;
          }
        }
      }

      // MODIFY LAYOUT GRID
      else if (editKey == 'G') {
        if (DoMidi.or(typedUnicode, '\u2190', '\u2192', '\u2191', '\u2193') || onlyStatus) {
          if (midi.keyHit('C')) {
            // Grid values are written straight into the layout, even in the status-only path,
            // where they are only clamped. The increment and decrement flags are in the opposite
            // order to the margin lines, so the arrows act in the opposite sense.
            midi.currentLayout.cellCountX = DoMidi.rangeVal(DoMidi.typeAdd(midi.currentLayout.cellCountX, typedUnicode == '\u2192', typedUnicode == '\u2190'), 4, 100);
            midi.currentLayout.cellCountY = DoMidi.rangeVal(DoMidi.typeAdd(midi.currentLayout.cellCountY, typedUnicode == '\u2193', typedUnicode == '\u2191'), 4, 100);
            if (!onlyStatus) {
              midi.fullRedrawNeeded = true;
              fullStatus = false;
            }
          } else if (midi.keyHit('M')) {
            // While M is held, arrows step both cell margins by 2 within 2..40.
            midi.currentLayout.cellMarginX = DoMidi.rangeVal(DoMidi.typeAdd(midi.currentLayout.cellMarginX, typedUnicode == '\u2190', typedUnicode == '\u2192', 0x2), 2, 40);
            midi.currentLayout.cellMarginY = DoMidi.rangeVal(DoMidi.typeAdd(midi.currentLayout.cellMarginY, typedUnicode == '\u2191', typedUnicode == '\u2193', 0x2), 2, 40);
            if (!onlyStatus) {
              midi.fullRedrawNeeded = true;
              fullStatus = false;
            }
          }

          setFormattedStatus("rows %s | c\u0332ols %s | h-m\u0332argin %s | v-margin %s",
              midi.currentLayout.cellCountY,
              midi.currentLayout.cellCountX,
              midi.currentLayout.cellMarginX,
              midi.currentLayout.cellMarginY
              );
        }
      }

      // BUTTON OPTIONS
      else if (mode == 1 && editKey == 'K' &&
          control instanceof MidiNoteButton
          ) {
        // TYPE | FUNCTION | HIDE BG COLOR
        if (DoMidi.or(typedUpper, 'T', 'F', 'H') || onlyStatus) {
          // T steps the button type through buttonTypeNames, F steps the special function, and H
          // toggles hiding the background colour.
          if (fullStatus) {
            optTmp = DoMidi.rangeVal(DoMidi.typeAdd(control.type, typedUpper == 'T'), DoMidi.buttonTypeNames, true);
            optTmp2 = DoMidi.rangeVal(DoMidi.typeAdd(control.specialFunction, typedUpper == 'F'), DoMidi.specialFunctionNames, true);
            optTmp3 = DoMidi.rangeVal(DoMidi.typeAdd(control.stHideBackColor, typedUpper == 'H'), 0, 1, true);
            setFormattedStatus("t\u0332ype %s | f\u0332unction %s | h\u0332ide bg color %s", DoMidi.buttonTypeNames[optTmp], DoMidi.specialFunctionNames[optTmp2], DoMidi.yesNo(optTmp3));
            fullStatus = false;
          }

          if (!onlyStatus) {
            control.type = optTmp;
            control.specialFunction = optTmp2;
            // BG / FRAME
            control.stHideBackColor = optTmp3;
            // A button switched to type 1 is also set inactive.
            if (optTmp == 1)
              control.setActive(false); // RESET
          }
        }
      }

      // SET LICENSE NAME
      else if (mode == 2 && editKey == 'K') {
        // LICENSE NAME
        optText = midi.settings.licenseName;
        // The name is capped at 32 characters. checkLicense re-evaluates the licence on every
        // change, and unsaved makes setMode save when settings mode is left.
        if (!onlyStatus) {
          optText = DoMidi.typeText(optText, typedUnicode, 32);
          // SAVE NAME
          midi.settings.licenseName = optText;
          // RECHECK LICENSE
          midi.settings.checkLicense();
          midi.settings.unsaved = true;
        }
        setFormattedStatus("\"%s\"", optText);
      }

      // SLIDER OPTIONS
      else if (editKey == 'L' && mode == 1) {
        // S = SLOT, OTHERWISE BUTTON
        if (fullStatus && heldKey == '-') {
          // Holding S edits the slot; otherwise the slider button is edited.
          heldKey = midi.keyHit('S') ? 'S' : 'D';
        }

        // WIDTH | HEIGHT
        if (heldKey == 'S' && (DoMidi.or(typedUpper, '\u2191', '\u2193', '\u2190', '\u2192') || onlyStatus)) {
          if (fullStatus) {
            // Slot width steps by 1 within 1..60, and slot height by 2 within 50..100.
            optTmp = DoMidi.rangeVal(DoMidi.typeAdd(control.stSlotWidth, typedUnicode == '\u2190', typedUnicode == '\u2192'), 1, 60);
            optTmp2 = DoMidi.rangeVal(DoMidi.typeAdd(control.stSlotHeight, typedUnicode == '\u2193', typedUnicode == '\u2191', 0x2), 50, 100);
            setFormattedStatus("slot width %s%% | slot height %s%%", optTmp, optTmp2);
            fullStatus = false;
          }
          if (!onlyStatus) {
            control.stSlotWidth = optTmp;
            control.stSlotHeight = optTmp2;
          }
        }

        // BTW | BTH | VALUE | ORIENTATION
        else if (
          heldKey == 'D' &&
          (DoMidi.or(typedUpper, '\u2191', '\u2193', '\u2190', '\u2192', 'V', 'O') || onlyStatus)
          ) {
          if (fullStatus) {
            // Button width steps by 2 within 4..100 and height by 2 within 2..60. V and O step
            // through showValueNames and orientationNames.
            optTmp = DoMidi.rangeVal(DoMidi.typeAdd(control.stSliderButtonWidth, typedUnicode == '\u2190', typedUnicode == '\u2192', 0x2), 4, 100);
            optTmp2 = DoMidi.rangeVal(DoMidi.typeAdd(control.stSliderButtonHeight, typedUnicode == '\u2193', typedUnicode == '\u2191', 0x2), 2, 60);

            optTmp3 = DoMidi.rangeVal(DoMidi.typeAdd(control.stShowValue, typedUpper == 'V'), DoMidi.showValueNames, true);
            optTmp4 = DoMidi.rangeVal(DoMidi.typeAdd(control.stOrientation, typedUpper == 'O'), DoMidi.orientationNames, true);

            setFormattedStatus("button width %s%% | button height %s%% | v\u0332alue %s | o\u0332rientation %s", optTmp, optTmp2, DoMidi.showValueNames[optTmp3], DoMidi.orientationNames[optTmp4]);
            fullStatus = false;
          }

          if (!onlyStatus) {
            control.stSliderButtonWidth = optTmp;
            control.stSliderButtonHeight = optTmp2;
            control.stShowValue = optTmp3;
            control.stOrientation = optTmp4;
          }
        }
      }

      // LICENSE CODE
      else if (editKey == 'L' && mode == 2) {
        // LICENSE CODE
        optText = midi.settings.licenseCode;
        if (!onlyStatus) {
          // The code is capped at 13 characters. The status shows the licensed flag as
          // checkLicense left it.
          optText = DoMidi.typeText(optText, typedUnicode, 13);
          // SAVE CODE
          midi.settings.licenseCode = optText;
          // REFRESH FLAG WITH RESPECT TO NEW CODE AND CURRENT NAME
          midi.settings.checkLicense();
          midi.settings.unsaved = true;
        }
        setFormattedStatus("\"%s\" = %s", midi.settings.licenseCode, midi.settings.licensed ? "\u2713 accepted" : "\u2715 failed");
      }

      // CHANGE CHANNEL AND NOTE NUMBER
      else if (editKey == 'M' && mode == 1) {
        // SKIP CONTROLS WITHOUT MIDI TYPE
        if (control.midiType == -1)
          continue;
        if (DoMidi.or(typedUnicode, '\u2190', '\u2192', '\u2191', '\u2193', '+', '-')
            || onlyStatus
            ) {
          // Consecutive numbers are handed out in ascending index order from the first control's
          // number. The selection therefore has to fit in 0..127, and 118 leaves room for a step
          // of 10.
          if (fullStatus) {
            // SELECTED CONTROLS WITHOUT TYPES 4 AND 5
            optTmp = selectedIndexes.size() - typeCounts.get(4) - typeCounts.get(5);
            // RESTRICT SELECTION WHEN STEPPING NUMBER BY 10
            if (DoMidi.or(typedUnicode, '\u2190', '\u2192') && optTmp > 118) {
              setStatus("too much controls, select max 118");
              break;
            }
            // RESTRICT SELECTION WHEN STEPPING NUMBER BY 1
            if (DoMidi.or(typedUnicode, '\u2193', '\u2191') && optTmp > 127) {
              setStatus("too much controls, select max 127");
              break;
            }

            // Channel steps by 1 within 0..15. The base number is clamped so that base plus count
            // still fits. Example: 10 controls with number 20 and the up arrow give base 21, then
            // 21..30 across the controls.
            optTmp2 = DoMidi.rangeVal(DoMidi.typeAdd(control.midiChannel, typedUnicode == '-', typedUnicode == '+'), 0, 15);
            optTmp3 = DoMidi.rangeVal(DoMidi.typeAdd(control.midiNumber, typedUnicode == '\u2193', typedUnicode == '\u2191'), 0, 127 - optTmp + 1);
            optTmp3 = DoMidi.rangeVal(DoMidi.typeAdd(optTmp3, typedUnicode == '\u2190', typedUnicode == '\u2192', 0xa), 0, 127 - optTmp + 1);
            // START WITH 1ST NUMBER
            optTmp4 = 0;
            fullStatus = false;
          }

          // INCREMENT CONTROL INDEX ADDING TO NUMBER FOR SLIDERS AND OTHERS
          optTmp4++;

          // Each numbered control takes base + position - 1. This also runs in the status-only
          // path, where the unchanged number is written back.
          control.setMidiAddress(false, optTmp2, DoMidi.rangeVal(optTmp3 + optTmp4 - 1, 0, 127)
              );

          // SET STATUS ONCE TO AVOID REPEATING SAME MESSAGE
          if (optTmp4 == optTmp) {
            // optTmp4 reaches optTmp only at the last numbered control, so duplicates are checked
            // and the status is set once. Channel and numbers are shown 1-based, and the channel
            // shows "-" when every selected control is type 2.
            midi.currentLayout.refreshMidiDoubles();

            setFormattedStatus("channel %s | number %s | %s",
                (typeCounts.get(2) == selectedIndexes.size() ?
                "-" : control.midiChannel + 1),
                (optTmp3 + 1) + (optTmp4 == 1 ? "" : ".." + (control.midiNumber + 1)),
                midi.currentLayout.midiDoubleFound ? "midi doubles occur, see yellow markers !" : "");

            midi.fullRedrawNeeded = true;
          }
        }
      }

      // SETTINGS
      else if (editKey == 'M' && mode == 2) {
        // MIDI | INPUT
        if (midi.keyHit('I') || typedUpper == 'I' || onlyStatus) {
          // QUERY AVAILABLE INPUT DEVICES
          MidiBus.findMidiDevices();

          // The device list is queried again on every status refresh. Left/right step inputIndex
          // through it, then reconnect and mark settings unsaved.
          StringList list = new StringList(MidiBus.availableInputs());

          // BAIL IF MIDI SYSTEM RETURNS NOTHING
          if (list.size() == 0) {
            setStatus("input <no devices found>");
            break;
          }

          if (DoMidi.or(typedUnicode, '\u2190', '\u2192')) {
            // NAVIGATE LIST
            midi.settings.inputIndex = DoMidi.rangeVal(DoMidi.typeAdd(midi.settings.inputIndex, typedUnicode == '\u2190', typedUnicode == '\u2192'), list.values(), true);
            midi.settings.inputName = list.get(midi.settings.inputIndex);

            // RECONNECT TO POSSIBLY NEW INSTRUMENT
            midi.settings.connectInput();
            midi.settings.unsaved = true;
          }
        }
        // MIDI | OUTPUT
        else if (midi.keyHit('O') || typedUpper == 'O') {
          if (!onlyStatus) {
            // QUERY AVAILABLE DEVICES
            MidiBus.findMidiDevices();

            // Unlike inputs, outputs are only queried on an action key, not during a status
            // refresh.
            StringList list = new StringList(MidiBus.availableOutputs());

            // BAIL IF MIDI SYSTEM RETURNS NOTHING
            if (list.size() == 0) {
              setStatus("output <no devices found>");
              break;
            }

            if (DoMidi.or(typedUnicode, '\u2190', '\u2192')) {
              // NAVIGATE LIST
              midi.settings.outputIndex = DoMidi.rangeVal(DoMidi.typeAdd(midi.settings.outputIndex, typedUnicode == '\u2190', typedUnicode == '\u2192'), 0, list.size() - 1, true);
              midi.settings.outputName = list.get(midi.settings.outputIndex);

              // RECONNECT TO POSSIBLY NEW INSTRUMENT
              midi.settings.connectOutput();
              midi.settings.unsaved = true;
            }
          }
        }
        // This is shown after either list change, with the stored device names and their
        // connection flags.
        setFormattedStatus("input <%s> = %s | output <%s> = %s",
            midi.settings.inputName, midi.settings.inputConnected ? "\u2713 ok" : "\u2715 fail",
            midi.settings.outputName, midi.settings.outputConnected ? "\u2713 ok" : "\u2715 fail"
            );
      }

      // ADD CONTROLS
      else if (editKey == 'N') {
        if (typedUnicode == '+') {
          // The held letter picks the new control: B and T give MidiNoteButton types 0 and 1, D a
          // display, L a slider, R a label, S a rotary, and any other (E) an EditOverlay.
          if (midi.keyHit('B', 'D', 'E', 'L', 'R', 'S', 'T')) {

            // CHOOSE THE KIND OF CONTROL
            final Control newControl;
            if (midi.keyHit('B')) {
              newControl = new MidiNoteButton(midi, midi.currentLayout, 0);
            } else if (midi.keyHit('D')) {
              newControl = new DisplayControl(midi, midi.currentLayout);
            } else if (midi.keyHit('L')) {
              newControl = new SliderControl(midi, midi.currentLayout);
            } else if (midi.keyHit('R')) {
              newControl = new LabelPanel(midi, midi.currentLayout);
            } else if (midi.keyHit('S')) {
              newControl = new RotaryControl(midi, midi.currentLayout);
            } else if (midi.keyHit('T')) {
              newControl = new MidiNoteButton(midi, midi.currentLayout, 1);
            } else {
              newControl = new EditOverlay(midi, midi.currentLayout);
            }

            // The new control is appended after the existing ones.
            newControl.setMidiAddress(true, -1, -1);
            midi.currentLayout.controls.add(newControl);

            setStatus("added " + DoMidi.controlTypes.get(newControl.type));

            // FULLSCREEN REDRAW FOR POSSIBLE FULL RENDER
            midi.fullRedrawNeeded = true;
            fullStatus = false;
          }
        }
      }

      // CONTROL OPTIONS
      else if (editKey == 'O' && mode == 1) {
        // OPTIONS
        if (DoMidi.or(typedUpper, 'D', 'U') || onlyStatus) {
          if (fullStatus) {
            // D = DEFAULT ON (BIT 1) | U = UNTOUCHABLE (BIT 2)
            optTmp = DoMidi.rangeBit(control.options, DoMidi.typeAdd(0, typedUpper == 'D'), DoMidi.bitIndex(1));
            optTmp = DoMidi.rangeBit(optTmp, DoMidi.typeAdd(0, typedUpper == 'U'), DoMidi.bitIndex(2));
            setFormattedStatus("d\u0332efault on %s | u\u0332ntouchable %s",
                // DEFAULT
                DoMidi.yesNo(DoMidi.matchBit(optTmp, 1)),
                // UNTOUCHABLE
                DoMidi.yesNo(DoMidi.matchBit(optTmp, 2)));
            fullStatus = false;
          }
          if (!onlyStatus) {
            control.options = optTmp;
          }
        }
      }

      // APP OPTIONS
      else if (editKey == 'O' && mode == 2) {
        // CURSOR | FULLSCREEN | TOP
        if (DoMidi.or(typedUpper, 'C', 'F', 'T')
            || onlyStatus
            ) {
          switch (typedUpper) {
          case 'C':
            // C steps the cursor mode through cursorNames and applies it. F only takes effect at
            // the next start, as the status text says. T also applies always-on-top to the window
            // at once.
            midi.settings.cursorMode = DoMidi.rangeVal(midi.settings.cursorMode + 1, DoMidi.cursorNames, true);
            midi.settings.applyCursor();
            break;
          case 'F':
            // TOGGLE
            midi.settings.fixedWindowSaved = !midi.settings.fixedWindowSaved;
            break;
          case 'T':
            // TOGGLE KEEP TOP WINDOW
            midi.settings.alwaysOnTop = !midi.settings.alwaysOnTop;
            midi.getSurface().setAlwaysOnTop(midi.settings.alwaysOnTop);
            break;
          }
          midi.settings.unsaved = true;

          setStatus("c\u0332ursor " + DoMidi.cursorNames[midi.settings.cursorMode]
              + " | f\u0332ullscreen @restart " + DoMidi.yesNo(midi.settings.fixedWindowSaved)
              + " | always on t\u0332op " + DoMidi.yesNo(midi.settings.alwaysOnTop)
              );
        }
      }

      // MOVE CONTROL IN ARRAY
      else if (editKey == 'P') {
        // break stops the loop, so a multi-selection is never moved.
        if (selectedIndexes.size() > 1) {
          setStatus("only one control can be positioned at a time");
          break;
        }

        if (DoMidi.or(typedUnicode, '\u2190', '\u2192', '\u2191', '\u2193') || onlyStatus) {

          if (!onlyStatus) {
            // NAVIGATE MATRIX
            final int direction = DoMidi.or(typedUnicode, '\u2190', '\u2191') ? -1 : 1;
            final int currentIndex = control.index;
            final int currentX = control.isInsideGrid ? control.gridX : 0;
            // A control outside the grid is treated as column 0 just below the last row.
            final int currentY = control.isInsideGrid ? control.gridY : midi.currentLayout.cellCountY; // OUTSIDE GRID: BELOW LAST ROW
            Control insertAfterControl = null;

            // Walks away from the control in the chosen direction until a control counts as west,
            // east, north or south of it. If none does, insertAfterControl ends as the last one
            // examined, at the list's end or start.
            int nextIndex = currentIndex + direction;
            while (nextIndex >= 0 && nextIndex < midi.currentLayout.controls.size()) {
              insertAfterControl = midi.currentLayout.controls.get(nextIndex);

              // WEST EAST NORTH SOUTH
              if ((typedUnicode == '\u2190' && (insertAfterControl.gridX < currentX || insertAfterControl.gridY != currentY)) ||
                  (typedUnicode == '\u2192' && (insertAfterControl.gridX > currentX ||
                  insertAfterControl.gridY != currentY)) ||
                  (typedUnicode == '\u2191' && (insertAfterControl.gridY < currentY &&
                  insertAfterControl.gridX <= currentX)) ||
                  (typedUnicode == '\u2193' && (insertAfterControl.gridY > currentY &&
                  insertAfterControl.gridX >= currentX))) {
                break;
              }

              nextIndex += direction;
            }

            if (insertAfterControl != null) {
              final int from = currentIndex;
              final int to = insertAfterControl.index;

              // REORDER LIST
              final Control movedControl = midi.currentLayout.controls.remove(from);
              midi.currentLayout.controls.add(to, movedControl);

              // RE-INDEX MOVED AREA
              final int min = Math.min(from, to);
              final int max = Math.max(from, to);
              for (int i = min; i <= max; i++) {
                midi.currentLayout.controls.get(i).index = i;
              }

              // REPOSITION SELECTION
              selectedIndexes.removeValue(from);
              selectedIndexes.append(to);

              midi.currentLayout.refreshMidiDoubles();

              midi.fullRedrawNeeded = true;
              fullStatus = false;
            }
          }
          // This shows the 1-based position after any move.
          setFormattedStatus("position %s of total %s", control.index + 1, midi.currentLayout.controls.size());
        }
      }

      // ROTARY BUTTON OPTIONS
      else if (editKey == 'R') {
        // WIDTH | RADIUS | SLOT WIDTH | STYLE | VALUE
        if (DoMidi.or(typedUpper, '\u2190', '\u2192', '\u2191', '\u2193', '-', '+', 'V', 'S') || onlyStatus) {
          if (fullStatus) {
            // Width steps by 10 within 20..300, radius by 2 within 2..240 (shown as degrees), and
            // slot width by 1 within 1..30. S and V step through rotaryTypeNames and
            // showValueNames.
            optTmp = DoMidi.rangeVal(DoMidi.typeAdd(control.stRotaryButtonWidth, typedUnicode == '\u2190', typedUnicode == '\u2192', 0xa), 20, 300);
            optTmp2 = DoMidi.rangeVal(DoMidi.typeAdd(control.stRotaryButtonRadius, typedUnicode == '\u2193', typedUnicode == '\u2191', 0x2), 2, 240);
            optTmp3 = DoMidi.rangeVal(DoMidi.typeAdd(control.stSlotWidth, typedUnicode == '-', typedUnicode == '+'), 1, 30);
            optTmp4 = DoMidi.rangeVal(DoMidi.typeAdd(control.stRotaryType, typedUpper == 'S'), DoMidi.rotaryTypeNames, true);
            optTmp5 = DoMidi.rangeVal(DoMidi.typeAdd(control.stShowValue, typedUpper == 'V'), DoMidi.showValueNames, true);

            setFormattedStatus("button width %s%% | button height %s\u00b0 | slot width %s%% | s\u0332tyle %s | v\u0332alue %s",
                optTmp, optTmp2, optTmp3, DoMidi.rotaryTypeNames[optTmp4], DoMidi.showValueNames[optTmp5]);

            fullStatus = false;
          }

          if (!onlyStatus) {
            control.stRotaryButtonWidth = optTmp;
            control.stRotaryButtonRadius = optTmp2;
            control.stSlotWidth = optTmp3;
            control.stRotaryType = optTmp4;
            control.stShowValue = optTmp5;
          }
        }
      }

      // USE SPANNING
      else if (editKey == 'S') {
        if (DoMidi.or(typedUnicode, '\u2190', '\u2192', '\u2191', '\u2193') || onlyStatus) {
          if (fullStatus) {
            // Spans stay between 1 and the grid's cell count on each axis. fullStatus only turns
            // false on an action, so the status-only path recomputes the status for each control.
            optTmp = DoMidi.rangeVal(DoMidi.typeAdd(control.spanX, typedUnicode == '\u2190', typedUnicode == '\u2192'), 1, midi.currentLayout.cellCountX);
            optTmp2 = DoMidi.rangeVal(DoMidi.typeAdd(control.spanY, typedUnicode == '\u2191', typedUnicode == '\u2193'), 1, midi.currentLayout.cellCountY);
            setStatus(optTmp + " cells wide | " + optTmp2 + " cells high");
          }
          if (!onlyStatus) {
            control.spanX = optTmp;
            control.spanY = optTmp2;
            midi.fullRedrawNeeded = true;
            fullStatus = false;
          }
        }
      }

      // EDIT CONTROL TEXT AND 2ND TEXT
      else if (editKey == 'T' || editKey == 'Y') {
        // EDIT/APPEND/RESET MESSAGE
        if (fullStatus) {
          optText = editKey == 'T' ? control.label : control.labelExtra;
          if (!onlyStatus) {
            // keyCode -3 appends event text. Otherwise typeText edits with the typed key. Both are
            // capped at 256 characters.
            if (keyCode == -3) {
              // APPEND EVENT TEXT
              optText = DoMidi.addText(optText, eventText, 256);
            } else {
              optText = DoMidi.typeText(optText, typedUnicode, 256, true);
            }
            fullStatus = false;
          }
          // SHOW SPLIT CHAR AS " / "
          setStatus("\"" + optText.replace(DoMidi.lineSeparator, " / ") + "\"");
        }
        if (!onlyStatus) {
          if (editKey == 'T')
            control.setLabelText(optText);
          else
            control.setLabelExtra(optText);
        }
      }
      // EXECUTE COMMAND
      else if (editKey == 'X') {
        if (fullStatus) {
          // The warning appears unless specialFunction is 3 or 14.
          optText = control.specialCommand;
          if (!onlyStatus) {
            optText = fromEvent ? eventText : DoMidi.typeText(optText, typedUnicode, 128);
            fullStatus = false;
          }
          setStatus("\"" + optText + "\"" +
              (DoMidi.or(control.specialFunction, 3, 14) ? "" : " | button function not set to 'execute command' [Ctrl+K] !")
              );
        }
        if (!onlyStatus) {
          control.specialCommand = optText;
        }
      }

      // ONLY FIRST CONTROL FOR LAYOUT KEYS
      if (matchesModeFilter(DoMidi.layoutKeyFilter)) {
        break;
      }

      // ONLY ON ACTIONS
      if (!onlyStatus && !fullStatus) {
        // Each changed control recomputes its geometry and is marked for its own repaint.
        control.computeLayout();

        // request minimal redraws
        control.render = true;
      }
    }

    // cause painting only when something has changed
    // single update helps when width is changed on multiple selected controls
    if (!onlyStatus && !fullStatus) {
      // A single layout flag covers every changed control, so a multi-control edit triggers one
      // repaint.
      midi.currentLayout.changed = true;
    }

    // RELEASE SHORTCUT SELECTION
    if (deselect) {
      selectedIndexes.clear();
    }
  }

  /**
   * Builds "<mode name> : <hint> (<message>)", leaving out empty parts. Example: mode 1, key D and
   * "50% wide | 40% high" give the mode name followed by " : dimension (50% wide | 40% high)".
   * When inactive, the status is empty.
   */
  private void setStatus(final String statusMessage) {
    String result = "";
    if (isActive()) {
      // PREFIX THE STATUS WITH THE EDITING MODE AND ACTION KEY HINT
      result = DoMidi.editModeNames[mode];
      String hint;
      if (mode == 2) {
        hint = settingsHints.getOrDefault(editKey, "");
      } else {
        hint = controlHints.getOrDefault(editKey, "");
      }
      if (!hint.isEmpty()) result += " : " + hint;
      if (!statusMessage.isEmpty()) result += " (" + statusMessage + ")";
    }
    // A redraw is requested only when the text changed, unless settings force a status redraw
    // every time.
    if (!statusText.equals(result)) {
      statusText = result;

      // RENDER TEXT UPDATE
      midi.redrawNeeded = true;
    } else
      // REDRAW ANYWAY WHEN SETTINGS ASK FOR IT
    if (midi.settings.forceStatusRedraw) midi.redrawNeeded = true;
  }

  /**
   * Example: "activate at trigger off | 0 = off, 1..9, a..g = 10-16 | " loses its trailing " | ".
   * Leading pipes and spaces are removed the same way.
   */
  private void setFormattedStatus(final String statusMessage, final Object... args) {
    // REMOVE LEADING AND TRAILING PIPES AND WHITESPACE
    setStatus(String.format(statusMessage, args).replaceAll("[\\|\\s]*$|^[\\|\\s]*", ""));
  }

  // CHOOSE THE SUB KEY; THE SAME SHORTCUT AGAIN OPENS THE FILE DIALOG OR ALIGNS THE SELECTION
  public final void applyShortcut() {
    // Pressing the current shortcut again either opens the file dialog, for keys in the file
    // filter, or aligns the selection to its first control.
    if (shortcutKey == editKey) {
      if (matchesModeFilter(DoMidi.fileKeyFilter)) {
        handleKey('\u263a', 0);
      } else {
        alignSelected();
      }
    }
    // The new key is set before refresh so that the status describes the new property group.
    editKey = shortcutKey;
    refresh();
  }

  // ALIGN ALL SELECTED CONTROLS TO FIRST ONE
  public final void alignSelected() {
    // Alignment needs a template control and at least one other control.
    if (selectedIndexes.size() < 2) return;

    boolean renderAll = false;

    // ASCENDING CONTROL ALIGNMENT
    selectedIndexes.sort();
    // After sorting, the control with the lowest index is the template.
    Control control = midi.currentLayout.controls.get(selectedIndexes.get(0));

    // FORCE REDESIGN WHEN SPANNING CHANGED
    for (int j = 1; j < selectedIndexes.size(); j++) {
      final Control controlAlign = midi.currentLayout.controls.get(selectedIndexes.get(j));
      if (controlAlign.spanX != control.spanX ||
          controlAlign.spanY != control.spanY) {
        // A changed span alters which cells a control covers, so the whole surface must be redrawn
        // rather than single controls.
        renderAll = true;
      }
      for (final LayoutAttribute attribute : LayoutAttribute.values()) {
        // Every LayoutAttribute value is copied from the template to this control, and its
        // geometry and background are then rebuilt.
        attribute.copyAttribute(control, controlAlign);
      }
      controlAlign.computeLayout();
      controlAlign.renderBack = true;
      controlAlign.render = true;
    }
    midi.currentLayout.changed = true;
    if (renderAll) midi.fullRedrawNeeded = true;
  }

  // COUNT SELECTED CONTROLS PER TYPE 0..6
  private void recountTypes() {
    // Slots 0..6 are reset before counting, so types outside 0..6 are not cleared here.
    typeCounts.set(0, 0);
    typeCounts.set(1, 0);
    typeCounts.set(2, 0);
    typeCounts.set(3, 0);
    typeCounts.set(4, 0);
    typeCounts.set(5, 0);
    typeCounts.set(6, 0);
    for (final int selectedIndex : selectedIndexes) {
      // Each selected control adds 1 to its type's slot. With an empty selection every slot stays
      // 0.
      typeCounts.add(midi.currentLayout.controls.get(selectedIndex).type, 1);
    }
  }

  public final boolean isActive() {
    // EVERY MODE BUT 0 IS EDITING
    return mode != 0;
  }
}
