/*
 * Migration step that lets orders be served through tickets. It adds an order time and a
 * uniqueness rule to VENPEDIDOS, three web shop settings to PARWEB and an order series link on
 * CAJASPV. It then creates VENPEDTPV, which links each order to one ticket. The four steps run in
 * this order on one Statement, which migrate closes when they finish.
 */
package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class AddOrderTicketTables extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{	try (Statement st=createStatement())
		{	createOrderColumns(st);
			addWebColumns(st);
			addPedidoSerieKey(st);
			createTicketLinkTable(st);
		}
	}

	/**
	 * Besides the nullable HPEDIDO time at position 6, this makes SERIE, SERVIDO, FPEDIDO and
	 * NUMERO unique together, so the ALTER fails if existing rows already repeat that combination.
	 */
	private void createOrderColumns(Statement st) throws SQLException
	{
		st.executeUpdate(""
			+ "ALTER TABLE VENPEDIDOS "
			+ "(ADD 6 HPEDIDO TIME,"
			+ "ADD UNIQUE (SERIE,SERVIDO,FPEDIDO,NUMERO))"
		);
	}

	private void addWebColumns(Statement st) throws SQLException
	{
		st.executeUpdate(""
			+ "ALTER TABLE PARWEB "
			+ "(ADD 18 WEBIVAINCL BIT NOT NULL,"
			+ "ADD 19 WEBCOMPRA CHAR NOT NULL,"
			+ "ADD 21 ABIERTA BIT NOT NULL)"
		);
		st.executeUpdate(""
			+ "COMMENT ON PARWEB.WEBIVAINCL IS 'IVA incluido en tienda web'"
		);
		st.executeUpdate(""
			+ "COMMENT ON PARWEB.WEBCOMPRA IS 'C:cobro inmediato, P:sólo realizar pedido'"
		);
		st.executeUpdate(""
			+ "COMMENT ON PARWEB.ABIERTA IS 'Tienda abierta'"
		);
		// Existing rows get VAT included, immediate charge 'C' and an open shop, giving values to
		// the NOT NULL columns just added.
		st.executeUpdate(""
			+ "UPDATE PARWEB SET WEBIVAINCL=TRUE,WEBCOMPRA='C',ABIERTA=TRUE"
		);
	}

	private void addPedidoSerieKey(Statement st) throws SQLException
	{
		// PEDSERIE is nullable, so existing tills have no order series until one is set, and any
		// value set must exist in VENPEDSER.
		st.executeUpdate(""
			+ "ALTER TABLE CAJASPV (ADD 7 PEDSERIE CHAR(2),ADD FOREIGN KEY (PEDSERIE) REFERENCES VENPEDSER)"
		);
	}

	/**
	 * The primary key and the unique ticket make the link 1:1, and deleting either the order or
	 * the ticket removes the link row through the cascades.
	 */
	private void createTicketLinkTable(Statement st) throws SQLException
	{
		st.executeUpdate(""
			+ "CREATE TABLE VENPEDTPV ("
			+ "ANYO   INTEGER NOT NULL,"
			+ "SERIE  CHAR(2) NOT NULL,"
			+ "NUMERO INTEGER NOT NULL,"
			+ "TICKET INTEGER NOT NULL,"
			+ "PRIMARY KEY (ANYO,SERIE,NUMERO),"
			+ "FOREIGN KEY (ANYO,SERIE,NUMERO) REFERENCES VENPEDIDOS ON DELETE CASCADE,"
			+ "FOREIGN KEY (TICKET) REFERENCES TICKETS ON DELETE CASCADE,"
			+ "UNIQUE (TICKET)"
			+ ")"
		);
		st.executeUpdate(""
			+ "COMMENT ON VENPEDTPV IS 'Relación 1:1 de pedidos servidos mediante tickets'"
		);
	}
}
