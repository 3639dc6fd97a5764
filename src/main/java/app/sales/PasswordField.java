package app.sales;

import java.nio.charset.StandardCharsets;

import javax.swing.JPasswordField;

import lib.util.ValueSource;

/**
 * Password input; its value is the typed text, or null when empty.
 */
public class PasswordField extends JPasswordField implements ValueSource {

    private final char echoChar;

    public PasswordField(int columns) {
        super(columns);
        echoChar = getEchoChar();
    }

    public String getPasswordText() {
        return new String(getPassword());
    }

    @Override
    public Object getObject() {
        String text = getPasswordText();
        return text.isEmpty() ? null : text;
    }

    /** Takes a String, or the bytes of one in UTF-8. */
    @Override
    public void setObject(Object value) {
        setText(value == null ? "" : value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : value.toString());
    }

    /** With true the typed characters are shown. */
    public void setRevealEnabled(boolean reveal) {
        setEchoChar(reveal ? (char) 0 : echoChar);
    }
}
