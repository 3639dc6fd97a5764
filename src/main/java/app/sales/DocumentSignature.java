/*
 * Collects a handwritten signature and an optional tax ID, and turns them into one encoded string.
 * open resets the drawing state and shows the SignatureWindow, and queues the
 * ManualSignatureWindow where the mouse draws. Both windows share this object's path, points and
 * bounding-box fields: the path is used for painting, and the points are used for encoding.
 * getSignatureData is read once the user has accepted. It normalizes and scales the points in
 * place, then packs each coordinate into two base-36 digits before passing the text to
 * SignatureBox.encode.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.border.MatteBorder;

public class DocumentSignature extends ImportWindow {
  SignatureWindow window;
  ManualSignatureWindow manualWindow;
  boolean signed;
  Path2D.Float path;
  /**
   * A flat list of Integer coordinates, x then y for each point. A negative x marks the first
   * point of a stroke.
   */
  ArrayList points;
  /**
   * The bounding box of every drawn point. ManualSignatureWindow.trackBounds updates it and
   * SignatureWindow.paintSignature reads it to fit the preview.
   */
  int minX, minY, maxX, maxY;

  public DocumentSignature(AppContext2 appContext) {
    super(appContext, "Firma del documento");
  }

  @Override
  public void open() {
    // A fresh path and list on every open keep strokes from the previous document out of the new
    // signature.
    signed = false;
    path = new Path2D.Float();
    points = new ArrayList();
    if (window == null) {
      window = new SignatureWindow(this);
    }
    UiUtil.runLater(2, this::showManualWindow);
    window.nifField.setObject((Object) null);
    window.open();
  }

  public boolean isSigned() {
    return signed;
  }

  /**
   * @return The encoded signature data, or null if the document is not signed
   * or nothing was drawn.
   */
  public String getSignatureData() {
    // size counts coordinates, so it is twice the number of points. Accepting after confirming the
    // annulment sets signed with no points, and that case returns null here.
    int size = points.size();
    if (signed && size != 0) {
      // The order matters. normalize brings the smallest x to 1 and the smallest y to 0, and
      // scaleTo then caps every magnitude at 500. After the +500 offset each value lies in
      // 0..1000, which fits in two base-36 digits because 36*36 = 1296. For example, -1 becomes
      // 499, which is "dv".
      normalize();
      scaleTo(500);
      StringBuilder b = new StringBuilder();
      // Each coordinate is offset by 500 and written as two base-36 digits.
      for (int i = 0; i < size; ++i) {
        String s = Integer.toString((Integer) points.get(i) + 500, 36);
        if (s.length() == 1) {
          b.append('0');
        }
        else if (s.length() != 2) {
          // This is reached only if an offset value reaches 1296, which needs a coordinate of 796
          // or more that scaling did not reduce.
          throw new AssertionError("Coordenada demasiado grande.");
        }
        b.append(s);
      }
      return SignatureBox.encode(window.nifField.getText(), b.toString());
    }
    else {
      return null;
    }
  }

  /**
   * Shifts the signature so that its smallest x coordinate is 1 and its
   * smallest y coordinate is 0.
   */
  private void normalize() {
    // The first pass finds the smallest |x|, ignoring stroke-start signs, and the smallest y.
    // shiftPoint then subtracts these amounts toward zero while keeping the sign. For example, if
    // the x values are -10 and 12, then i = 10 and is decremented to 9, so -10 becomes -1 and 12
    // becomes 3.
    int size = points.size();
    int p = 0;
    int i = Math.abs((Integer) points.get(p++));
    int j = (Integer) points.get(p++);
    while (p < size) {
      int x = Math.abs((Integer) points.get(p++));
      int y = (Integer) points.get(p++);
      if (i > x) {
        i = x;
      }
      if (j > y) {
        j = y;
      }
    }
    assert i >= 0 && j >= 0;
    // Shifting x to 1 instead of 0 keeps every stroke start negative, since -0 cannot be told
    // apart from 0.
    --i;
    p = 0;
    while (p < size) {
      shiftPoint(p++, i);
      shiftPoint(p++, j);
    }
  }

  /**
   * If it is necessary, the signature is scaled down.
   *
   * @param i The desired maximum coordinate value.
   */
  private void scaleTo(int i) {
    // maxD is the largest absolute value among all x and y coordinates. Only when it exceeds i is
    // every coordinate multiplied by i/maxD, using integer division. For example, with maxD 800
    // and i 500, 799 becomes 499.
    int size = points.size();
    int p = 0;
    int maxD = Math.abs((Integer) points.get(p++));
    int d;
    while (p < size) {
      d = Math.abs((Integer) points.get(p++));
      if (maxD < d) {
        maxD = d;
      }
    }
    if (maxD > i) {
      for (p = 0; p < size; ++p) {
        scalePoint(p, i, maxD);
      }
    }
  }

  private void shiftPoint(int p, int d) {
    int x = (Integer) points.get(p);
    int s = Integer.signum(x);
    points.set(p, x - s * d);
  }

  private void scalePoint(int p, int i, int maxD) {
    int x = (Integer) points.get(p);
    boolean n = x < 0;
    x = x * i / maxD;
    // Integer division truncates toward zero, so a small negative x such as -1*500/800 would
    // become 0 and lose its stroke marker. It is forced back to -1.
    if (n && x == 0) {
      x = -1;
    }
    points.set(p, x);
  }

  /**
   * @return true if the bounds cover the whole usable screen area.
   */
  boolean fitsScreen(GraphicsConfiguration config, Rectangle bounds) {
    // null bounds, meaning no saved size, count as not fitting. The usable area is the screen size
    // minus its insets.
    if (bounds == null) {
      return false;
    }
    Insets in = Toolkit.getDefaultToolkit().getScreenInsets(config);
    Rectangle gc = config.getBounds();
    return bounds.width >= gc.width - in.left - in.right &&
        bounds.height >= gc.height - in.top - in.bottom;
  }

  /**
   * The window is created decorated and is given the bounds saved under "FirmaManual", if there
   * are any.
   */
  private void showManualWindow() {
    if (manualWindow == null) {
      manualWindow = new ManualSignatureWindow(this, false);
    }
    Rectangle bounds = getMainFrame().loadBounds("FirmaManual");
    if (bounds != null) {
      manualWindow.setBounds(bounds);
    }
    manualWindow.open();
    // On the next event, the decoration is made to match the saved size. An undecorated window
    // whose bounds do not fill the screen is rebuilt decorated and placed at the top right. A
    // decorated window whose bounds fill the screen is rebuilt undecorated. AWT allows
    // setUndecorated only before a window is displayable, so each switch disposes the window and
    // creates a new instance.
    EventQueue.invokeLater(() -> {
      GraphicsConfiguration conf = manualWindow.getGraphicsConfiguration();
      if (manualWindow.isUndecorated()) {
        if (!fitsScreen(conf, bounds)) {
          manualWindow.setVisible(false);
          manualWindow.dispose();
          manualWindow = new ManualSignatureWindow(DocumentSignature.this, false);
          manualWindow.open();
          Dimension s = manualWindow.getSize();
          Rectangle bds = conf.getBounds();
          Insets ins = Toolkit.getDefaultToolkit().getScreenInsets(conf);
          // The x position is the right edge minus the right inset. The y position is the top
          // inset only, without bds.y.
          manualWindow.setLocation(
              bds.x + bds.width - s.width - ins.right,
              ins.top);
        }
      }
      else {
        if (fitsScreen(conf, bounds)) {
          manualWindow.setVisible(false);
          manualWindow.dispose();
          manualWindow = new ManualSignatureWindow(DocumentSignature.this, true);
          manualWindow.open();
          if (bounds != null) {
            manualWindow.setBounds(bounds);
          }
        }
      }
    });
  }

  JComponent createCanvas(Consumer<Graphics2D> painter) {
    JComponent canvas = new SignatureCanvas(this, painter);
    canvas.setBorder(new MatteBorder(1, 1, 1, 1, UiUtil.BORDER_COLOR));
    // The canvas must be focusable so that SignatureCanvas.processKeyEvent receives Enter, Escape
    // and typed keys.
    canvas.setFocusable(true);
    return canvas;
  }

  void forwardKey(KeyEvent e) {
    // The event is copied with the NIF field as its source, keeping its id, time, modifiers, code,
    // char and location. Typing while the canvas has focus therefore edits the NIF.
    window.nifField.dispatchEvent(
        new KeyEvent(window.nifField, e.getID(), e.getWhen(),
        e.getModifiersEx(), e.getKeyCode(), e.getKeyChar(),
        e.getKeyLocation()));
  }

}
