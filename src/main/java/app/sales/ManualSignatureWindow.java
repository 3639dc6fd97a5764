/*
 * A window where the signer draws with the mouse. Mouse listeners call startStroke and
 * extendStroke, which append to DocumentSignature's shared path and points and widen its bounding
 * box, and the canvas paints that path. The window can be built decorated or undecorated. The
 * undecorated form gets a larger, highlighted title. open resets the counters and bounds before
 * showing the window, so it can be reused across documents.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

class ManualSignatureWindow extends BaseDialog2 {
  JComponent canvas;
  boolean drawing;
  private int lastY, lastX;
  /**
   * The number of points since the current stroke began. It is 0 only before the first point after
   * open, and trackBounds uses that to seed the bounding box.
   */
  int strokeCount;
  final DocumentSignature signature;

  ManualSignatureWindow(DocumentSignature signature, boolean undecorated) {
    super(signature.window, "Por favor, firme aquí:");
    this.signature = signature;
    canvas = signature.createCanvas(this::paintStroke);
    setUndecorated(undecorated);
    layoutContent();
    addMouseListeners();
    addWindowListener(new ManualSignatureCloseListener(this, signature));
  }

  final void saveBounds() {
    signature.getMainFrame().storeBounds("FirmaManual", getBounds());
  }

  private void addMouseListeners() {
    canvas.addMouseListener(new ManualSignatureMouseListener(this));
    canvas.addMouseMotionListener(new ManualSignatureDragListener(this));
  }

  final void startStroke(int x, int y) {
    // moveTo begins a new subpath so that strokes are not joined. An x of 0 or less is stored as
    // -1, because negating 0 would drop the stroke marker.
    signature.path.moveTo(x, y);
    // A negative x marks the start of a new stroke.
    signature.points.add(Integer.valueOf(x > 0 ? -x : -1));
    signature.points.add(Integer.valueOf(y));
    trackBounds(x, y);
    strokeCount = 1;
  }

  final void extendStroke(int x, int y) {
    // Only the segment's rectangle is repainted, padded by 2 pixels on each side for the round
    // stroke. For example, going from (10,10) to (15,12) repaints x=8, y=8, w=9, h=6.
    int x0 = Math.min(x, lastX) - 2;
    int y0 = Math.min(y, lastY) - 2;
    int w = Math.abs(x - lastX) + 4;
    int h = Math.abs(y - lastY) + 4;
    signature.path.lineTo(x, y);
    signature.points.add(Integer.valueOf(x));
    signature.points.add(Integer.valueOf(y));
    canvas.repaint(x0, y0, w, h);
    trackBounds(x, y);
    ++strokeCount;
  }

  /**
   * lastX and lastY feed the repaint rectangle of the next extendStroke.
   */
  private void trackBounds(int x, int y) {
    lastX = x;
    lastY = y;
    if (strokeCount == 0) {
      signature.minX = signature.maxX = x;
      signature.minY = signature.maxY = y;
    }
    else {
      if (signature.minX > x) {
        signature.minX = x;
      }
      if (signature.minY > y) {
        signature.minY = y;
      }
      if (signature.maxX < x) {
        signature.maxX = x;
      }
      if (signature.maxY < y) {
        signature.maxY = y;
      }
    }
  }

  /**
   * The signature panel is set up.
   */
  private void layoutContent() {
    JLabel titleLabel = new JLabel("Por favor, firme aquí:  ");
    if (isUndecorated()) {
      titleLabel.setText(" " + titleLabel.getText());
      titleLabel.setFont(UiUtil.font(0, 35));
      titleLabel.setForeground(UiUtil.HIGHLIGHT);
    }
    else {
      titleLabel.setFont(UiUtil.LABEL_FONT);
    }
    ToolButton2 windowSizeButton = new ToolButton2(Icons.RESIZE);
    windowSizeButton.addActionListener(e-> {
      GraphicsConfiguration conf = getGraphicsConfiguration();
      // This toggles the size. A window that fills the usable screen is packed to its preferred
      // size and centred on the main frame. Otherwise it takes the whole screen bounds, including
      // the inset areas.
      if (signature.fitsScreen(conf, getBounds())) {
        pack();
        setLocationRelativeTo(signature.getMainFrame());
      }
      else {
        setBounds(conf.getBounds());
      }
    });
    JPanel headerPanel = new JPanel(new BorderLayout());
    headerPanel.setBorder(new EmptyBorder(0, 0, 4, 0));
    headerPanel.add(titleLabel, BorderLayout.CENTER);
    headerPanel.add(windowSizeButton, BorderLayout.EAST);

    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
    mainPanel.add(headerPanel, BorderLayout.NORTH);
    mainPanel.add(canvas, BorderLayout.CENTER);
    getContentPane().add(mainPanel);
    pack();
  }

  @Override
  public void open() {
    // Resetting strokeCount to 0 makes the first tracked point seed the bounds instead of
    // comparing against stale values.
    this.strokeCount = this.lastY = this.lastX =
    this.signature.minX = this.signature.minY = this.signature.maxX =
    this.signature.maxY = 0;
    // Drags are ignored until drawing is set again.
    drawing = false;
    setVisible(true);
  }

  private void paintStroke(Graphics2D g2) {
    g2.draw(signature.path);
  }

}
