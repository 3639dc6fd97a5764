package lib.util;

import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.security.Key;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

import javax.imageio.ImageIO;

/**
 * The bytes that certificates, keys, signature images and other values are sent as: the standard
 * encoding of certificates and keys, PNG for images, Java serialization for the rest.
 */
public final class Serializer {

    private Serializer() {
    }

    public static byte[] serialize(Object value) {
        try {
            if (value == null || value instanceof byte[]) {
                return (byte[]) value;
            }
            if (value instanceof Certificate) {
                return ((Certificate) value).getEncoded();
            }
            if (value instanceof Key) {
                return ((Key) value).getEncoded();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (value instanceof RenderedImage) {
                ImageIO.write((RenderedImage) value, "png", out);
            } else {
                try (ObjectOutputStream oo = new ObjectOutputStream(out)) {
                    oo.writeObject(value);
                }
            }
            return out.toByteArray();
        } catch (IOException | CertificateEncodingException ex) {
            throw Errors.unchecked(ex);
        }
    }
}
