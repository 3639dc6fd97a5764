/*
 * Starts the preview repaint timer whenever the signature window is activated and the timer is not
 * already running. On closing it stops the timer and stores the drawing window's bounds, so
 * manualWindow must already exist at that point.
 */
package app.sales;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SignatureWindowAdapter extends WindowAdapter {
  final DocumentSignature signature;
  final SignatureWindow window;

  SignatureWindowAdapter(SignatureWindow window, DocumentSignature signature) {
    this.window = window;
    this.signature = signature;
  }

  @Override
  public void windowActivated(WindowEvent e) {
    if (!window.repaintTimer.isRunning()) {
      window.repaintTimer.start();
    }
  }

  @Override
  public void windowClosing(WindowEvent e) {
    window.repaintTimer.stop();
    window.owner.manualWindow.saveBounds();
  }

}
