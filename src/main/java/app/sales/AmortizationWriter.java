package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;
import lib.util.XDate;

/**
 * AMORTIZ_REALIZAR (fecha): amortiza hasta la fecha las fichas en curso, con la línea que da el cuadro de
 * amortización (AmortizationSchedule): la guarda (AMORLIN) con su asiento en el diario y el concepto de los
 * parámetros de amortización (PARAMOR), a la cuenta de dotación contra la de amortización acumulada de su tipo,
 * y suma su importe a la amortización acumulada de la ficha, que queda finalizada cuando no le queda nada
 * pendiente. Da una fila por ficha amortizada.
 */
public class AmortizationWriter extends Procedure {

    private static final SQLRowType ROW_TYPE = new SQLRowType();
    static {
	ROW_TYPE.add("FICHA", Types.CHAR);
	ROW_TYPE.add("IMPORTE", Types.DECIMAL);
    }
    private final SQLRow row = createRow(ROW_TYPE);
    private AmortizationSchedule schedule;
    private JournalEntry entries;
    private JournalLine lines;
    private PreparedStatement insertLine, updateCard;
    private Integer journal, concept;

    @Override
    public void execute(XArray args) throws SQLException {
	if (schedule == null) {
	    (schedule = new AmortizationSchedule()).attach(this);
	    (entries = new JournalEntry()).attach(this);
	    (lines = new JournalLine()).attach(this);
	}
	try (PreparedStatement st = prepare("SELECT DIARIO,CONCEPTO FROM PARAMOR WHERE CODIGO=1")) {
	    ResultSet rs = st.executeQuery();
	    if (!rs.next()) throw new SQLException("No están definidos los parámetros de amortización.");
	    journal = (Integer) rs.getObject(1);
	    concept = (Integer) rs.getObject(2);
	}
	schedule.load(true, XDate.get(args.get(0)), null, null, null, null);
    }

    @Override
    public SQLRow nextRow() throws SQLException {
	SQLRow line;
	do {
	    if ((line = schedule.nextRow()) == null) return null;
	} while (line.getBigDecimal("IMPORTE").signum() == 0);
	Integer type = line.getInteger("TIPO"), code = line.getInteger("CODIGO");
	XDate date = line.getDate("FECHA");
	BigDecimal amount = line.getBigDecimal("IMPORTE");
	String expense = line.getString("CUDOTAC"), accumulated = line.getString("CUAMACU");
	entries.clear();
	entries.setValue("FECHA", date);
	entries.setValue("DIARIO", journal);
	entries.insert();
	Integer entry = entries.getRow().getInteger("CODIGO");
	writeLine(entry, 1, date, expense, accumulated, true, amount, line.getString("NOMBRE"));
	writeLine(entry, 2, date, accumulated, expense, false, amount, line.getString("NOMBRE"));
	if (insertLine == null) {
	    insertLine = prepare("INSERT INTO AMORLIN (TIPO,CODIGO,FECHAINI,FECHA,IMPORTE,ASIENTO) VALUES (?,?,?,?,?,?)");
	    updateCard = prepare("UPDATE AMORTIZ SET ACUMULADA=ACUMULADA+?,FECHAFIN=? WHERE TIPO=? AND CODIGO=?");
	}
	Object[] values = { type, code, line.getDate("FECHAINI"), date, amount, entry };
	for (int i = 0; i < values.length; i++) insertLine.setObject(i + 1, values[i]);
	insertLine.executeUpdate();
	values = new Object[] { amount, line.getBigDecimal("PENDIENTE").signum() == 0 ? date : null, type, code };
	for (int i = 0; i < values.length; i++) updateCard.setObject(i + 1, values[i]);
	updateCard.executeUpdate();
	row.set(1, type + " : " + code);
	row.set(2, amount);
	return row;
    }

    private void writeLine(Integer entry, int number, XDate date, String account, String counterpart, boolean debit,
	    BigDecimal amount, String observation) throws SQLException {
	lines.clear();
	SQLRow line = lines.getRow();
	line.set("ASIENTO", entry);
	line.set("LINEA", number);
	line.set("FECHA", date);
	line.set("CUENTA", account);
	line.set("CONCEP", concept);
	line.set("DOCUM", entry.toString());
	line.set("CONTRAP", counterpart);
	line.set("ESDEBE", debit);
	line.set("VALOR", amount);
	line.set("OBSERV", observation);
	lines.updateImputation();
    }

    @Override
    public void close() {
	closeQuietly(insertLine);
	closeQuietly(updateCard);
	insertLine = updateCard = null;
	closeQuietly(schedule);
	closeQuietly(entries);
	closeQuietly(lines);
    }
}
