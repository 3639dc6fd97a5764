package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

public class SeatRenumberFrame extends ImportWindow
{
/**
 * SeatRenumberTask sets this flag while it runs. open() refuses a second start while it is true.
 */
boolean	started;

public SeatRenumberFrame(AppContext2 p)
{
super(p, "Renumerador de asientos");

started = false;
SeatRenumberStartPage sp = new SeatRenumberStartPage(this);
}

@Override
public void open()
{
if (started)
	Dialogs.showMessage
		(getMainFrame(), getTitle(), "El renumerador de asientos ya está ejecutándose.", 
		"Aceptar", Dialogs.INFORMATION);
	else
	super.open();
}

}
