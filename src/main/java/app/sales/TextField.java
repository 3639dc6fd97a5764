package app.sales;

import java.util.function.Function;

import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.PlainDocument;

import lib.util.ValueSource;

/**
 * Text input bound to a column. Its value is the trimmed text, or null when blank. Its validators
 * run when the user leaves a field whose text changed; while one refuses, the focus stays. Enter
 * moves on to the next field.
 */
public class TextField extends JTextField implements ValueSource, EditableComponent {

    private boolean upperCase;
    private final int maxLength;
    private boolean modified;
    /** Whether the text is being set as a value (setObject), not typed. */
    boolean setting;
    private boolean validatorEnabled = true;
    private boolean handlesEnter = true;
    private boolean required;
    private boolean verifying;
    private Function<Boolean, Boolean> validator;

    public TextField(int columns) {
        this(columns, false, 0);
    }

    /** @param upperCase typed letters are turned to capitals */
    public TextField(int columns, boolean upperCase) {
        this(columns, upperCase, 0);
    }

    /** @param maxLength longest text accepted */
    public TextField(int columns, int maxLength) {
        this(columns, false, maxLength);
    }

    private TextField(int columns, boolean upperCase, int maxLength) {
        super(columns);
        this.upperCase = upperCase;
        this.maxLength = maxLength;
        PlainDocument document = (PlainDocument) getDocument();
        document.setDocumentFilter(new InputFilter());
        setDocument(document);
        document.addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                modified = true;
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                modified = true;
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
        addActionListener(e -> {
            if (handlesEnter)
                transferFocus();
        });
        setInputVerifier(new InputVerifier() {
            @Override
            public boolean verify(JComponent input) {
                return TextField.this.verify(true);
            }
        });
    }

    @Override
    public Object getObject() {
        String text = getText().trim();
        return text.isEmpty() ? null : text;
    }

    /** Shows the value; a value set this way does not count as typed by the user. */
    @Override
    public void setObject(Object value) {
        setting = true;
        try {
            setText(value == null ? "" : format(value));
        } finally {
            setting = false;
        }
        modified = false;
    }

    public String getString() {
        Object value = getObject();
        return value == null ? null : value.toString();
    }

    /** Text shown for a value. */
    protected String format(Object value) {
        return value.toString();
    }

    /** Whether the text can be read as a value of the field. */
    protected boolean isValidText() {
        return true;
    }

    /** Whether a typed character is accepted. */
    protected boolean acceptsChar(char c) {
        return true;
    }

    /**
     * Adds a validator: it receives true when a refusal is to be shown to the user, and returns
     * whether the value is accepted. The validators run in the order set; a refusal stops the later ones.
     */
    public void setValidator(Function<Boolean, Boolean> validator) {
        Function<Boolean, Boolean> before = this.validator;
        this.validator = before == null ? validator : report -> Boolean.TRUE.equals(before.apply(report)) && Boolean.TRUE.equals(validator.apply(report));
    }

    public void setValidatorEnabled(boolean enabled) {
        this.validatorEnabled = enabled;
    }

    /** With true, an empty text is not accepted when the field is left. */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /** With true, typed letters are turned to capitals. */
    public void setUpperCase(boolean upperCase) {
        this.upperCase = upperCase;
    }

    /** With true, Enter moves on to the next field, once the value is accepted. */
    @Override
    public void setHandlesEnter(boolean handlesEnter) {
        this.handlesEnter = handlesEnter;
    }

    public boolean isModified() {
        return modified;
    }

    /** A field marked modified runs its validator again when it is left. */
    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Checks the text and, when it changed, runs the validators; a check made while they run (a focus
     * change of theirs) does not run them again.
     *
     * @param report whether a refusal is shown to the user
     * @return whether the value is accepted
     */
    public boolean verify(boolean report) {
        if (!isValidText() || required && getText().trim().isEmpty()) {
            if (report)
                getToolkit().beep();
            return false;
        }
        if (validator == null || !validatorEnabled || !modified || verifying)
            return true;
        verifying = true;
        try {
            boolean accepted = Boolean.TRUE.equals(validator.apply(report));
            if (accepted)
                modified = false;
            return accepted;
        } finally {
            verifying = false;
        }
    }

    /** Applies the capitals, the length limit and the characters accepted to typed text; a value set is shown as it is. */
    private class InputFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
            replace(fb, offset, 0, text, attr);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            if (text == null || setting) {
                fb.replace(offset, length, text, attrs);
                return;
            }
            StringBuilder accepted = new StringBuilder();
            for (char c : text.toCharArray())
                if (acceptsChar(c))
                    accepted.append(upperCase ? Character.toUpperCase(c) : c);
            if (maxLength > 0) {
                int room = maxLength - (fb.getDocument().getLength() - length);
                if (room < accepted.length())
                    accepted.setLength(Math.max(room, 0));
            }
            fb.replace(offset, length, accepted.toString(), attrs);
        }
    }
}
