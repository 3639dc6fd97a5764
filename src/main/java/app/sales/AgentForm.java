package app.sales;

import java.sql.SQLException;

/**
 * FRM_REPRESENTANTES: stores the CONTACTOS row of a representative (TIPO R) that its card
 * (RepresentativeForm) sends, keyed by TIPO and CODIGO; the card stores its REPRESENTANTES row itself.
 */
public class AgentForm extends AbstractLineEditor {

        @Override public void defineTable( ) throws SQLException {
                setTable("CONTACTOS","TIPO,CODIGO");
        }
}
