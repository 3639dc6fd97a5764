/*
 * Opens a resizable window holding a logo panel that builds its own form, and defines the
 * LOGOTIPOS table.
 */
package app.sales;

public class LogoWindow extends BaseFrame
{
	public LogoWindow(AppContext2 con)
	{
		super(con);
		setResizable(true);
		new LogoPanel(this);
	}

	public static TableDefinition createLogoTable(AppContext2 app)
	{
		return new TableDefinition(app, "Logotipos", "LOGOTIPOS", 2, 40);
	}
}
