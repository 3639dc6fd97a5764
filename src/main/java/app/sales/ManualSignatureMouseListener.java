package app.sales;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Pressing the mouse on the canvas of the manual signature starts a stroke at that point; the drag
 * listener extends it while the button is held, and releasing the button ends it.
 */
class ManualSignatureMouseListener extends MouseAdapter {
  final ManualSignatureWindow window;

  ManualSignatureMouseListener(ManualSignatureWindow window) {
    this.window = window;
  }

  @Override
  public void mousePressed(MouseEvent e) {
    window.canvas.requestFocusInWindow();
    window.drawing = true;
    window.startStroke(e.getX(), e.getY());
  }

  @Override
  public void mouseReleased(MouseEvent e) {
    window.drawing = false;
  }

}
