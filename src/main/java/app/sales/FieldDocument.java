package app.sales;

import javax.swing.text.PlainDocument;

/**
 * The text model of a program's text field, which a field gives from createDefaultModel; a
 * subclass watches the inserted text, as BarcodeDocument times the keys of a scanner.
 */
class FieldDocument extends PlainDocument
{
}
