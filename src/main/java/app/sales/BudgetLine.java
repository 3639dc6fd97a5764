package app.sales;

import java.sql.SQLException;

/**
 * FRM_PRESUPLIN: edits the lines of the quotes (PRESUPLIN, BudgetLineForm), keyed by ANYO, SERIE,
 * NUMERO and LINEA; a new line takes the next number of its quote. BudgetSplitter and
 * OrderBuilder write quote lines through it.
 */
public class BudgetLine extends AbstractLineEditor {

        @Override public void defineTable( ) throws SQLException {
                setTable("PRESUPLIN","ANYO,SERIE,NUMERO,LINEA",true);
        }
}
