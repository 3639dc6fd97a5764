package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * FRM_PRESUPLIN: edits the lines of the quotes (PRESUPLIN, BudgetLineForm), keyed by ANYO, SERIE,
 * NUMERO and LINEA; a new line takes the next number of its quote. BudgetSplitter and
 * OrderBuilder write quote lines through it. The quote's TOTAL (its lines' amounts and its labour,
 * TOTALMOB) follows each line written or deleted, and is returned with whether the quote has canon
 * lines (CANONES). 'CANONES' makes the canon lines of a quote again (LineEventListener), for its
 * customer at its exchange rate.
 */
public class BudgetLine extends AbstractLineEditor implements DocumentLine {
        private PreparedStatement totalUpdate, totalQuery, canonQuery, quoteQuery;
        private LineEventListener canons;
        private Integer customer;
        private BigDecimal exchange;

        /** 'CANONES' (BudgetForm2) with the quote's ANYO, SERIE and NUMERO makes its canon lines again. */
        @Override public void execute(XArray args) throws SQLException {
                if (!"CANONES".equals(args.get(0))) {
                        super.execute(args);
                        return;
                }
                defineTable( );
                XArray key = (XArray) args.get(1);
                if (quoteQuery == null) quoteQuery = prepare("SELECT CLIENTE,CAMBIO FROM PRESUPUESTOS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
                for (int i = 0; i < 3; i++) {
                        getRow( ).set(new String[] { "ANYO", "SERIE", "NUMERO" }[i], key.get(i));
                        quoteQuery.setObject(i + 1, key.get(i));
                }
                try (ResultSet rs = quoteQuery.executeQuery( )) {
                        if (!rs.next( )) throw new SQLException("No existe el presupuesto.");
                        customer = (Integer) rs.getObject(1);
                        exchange = rs.getBigDecimal(2);
                }
                if (canons == null) {
                        canons = new LineEventListener( );
                        canons.attach(this);
                }
                canons.rebuildCanons(this);
        }

        @Override public String getContactType( ) {
                return "C";
        }

        @Override public Integer getContactCode( ) {
                return customer;
        }

        @Override public String getCountry( ) throws SQLException {
                return canons.getContactCountry(this);
        }

        @Override public BigDecimal getZeroDecimal( ) {
                return exchange;
        }

        @Override public void defineTable( ) throws SQLException {
                setTable("PRESUPLIN","ANYO,SERIE,NUMERO,LINEA",true);
        }

        @Override protected void defineRowType(SQLRowType rowType) {
                super.defineRowType(rowType);
                rowType.add("TOTAL", Types.DECIMAL);
                rowType.add("CANONES", Types.BIT);
        }

        @Override public void insertRow( ) throws SQLException {
                super.insertRow( );
                addToTotal(getRow( ), amount(getRow( )));
        }

        @Override public void updateRow( ) throws SQLException {
                super.updateRow( );
                addToTotal(getBufferRow( ), amount(getBufferRow( )).negate( ));
                addToTotal(getRow( ), amount(getRow( )));
        }

        @Override public void deleteRow( ) throws SQLException {
                super.deleteRow( );
                addToTotal(getBufferRow( ), amount(getBufferRow( )).negate( ));
        }

        /** The line's amount: its units at its price, less its discount. */
        private static BigDecimal amount(SQLRow line) {
                BigDecimal units = line.getBigDecimal("UNIDADES"), price = line.getBigDecimal("PRECIO"), discount = line.getBigDecimal("DESCUENTO");
                if (units == null || price == null) return Amounts.ZERO;
                return AmountMath.applyDiscount(units, price, discount == null ? Amounts.ZERO : discount);
        }

        /** Adds the amount to the TOTAL of the line's quote (none counts as zero), and returns the new total and whether it has canon lines. */
        private void addToTotal(SQLRow line, BigDecimal amount) throws SQLException {
                if (totalUpdate == null) totalUpdate = prepare("UPDATE PRESUPUESTOS SET TOTAL=? WHERE ANYO=? AND SERIE=? AND NUMERO=?");
                if (totalQuery == null) totalQuery = prepare("SELECT TOTAL FROM PRESUPUESTOS WHERE ANYO=? AND SERIE=? AND NUMERO=?");
                if (canonQuery == null) canonQuery = prepare("SELECT LINEA FROM PRESUPLIN WHERE CANON<>NULL AND ANYO=? AND SERIE=? AND NUMERO=?");
                String[] key = { "ANYO", "SERIE", "NUMERO" };
                for (int i = 0; i < 3; i++) {
                        totalUpdate.setObject(i + 2, line.get(key[i]));
                        totalQuery.setObject(i + 1, line.get(key[i]));
                        canonQuery.setObject(i + 1, line.get(key[i]));
                }
                BigDecimal total;
                try (ResultSet rs = totalQuery.executeQuery( )) {
                        if (!rs.next( )) return;
                        total = rs.getBigDecimal(1) == null ? amount : rs.getBigDecimal(1).add(amount);
                }
                totalUpdate.setObject(1, total);
                totalUpdate.executeUpdate( );
                getParentRow( ).set("TOTAL", total);
                try (ResultSet rs = canonQuery.executeQuery( )) {
                        getParentRow( ).set("CANONES", rs.next( ));
                }
        }

        @Override public void close( ) {
                super.close( );
                closeQuietly(totalUpdate);
                closeQuietly(totalQuery);
                closeQuietly(canonQuery);
                closeQuietly(quoteQuery);
                closeQuietly(canons);
                canons = null;
                totalUpdate = totalQuery = canonQuery = quoteQuery = null;
        }
}
