package app.sales;

import java.sql.SQLException;

/**
 * FRM_OPERCLIENTES: edits OPERCLIENTES, the possible customers of each operator (ClientesOperarioForm),
 * keyed by CODIGO.
 */
public class OperatorCustomerForm extends AbstractLineEditor {

        @Override public void defineTable( ) throws SQLException {
                setTable("OPERCLIENTES","CODIGO");
        }
}
