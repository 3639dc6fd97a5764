package app.sales;

import java.awt.Graphics2D;
import java.awt.Rectangle;

/** Elemento que se dibuja en una página de un informe (tabla, texto, caja, imagen, código...).
 * Las coordenadas son puntos dentro del área imprimible de la página. */
public interface PageItem
{
  void paint(Graphics2D g);

  Rectangle getBounds();
}
