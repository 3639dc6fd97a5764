package app.sales;

import java.awt.Dimension;

/**
 * Campo que muestra el valor de un campo booleano. Muestra una sola letra X cuando el valor es true. Nunca muestra NULL.
 */

@SuppressWarnings("serial")
class BooleanLabel extends TextField
{	BooleanLabel()
	{	super(1,true);
		setHorizontalAlignment(CENTER);
	}
	
	@Override public Dimension getPreferredSize()
	{	Dimension d=super.getPreferredSize();
		// One pixel less than the height the base field reports.
		--d.height;
		return d;
	}
	
	@Override public void setObject(Object val)
	{	super.setObject(val!=null && (Boolean)val ? "X" : "");
	}

	@Override public Object getObject()
	{	return "X".equals(super.getObject()) ? Boolean.TRUE : Boolean.FALSE;
	}
}
