/*
 * Decodes image bytes and fits the picture, aspect ratio kept, centered on a white canvas twice
 * the requested size in each direction. paintIcon draws that canvas back at the requested size
 * with quality rendering. getIconWidth and getIconHeight report the requested size, not the stored
 * image's size.
 */
package app.sales;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class ScaledImageIcon extends ImageIcon {

	public ScaledImageIcon(int width, int height, byte buffer[]) throws IOException {
		// A 90x70 icon stores a 180x140 image.
		super(createScaledImage(width * 2, height * 2, buffer));
		this.width = width;
		this.height = height;
	}

	private static BufferedImage createScaledImage(int availableWidth, int availableHeight, byte buffer[])
	throws IOException {
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(buffer));
		if (image == null)
			throw new IOException("Unsupported image format");
		int x, y;
		int width, height;
		{
			final int imageWidth = image.getWidth();
			final int imageHeight = image.getHeight();
			// Compares aspect ratios by cross-multiplying in long, so large sizes cannot overflow.
			// For a 400x200 image in 180x140, 56000 > 36000, so the image is wider: width 180,
			// height 200 * 180 / 400 = 90, y = (140 - 90) / 2 = 25.
			if ((long) imageWidth * availableHeight > (long) imageHeight * availableWidth) {
				width = availableWidth;
				height = imageHeight * availableWidth / imageWidth;
				x = 0;
				y = (availableHeight - height) / 2;
			} else {
				height = availableHeight;
				width = imageWidth * availableHeight / imageHeight;
				x = (availableWidth - width) / 2;
				y = 0;
			}
		}
		// The RGB type has no alpha, so transparent parts of the source show the white fill.
		final BufferedImage scaledImage = new BufferedImage(availableWidth, availableHeight, BufferedImage.TYPE_INT_RGB);
		final Graphics2D g2 = (Graphics2D) scaledImage.getGraphics();
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, availableWidth, availableHeight);
		g2.drawImage(image, x, y, width, height, null);
		g2.dispose();
		return scaledImage;
	}

	private final int width;
	private final int height;

	@Override
	public int getIconWidth() {
		return this.width;
	}
	@Override
	public int getIconHeight() {
		return this.height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		final Graphics2D g2 = (java.awt.Graphics2D) g;
		final Object old_rendering = g2.getRenderingHint(RenderingHints.KEY_RENDERING);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.drawImage(this.getImage(), x, y, this.width, this.height, this.observerFor(c));
		// Restores the caller's rendering hint so later painting on the shared graphics is
		// unaffected.
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, old_rendering);
	}
	private ImageObserver observerFor(Component c) {
		final ImageObserver obs = this.getImageObserver();
		return obs == null ? c : obs;
	}

}
