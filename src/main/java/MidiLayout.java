/*
 * Holds one layout: grid and background settings, the ordered list of controls, and a table from
 * MIDI type, channel and number to the control answering it. The constructor sets defaults, seeds
 * the list with an empty panel, then loadLayoutFile replaces settings and controls from the
 * layout's XML, building each control by type and reading its attributes through LayoutAttribute.
 * registerControl fills the table and flags controls sharing an address, findControl reads it
 * back, and refreshMidiDoubles rebuilds it from the whole list. The background setters raise dirty
 * flags that LayoutRenderer.drawGrid clears.
 */
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import processing.core.PImage;
import processing.data.XML;

final class MidiLayout
{
  final DoMidi   midi;
  
  /**
   * 0, 1 and 2 for the layouts named Default, Default2 and Default3; 3 for any other name.
   */
  int            layoutType;

  String         layoutName;
  int            cellCountX, cellCountY;
  int            cellMarginX, cellMarginY;

  int            showStateTrigger;
 
  int            backgroundColor;
  String         backgroundImageName;
  boolean        changed;
  PImage         backgroundImage;
  PImage         scaledBackgroundImage;
  boolean        backgroundDirty;

  CopyOnWriteArrayList<Control> controls;
  boolean        gridDirty;

  /**
   * Per MIDI type 0 to 2, the highest (channel << 7) + number + 1 registered so far, clamped by
   * updateMidiRange.
   */
  int[]          midiRangeMax;
  private int[]  midiSlotMap;
  boolean        midiDoubleFound;
  /**
   * Kept so the same panel can be put back whenever a load leaves the list empty.
   */
  private LabelPanel emptyPanel;

  MidiLayout(final DoMidi midi, final String layoutName)
  {
    this.midi = midi;

    this.layoutType = 3;

    this.cellCountX  = LayoutAttribute._COL.defaultValue;
    this.cellCountY  = LayoutAttribute._ROW.defaultValue;
    this.cellMarginX = LayoutAttribute._MGX.defaultValue;
    this.cellMarginY = LayoutAttribute._MGY.defaultValue;

    this.showStateTrigger = LayoutAttribute._SST.defaultValue;

    this.backgroundColor = LayoutAttribute._BGC.defaultValue;
    this.backgroundImageName = LayoutAttribute._BGI.defaultText;
    this.changed = true;
    this.backgroundImage = null;
    this.scaledBackgroundImage = null;
    this.backgroundDirty = false;

    this.controls = new CopyOnWriteArrayList<>();
    this.gridDirty = false;

    this.layoutName = layoutName;
    
    switch (this.layoutName)
    {
    case "Default":
      layoutType = 0;
      break;
    case "Default2":
      layoutType = 1;
      break;
    case "Default3":
      layoutType = 2;
      break;
    }

    // Allocates the lookup arrays so they exist even when loadLayoutFile finds no file and returns
    // early.
    resetMidiState();
    
    emptyPanel = new LabelPanel(midi,this); 
    emptyPanel.setLabel("lege lay-out",true);
    // If no file is read this panel stays as the only control, so drawGrid still has a first
    // control.
    controls.add(emptyPanel);

    loadLayoutFile();

    // Only the type-3 layout takes over the trigger mask and stores itself in midi.layouts[3];
    // pingFrame is set frameUnit/5 frames after the current frame.
    if (layoutType == 3)
    {
      midi.pingNumber = 127;
      midi.pingFrame = midi.frameCount + midi.frameUnit/5;
      midi.triggerMask = showStateTrigger;
      midi.layouts[3] = this;
    }
  }

  public final void setBackgroundColor(final int backgroundColor)
  {
    // An unchanged color leaves the dirty flags alone, so reloading the same value causes no full
    // redraw.
    if (backgroundColor != this.backgroundColor)
    {
      this.backgroundColor = backgroundColor;
      this.backgroundDirty = true;
      this.gridDirty = true;
      midi.fullRedrawNeeded = true;
    }
  }
  
  public final void setBackgroundImageName(final String backgroundImageName)
  {
    this.backgroundImageName = backgroundImageName;
    
    final PImage bgImg = midi.getImage(this.backgroundImageName,5*1024*1024L);

    // Compared by reference: only a different PImage object clears the scaled copy, which drawGrid
    // then rebuilds at window size.
    if (bgImg!=backgroundImage)
    {
      this.backgroundImage = bgImg;
      this.scaledBackgroundImage = null;
      this.backgroundDirty = true;
      this.gridDirty = true;
      midi.fullRedrawNeeded = true;
    }
  }

  public final String getLayoutPath()
  {
    // For layout "Default" with layoutNumber 2 this resolves "LayoutProperties.Default.2.xml"
    // through dataPath.
    return midi.dataPath("LayoutProperties."+layoutName+"."+midi.layoutNumber+".xml");
  }

  public final void loadLayoutFile()
  {
    final XML xml = midi.getXMLFile(getLayoutPath(), "layout file "+layoutName);
    
    // When getXMLFile returns null, the current settings and controls are kept.
    if (xml==null) return;
    
    cellCountX     = LayoutAttribute._COL.readInt(xml);
    cellCountY     = LayoutAttribute._ROW.readInt(xml);
    cellMarginX    = LayoutAttribute._MGX.readInt(xml);
    cellMarginY    = LayoutAttribute._MGY.readInt(xml);
    
    setBackgroundColor(LayoutAttribute._BGC.readInt(xml));
    setBackgroundImageName(LayoutAttribute._BGI.readString(xml));

    // The file's showStateTrigger is used only by layouts of type 0 and 3, which also push it into
    // midi.triggerMask.
    if (DoMidi.or(this.layoutType,0,3))
    {
      showStateTrigger = LayoutAttribute._SST.readInt(xml);
      midi.triggerMask = showStateTrigger;
    }

    final XML[] xmlControls = xml.getChildren("Control");

    // The table stores list indices, so it is cleared together with the list.
    resetMidiState(); 
    controls.clear();

    for (final XML xmlControl : xmlControls)
    {
      // A numeric type attribute wins; when absent (-1) the name in typ, default "Control", is
      // looked up in DoMidi.controlTypes. Types outside 0 to 6 create no control and the element
      // is skipped.
      int type = LayoutAttribute.TYPE.readInt(xmlControl);
      if (type==LayoutAttribute.TYPE.defaultValue)
      {
        type = DoMidi.controlTypes.index(LayoutAttribute.TYP.readString(xmlControl));
      }

      Control ctrl;
      
      switch (type)
      {
       
      case 0: 
        ctrl = new MidiNoteButton(midi, this, 0);
        break;
      case 1: 
        ctrl = new MidiNoteButton(midi, this, 1);
        break;
      case 2: 
        ctrl = new DisplayControl(midi, this);
        break;
      case 3: 
        ctrl = new SliderControl(midi, this);
        break;
      case 4: 
        ctrl = new LabelPanel(midi, this);
        break;
      case 5: 
        ctrl = new EditOverlay(midi, this);
        break;
      case 6: 
        ctrl = new RotaryControl(midi, this);
        break;
      default:
        ctrl = null;
        break;
      }

      if (ctrl!=null)
      {
        ctrl.spanX = LayoutAttribute.SPX.readIntFor(xmlControl, ctrl);
        ctrl.spanY = LayoutAttribute.SPY.readIntFor(xmlControl, ctrl);
        
        // An edit overlay takes only its span; all other attributes keep the control's own initial
        // values.
        if (ctrl instanceof EditOverlay)
        {
          controls.add(ctrl);
        }
        else
        {
          // Layouts other than type 3 read per-control show triggers. When DoMidi.isBit flags
          // position 3 of tss, the trigger and hide mode unpacked from tss replace the sst and ssh
          // values read just before.
          if (layoutType != 3)
          {
            ctrl.showStateTrigger = LayoutAttribute.SST.readIntFor(xmlControl, ctrl);
            ctrl.showStateTriggerHideMode = LayoutAttribute.SSH.readIntFor(xmlControl, ctrl);

            int showFlags = LayoutAttribute.TSS.readIntFor(xmlControl, ctrl);
            
            if (DoMidi.isBit(showFlags,3))
            {
              ctrl.showStateTrigger = 1+DoMidi.getBit(showFlags,1,2);
              ctrl.showStateTriggerHideMode = DoMidi.getBit(showFlags,0,1);
            }
          }

          ctrl.stFont = LayoutAttribute.FNT.readStringFor(xmlControl, ctrl);
          // A font name that is not known falls back: "0", "1" or "2" select that entry of
          // DoMidi.fontFamilies, anything else the first family.
          if (!midi.fontNames.hasValue(ctrl.stFont))
          {
            if (DoMidi.or(ctrl.stFont,"0","1","2"))
            {
              ctrl.stFont = DoMidi.fontFamilies[Integer.parseInt(ctrl.stFont)];
            }
            else
            {
              ctrl.stFont = DoMidi.fontFamilies[0];
            }
          }
          ctrl.sizeX = LayoutAttribute.SZX.readIntFor(xmlControl, ctrl);
          ctrl.sizeY = LayoutAttribute.SZY.readIntFor(xmlControl, ctrl);

          ctrl.stColorBack = LayoutAttribute.BGC.readIntFor(xmlControl, ctrl);
          ctrl.stColorFront = LayoutAttribute.FRC.readIntFor(xmlControl, ctrl);
          ctrl.stFontSize = LayoutAttribute.FSZ.readIntFor(xmlControl, ctrl);
          ctrl.stFontHeight = LayoutAttribute.FHT.readIntFor(xmlControl, ctrl);
          ctrl.stFontHShift = LayoutAttribute.FSH.readIntFor(xmlControl, ctrl);
          ctrl.stFontVShift = LayoutAttribute.FST.readIntFor(xmlControl, ctrl);
          ctrl.stTextPosition = LayoutAttribute.TPS.readIntFor(xmlControl, ctrl);

          ctrl.setMidiAddress(false,LayoutAttribute.MCH.readIntFor(xmlControl, ctrl),LayoutAttribute.MNR.readIntFor(xmlControl, ctrl));

          ctrl.stBorder = LayoutAttribute.BRD.readIntFor(xmlControl, ctrl);
          ctrl.stBorderColor = LayoutAttribute.BDC.readIntFor(xmlControl, ctrl);
          ctrl.stCorners = LayoutAttribute.CRS.readIntFor(xmlControl, ctrl);
          ctrl.stCornerBend = LayoutAttribute.CRN.readIntFor(xmlControl, ctrl);
          ctrl.setImageIdle(LayoutAttribute.IMG.readStringFor(xmlControl, ctrl));

          ctrl.setLabel(LayoutAttribute.LBL.readStringFor(xmlControl, ctrl).replace("\u00A7",DoMidi.lineSeparator),true);
          ctrl.setLabelExtra(LayoutAttribute.LBE.readStringFor(xmlControl, ctrl).replace("\u00A7",DoMidi.lineSeparator));
          
          ctrl.stColorSlot = LayoutAttribute.EXC.readIntFor(xmlControl, ctrl);
          ctrl.stSlotWidth = LayoutAttribute.SWD.readIntFor(xmlControl, ctrl);
          ctrl.stShowValue = LayoutAttribute.SSV.readIntFor(xmlControl, ctrl);

          ctrl.onTextInput(LayoutAttribute.IMB.readStringFor(xmlControl, ctrl));
          ctrl.stHideBackColor = LayoutAttribute.HBC.readIntFor(xmlControl, ctrl);
          ctrl.specialFunction = LayoutAttribute.SFN.readIntFor(xmlControl, ctrl);
          ctrl.specialCommand  = LayoutAttribute.SCM.readStringFor(xmlControl, ctrl);

          ctrl.stRotaryType = LayoutAttribute.RTP.readIntFor(xmlControl, ctrl);
          ctrl.stRotaryButtonWidth  = LayoutAttribute.RBW.readIntFor(xmlControl, ctrl);
          ctrl.stRotaryButtonRadius  = LayoutAttribute.RBR.readIntFor(xmlControl, ctrl);
          ctrl.stOrientation  = LayoutAttribute.ORI.readIntFor(xmlControl, ctrl);
          ctrl.stSlotHeight = LayoutAttribute.SHT.readIntFor(xmlControl, ctrl);
          ctrl.stSliderButtonWidth  = LayoutAttribute.SBW.readIntFor(xmlControl, ctrl);
          ctrl.stSliderButtonHeight  = LayoutAttribute.SBH.readIntFor(xmlControl, ctrl);

          ctrl.options = LayoutAttribute.OPT.readIntFor(xmlControl, ctrl);

          // A type-0 control starts active when DoMidi.matchBit finds bit 1 in its options.
          if (ctrl.type == 0)
          {
            if (DoMidi.matchBit(ctrl.options, 1)) ctrl.setActive(true);
          }

          controls.add(ctrl);
        }
      }
    }

    // With nothing usable in the file, the empty panel returns, the status line reports it, and
    // changed keeps its previous value.
    if (controls.size()==0)
    {
      controls.add(emptyPanel);
      midi.renderer.setStatusText("layout file " + layoutName + " bad or empty");
    }
    else
    {
      if (!midi.settings.licensed)
      {
        // without a licence up to 3 random note/controller elements get disabled
        int tries = 0;
        int i = 0;

        while (tries<10 && i<3)
        {
          tries++;

          // n lies in 0 to size-2, so the last control is never picked, and with a single control
          // n is always 0. At most 10 picks disable at most 3 controls of midiType 0 or 1; a
          // control picked twice is counted twice.
          int n = (int) (Math.random() * (controls.size() - 1));

          final Control ctrl = (Control) controls.get(n);

          if (DoMidi.or(ctrl.midiType,new int[]{0,1}))
          {
            ctrl.isDisabled = true;

            i++;
          }
        }
      }

      midi.fullRedrawNeeded = true;

      // changed is cleared only after a load that produced controls.
      changed = false;

      if (midiDoubleFound) midi.renderer.setStatusText("layout loaded \u2022 midi doubles occur, only 1st will work !");
      else midi.renderer.setStatusText("layout loaded");

      if (midi.editor.isActive()) midi.editor.selectByType(7,false);
    }
  }

  private void resetMidiState()
  {
    // 4224 slots = 2048 for type 0 and 2048 for type 1 (16 channels × 128 numbers each) plus 128
    // for type 2, which always uses channel 0.
    midiRangeMax = new int[3];
    // one slot per (midi type << 11) + (channel << 7) + number, holding control index + 1
    midiSlotMap = new int[4224];
    midiDoubleFound = false;

    // Starts the ranges of types 0 and 1 at (layoutNumber-1) × 128, e.g. 256 for layout number 3;
    // a negative start leaves them at 0.
    updateMidiRange(0,midi.layoutNumber-1,0);
    updateMidiRange(1,midi.layoutNumber-1,0);
  }

  public final void refreshMidiDoubles()
  {
    // Rebuilds the table in list order, so of two controls sharing an address the earlier one
    // keeps the slot and both end up flagged.
    resetMidiState();

    final Iterator<Control> iterator = controls.iterator();
    while (iterator.hasNext())
    {
      final Control ctrl = iterator.next();
      ctrl.isMidiDouble = false;
      if (ctrl.midiType != -1) registerControl(ctrl);
    }
  }

  private void updateMidiRange(final int midiType, final int ch, final int max)
  {
    // Only grows, clamped to 0 to 127 for type 2 and 0 to 2047 otherwise. Example: type 0, channel
    // 2, number 10 registers max 11, giving 2 × 128 + 11 = 267.
    int range = (ch << 7) + max;

    if (range > midiRangeMax[midiType])
    {
      midiRangeMax[midiType] = DoMidi.rangeVal(range,0,(midiType == 2)?127:2047);
    }
  }

  public final void registerControl(final Control ctrl)
  {
    // Type 2 ignores the channel; channels outside 0 to 15 and numbers outside 0 to 127 are not
    // registered.
    final int midiChannel = (ctrl.midiType == 2)?0:ctrl.midiChannel;    
    
    if (!DoMidi.isBetween(midiChannel,0,15)) return;
    if (!DoMidi.isBetween(ctrl.midiNumber,0,127)) return;

    final int slot = (ctrl.midiType << 11) + (midiChannel << 7) + ctrl.midiNumber;
    // Slots hold index + 1, so a free slot yields -1 here. ctrl.index must equal the control's
    // position in controls, because the other holder is fetched by that index.
    final int index = midiSlotMap[slot]-1;

    // A control meeting its own slot is not a double; a different holder flags both controls and
    // keeps the slot.
    if (!(index == -1 || index == ctrl.index))
    {
      midiDoubleFound = true;
      ctrl.isMidiDouble = true;
      controls.get(index).isMidiDouble = true;
    }
    else
    {
      midiSlotMap[slot] = ctrl.index + 1;
      ctrl.isMidiDouble = false;

      updateMidiRange(ctrl.midiType,midiChannel,ctrl.midiNumber + 1);
    }
  }

  public final Control findControl(final int midiType, final int ch, final int number)
  {
    final int channel = (midiType == 2)?0:ch;    

    final int slot = (midiType << 11) + (channel << 7) + number;

    // An address outside the table or an empty slot (index -1) gives null.
    if (!DoMidi.isBetween(slot,0,midiSlotMap.length)) return null;

    final int index = midiSlotMap[slot]-1;

    if (!DoMidi.isBetween(index,0,controls.size())) return null; 

    return controls.get(index);
  }
}
