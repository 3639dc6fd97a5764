package app.sales;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.math.BigDecimal;

import lib.util.ValueSource;

/**
 * Keeps the units of a line in step with its boxes: when the user leaves the boxes field, the units
 * become the boxes times the units per box of the article (when the article has that number).
 */
public class GridBinder {

    private final ValueSource units, boxes, unitsPerBox;

    /**
     * @param owner the form of the line
     * @param source the module or document the line belongs to
     */
    public GridBinder(Object owner, Object source, ValueSource units, ValueSource boxes, ValueSource unitsPerBox) {
	this.units = units;
	this.boxes = boxes;
	this.unitsPerBox = unitsPerBox;
	if (boxes instanceof Component c) c.addFocusListener(new FocusAdapter() {
	    @Override
	    public void focusLost(FocusEvent e) {
		if (!e.isTemporary()) update();
	    }
	});
    }

    /**
     * The same for a line whose article and its name are fields of their own: the code names an
     * article (ARTICULOS), whose name the line shows; an unknown code is refused.
     */
    public GridBinder(Object owner, Object source, ValueSource article, ValueSource name, ValueSource units,
	    ValueSource boxes, ValueSource unitsPerBox) {
	this(owner, source, units, boxes, unitsPerBox);
	if (owner instanceof BaseForm form) form.addLookup(article, name, "ARTICULOS", "Art\u00edculo");
    }

    /** Sets the boxes without touching the units (a line being shown). */
    public void setBoxes(Integer count) {
	boxes.setObject(count);
    }

    private void update() {
	BigDecimal perBox = decimal(unitsPerBox.getObject()), count = decimal(boxes.getObject());
	if (perBox != null && count != null && perBox.signum() != 0) units.setObject(count.multiply(perBox));
    }

    private static BigDecimal decimal(Object value) {
	if (value instanceof BigDecimal d) return d;
	if (value instanceof Number n) return new BigDecimal(n.toString());
	return null;
    }
}
