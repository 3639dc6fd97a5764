/*
 * A component used by both signature windows. paintComponent fills the background with white, then
 * sets the ink colour, a 2-pixel round stroke and antialiasing before passing the Graphics2D to
 * the painter each window supplies. Key events are consumed here. A press of Enter or Escape
 * clicks the signature window's accept or cancel button, and every other key event, including the
 * release of those keys, goes to the NIF field.
 */
package app.sales;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.util.function.Consumer;

import javax.swing.JComponent;

class SignatureCanvas extends JComponent {
  final Consumer painter;
  final DocumentSignature signature;

  SignatureCanvas(DocumentSignature signature, Consumer painter) {
    this.signature = signature;
    this.painter = painter;
  }

  @Override
  public void paintComponent(Graphics g) {
    g.setColor(Color.white);
    g.fillRect(0, 0, getWidth(), getHeight());
    g.setColor(UiUtil.INK_COLOR);
    Graphics2D g2 = (Graphics2D) g;
    g2.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND,
        BasicStroke.JOIN_ROUND));
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
        RenderingHints.VALUE_ANTIALIAS_ON);
    painter.accept(g2);
  }

  @Override
  public Dimension getMinimumSize() {
    // The minimum drawing area is 400 by 225 pixels.
    return new Dimension(400, 225);
  }

  /**
   * By intercepting the key events in this component the accepting
   * and canceling procedures are triggered as if the user had pressed the
   * proper buttons.
   */
  @Override
  protected void processKeyEvent(KeyEvent e) {
    // Consuming the event keeps the component from handling it any further.
    e.consume();
    boolean pressed = e.getID() == KeyEvent.KEY_PRESSED;
    if (pressed && e.getKeyCode() == KeyEvent.VK_ENTER) {
      signature.window.acceptButton.doClick();
    }
    else if (pressed && e.getKeyCode() == KeyEvent.VK_ESCAPE) {
      signature.window.cancelButton.doClick();
    }
    else {
      signature.forwardKey(e);
    }
  }

}
