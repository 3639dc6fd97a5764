package app.sales;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

/**
 * Page of the cheques' charges (ChequesFrame): the cheques and promissory notes (TALONARIO) not
 * yet charged whose due date has come by the date given are marked as charged in the bank.
 */
class ChequesPage extends BaseDialog {

    final ChequesFrame owner;
    final DateField chargeDate = new DateField();

    ChequesPage(ChequesFrame owner) {
	super(owner);
	this.owner = owner;
	setTransactional(true);
	getParams().bind("FECHA", chargeDate);
	addField(chargeDate, new XDate(), "Fecha de cargo");
	FormPanel p = new FormPanel();
	p.setBorder(new EmptyBorder(5, 5, 5, 5));
	p.addRow("Cargar los vencimientos hasta:", chargeDate);
	getContentPane().add(p);
    }

    @Override
    public void accept() throws IOException, SQLException {
	int charged;
	try (PreparedStatement st = getConnection().prepareStatement(
		"UPDATE TALONARIO SET FCARGO=TRUE WHERE FCARGO=FALSE AND FECHAVEN<=?")) {
	    st.setObject(1, chargeDate.getDate());
	    charged = st.executeUpdate();
	}
	getContext().showStatus("Se han cargado " + charged + " cheques y pagarés.");
	super.accept();
    }
}
