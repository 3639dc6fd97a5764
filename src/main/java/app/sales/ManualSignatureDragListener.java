/*
 * Adds a point to the current stroke on each mouse drag. This happens only while window.drawing is
 * set and the pointer lies inside the canvas, so drags that leave the canvas add no points.
 */
package app.sales;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

class ManualSignatureDragListener extends MouseMotionAdapter {
  final ManualSignatureWindow window;

  ManualSignatureDragListener(ManualSignatureWindow window) {
    this.window = window;
  }

  @Override
  public void mouseDragged(MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    if (window.drawing &&
        x >= 0 && y >= 0 &&
        x < window.canvas.getWidth() && y < window.canvas.getHeight()) {
      window.extendStroke(x, y);
    }
  }

}
