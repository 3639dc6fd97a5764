/*
 * Key listener that passes only the Enter key on to the owning ArticlePriceReader's submit and
 * ignores every other key.
 */
package app.sales;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EnterKeyListener extends KeyAdapter
{	final ArticlePriceReader owner;

	EnterKeyListener(ArticlePriceReader owner)
	{	this.owner=owner;
	}

	@Override
	public void keyPressed(KeyEvent event)
	{	if (event.getKeyCode()==KeyEvent.VK_ENTER)
		{	owner.submit();
		}
	}
}
