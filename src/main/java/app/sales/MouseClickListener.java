/*
 * Mouse listener that calls the owning ArticlePriceReader's submit on every click, whatever the
 * button or click count.
 */
package app.sales;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseClickListener extends MouseAdapter
{	final ArticlePriceReader owner;

	MouseClickListener(ArticlePriceReader owner)
	{	this.owner=owner;
	}

	@Override
	public void mouseClicked(MouseEvent event)
	{	owner.submit();
	}
}
