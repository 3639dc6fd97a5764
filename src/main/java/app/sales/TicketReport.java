/*
 * Runner for one kitchen ticket. It keeps the format row, builds the date, time and unit
 * formatters from it, loads and scales the logo, and builds the single column layout that
 * KitchenOrderLines copies for each page and uses for wrapping. Whether amounts use a decimal
 * comma comes from the COMADECIMAL flag. createPrintable returns a KitchenOrderLines bound to this
 * runner.
 */
package app.sales;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;

/**
 * Objeto impresor de la comanda.
 */

class TicketReport extends JobRunner
{
	DataRow ticketData;
	ImageBox logo;
	TableBuilder layout;
	DateFormatter dateFormat;
	TimeFormatter timeFormat;
	DecimalFormatter unitFormat;

	final KitchenOrderPrint owner;

	TicketReport(KitchenOrderPrint owner, DataRow info, Dimension size, Insets insets, DataRow ticketData)
	throws ValidationException, EOFException,
		FileNotFoundException, InterruptedIOException, SocketException
	{
		super(owner, info, size, insets);
		this.owner = owner;
		this.ticketData = ticketData;

		// Date pattern from the format's FFECHA, with the "es" locale.
		dateFormat = new DateFormatter(ticketData.getString("FFECHA"), "es"); //TODO: Idioma(?)
		timeFormat = new TimeFormatter();
		(unitFormat = newAmount(5, 2)).setMinDecimals(0);
		loadLogo();
		buildLayout();
	}

	private void loadLogo()
	{
		byte[] imageBytes = ticketData.getBytes("L.IMAGEN");

		if (imageBytes != null)
		{
			logo = new ImageBox(new ByteSource(imageBytes));
			Rectangle logoArea = logo.getBounds();
			// Scales the logo so its width matches the page area, keeping the proportions: a
			// 200-wide image on a 400-wide page doubles in both directions; the compound
			// assignments truncate to int.
			double scale = (double)getPageArea().width/logoArea.width;
			logoArea.width *= scale;
			logoArea.height *= scale;
		}
	}

	private void buildLayout()
	{
		DecimalFormatter amountFormat = newAmount(7, 2);

		TableBuilder t = layout = new TableBuilder(getPageArea(), FontStyle.REGULAR);

		// The first three columns each form a full-width group for centered letterhead, bold and
		// plain text.
		t.addColumn("MEMBRETE", FontStyle.HEADING, -1, Alignment.CENTER); t.endGroup();
		t.addColumn("NEGRITA", FontStyle.BOLD, -1, Alignment.CENTER); t.endGroup();
		t.addColumn("TEXTO", -1, Alignment.CENTER); t.endGroup();

		t.addColumn("UNIDADES", FontStyle.BODY, newUnitAmount()); t.addGap();
		t.addColumn("CONCEPTO", FontStyle.BODY); t.addGap(4); //Margin
		t.addColumn("VALOR", amountFormat); t.endGroup();

		Rectangle quantity = t.getColumnBounds("CONCEPTO");
		// PRECIO overlays the CONCEPTO bounds, right-aligned, so the price text ends at the right
		// edge of the concept area.
		t.addColumn("PRECIO", FontStyle.BODY, quantity.x, quantity.width, Alignment.RIGHT);

		// TITULO runs from the left edge to the end of the concept area, so the total caption sits
		// just left of the amount.
		t.addColumn("TITULO", 0, (quantity.x+quantity.width), Alignment.RIGHT);

		Rectangle valueArea = t.getColumnBounds("VALOR");
		// TOTAL overlays the VALOR bounds so the total lines up with the line amounts.
		t.addColumn("TOTAL", FontStyle.TOTAL, valueArea.x, valueArea.width, Alignment.RIGHT);
		t.setFormat("TOTAL", amountFormat);
	}

	private DecimalFormatter newAmount(int size, int decimalPlaces)
	{
		DecimalFormatter df = new DecimalFormatter(size, decimalPlaces);
		df.setDecimalComma(ticketData.getBoolean("COMADECIMAL"));
		return df;
	}

	private DecimalFormatter newUnitAmount()
	{
		DecimalFormatter df = ArticleCodeField.quantityFormat(3, owner.printer);
		df.setDecimalComma(ticketData.getBoolean("COMADECIMAL"));
		// Grouping is off so quantities print without thousands separators.
		df.setGrouping(false);
		return df;
	}

	@Override
	public ReportSection2 createPrintable(Rectangle area, Connection session, DataRow info)
	{
		return new KitchenOrderLines(this, area, session, info);
	}
}
