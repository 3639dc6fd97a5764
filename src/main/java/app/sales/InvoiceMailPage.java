package app.sales;

import lib.util.Reflection;
import lib.util.XMap;

public class InvoiceMailPage
	extends FormDialog {

  /** The form of this page */
  private InvoiceMailForm facturasPage;
  private Class panelClass;

  public InvoiceMailPage (AppContext2 conn){
  	
  	// Defaults the report panel to InvoiceReport3.
  	this(conn, InvoiceReport3.class);
  }
  
  /**
   * Create a new <code>InvoiceMailPage</code> instance.
   * @param conn application context
   * @param panelClass class of the report panel
   */
  public InvoiceMailPage (AppContext2 conn, Class panelClass) {

		super (conn, "Ventas - Facturas - Envío de e-mail");
		this.panelClass = panelClass;
		this.addField ("Cliente");
		this.addField ("Facturación");
  }

  /**
   * Creates the report panel
   * @return the report panel
   */
  @Override  // FormDialog
  protected ReportTemplate createPanel () {

		try {
			// panelClass needs a constructor taking no arguments and must produce a
			// ReportTemplate; any failure is rethrown unchecked.
			return (ReportTemplate) Reflection.newInstance(panelClass, new Object[0]);
		}
		catch (Exception x) { throw lib.util.Errors.unchecked(x); }
  }
  
  /**
   * Creates the form
   * @return the form
   */
  @Override  // FormDialog
	protected EmailForm createForm () {

		facturasPage = new InvoiceMailForm (this);
		return facturasPage;
  }

  /**
   * Creates a map
   * @return a map
   */
  @Override  // FormDialog
  protected XMap createMap () {

    // No valuation entry for invoices; NUMCOPIAS is always 0.
    XMap x = new XMap ();
    // facturasPage is set only by createForm, so this must run after it.
    DataRow q = facturasPage.getDataRow ();
    x.put ("ANYO", q.getValue ("ANYO"));
    x.put ("SERIE", q.getValue ("SERIE"));
    x.put ("NUMERO", q.getValue ("NUMERO"));
    x.put ("FORMATO", q.getValue ("FORMATO"));
    x.put ("NUMCOPIAS", 0);
    return x;
  }
}
