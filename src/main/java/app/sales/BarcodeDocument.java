package app.sales;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;

class BarcodeDocument extends FieldDocument {

  final BarcodeField owner;

  /**
   * Crea una nueva instancia de BarcodeDocument
   * @param owner Campo de código de barras en el que se incluye.
   */
  BarcodeDocument(BarcodeField owner) {
    super();
    this.owner = owner;
  }

  @Override
  public void insertString(int offset, String str, AttributeSet a) throws
    BadLocationException {
    // Only single-character inserts are timed, so pasted text never counts as a scan. A key under
    // 150 ms after the previous one extends the code. A slower key starts a new run and saves the
    // current amount.
    if (str.length() == 1) {
      long previousTime = this.owner.lastKeyTime;
      this.owner.lastKeyTime = System.currentTimeMillis();
      if (this.owner.lastKeyTime - previousTime < BarcodeField.CHANGE_TIME_THRESHOLD) {
        this.owner.caretEnd = offset + 1;
      }
      else {
        this.owner.caretStart = offset;
        this.owner.caretEnd = 0; //Reseteado
        this.owner.previousValue = this.owner.getAmount();
      }
    }
    super.insertString(offset, str, a);
  }

}
