/*
 * Describes each attribute of a layout file and of its controls: the Control field it maps to, its
 * default, whether a default value is left out when writing, how it may be copied between
 * controls, and which control types it applies to. MidiLayout reads attributes through the read
 * methods while loading. The write methods emit a value only for a control the attribute applies
 * to. copyAttribute moves one value between two controls by reflection on the Control field named
 * by the attribute.
 */
import java.lang.reflect.Field;

import processing.data.XML;

enum LayoutAttribute
{
  /**
   * Constants starting with an underscore hold layout-wide settings and use the three-argument
   * constructors, so their scope is 0, they are never copied between controls, and their type-key
   * list is empty.
   */
  _COL("cellCountX", 36, false),
  _ROW("cellCountY", 24, false),
  _MGX("cellMarginX", 8, false),
  _MGY("cellMarginY", 8, false),
  _BGC("backgroundColor", 0xff000000, false),
  _BGI("backgroundImageName", "", true),
  _SST("showStateTrigger", 0, true),
  TYPE("type", -1, false, 0),
  TYP("-", "Control", false, 0),
  /**
   * Trailing characters are control-type keys checked by appliesTo; constants without them apply
   * to every control type.
   */
  SST("showStateTrigger", 0, true, 0, '8'),
  SSH("showStateTriggerHideMode", 0, true, 0, '8'),
  TSS("-", 0, true, 0),
  MCH("midiChannel", -1, false, 0),
  MNR("midiNumber", -1, false, 0),
  SPX("spanX", 4, false, 1),
  SPY("spanY", 4, false, 1),
  SZX("sizeX", 100, true, 1),
  SZY("sizeY", 100, true, 1),
  LBL("label", "Element", false, 0),
  LBE("labelExtra", "", true, 0),
  SFN("specialFunction", 0, true, 0),
  SCM("specialCommand", "", true, 0),
  OPT("options", 0, true, 0),
  BGC("stColorBack", 0xffceb78d, false, 1, '1'),
  FRC("stColorFront", 0xff000000, false, 1, '2'),
  EXC("stColorSlot", 0xff444444, false, 1, '3'),
  FSZ("stFontSize", 26, false, 1),
  FHT("stFontHeight", 120, false, 1),
  FNT("stFont", DoMidi.fontFamilies[0], false, 1),
  TPS("stTextPosition", 0, true, 1),
  FSH("stFontHShift", 0, false, 1),
  FST("stFontVShift", 0, false, 1),
  BRD("stBorder", 2, false, 1),
  BDC("stBorderColor", 1, false, 1),
  CRS("stCorners", 15, false, 1),
  CRN("stCornerBend", 50, false, 1),
  IMG("stImageIdle", "", true, 1, '4'),
  IMB("stImageBackground", "", true, 1, '5'),
  HBC("stHideBackColor", 0, true, 1),
  SSV("stShowValue", 1, false, 1),
  SWD("stSlotWidth", -1, false, 2),
  SHT("stSlotHeight", 100, true, 2),
  SBW("stSliderButtonWidth", 100, false, 2),
  SBH("stSliderButtonHeight", 12, false, 2),
  ORI("stOrientation", 0, true, 2),
  RTP("stRotaryType", 0, false, 2),
  RBW("stRotaryButtonWidth", 200, false, 2),
  RBR("stRotaryButtonRadius", 5, false, 2);

  private String xmlName;
  private String fieldName;
  private boolean skipDefault;
  private char[] controlTypes;
  public String defaultText = "";
  public int defaultValue = -1;
  /**
   * 0 keeps the attribute out of copyAttribute, 1 copies it between any two controls it applies
   * to, and 2 also requires both controls to have the same type unless either one is a
   * MidiNoteButton.
   */
  private int scope = 0;
  
  LayoutAttribute(final String fieldName, final int defaultValue, final boolean skipDefault)
  {
    init(fieldName, defaultValue, this.defaultText, skipDefault, scope);
  }

  LayoutAttribute(final String fieldName, final int defaultValue, final boolean skipDefault, final int scope, char... controlTypes)
  {
    init(fieldName, defaultValue, this.defaultText, skipDefault, scope, controlTypes);
  }
  
  LayoutAttribute(final String fieldName, final String defaultText, final boolean skipDefault)
  {
    init(fieldName, this.defaultValue, defaultText, true, scope);
  }

  LayoutAttribute(final String fieldName, final String defaultText, final boolean skipDefault, final int scope, char... controlTypes)
  {
    init(fieldName, this.defaultValue, defaultText, skipDefault, scope, controlTypes);
  }   

  /**
   * Shared by all constructors. The three-argument forms pass the instance's own initial
   * defaultText or defaultValue for the unused default, and the XML name follows the constant, so
   * SPX is stored as "spx" and _COL as "_col".
   */
  private void init(final String fieldName, final int defaultValue, final String defaultText, final boolean skipDefault, final int scope, final char... controlTypes)
  {
    this.fieldName = fieldName;
    this.defaultValue = defaultValue;
    this.defaultText = defaultText;
    this.skipDefault = skipDefault;
    this.scope = scope;
    this.controlTypes = controlTypes;

    // the XML attribute name is derived from the constant's name
    this.xmlName = name().toLowerCase();
  }

  /**
   * Reads the Control field named fieldName from obj1 by reflection and applies it to obj2. The
   * image attributes imb and img go through onTextInput and setImageIdle instead of a direct set,
   * the same calls loadLayoutFile uses for them. TYP and TSS have scope 0 and return before the
   * lookup, so their "-" field name is never resolved.
   */
  public final void copyAttribute(final Control obj1, final Control obj2)
  {
    if (scope == 0) return;

    if (scope == 2)
    {
      // For example, copying a scope-2 value such as stSlotWidth between two controls of different
      // type stops here, unless a MidiNoteButton is on either side.
      if (obj1.type != obj2.type)
      {
        if (!(obj1 instanceof MidiNoteButton) && !(obj2 instanceof MidiNoteButton)) return;
      }
    }

    if (!canCopy(obj1, obj2)) return;

    try
    {
      final Field f = Control.class.getDeclaredField(fieldName);

      switch(xmlName)
      {
      case "imb":
        obj2.onTextInput(f.get(obj1).toString());
        break;
      case "img":
        obj2.setImageIdle(f.get(obj1).toString());
        break;
      default:
        f.set(obj2, f.get(obj1));
        break;
      }
    }
    catch (Exception e)
    {
    }
  }
  
  /**
   * Keys are checked in order: '*' accepts at once, '-' rejects at once, any other key accepts
   * when the type filter matches the control's type; a non-empty list without a match rejects, an
   * empty list accepts. BGC, listing only '1', applies only where that filter matches, while SPX
   * applies to every control.
   */
  private boolean appliesTo(Control ctrl)
  {
    for (char c:controlTypes)
    {
      if (c=='*') return true;
      if (c=='-') return false;
      if (DoMidi.matchArrayFilter(DoMidi.typeKeyFilter,ctrl.type, c)) return true;
    }

    return controlTypes.length == 0;
  }

  private boolean canCopy(Control c1, Control c2)
  {
    // Both controls must accept the attribute, so a value never moves into or out of a control
    // type it does not belong to.
    if (appliesTo(c1) && appliesTo(c2)) return true;
    return false;
  }

  public final int readInt(final XML xml)
  {
    return xml.getInt(xmlName,defaultValue);
  }

  /**
   * For a control the attribute does not apply to, the XML is not consulted and the default is
   * returned even if the attribute is present.
   */
  public final int readIntFor(final XML xml, Control ctrl)
  {
    if (appliesTo(ctrl)) return xml.getInt(xmlName,defaultValue);
    else return defaultValue;
  }

  public final String readString(final XML xml)
  {
    return xml.getString(xmlName,defaultText);
  }

  public final String readStringFor(final XML xml, Control ctrl)
  {
    if (appliesTo(ctrl)) return xml.getString(xmlName,defaultText);
    else return defaultText;
  }

  public final void writeInt(final XML xml, final int value)
  {
    // With skipDefault set, a value equal to the default is left out: SZX with 100 writes nothing,
    // while SPX, whose skipDefault is false, is always written.
    if (!skipDefault || (value != defaultValue)) xml.setInt(xmlName,value);
  }

  public final void writeIntFor(final XML xml, final Control ctrl, final int value)
  {
    if (appliesTo(ctrl)) writeInt(xml,value);
  }

  public final void writeString(final XML xml, final String value)
  {
    if (!skipDefault || !value.equals(defaultText)) xml.setString(xmlName, value);
  }

  public final void writeStringFor(final XML xml, final Control ctrl, final String value)
  {
    if (appliesTo(ctrl)) writeString(xml,value);
  }
}
