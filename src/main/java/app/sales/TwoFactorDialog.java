/*
 * Asks for a four-character 2FA code and is shown once per attempt by
 * LoginDialog.authenticate2fa(). requestCode() resets the form and the confirmed flag, shows the
 * address from email[0], opens the dialog and returns the entered code only if verifyCode()
 * accepted it; otherwise it returns null.
 */
package app.sales;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JToolBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

class TwoFactorDialog extends BaseDialog2 {
    /**
     * Package-visible so TwoFactorKeyListener can click it when Enter is pressed.
     */
    ToolButton2 acceptButton = new ToolButton2(Icons.ACCEPT);

    private JLabel messageLabel = new JLabel();
    private JLabel hintLabel = new JLabel();
    private JLabel emailLabel = new JLabel();
    private AccountCodeField codeField = new AccountCodeField(4);
    /**
     * Set only by verifyCode() after a valid entry, and read by requestCode() once open() returns.
     */
    private boolean confirmed;
    final LoginDialog owner;

    TwoFactorDialog(LoginDialog owner) {
        // Parented to the login dialog's frame and titled after it, for example 'Login - 2FA' for
        // a login titled 'Login'.
        super(owner.owner, owner.getTitle() + " - 2FA", true);
        this.owner = owner;
        setResizable(false);

        codeField.addKeyListener(new TwoFactorKeyListener(this, owner));

        // Función que se activa al aceptar.
        UiUtils.setAction(acceptButton, "Aceptar",
            event -> verifyCode());

        // Barra con el botón.
        JToolBar toolbar = new JToolBar();
        toolbar.setFloatable(false);
        toolbar.setBorderPainted(true);
        toolbar.add(acceptButton);
        toolbar.add(new JLabel("  Aceptar"));
        ToolButton2.install(this, toolbar);

        toolbar.setBorder(UiUtil.isNativeLook() ?
            new EmptyBorder(6, 8, 6, 7) : new EmptyBorder(6, 6, 5, 5));

        setToolBar(toolbar);

        EmptyBorder outside = UiUtil.isNativeLook() ? new EmptyBorder(0, 6, 6, 6) :
            new EmptyBorder(0, 4, 4, 4);

        // Panel formulario 2FA.
        FormPanel formbox = new FormPanel();
        formbox.setBorder(new CompoundBorder(outside, new PanelBorder()));
        formbox.addCell(messageLabel, 2);
        formbox.addGap(8);
        formbox.addRow("Código 2FA:", codeField, Icons.ACCEPT);
        formbox.addGap(8);
        formbox.addCell(hintLabel, 2);
        formbox.newRow();
        formbox.addCell(emailLabel, 2);
        formbox.newRow();

        getContentPane().add(toolbar, BorderLayout.NORTH);
        getContentPane().add(formbox, BorderLayout.CENTER);
    }

    /**
     *  Solicita el código 2FA y retorna el valor introducido.
     */
    String requestCode(String[] email) {
        confirmed = false;

        messageLabel.setText
            ("Es necesario completar la autenticación de doble factor (2FA).");
        hintLabel.setText
            ("Hemos enviado el código 2FA a esta dirección:");
        emailLabel.setText(email[0]);
        // Clears the previous attempt's code so that each prompt starts empty.
        codeField.setObject(null);
        // pack() runs after the labels change so the window fits the new email text.
        pack();
        open();

        return confirmed ? codeField.getString() : null;
    }

    /**
     *  Verifica el código introducido.
     */
    private void verifyCode() {
        String code = codeField.getString();
        String message = null;

        if (code == null)
            message = "Es necesario introducir el código 2FA.";
        else if (code.length() != 4)
            message = "El código 2FA debe tener 4 dígitos.";

        if (message != null) {
            Dialogs.showMessage(this, getTitle(), message, "Aceptar", Dialogs.WARNING);
            UiUtil.requestFocus(codeField);
            return;
        }

        confirmed = true;
        closeDialog();
    }
}
