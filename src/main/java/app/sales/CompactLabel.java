package app.sales;

import java.awt.Dimension;

/**
 * Campo de fecha con un pixel menos de altura preferida.
 */

@SuppressWarnings("serial")
class CompactLabel extends DateField
{
	@Override public Dimension getPreferredSize()
	{	Dimension d=super.getPreferredSize();
		// Always one pixel less than the height DateField reports.
		--d.height;
		return d;
	}
}
