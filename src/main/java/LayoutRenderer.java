/*
 * Draws the current layout onto the DoMidi sketch. drawGrid paints the background and packs the
 * controls into the cell grid in list order, giving each its pixel position and size. drawHeader
 * repaints only the top 25-pixel strip and the controls lying in it, so it depends on positions
 * drawGrid assigned. Both read and update state on midi.currentLayout and its controls, and the
 * header and status fields are set by other classes for display.
 */
import java.util.Iterator;

final class LayoutRenderer
{  
  final DoMidi midi;
  
  String statusText;
  /**
   * Value of midi.millis() at which the status text runs out; setStatusText puts it 3000 ahead.
   */
  int statusExpiry;
  int loadingFrame;
  
  String headerTitle;
  String headerSubtitle;
  
  LayoutRenderer(final DoMidi midi)
  {
    this.midi = midi;
    
    statusText = "";
    statusExpiry = 0;
    loadingFrame = 0;
    
    headerTitle = "";
    headerSubtitle = "";
  }
  
  public final void drawHeader()
  {
    // Without a scaled background image the strip is a solid fill; otherwise the matching 25-pixel
    // slice of the scaled image is copied so it lines up with what drawGrid painted.
    if (midi.currentLayout.scaledBackgroundImage==null)
    {
      midi.noStroke();
      midi.fill(midi.currentLayout.backgroundColor);
      midi.rect(0,0,midi.width,25);
    }
    else
    {
      midi.image(midi.currentLayout.scaledBackgroundImage,0,0,midi.width,25,0,0,midi.width,25);
    }

    final Iterator<Control> iterator = midi.currentLayout.controls.iterator();
    while (iterator.hasNext())
    {
      final Control ctrl = iterator.next();

      // drawGrid places controls row by row in list order, so placed controls have non-decreasing
      // posY and the first one below the strip ends the scan.
      if (ctrl.posY>25)
      {
        break;
      }
      
      ctrl.draw();
    }
  }

  public final void drawGrid()
  {
    final MidiLayout layout = midi.currentLayout;
    
    // occupation !
    boolean[][] occupied = new boolean[layout.cellCountY][layout.cellCountX];

    // Example: width 1280, cellMarginX 8 and 36 columns give cellWidth 1272/36 ≈ 35.33, the grid
    // spans 1272 pixels, and margin_x becomes 8/2 = 4, splitting the margin evenly on both sides.
    float cellWidth = ((float) (midi.width - layout.cellMarginX)) / ((float) layout.cellCountX);
    float cellHeight = ((float) (midi.height - layout.cellMarginY)) / ((float) layout.cellCountY);

    float px, py, dx, dy;
    int px1, py1, dx1, dy1;
    int x = 0;
    int y = 0;

    int margin_x = DoMidi.floor(midi.width - layout.cellCountX * cellWidth) / 2;
    int margin_y = DoMidi.floor(midi.height - layout.cellCountY * cellHeight) / 2;

    int i = 0;
    // Needs a non-empty control list; MidiLayout puts its empty panel back whenever a load leaves
    // none.
    Control ctrl = layout.controls.get(0);
    boolean moved, resized;

    if (midi.showSplash) midi.redrawSplashBox = true;
    
    if (layout.backgroundImage == null)
    {
      midi.background(layout.backgroundColor);
      layout.scaledBackgroundImage = null;
    }
    else
    {
      // The scaled copy is rebuilt only when it is missing or the window size differs from it, so
      // a dirty mark at the same size reuses it.
      if (layout.backgroundDirty || layout.scaledBackgroundImage == null)
      {
       int  w = midi.width;
       int  h = midi.height;

       if (layout.scaledBackgroundImage == null || w!=layout.scaledBackgroundImage.width || h!=layout.scaledBackgroundImage.height)
       {
         layout.scaledBackgroundImage = layout.backgroundImage.copy();
         layout.scaledBackgroundImage.resize(w,h);
       }
      }

      midi.image(layout.scaledBackgroundImage,0, 0);
    }

    layout.backgroundDirty = false;

    loop:
    for (y = 0; y < layout.cellCountY; y++)
    {
      cell:
      for (x = 0; x < layout.cellCountX; x++)
      {
        // First-fit packing: a cell is used only if every cell under the control's span, clipped
        // at the grid edge, is free. Because of the clipping, a control near the right or bottom
        // edge is still placed and its pixel size can run past the grid.
        for (int yy = y; yy < y + ctrl.spanY && yy < layout.cellCountY; yy++)
        {
          for (int xx = x; xx < x + ctrl.spanX && xx < layout.cellCountX; xx++)
          {
            if (occupied[yy][xx]) continue cell;
          }
        }

        px = margin_x + x * cellWidth;
        py = margin_y + y * cellHeight;
        dx = ctrl.spanX * cellWidth;
        dy = ctrl.spanY * cellHeight;

        // Truncating and comparing with the stored values lets an unchanged control skip setSize
        // and keeps renderBack off unless the grid is dirty.
        px1 = (int) px;
        py1 = (int) py;
        dx1 = (int) dx;
        dy1 = (int) dy;

        moved = false;
        resized = false;

        if (px1 != ctrl.posX)
        {
          ctrl.posX = px1;
          moved = true;
        }
        if (py1 != ctrl.posY)
        {
          ctrl.posY = py1;
          moved = true;
        }
        if (dx1 != ctrl.posW)
        {
          ctrl.posW = dx1;
          resized = true;
        }
        if (dy1 != ctrl.posH)
        {
          ctrl.posH = dy1;
          resized = true;
        }

        if (resized)
        {
          ctrl.pgControl.setSize(ctrl.posW,ctrl.posH);
        }

        if (moved || resized)
        {
          ctrl.renderBack = true;
        }

        ctrl.computeLayout();
        ctrl.render = true;

        if (layout.gridDirty)
        {
          ctrl.renderBack = true;
        }

        ctrl.gridX = x;
        ctrl.gridY = y;
        ctrl.isInsideGrid = true;

        for (int yy = y; yy < y + ctrl.spanY && yy < layout.cellCountY; yy++)
        {
          for (int xx = x; xx < x + ctrl.spanX && xx < layout.cellCountX; xx++)
          {
            occupied[yy][xx] = true;
          }
        }

        i++;

        if (i>=layout.controls.size()) break loop;

        // Skips the cells just taken in this row, with the loop's own x++ adding the last step:
        // spanX 4 at x 0 resumes the scan at x 4.
        x+=(ctrl.spanX-1);
        ctrl = layout.controls.get(i);
      }
    }

    // Controls left over once the grid is full are marked as outside it, with grid position -1.
    while (i<layout.controls.size())
    {
      ctrl = layout.controls.get(i);
      ctrl.gridX = -1;
      ctrl.gridY = -1;
      ctrl.isInsideGrid = false;

      i++;
    }

    layout.gridDirty = false;

    midi.frameRate(midi.frameUnit);
  }
  
  public final void setStatusText(final String s)
  {
    statusText = s;
    statusExpiry = midi.millis() + 3000;
    midi.redrawNeeded = true;
  }
}
