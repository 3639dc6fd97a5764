/*
 * Opens the web configuration window. The panel receives this frame in its constructor, and no
 * reference to it is kept here.
 */
package app.sales;

/**
 * Configuración de la web.
 */

public class WebConfigFrame extends BaseFrame {

// Constructor
//------------------------------------------------------------------------------

public WebConfigFrame(AppContext2 context) {

	super(context);
	setResizable(true);
	new WebConfigPanel(this);
}
}
