package app.sales;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.math.BigDecimal;

import javax.swing.JPanel;
import javax.swing.JViewport;

import lib.util.XArray;

/**
 * Strip of article buttons laid out in rows to fit the scroll viewport width.
 */
class ButtonPanel extends JPanel {

  final PosScreen owner;

  private int buttonsPerRow;

  /**
   * Crea una nueva instancia de ButtonPanel
   * @param owner Pantalla principal
   * @param data Datos de botones
   */
  ButtonPanel(PosScreen owner, XArray data) {
    super(new FlowLayout(FlowLayout.CENTER, 0, 0));
    this.owner = owner;

    // Entry 0 is skipped, then each button takes a triple of code, text and icon. Size 10 gives 3
    // buttons. The loop reads all three per pass.
    this.buttonsPerRow = (data.size() - 1) / 3;
    for (int i = 1; i < data.size();) {
      add(createButton((String) data.get(i++), (String) data.get(i++),
        (byte[]) data.get(i++)));
    }
  }

  /**
   * Crea el botón en función de los datos.
   * @param code Botón o referencia.
   * @param text Texto del botón.
   * @param icon Icono.
   * @return Botón.
   */
  private ToolButton2 createButton(String code, String text, byte[] icon) {
    ToolButton2 button = PosButton.createButton(this.owner.frame.articleSize,
      code, text, icon);
    button.addActionListener((e) -> {
      // Outside line mode the screen is reset before the article is used.
      if (!this.owner.frame.lineMode) {
        this.owner.frame.reset();
      }
      if (this.owner.frame.saveCb) {
        BigDecimal units = this.owner.frame.lineUnits.getDecimal();
        this.owner.frame.storeTicket(units, code);
      }
      else {
        this.owner.frame.article.setObject(code);
        this.owner.frame.validateArticle();
      }
    });
    return button;
  }

  @Override
  public Dimension getPreferredSize() {
    if (this.buttonsPerRow <= 0) { //Todavía no hay botones
      return super.getPreferredSize();
    }
    // The parent must be a JViewport, or this cast fails.
    int viewportWidth = ((JViewport) getParent()).getWidth();
    int buttonWidth = this.owner.frame.articleSize.width;
    int buttonHeight = this.owner.frame.articleSize.height;
    int numButtons = viewportWidth / buttonWidth;
    if (numButtons == 0) {
      return super.getPreferredSize();
    }
    // Rows are rounded up. 7 buttons in a 500-wide viewport with 120-wide buttons give 4 per row,
    // so 2 rows.
    int height = this.buttonsPerRow / numButtons;
    if (this.buttonsPerRow % numButtons > 0) {
      height += 1;
    }
    return new Dimension(viewportWidth, buttonHeight * height);
  }

}
