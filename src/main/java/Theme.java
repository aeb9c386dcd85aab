import processing.core.PConstants;
import processing.core.PImage;
import processing.data.FloatDict;
import processing.data.IntDict;

/**
 * Splash screen theme: the sizes and colors that DoMidi.draw reads, and the logo. The logo art is
 * not part of the project, so the logo is a blank placeholder image.
 */
final class Theme {

  final DoMidi host;
  PImage logo;
  private final FloatDict sizes = new FloatDict();
  private final IntDict colors = new IntDict();

  Theme(final DoMidi _host, final String appName) {
    host = _host;
    DoMidi.productName = appName + " " + DoMidi.version;
    logo = host.createImage(120, 50, PConstants.ARGB);

    sizes.set("bmH", 200);
    sizes.set("bmFillX", -1);
    sizes.set("bmFillW", -1);
    sizes.set("bmLineW", 1);
    sizes.set("bmFillR", 8);
    sizes.set("bmLogoX", 310);
    sizes.set("bmLogoY", 20);
    sizes.set("bmTxtY", 90);
    colors.set("bmBackC", 0);
    colors.set("bmLineC", 0xFF777777);
    colors.set("bmFillC", 0xFF1D1B1A);
    colors.set("bmTxtC", 0xFFDDCCAA);
  }

  public final float getFloat(final String key) {
    return sizes.get(key, 0);
  }

  public final int getColor(final String key) {
    return colors.get(key, 0);
  }
}
