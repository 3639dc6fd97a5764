package app.sales;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

/**
 * Realización de las amortizaciones (AMORTIZ_REALIZAR): las fichas en curso se amortizan hasta la fecha
 * dada, el fin del ejercicio si no se cambia, con su asiento; o se deshace la última amortización del
 * ejercicio de cada ficha (AMORTIZ_DESHACER).
 */
public class AmortizationRunWindow extends ImportWindow {

    final DateField date = new DateField();
    final CheckBox undo = new CheckBox("Deshacer la última amortización del ejercicio");
    final BaseDialog page;

    public AmortizationRunWindow(AppContext2 context, AccountingParams params) {
	super(context, "Realización de amortizaciones");
	page = new BaseDialog(this) {
	    @Override
	    public void accept() throws IOException, SQLException {
		if (undo.isSelected()) {
		    try (PreparedStatement st = getConnection().prepareStatement("CALL AMORTIZ_DESHACER")) {
			st.executeQuery();
		    }
		    getContext().showStatus("Se ha deshecho la última amortización del ejercicio.");
		    super.accept();
		    return;
		}
		int cards = 0;
		BigDecimal total = Amounts.ZERO;
		try (PreparedStatement st = getConnection().prepareStatement("CALL AMORTIZ_REALIZAR (?)")) {
		    st.setObject(1, date.getDate());
		    ResultSet rs = st.executeQuery();
		    for (; rs.next(); cards++) total = total.add(rs.getBigDecimal(2));
		}
		getContext().showStatus("Se han amortizado " + cards + " fichas por " + total.toPlainString() + ".");
		super.accept();
	    }
	};
	page.setTransactional(true);
	page.getParams().bind("FECHA", date);
	page.addField(date, params.getDate(12), "Fecha");
	FormPanel p = new FormPanel();
	p.setBorder(new EmptyBorder(5, 5, 5, 5));
	p.addRow("Amortizar hasta:", date);
	p.addRow("", undo);
	page.getContentPane().add(p);
    }
}
