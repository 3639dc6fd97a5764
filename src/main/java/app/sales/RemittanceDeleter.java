package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.Procedure;
import lib.util.XArray;

/**
 * Deletes a remittance (REMESAS_DELETE), undoing what REMESAS_REALIZAR did: its effects go back to
 * pending (situation '0', with no manager) and leave it (COBROSREM), the bank's current risk falls by
 * the total at collection, and the remittance's journal entry goes with it. A remittance with paid
 * or unpaid effects is refused: they go back to collection first (REMESAS_EF_ALCOBRO).
 */
public class RemittanceDeleter extends Procedure {
    private JournalEntry journal;

    @Override
    public void execute(XArray args) throws SQLException {
	Integer remittance = (Integer) args.get(0);
	Object bank, entry;
	BigDecimal total;
	try (PreparedStatement ps = prepare("SELECT EXCLUSIVE BANCO,TOTALC,TOTPAG,TOTIMP,ASIENTO FROM REMESAS WHERE CODIGO=?")) {
	    ps.setObject(1, remittance);
	    ResultSet rs = ps.executeQuery();
	    if (!rs.next()) throw new SQLException("No existe la remesa " + remittance + ".");
	    if (rs.getBigDecimal("TOTPAG").signum() != 0 || rs.getBigDecimal("TOTIMP").signum() != 0)
		throw new SQLException("La remesa " + remittance + " tiene efectos cobrados o impagados.");
	    bank = rs.getObject("BANCO");
	    total = rs.getBigDecimal("TOTALC");
	    entry = rs.getObject("ASIENTO");
	}
	List<Object> effects = new ArrayList<>();
	try (PreparedStatement ps = prepare("SELECT COBRO FROM COBROSREM WHERE REMESA=?")) {
	    ps.setObject(1, remittance);
	    ResultSet rs = ps.executeQuery();
	    while (rs.next()) effects.add(rs.getObject(1));
	}
	try (PreparedStatement ps = prepare("UPDATE COBROS SET SITUACION='0',GESTIPO=NULL,GESCODIGO=NULL WHERE CODIGO=?")) {
	    for (Object effect : effects) {
		ps.setObject(1, effect);
		ps.executeUpdate();
	    }
	}
	update("DELETE FROM COBROSREM WHERE REMESA=?", remittance);
	if (entry != null) {
	    if (journal == null) (journal = new JournalEntry()).attach(this);
	    journal.clear();
	    journal.find(entry);
	    journal.delete();
	}
	update("UPDATE BANCOS SET RACTUAL=RACTUAL-? WHERE CODIGO=?", total, bank);
	update("DELETE FROM REMESAS WHERE CODIGO=?", remittance);
    }

    private void update(String sql, Object... values) throws SQLException {
	try (PreparedStatement ps = prepare(sql)) {
	    for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
	    ps.executeUpdate();
	}
    }

    @Override
    public void close() {
	closeQuietly(journal);
	journal = null;
    }
}
