package app.sales;

import java.sql.SQLException;

/**
 * FRM_OPERARIOS: edits OPERARIOS, the operators who work on jobs and record hours, keyed by CODIGO.
 */
public class OperatorForm extends AbstractLineEditor {

        @Override public void defineTable( ) throws SQLException {
                setTable("OPERARIOS","CODIGO");
        }
}
