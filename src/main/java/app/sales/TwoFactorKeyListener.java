/*
 * Turns Enter in the 2FA code field into a click on the code dialog's accept button, so the key
 * goes through the same checks in verifyCode() as the button.
 */
package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class TwoFactorKeyListener extends KeyAdapter {
    final LoginDialog loginDialog;
    final TwoFactorDialog codeDialog;

    TwoFactorKeyListener(TwoFactorDialog codeDialog, LoginDialog loginDialog) {
        this.codeDialog = codeDialog;
        this.loginDialog = loginDialog;
    }

    /**
     *  Responde a la pulsación de una tecla.
     */
    @Override
    public void keyPressed(KeyEvent evt) {
        switch (evt.getKeyCode()) {
        // Pulsa Enter...
        case KeyEvent.VK_ENTER:
            codeDialog.acceptButton.doClick();
            return;
        }
    }
}
