/*
 * Turns an image file or stream into JPEG or PNG bytes of at most 128 KiB, optionally scaled first
 * to fit a requested width or height. Images are decoded with ImageIO. Each candidate size is
 * drawn onto a white RGB canvas and encoded both ways, keeping the shorter result, and the size is
 * halved until the result fits the limit.
 */
package lib.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import lib.io.FileInput;
import lombok.SneakyThrows;

public class ImageCompressor {

    @SneakyThrows
    public static byte[] readImageBytes(File file, int w, int h) {
        try (InputStream fi = new FileInput(file)) {
            // With w and h both zero the original size is kept; otherwise the zero side follows
            // the aspect ratio and at least one side must be positive.
            return (w == 0 && h == 0) ? encodeImage(fi) : encodeImageScaled(fi, w, h);
        } catch (AssertionError | Exception ex) {
            IOException ret = new IOException("No se ha podido leer la imagen: " + file.getName());
            ret.setStackTrace(ex.getStackTrace());
            throw ret;
        }
    }

    public static byte[] encodeImage(InputStream stream) {
        BufferedImage image = decodeImage(stream);
        return encodeWithinLimit(image, image.getWidth(), image.getHeight());
    }

    private static byte[] encodeImageScaled(InputStream stream, int w, int h) {
        BufferedImage image = decodeImage(stream);
        int w1 = image.getWidth();
        int h1 = image.getHeight();
        int l;
        int limit;

        if (h == 0) {
            assert w > 0;
            limit = w;
            l = w1;
        } else if (w == 0) {
            assert h > 0;
            limit = h;
            l = h1;
        } else if (w * h1 < h * w1) {
            assert w > 0;
            limit = w;
            l = w1;
        } else {
            assert h > 0;
            limit = h;
            l = h1;
        }

        // Multiplying before dividing keeps integer precision; l is the source length of the
        // limiting side.
        return encodeWithinLimit(image, w1 * limit / l, h1 * limit / l);
    }

    private static byte[] encodeWithinLimit(BufferedImage img, int w, int h) {
        byte[] ret = encodeSmallest(img, w, h);
        for (;;) {  // reducimos a la mitad hasta no superar 128 KiB
            if (ret.length <= 128 << 10) {
                break;
            }
            // After the first halving that fits, 1.5 times that size, three quarters of the last
            // failing size, is tried and kept if it also fits. Example: 1000x800 too big, 500x400
            // fits, so 750x600 is tried.
            w /= 2;
            h /= 2;
            ret = encodeSmallest(img, w, h);
            if (ret.length <= 128 << 10) {
                byte[] larger = encodeSmallest(img, 3 * w / 2, 3 * h / 2);
                if (larger.length <= 128 << 10) {
                    ret = larger;
                }
                break;
            }
        }
        return ret;
    }

    /**
     *
     * @param image Imagen de origen
     * @param w Ancho de destino
     * @param h Alto de destino
     * @return El código con jpeg o png
     */
    @SneakyThrows
    private static byte[] encodeSmallest(BufferedImage image, int w, int h) {
        BufferedImage dest = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = (Graphics2D) dest.getGraphics();
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setColor(Color.WHITE);
        // The white fill makes transparent pixels come out white, because TYPE_INT_RGB has no
        // alpha channel.
        g.fillRect(0, 0, w, h);

        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        ImageIO.write(dest, "jpeg", stream);

        byte[] a1 = stream.toByteArray();
        stream.reset();
        ImageIO.write(dest, "png", stream);
        byte[] a2 = stream.toByteArray();
        // On equal lengths the PNG is returned.
        return (a1.length < a2.length) ? a1 : a2;
    }

    @SneakyThrows
    private static BufferedImage decodeImage(InputStream stream) {
        BufferedImage image = ImageIO.read(stream);
        // ImageIO.read returns null when no reader recognises the data, which is turned into an
        // IOException here.
        if (image == null) {
            throw new IOException();
        }
        return image;
    }

}
