/*
 * Lays out a three-column numeric keypad with digits, comma and minus, plus escape, backspace and
 * enter keys when built basic. Character keys feed KeypadPanel's insertText, and the other three
 * call its escape, backspace and enter handlers.
 */
package app.sales;

import java.awt.GridLayout;

public class NumericKeypad extends KeypadPanel {

	/** The enter key of the basic keypad (null without it): a caller clicks it to confirm. */
	KeypadButton enterButton;

/*
**		--- constructor ---
*/

	public NumericKeypad() {
		// The no-argument keypad is the basic one, with the three extra keys.
		this(true);
	}

	public NumericKeypad(boolean veryBasic) {
		// Five rows hold the 15 keys of the basic keypad, and four rows hold the 12 character keys
		// alone.
		super(new GridLayout(veryBasic ? 5 : 4, 3, 0, rowOffset));
		addKeys(veryBasic);
	}

	/**
	 * The argument becomes the button label, and that text is what onButtonAction inserts.
	 */
	private KeypadButton createKey(String listener) {
		KeypadButton key = new KeypadButton(listener);
		key.addActionListener((event) -> onButtonAction(event));
		return key;
	}

	private void addKeys(boolean basic) {
		add(createKey("7"));
		add(createKey("8"));
		add(createKey("9"));
		add(createKey("4"));
		add(createKey("5"));
		add(createKey("6"));
		add(createKey("1"));
		add(createKey("2"));
		add(createKey("3"));
		add(createKey("0"));
		add(createKey(","));
		add(createKey("-"));
		if (basic) {
			KeypadButton owner = new KeypadButton("esc");
			owner.addActionListener(this::onEscape);
			add(owner);
			owner = new KeypadButton(Icons.BACKSPACE);
			owner.addActionListener(this::onBackspace);
			add(owner);
			owner = new KeypadButton(Icons.ENTER);
			enterButton = owner;
			owner.addActionListener(this::onEnter);
			add(owner);
		}
	}

}
