package app.sales;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import lib.util.ValueSource;

/**
 * An image bound to a column, kept as the bytes of its file, and shown at the given size.
 */
public class ImageField extends JLabel implements ValueSource {

    private final int width;
    private final int height;
    private byte[] bytes;

    /** @param width width shown in pixels, 0 to keep the image's proportions
     *  @param height height shown in pixels, 0 to keep the image's proportions */
    public ImageField(int width, int height) {
        this.width = width;
        this.height = height;
        setHorizontalAlignment(SwingConstants.CENTER);
    }

    @Override
    public Object getObject() {
        return bytes;
    }

    @Override
    public void setObject(Object value) {
        bytes = (byte[]) value;
        if (bytes == null) {
            setIcon(null);
            return;
        }
        Image image = new ImageIcon(bytes).getImage();
        int w = width, h = height;
        if (w == 0 && h == 0) {
            setIcon(new ImageIcon(image));
            return;
        }
        if (w == 0)
            w = Math.max(1, image.getWidth(null) * h / Math.max(1, image.getHeight(null)));
        if (h == 0)
            h = Math.max(1, image.getHeight(null) * w / Math.max(1, image.getWidth(null)));
        setIcon(new ImageIcon(image.getScaledInstance(w, h, Image.SCALE_SMOOTH)));
    }

    /** Asks for an image file and takes it; returns its path, or null when none was chosen. */
    public String loadFromFile() {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
            return null;
        File file = chooser.getSelectedFile();
        try {
            setObject(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getPath();
    }

    /** Asks where to write the image, proposing the given file name, and writes it there. */
    public void saveToFile(String name) {
        JFileChooser chooser = new JFileChooser();
        if (name != null)
            chooser.setSelectedFile(new File(name));
        if (bytes == null || chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION)
            return;
        try {
            Files.write(chooser.getSelectedFile().toPath(), bytes);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
