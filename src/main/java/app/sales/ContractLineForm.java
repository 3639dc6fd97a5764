package app.sales;

import java.sql.SQLException;

/**
 * FRM_CTOSLIN: edits the lines of a contract (ContractLinesTab), CTOSLIN keyed by CONTRATO and LINEA;
 * a line inserted without LINEA gets the contract's next number.
 */
public class ContractLineForm extends AbstractLineEditor {

        @Override public void defineTable( ) throws SQLException {
                setTable("CTOSLIN","CONTRATO,LINEA",true);
        }
}
