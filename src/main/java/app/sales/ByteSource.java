package app.sales;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/** Imagen guardada en la base de datos (logotipos, fondos), leída una sola vez. */
public class ByteSource
{
  private final byte[] bytes;
  private BufferedImage image;

  public ByteSource(byte[] bytes)
  {
    this.bytes= bytes;
  }

  public BufferedImage getImage()
  {
    if (image == null && bytes != null) {
      try {
        image= ImageIO.read(new ByteArrayInputStream(bytes));
      }
      catch (IOException ex) {
        throw new UncheckedIOException(ex);
      }
    }
    return image;
  }
}
