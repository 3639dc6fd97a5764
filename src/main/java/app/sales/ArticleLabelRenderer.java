/*
 * Draws article labels from the INF_ARTICETIQ procedure for the chosen warehouse and format,
 * printing each result row NUMERO times. layoutBoxes works out, once, the boxes of the optional
 * parts (name, code, code barcode, series, series barcode, price) from the X flags in the params.
 * fillLabel then puts text and barcodes for the current row into those boxes and records the code
 * as pending on the module. hasMore moves past rows whose copies are done, so it must run before
 * each fillLabel.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.StringTokenizer;

import lib.util.XDate;

class ArticleLabelRenderer extends LabelPageSection
{
    private SQLQuery query;
    /**
     * Counts the copies of the current row printed so far; it resets when the cursor advances.
     */
    private int printedRows = 0;
    private int labelWidth;
    private int rowHeight; 
    /**
     * A null box means that part is turned off for this format.
     */
    private Rectangle nameBox, codeBox, barcodeBox, serieBox, serieBarBox, priceBox, priceUnitBox, extraLineBox;

    final LabelReportFactory owner;
    
	@SuppressWarnings("resource")
	ArticleLabelRenderer(LabelReportFactory owner, Rectangle box, Connection con)
    {
        super(owner, box);
        this.owner = owner;
        layoutBoxes();
        query = new SQLQuery(con, "CALL INF_ARTICETIQ (?,?)");
        query.set(1, owner.warehouseCode);
        query.set(2, owner.params.getValue("CODIGO"));
        query.run();
    }

    private void layoutBoxes()
    {
		// The label width is that of 30 characters in the title style.
		labelWidth = ArticleLabelModule.titleStyle.stringWidth("123456789012345678901234567890");
		LayoutBox b1 = new LayoutBox(0, 0, labelWidth, 1000, true);
		LayoutBox b2 = new LayoutBox(true);
		b1.add(b2, 0);
		LayoutItem li1 = owner.params.getBoolean("XNOMBRE") ? new LayoutItem() : null;
		LayoutItem li2 = owner.params.getBoolean("XCODIGO") ? new LayoutItem() : null;
		LayoutItem li3 = owner.params.getBoolean("XCBCODIGO") ? new LayoutItem() : null;
		LayoutItem li4 = owner.params.getBoolean("XSERIE") ? new LayoutItem() : null;
		LayoutItem li5 = owner.params.getBoolean("XCBSERIE") ? new LayoutItem() : null;
		LayoutItem li6 = owner.params.getBoolean("XPRECIO") ? new LayoutItem() : null;
		boolean isSmall = false;
		if (li1 != null)
			b2.add(li1, ArticleLabelModule.titleStyle.getHeight());

		if (li2 != null || li3 != null || li4 != null || li5 != null || li6 != null)
		{
			LayoutBox b3 = new LayoutBox(false);
			int offset = 0;
			b2.add(b3, offset);

			if (li2 != null || li3 != null || li4 != null || li5 != null)
			{
				LayoutBox b = new LayoutBox(true);
				b3.add(b, -5);
					
				if (li2 != null || li3 != null)
				{
					if (li2 != null) 
					{	
						offset = ArticleLabelModule.bodyStyle.getHeight();
						b.add(li2, offset);
					}	
					if (li3 != null)
					{	
						offset = ArticleLabelModule.bodyStyle.getHeight() * 3;
						b.add(li3, offset);
					}
				}
					
				if (li4 != null || li5 != null)
				{
					// With a code barcode but no series text, a space of 5 separates the code
					// barcode from the series barcode.
					if (li3 != null && li4 == null) 
						b.addSpace(5);
					if (li4 != null)
					{	
						offset = ArticleLabelModule.bodyStyle.getHeight();
						b.add(li4, offset);
					}
					if (li5 != null)
					{	
						offset = ArticleLabelModule.bodyStyle.getHeight() * 3;
						b.add(li5, offset);
					}
				}
			}
				
			if (li6 != null)
			{
				LayoutBox b = new LayoutBox(true);

				// When both a code part and a series part are shown, the price moves to its own
				// line in b3 and gets extra height for a unit line (isSmall); otherwise it goes
				// into b2.
				if ((li2 != null || li3 != null) && (li4 != null || li5 != null))
				{
					offset = -3;
					b3.newLine();
					b3.add(b, offset);
					isSmall = true;
				}
				else
				{
					offset = 0;
					b2.add(b, offset);
				}
				offset = ArticleLabelModule.priceStyle.getHeight();

				if (isSmall)
				   offset += ArticleLabelModule.titleStyle.getHeight(); // para dejar cabida a la línea de unidades
				b.add(li6, offset);
			}	
		}
			
		// li7 is always added; its height is used for each expiry or observation line.
		LayoutItem li7 = new LayoutItem();
		b1.add(li7, ArticleLabelModule.noteStyle.getHeight());				
		b1.addSpace(-1);
		b1.arrange();
		// rowHeight excludes the extra lines, which fillLabel adds for each label.
		rowHeight = b2.getBounds().height;
		nameBox = li1 == null ? null : li1.getBounds();
		codeBox = li2 == null ? null : li2.getBounds();
		barcodeBox = li3 == null ? null : li3.getBounds();
		serieBox = li4 == null ? null : li4.getBounds();
		serieBarBox = li5 == null ? null : li5.getBounds();
		priceBox = li6 == null ? null : li6.getBounds();
		extraLineBox = li7.getBounds();
		if (isSmall)
		{
			// reajustar la altura de la caja del precio y calcular las cajas para los importes unitarios (en otra línea)
			int h = ArticleLabelModule.priceStyle.getHeight() + ArticleLabelModule.titleStyle.getHeight();
			// Example: with price height 20 and title height 10, h is 30. A 40-high box moves down
			// 5 and becomes 30 high, then 20 high, and the unit box starts 20 below it and is 10
			// high.
			if (priceBox.height > h)
			{
				priceBox.y += (priceBox.height - h) / 2;
			    priceBox.height = h;
			}
			priceBox.height -= ArticleLabelModule.titleStyle.getHeight();
			priceUnitBox = new Rectangle(priceBox.x, priceBox.y + ArticleLabelModule.priceStyle.getHeight(),
					priceBox.width, ArticleLabelModule.titleStyle.getHeight());
		}
    }
    
    @Override
    protected boolean hasMore()
    {
    	// Example: a row with NUMERO 0 is skipped at once, and a row with NUMERO 3 gives three
    	// labels before next() is called.
    	while (query.hasNext() && !hasMoreRows())
    	{
			printedRows = 0;
			query.next();
    	}
   		return query.hasNext();

    }

    private boolean hasMoreRows()
    {
    	return query.hasNext() && printedRows < query.getInt("NUMERO");
    }
    
    @Override
    protected void fillLabel(CellRow row)
    {
		// The code is recorded once for each row, on its first copy.
		if (printedRows == 0)
			owner.owner.addPendingCode(query.get("CODIGO"));
		printedRows++;
		int h = rowHeight; 
		ArrayList extraLines = collectExtraLines();
		if (!extraLines.isEmpty())
		{
			// Each extra line adds one extraLineBox height, so labels with observations grow
			// taller.
			h += extraLines.size() * extraLineBox.height;
		}
		row.setSize(labelWidth, h);
		if (nameBox != null)
		{
			row.add(new TextBlock(nameBox, query.getString("NOMBRE"), ArticleLabelModule.titleStyle));
		}
		if (codeBox != null)
		{
			String code = spaceOut(query.getString("ARTICULO"));					
			row.add(new TextBlock(codeBox, code, ArticleLabelModule.bodyStyle));
		}
		if (barcodeBox != null)
		{
			String barcode = query.getString("ARTICULO");
			int x = barcodeBox.x;
			// The barcode is four times the body-text width, capped at the box width; a narrower
			// one is centered. Example: box 200 and w 120 move x right by 40.
			int w = measureText(barcode);
			if (w > barcodeBox.width)
				w = barcodeBox.width;
			else
				x += (barcodeBox.width - w) / 2;
			row.add(new BarcodeItem(x, barcodeBox.y, w, barcodeBox.height, barcode));
		}
		String serie = query.getString("SERIE");
		if (serieBox != null && serie != null)
		{					
			row.add(new TextBlock(serieBox, spaceOut(serie), ArticleLabelModule.bodyStyle));
		}
		if (serieBarBox != null && serie != null)
		{
			int x = serieBarBox.x;
			int w = measureText(serie);
			if (w > serieBarBox.width)
				w = serieBarBox.width;
			else
				x += (serieBarBox.width - w) / 2;
			row.add(new BarcodeItem(x, serieBarBox.y, w, serieBarBox.height, serie));
		}
		if (priceBox != null)
		{
			Rectangle bounds1 = new Rectangle(priceBox);
			String price = owner.decimalFormat.format(query.get("PRECIO"));
			String medida = query.getString("MEDIDA");
			String currency = owner.owner.warehouse;
			boolean am = false;
			// Example: "12,00" becomes "12". This works because the formatter always writes two
			// decimals after one separator.
			if (price.endsWith("00"))
				// quitar los decimales cuando son cero
				price = price.substring(0, price.length() - 3);
			if (medida != null)
			{
				am = true;
				currency = owner.owner.warehouse + "  /  " + medida;				
			}
			// With a unit and a unit box, the currency moves to the line below; with a unit but no
			// unit box, it is appended, as in "12 €  /  kg".
			if (!am || priceUnitBox == null)
			    price = price + " " + currency;
			row.add(new TextBlock(bounds1, price, ArticleLabelModule.priceStyle));
			if (am && priceUnitBox != null)
			{
				String medidaCurrency = owner.owner.warehouse + "  /  " + medida;
				row.add(new TextBlock(priceUnitBox, medidaCurrency, ArticleLabelModule.titleStyle));
			}			
		}
		for (int i = 0; i < extraLines.size(); i++)
		{
			// Extra lines stack downward from extraLineBox.y, one box height apart.
			row.add(new TextBlock(extraLineBox.x, extraLineBox.y + extraLineBox.height * i,
						extraLineBox.width, extraLineBox.height, (String)extraLines.get(i),
					ArticleLabelModule.noteStyle));			
		}
    }

    private ArrayList collectExtraLines()
    {
		ArrayList a = new ArrayList();
		addExpiryLine(a);
		addObservationLines(a);
		return a;
    }
    
    /**
     * Adds a line made of the CADUCIDAD label from the params and the formatted expiry date, only
     * when XCADUCIDAD is on and the row has a date.
     */
    private void addExpiryLine(ArrayList a)
    {
    	if (!owner.params.getBoolean("XCADUCIDAD"))
    		return;
    	XDate dt = query.getDate("CADUCIDAD");
    	if (dt != null)
    	{
     	    StringBuilder sb = new StringBuilder();
     	    sb.append(owner.params.getValue("CADUCIDAD"));
     	    sb.append(":  ");
     	    sb.append(owner.dateFormat.format(dt));
     	    a.add(sb.toString());
    	}
    }
    
    /**
     * Splits the observations on newlines, trims each line and drops blank ones.
     */
    private void addObservationLines(ArrayList a)
    {
    	if (!owner.params.getBoolean("XOBSERV"))
    		return;
    	String s = query.getString("OBSERV");
    	if (s != null)
    	{
    		StringTokenizer st = new StringTokenizer(s, "\n");
    		while (st.hasMoreTokens())
    		{
    			String line = st.nextToken().trim();
    			if (line.length() > 0)
    				a.add(line);
    		}
    	}
    }
    
    /**
     * Example: "A12" becomes "A 1 2". An empty string would throw at charAt(0).
     */
    private String spaceOut(String s)
    {
    	StringBuilder sb = new StringBuilder(s.length() * 2);
		sb.append(s.charAt(0));
		for (int i = 1; i < s.length(); i++)
		{
			sb.append(' ');
			sb.append(s.charAt(i));
		}
        return sb.toString();
    }
    
    /**
     * The factor of 4 turns text width into the width used for barcodes.
     */
    private int measureText(String s)
    {
        return (int)(4d * ArticleLabelModule.bodyStyle.stringWidth(s));
    }
}
