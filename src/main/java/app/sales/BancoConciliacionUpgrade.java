package app.sales;

import java.sql.SQLException;
import java.sql.Statement;

public class BancoConciliacionUpgrade extends MigrationStep
{
	@Override
	public void migrate() throws SQLException
	{
		// Balances are handled first. A failure there that reaches deleteBalance aborts before
		// BANCONCIL is created.
		deleteOldBalances();
		createBancoConcil();
	}
	
	/**
	 * Si el año que termina el nombre de la base de datos es posterior a 2007 crea los balances del 6 al 8; si no se
	 * pueden crear, los elimina.
	 * @throws SQLException Excepción no esperada.
	 */
	private void deleteOldBalances() throws SQLException
	{
		try
		{
			// The URL is expected to end in "_<year>_<suffix>". Example: "..._2009_1" gives
			// shortUrl "..._2009" and year 2009.
			String url = getConnection().getMetaData().getURL();
			String shortUrl = url.substring(0, url.lastIndexOf('_'));
			int year = Integer.valueOf(shortUrl.substring(shortUrl.lastIndexOf('_') + 1)).intValue();
			// A year of 2007 or earlier neither creates nor deletes anything.
			if (year > 2007)
				Upgrade8131.createBalances(this);
		}
		catch (Exception ex)
		{
			System.out.println("No se pueden crear los balances del 6 al 8."); //$NON-NLS-1$
			// Balances 6, 7 and 8 are removed.
			for (int balance = 6; balance <= 8; balance++)
				deleteBalance(balance);
		}
	}
	
	/**
	 * Order matters: dependent rows go first. PADRE is cleared so the BALANEPI rows can be
	 * deleted, and the BALANCES row goes last.
	 */
	private void deleteBalance(int balance) throws SQLException
	{
		try (Statement st = createStatement())
		{
			st.executeUpdate("DELETE FROM BALEPICU WHERE BALANCE=" + balance); //$NON-NLS-1$
			st.executeUpdate("DELETE FROM BALEPISUM WHERE BALANCE=" + balance); //$NON-NLS-1$
			st.executeUpdate("UPDATE BALANEPI SET PADRE=NULL WHERE BALANCE=" + balance); //$NON-NLS-1$
			st.executeUpdate("DELETE FROM BALANEPI WHERE BALANCE=" + balance); //$NON-NLS-1$
			st.executeUpdate("DELETE FROM BALANCES WHERE CODIGO=" + balance); //$NON-NLS-1$
		}
	}
	
	private void createBancoConcil() throws SQLException
	{
		try (Statement st = createStatement())
		{
			// One row per bank and start date.
			st.executeUpdate("CREATE TABLE BANCONCIL (" + //$NON-NLS-1$
							 "BANCO    INTEGER NOT NULL," + //$NON-NLS-1$
							 "FECHAINI DATE NOT NULL," + //$NON-NLS-1$
							 "FECHAFIN DATE NOT NULL," + //$NON-NLS-1$
							 "SALDOINI DECIMAL NOT NULL," + //$NON-NLS-1$
							 "SALDOFIN DECIMAL NOT NULL," + //$NON-NLS-1$
							 "PRIMARY KEY (BANCO,FECHAINI))"); //$NON-NLS-1$

			st.executeUpdate("COMMENT ON BANCONCIL IS 'Conciliaciones bancarias (norma 43)'"); //$NON-NLS-1$

			// Statement lines belong to their BANCONCIL header and are deleted with it. CUENTA,
			// CONCEP and IMPUTACION are optional but must exist when set.
			st.executeUpdate("CREATE TABLE BANCONCILIN (" + //$NON-NLS-1$
							 "BANCO      INTEGER NOT NULL," + //$NON-NLS-1$
							 "FECHAINI   DATE NOT NULL," + //$NON-NLS-1$
							 "LINEA      INTEGER NOT NULL," + //$NON-NLS-1$
							 "FECHA      DATE NOT NULL," + //$NON-NLS-1$
							 "CUENTA     CHAR(10)," + //$NON-NLS-1$
							 "CONCEP     INTEGER," + //$NON-NLS-1$
							 "DOCUM      CHAR(20)," + //$NON-NLS-1$
							 "ESDEBE     BIT NOT NULL," + //$NON-NLS-1$
							 "VALOR      DECIMAL NOT NULL," + //$NON-NLS-1$
							 "IMPUTACION CHAR(4)," + //$NON-NLS-1$
							 "REPASO     BIT NOT NULL," + //$NON-NLS-1$
							 "OBSERV     LONG CHAR," + //$NON-NLS-1$
							 "PRIMARY KEY (BANCO,FECHAINI,LINEA)," + //$NON-NLS-1$
							 "FOREIGN KEY (BANCO,FECHAINI) REFERENCES BANCONCIL ON DELETE CASCADE," + //$NON-NLS-1$
							 "FOREIGN KEY (CONCEP) REFERENCES CONCONT," + //$NON-NLS-1$
							 "FOREIGN KEY (CUENTA) REFERENCES CUENTAS," + //$NON-NLS-1$
							 "FOREIGN KEY (IMPUTACION) REFERENCES IMPUTACIONES," + //$NON-NLS-1$
							 "UNIQUE (BANCO,FECHAINI,FECHA,LINEA))"); //$NON-NLS-1$
		}
	}
}
