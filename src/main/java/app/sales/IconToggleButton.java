/*
 * A small, unfocusable toolbar button for a CobrosTable. It switches between its normal icon and
 * the disabled icon taken at construction. Its margins depend on the narrow or wide UI setting.
 */
package app.sales;

import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.border.EmptyBorder;

@SuppressWarnings("serial")
class IconToggleButton extends ToolButton2
{	private final Icon normalIcon, disabledIcon;
	/**
	 * Starts as true because the button is created with the normal icon; setEnabledIcon calls
	 * setIcon only when the state changes.
	 */
	private boolean normalShown=true;
	final CobrosTable owner;
	
	IconToggleButton(CobrosTable x, ImageIcon icon)
	{	super(icon);
		owner=x;
		normalIcon=icon;
		disabledIcon=getDisabledIcon();
		setFocusable(false);
		setBorder(new EmptyBorder(2,2,2,2));
		if (UiUtil.useNarrowMargins()) setMargin(new Insets(-1,-1,0,0));
		else if (UiUtil.useWideMargins()) setMargin(new Insets(0,-2,0,-2));
		else setMargin(new Insets(0,-1,0,-1));
	}
	
	// Muestra el icono normal o el deshabilitado, solo si cambia el estado
	final void setEnabledIcon(boolean newState)
	{	if (normalShown!=newState)
		{	normalShown=newState;
			setIcon(newState ? normalIcon : disabledIcon);
		}
	}
}
