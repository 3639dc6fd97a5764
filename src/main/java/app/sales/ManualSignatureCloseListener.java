/*
 * Listens for the drawing window's close request and stores its current bounds, so the next
 * showManualWindow restores its size and position.
 */
package app.sales;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ManualSignatureCloseListener extends WindowAdapter {
  final DocumentSignature signature;
  final ManualSignatureWindow window;

  ManualSignatureCloseListener(ManualSignatureWindow window, DocumentSignature signature) {
    this.window = window;
    this.signature = signature;
  }

  @Override
  public void windowClosing(WindowEvent e) {
    window.saveBounds();
  }

}
