package app.sales;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

//============================================================================================
public class SchemaInstaller
{
    public static void installSchema(final Connection con) throws SQLException
    /*-------------------------------------------------------------------------
    **  Creates the initial accounts, balances and ratios if there are no accounts.
    **
    **  @param con  Connection to use.
    */
    {
        // Runs only when the count says there are no accounts, so calling it on an installed
        // schema does nothing.
        if (!isSchemaInstalled(con))
        {
            // Accounts and balances are committed before the ratios are created.
            createAccountRoots(con);
            createRatios(con);
        }
    }

    public static boolean isSchemaInstalled(final Connection con) throws SQLException
    /*------------------------------------------------------------------------------
    **  Devuelve si hay cuentas creadas.
    **
    **  @param con  Conexión a utilizar.
    */
    {
        try (Statement s = con.createStatement())
        {
            s.setFetchSize(1);
            final ResultSet rs = s.executeQuery("SELECT COUNT FROM CUENTAS");
            rs.next();
            return (rs.getInt(1) > 0);
        }
    }
    public static void createAccountRoots(final Connection con) throws SQLException
    /*---------------------------------------------------------------------------------------
    **  Creates the root accounts and the balances.
    **
    **  @param con  Connection to use.
    */
    {
        Statement statement;
        try (Statement s = con.createStatement())
        {
            statement = s;
            // Locks all tables so the root accounts and balances are created without other
            // sessions writing in between. The lock lasts until the commit ends the transaction.
            statement.executeUpdate("LOCK TABLE * IN EXCLUSIVE MODE");
            statement.executeUpdate("CALL NIC_CREAR_CUENTAS_RAIZ");
            statement.executeUpdate("CALL NIC_CREAR_BALANCES");
            // Committed here, so the roots and balances stay even if createRatios later fails.
            con.commit();
        }
    }
    public static void createRatios(final Connection con) throws SQLException
    /*-----------------------------------------------------------------------
    **  Creates the ratios.
    **
    **  @param con  Connection to use.
    */
    {
        Statement statement;
        try (Statement s = con.createStatement())
        {
            statement = s;
            statement.executeUpdate("CALL NIC_CREAR_RATIOS");
            con.commit();
        }
    }
}

//** END OF FILE ************************************************************************************
