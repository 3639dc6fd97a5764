/*
 * Opens a resizable window whose letterhead panel builds its whole form in its own constructor,
 * and defines the MEMBRETES table.
 */
package app.sales;

public class LetterheadWindow extends BaseFrame
{
	public LetterheadWindow(AppContext2 con)
	{
		super(con);
		setResizable(true);
		new LetterheadPanel(this);
	}

	public static TableDefinition createLetterheadTable(AppContext2 app)
	{
		return new TableDefinition(app, "Membretes", "MEMBRETES", 2, 40);
	}
}
