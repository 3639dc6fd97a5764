package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * INF_TPVTICKETS (CODIGO), as ReceiptReport prints a ticket: a first row with the ticket
 * (TICKETS: type, number, date, total, the client's and the seller's names, payment), then one
 * row for each of its lines (TICKETSLIN), which alone have UNIDADES.
 */
public class ReportPosTickets extends Procedure
{
    private static final SQLRowType rowType = new SQLRowType();
    static
    {
        for (String column : new String[] { "TIPO", "TBAI", "CLIENTE", "VENDEDOR", "MESA", "OBSERV", "BANTITULAR", "BANAUTORIZ",
                                            "ARTICULO", "ARTSERIE", "CONCEPTO" })
            rowType.add(column, Types.CHAR);
        for (String column : new String[] { "ANYO", "ALMACEN", "CAJA", "NUMERO", "BANTARJETA", "ACTNOTA" })
            rowType.add(column, Types.INTEGER);
        for (String column : new String[] { "TOTAL", "ENTREGADO", "BONO", "UNIDADES", "PRECIO", "PRECIOINI", "DESCUENTO", "IVAPOR" })
            rowType.add(column, Types.DECIMAL);
        rowType.add("FECHA", Types.DATE);
        rowType.add("HORA", Types.TIME);
        rowType.add("IMPSERIE", Types.BIT);
    }

    private PreparedStatement ticket, lines, name;
    private ResultSet rows;
    private Object code;

    @Override
    public void execute(XArray parameters) throws SQLException
    {
        close();
        code = parameters.get(0);
        ticket = prepare("SELECT ANYO,ALMACEN,CAJA,TIPO,NUMERO,FECHA,HORA,CLIENTE,VENDEDOR,MESA,TOTAL,ENTREGADO,BONO,BANTARJETA,"
            + "BANTITULAR,BANAUTORIZ,ACTNOTA,OBSERV,T.TBAI FROM TICKETS,TBAITPV T WHERE CODIGO=? AND CODIGO*=T.CODIGO");
        ticket.setObject(1, code);
        rows = ticket.executeQuery();
        setRowType(rowType);
    }

    @Override
    public SQLRow nextRow() throws SQLException
    {
        if (rows == null || !rows.next())
            return null;
        SQLRow row = newRow();
        row.set(rows);
        if (lines == null) {
            row.set("CLIENTE", name("C", rows.getObject("CLIENTE")));
            row.set("VENDEDOR", name("R", rows.getObject("VENDEDOR")));
            // A line's price with VAT and discount is PRECIOFIN (its PRECIO is the base), as the print and its VAT split take it.
            lines = prepare("SELECT UNIDADES,PRECIOFIN,PRECIOINI,DESCUENTO,I.PORCENT,ARTICULO,ARTSERIE,NOMBRE"
                + " FROM TICKETSLIN,IVATIPOS I WHERE TIPOIVA*=I.CODIGO ORDER BY TICKET,LINEA INDEX TICKET=?");
            lines.setObject(1, code);
            rows = lines.executeQuery();
        } else {
            row.set("IVAPOR", rows.getObject("I.PORCENT"));
            row.set("PRECIO", rows.getObject("PRECIOFIN"));
            row.set("CONCEPTO", rows.getObject("NOMBRE"));
        }
        return row;
    }

    /** The name (NOMBREF) of the contact of that type and code, or null. */
    private String name(String type, Object contact) throws SQLException
    {
        if (contact == null)
            return null;
        if (name == null)
            name = prepare("SELECT NOMBREF FROM CONTACTOS WHERE TIPO=? AND CODIGO=?");
        name.setObject(1, type);
        name.setObject(2, contact);
        try (ResultSet rs = name.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Override
    public void close()
    {
        closeQuietly(ticket);
        closeQuietly(lines);
        closeQuietly(name);
        ticket = lines = name = null;
    }
}
