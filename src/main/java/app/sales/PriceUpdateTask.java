package app.sales;

import java.awt.EventQueue;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import lib.util.XArray;
import lib.util.XDate;

/**
 * The cost-price update of a purchase document, run through the price procedure of the action
 * (PRECIOS_CALCULAR): with confirm the changes are listed first and written once the user accepts
 * them.
 */
class PriceUpdateTask extends TaskBase {

    final PriceUpdateAction owner;
    private final XArray args;

    PriceUpdateTask(PriceUpdateAction owner, String document, Integer supplier, XDate date, String number,
	    boolean write, boolean updateSales, boolean confirm, BigDecimal financialExpenses, BigDecimal otherExpenses) {
	// The fields are set before the base constructor, which queues the start of the work.
	XArray values = new XArray();
	values.add(document);
	values.add(supplier);
	values.add(date);
	values.add(number);
	values.add(write);
	values.add(updateSales);
	values.add(confirm);
	values.add(financialExpenses);
	values.add(otherExpenses);
	this.owner = owner;
	this.args = values;
	super(owner);
    }

    @Override
    public void execute() throws Exception {
	StringBuilder changes = new StringBuilder();
	int count = run(changes);
	if (Boolean.TRUE.equals(args.get(6)) && count > 0) {
	    boolean[] accepted = new boolean[1];
	    EventQueue.invokeAndWait(() -> accepted[0] = Dialogs.confirm(owner.getMainFrame(), owner.getTitle(),
		    changes + "\n\u00bfActualizar los precios?", "S\u00ed", "No", Dialogs.QUESTION));
	    if (!accepted[0]) return;
	    args.set(6, false);
	    run(null);
	}
	addMessage(count + " art\u00edculos con nuevo precio de coste.");
    }

    /** Runs the procedure once; the changes it returns are listed in changes, when given. */
    private int run(StringBuilder changes) throws Exception {
	int count = 0;
	try (PreparedStatement ps = getConnection().prepareStatement("CALL " + owner.priceParameter + " (?,?,?,?,?,?,?,?,?)")) {
	    for (int i = 0; i < args.size(); i++) ps.setObject(i + 1, args.get(i));
	    ResultSet rs = ps.executeQuery();
	    while (rs.next()) {
		count++;
		if (changes != null) changes.append(rs.getString("ARTICULO")).append(": ").append(rs.getBigDecimal("COSTE"))
			.append(" \u2192 ").append(rs.getBigDecimal("NUEVOCOSTE")).append('\n');
	    }
	}
	if (!getConnection().getAutoCommit()) getConnection().commit();
	return count;
    }
}
