package app.sales;

import java.sql.SQLException;

/**
 * FRM_REPRESENTANTES: edits REPRESENTANTES, the sales agents (RepresentativeForm), keyed by CODIGO.
 */
public class AgentForm extends AbstractLineEditor {

        @Override public void defineTable( ) throws SQLException {
                setTable("REPRESENTANTES","CODIGO");
        }
}
