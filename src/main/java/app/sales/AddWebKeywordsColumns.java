/*
 * Migration step that adds long text columns for the web shop: WKEYWORDS at position 54 of
 * ARTICULOS, and DESCRIP and KEYWORDS at positions 4 and 5 of WCATEGORIAS, each with a column
 * comment. All three are nullable, so no rows are updated.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddWebKeywordsColumns extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{	try (Statement st=createStatement())
		{	addKeywordColumns(st);
		}
	}

	private void addKeywordColumns(Statement st) throws SQLException
	{
		st.executeUpdate(""
			+ "ALTER TABLE ARTICULOS "
			+ "(ADD 54 WKEYWORDS LONG CHAR)"
		);
		st.executeUpdate(""
			+ "COMMENT ON ARTICULOS.WKEYWORDS IS 'Palabras clave para la tienda web'"
		);
		st.executeUpdate(""
			+ "ALTER TABLE WCATEGORIAS "
			+ "(ADD 4 DESCRIP LONG CHAR,"
			+ "ADD 5 KEYWORDS LONG CHAR)"
		);
		st.executeUpdate(""
			+ "COMMENT ON WCATEGORIAS.DESCRIP IS 'Descripción para la tienda web'"
		);
		st.executeUpdate(""
			+ "COMMENT ON WCATEGORIAS.KEYWORDS IS 'Palabras clave para la tienda web'"
		);
	}
}
