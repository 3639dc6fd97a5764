package app.sales;

import java.awt.Toolkit;
import java.math.BigDecimal;

import javax.swing.text.Document;

/**
 * Campo de lectura de código de barras. Obtiene el código por cambios
 * suficientemente rápidos en el contenido.
 */
class BarcodeField extends ArticleCodeField {

  //Cambios más rápidos que esta cantidad se consideran código de barras
  static final int CHANGE_TIME_THRESHOLD = 150; //ms

  final PosScreen owner;

  /**
   * Set by BarcodeDocument as characters arrive.
   */
  int caretStart; //Posición inicial del código leído
  int caretEnd; //Posición final del código leído
  long lastKeyTime;
  Object previousValue;

  /**
   * Crea una nueva instancia de BarcodeField.
   * @param owner Pantalla principal que contiene el campo de código de barras.
   */
  BarcodeField(PosScreen owner) {
    super(5, owner.management);
    this.owner = owner;
  }

  /**
   * Devuelve el importe del campo sin tener en cuenta sus modos posibles.
   * @return Importe.
   */
  final BigDecimal getAmount() {
    return super.getDecimal();
  }

  @Override
  public BigDecimal getDecimal() {
    // In display mode the value is dropped but the text kept, so the amount is parsed from what
    // was typed.
    if (!isModified()) {
      //Se muestra el modo entrada
      String buffer = getText();
      setObject((Object) null);
      setText(buffer);
    }
    return getAmount();
  }

  /**
   * Establece el texto dado usando el último punto o coma como separador
   * decimal, que se escribe como coma.
   * @param text Texto.
   */
  private void setFormattedText(String text) {
    StringBuilder textBuilder = new StringBuilder();
    int n = text.length();
    // The last '.' or ',' becomes the decimal comma and other separators are dropped. "1.234,5"
    // becomes "1234,5", and "12.5" becomes "12,5".
    int iDecimal = Math.max(text.lastIndexOf('.'), text.lastIndexOf(','));
    for (int i = 0; i < n; i++) {
      char ch = text.charAt(i);
      if (i == iDecimal) {
        textBuilder.append(',');
      }
      else if ((ch != '.') && (ch != ',')) {
        textBuilder.append(ch);
      }
    }
    setText(textBuilder.toString());
  }

  @Override
  public boolean verify(boolean move) {
    // A scan is taken when at least two characters came fast, still lie inside the text, and the
    // last key was under 150 ms ago.
    String text = getText();

    //Análisis de código de barras tecleado
    if (move && (this.caretStart + 1 < this.caretEnd)
      && (text.length() >= this.caretEnd)
      && (System.currentTimeMillis() - this.lastKeyTime < CHANGE_TIME_THRESHOLD)) {
      String barcode = text.substring(this.caretStart, this.caretEnd); //Obtención de código barra
      barcode = barcode.toUpperCase();
      // The scanned characters are removed. What remains is kept as the units.
      text = text.substring(0, this.caretStart) + text.substring(this.caretEnd);
      setObject((Object) null);
      if (text.length() == 0) {
        // If only the barcode was typed, the amount from before the scan comes back, or zero.
        setObject((this.previousValue == null) ? Amounts.ZERO
          : this.previousValue);
      }
      else {
        setFormattedText(text);
      }
      // Reset so the next verify does not read the same code again.
      this.caretStart = this.caretEnd = 0;
      this.previousValue = null;

      UiUtil.resetInput();
      if (!super.verify(true)) {
        Toolkit.getDefaultToolkit().beep();
        this.owner.showError("No se ha leído correctamente el código de barras.");
        return false;
      }

      // Every barcode path returns false, so focus stays here for the next scan.
      if ((this.owner.frame.saveCb) && (this.owner.frame.lineMode)) {
        BigDecimal units = getAmount();
        this.owner.frame.storeTicket(units, barcode);
        return false;
      }
      this.owner.frame.article.setObject(barcode);
      this.owner.frame.validateArticle();
      return false;
    }
    else //Procesamiento de texto sin código de barras
    {
      if (!isModified()) {
        setObject((Object) null);
        setFormattedText(text);
      }
      this.caretStart = this.caretEnd = 0;
      return super.verify(move);
    }
  }

  @Override
  protected Document createDefaultModel() {
    return new BarcodeDocument(this);
  }

}
