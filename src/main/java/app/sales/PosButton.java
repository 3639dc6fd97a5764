/*
 * Builds fixed-size, non-focusable point-of-sale buttons that show either a scaled background
 * image or centered HTML text. A pressed button is shaded.
 */
package app.sales;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.io.IOException;

import javax.swing.Icon;

import lib.util.Platform;

public class PosButton extends ToolButton2 {
	public PosButton(String text) {
		super(text);
	}
	public PosButton(Icon image) {
		super(image);
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (this.model.isPressed()) {
			// Black at alpha 24 of 255, inset 4 pixels on each side, gives a light shade over the
			// pressed button.
			g.setColor(new Color(0, 0, 0, 24));
			g.fillRect(4, 4, this.getWidth() - 8, this.getHeight() - 8);
		}
	}

	public static ToolButton2 createButton(Dimension buttonSize, String backbroundImagePath, String text, byte[] backbroundImage) {
		ScaledImageIcon icon = null;
		final int w;
		final int h;
		final Insets m;
		// Image size and margins depend on the layout mode; e.g. a 100x80 button in the default
		// mode gets a 90x70 image.
		if (UiUtil.isCompactMode()) {
			w = buttonSize.width - 8;
			h = buttonSize.height - 8;
			m = new Insets(0, 4, 0, 4);
		} else if (Platform.narrowMargins) {
			w = buttonSize.width - 12;
			h = buttonSize.height - 14;
			m = new Insets(0, -10, 0, -10);
		} else {
			w = buttonSize.width - 10;
			h = buttonSize.height - 10;
			m = new Insets(0, 8, 0, 8);
		}
		if (backbroundImage != null)
			try {
				icon = new ScaledImageIcon(w, h, backbroundImage);
			} catch (IOException ignored) {}
		final ToolButton2 b = icon == null ? new PosButton("<html><center>" + text + "</center></html>") : new PosButton(icon);
		b.setMargin(m);
		b.setFocusable(false);
		b.setRequestFocusEnabled(false);
		b.setPreferredSize(buttonSize);
		return b;
	}
}
