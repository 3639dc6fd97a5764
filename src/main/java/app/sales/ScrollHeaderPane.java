/*
 * Scroll area whose preferred width fits the header combo plus whatever the area spends outside
 * its viewport, at a fixed height of 50.
 */
package app.sales;

import java.awt.Component;
import java.awt.Dimension;

@SuppressWarnings("serial")
class ScrollHeaderPane extends ScrollArea {

  final ComboBox headerModel;
  final PosWindow owner;

  ScrollHeaderPane(PosWindow win, Component header, ComboBox model) {
    super(header);
    owner = win;
    headerModel = model;
  }

  @Override
  public Dimension getPreferredSize() {
    int fixed = headerModel.getMinimumSize().width;
    // Example: combo minimum 200, area width 220, viewport 204 gives 216.
    int full = fixed + getWidth() - getViewport().getWidth();

    return new Dimension(full, 50);
  }
}
