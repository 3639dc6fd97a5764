package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import lib.util.XArray;

/**
 * INF_VENALBATPRN_ORD (ALBVALOR, NUMCOPIAS, FORMATO): as {@link ReportSalesDeliveryNotesPrint},
 * the sales delivery notes queued for printing (VENALBATPRN), in order of year, series and
 * number.
 */
public class ReportSalesDeliveryNotesPrintOrder extends ReportSalesDeliveryNotesPrint
{
    @Override
    protected List<Object[]> notes(XArray options) throws SQLException
    {
        List<Object[]> notes = new ArrayList<>();
        try (PreparedStatement st = prepare("SELECT ANYO,SERIE,NUMERO FROM VENALBATPRN ORDER BY ANYO,SERIE,NUMERO");
             ResultSet rs = st.executeQuery()) {
            while (rs.next())
                notes.add(new Object[] { rs.getObject(1), rs.getObject(2), rs.getObject(3), options.get(0), options.get(1), options.get(2) });
        }
        return notes;
    }
}
