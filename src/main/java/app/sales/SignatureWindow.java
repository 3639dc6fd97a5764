/*
 * A dialog that shows a scaled preview of the signature drawn in the other window, with a NIF
 * field and accept and cancel buttons. Because the strokes arrive from ManualSignatureWindow, a
 * one-second Swing timer repaints the preview. SignatureWindowAdapter starts that timer on
 * activation and stops it on closing. Accept sets owner.signed, which DocumentSignature reads;
 * cancel only closes.
 */
package app.sales;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

class SignatureWindow extends BaseDialog2 {
  private JComponent canvas;
  TaxIdField nifField;
  Timer repaintTimer;
  ToolButton2 acceptButton, cancelButton;
  final DocumentSignature owner;

  SignatureWindow(DocumentSignature owner) {
    super((java.awt.Frame) owner.getMainFrame(), owner.getTitle(), true);
    this.owner = owner;
    this.canvas = owner.createCanvas(this::paintSignature);
    this.nifField = new TaxIdField();
    this.repaintTimer = new Timer(1000, e-> canvas.repaint());
    this.acceptButton = createAcceptButton();
    this.cancelButton = createCancelButton();

    nifField.setRequired(false);
    layoutComponents();
    addWindowListener(new SignatureWindowAdapter(this, owner));
  }

  private void layoutComponents() {
    JLabel titleLabel = new JLabel("Firma del cliente:");
    titleLabel.setFont(UiUtil.LABEL_FONT);
    titleLabel.setBorder(new EmptyBorder(0, 0, 2, 0));

    JPanel controlPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 4));
    controlPanel.add(new JLabel("NIF: "));
    controlPanel.add(nifField);
    controlPanel.add(new JLabel("   "));
    controlPanel.add(acceptButton);
    controlPanel.add(new JLabel(" "));
    controlPanel.add(cancelButton);

    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.setBorder(new EmptyBorder(6, 6, 2, 6));
    mainPanel.add(titleLabel, java.awt.BorderLayout.NORTH);
    mainPanel.add(canvas, java.awt.BorderLayout.CENTER);
    mainPanel.add(controlPanel, java.awt.BorderLayout.SOUTH);

    getContentPane().add(mainPanel);
    pack();
  }

  private ToolButton2 createAcceptButton() {
    ToolButton2 b = new ToolButton2("Aceptar");
    b.addActionListener(e-> {
      // Any drawn point counts as signed. With nothing drawn, confirming the annulment still sets
      // signed, so getSignatureData returns null for a deliberately empty signature.
      if (!owner.points.isEmpty()) {
        owner.signed = true;
        closeDialog();
      }
      else {
        if (Dialogs.confirm(this, owner.getTitle(),
            "¿Desea anular la firma actual?", "Sí", "No", Dialogs.QUESTION)) {
          owner.signed = true;
          closeDialog();
        }
      }
    });
    return b;
  }

  private ToolButton2 createCancelButton() {
    ToolButton2 b = new ToolButton2("Cancelar");
    b.addActionListener(e-> closeDialog());
    return b;
  }

  private void paintSignature(Graphics2D g2) {
    AffineTransform tr = g2.getTransform();
    int margin = 16;
    // The bounding box is fitted into the canvas minus a 16-pixel margin, keeping its aspect
    // ratio. For example, a 432x257 canvas gives 400x225, and a 200x50 signature gives scale =
    // min(2, 4.5) = 2, adjustX = 0 and adjustY = (112.5 - 50) / 2 = 31.
    double canvasWidth = canvas.getWidth() - margin * 2;
    double canvasHeight = canvas.getHeight() - margin * 2;
    double sigWidth = (double) (owner.maxX - owner.minX + 1);
    // The +1 keeps the width and height at least 1 for a single point, so the division cannot be
    // by zero.
    double sigHeight = (double) (owner.maxY - owner.minY + 1);
    double scale = Math.min(canvasWidth / sigWidth, canvasHeight / sigHeight);
    int adjustX = (int) ((canvasWidth / scale - sigWidth) / 2);
    int adjustY = (int) ((canvasHeight / scale - sigHeight) / 2);
    g2.translate(margin, margin);
    g2.scale(scale, scale);
    // Subtracting the minimums moves the box's corner to the origin, and the adjustments centre it
    // along the axis with spare room.
    g2.translate(adjustX - owner.minX, adjustY - owner.minY);
    g2.setColor(UiUtil.INK_COLOR);
    g2.draw(owner.path);
    // The caller's transform is restored so that later painting is not scaled.
    g2.setTransform(tr);
  }

}
