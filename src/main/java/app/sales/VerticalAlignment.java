package app.sales;

/** Alineación vertical de un texto en su celda. */
public enum VerticalAlignment
{
  TOP, CENTER, BOTTOM
}
