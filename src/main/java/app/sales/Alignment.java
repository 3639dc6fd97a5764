package app.sales;

/** Alineación horizontal de un texto en su celda. */
public enum Alignment
{
  LEFT, CENTER, RIGHT
}
