/*
 * Turns Enter in the login dialog's password field into a click on its accept button, so the
 * keyboard runs the same checks in accept().
 */
package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class LoginKeyListener extends KeyAdapter {
    final LoginDialog dialog;

    LoginKeyListener(LoginDialog dialog) {
        this.dialog = dialog;
    }

    /**
     *  Responde a la pulsación de una tecla.
     */
    @Override
    public void keyPressed(KeyEvent evt) {
        switch (evt.getKeyCode()) {
        // Pulsa Enter...
        case KeyEvent.VK_ENTER:
            dialog.acceptButton.doClick();
            return;
        }
    }
}
