package app.sales;

import java.sql.SQLException;

import lib.util.XArray;

/**
 * FRM_TALLACOL: edits the sizes (ARTTALLAS, SizeForm2) or the colours (ARTCOLORES, ColorForm2) of a
 * serial type, keyed by SERTIP and CODIGO. Both forms share the name; the call's context value
 * names the table, and the sizes are edited when it names none.
 */
public class SizeColorEditor extends AbstractLineEditor {

        @Override public void defineTable( ) throws SQLException {
                setTable("ARTTALLAS","SERTIP,CODIGO");
        }

        @Override public void execute(XArray args) throws SQLException {
                Object context=args.get(args.size()-1);
                setTable("ARTCOLORES".equals(context)? "ARTCOLORES": "ARTTALLAS","SERTIP,CODIGO");
                super.execute(args);
        }
}
