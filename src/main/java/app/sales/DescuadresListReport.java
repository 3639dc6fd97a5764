/*
 * Report job titled "Listado de descuadres" whose printable section is a DescuadresReport built
 * from the page frame and connection, ignoring the params row.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Informe de descuadres.
 */

public class DescuadresListReport extends ReportJob
 {

 public DescuadresListReport( AppContext2 parent )
  { super (parent, "Listado de descuadres");
  }

 
 @Override
 public ReportSection2 createPrintable( Rectangle pageFrame, Connection connection, DataRow params )
  { return new DescuadresReport( this, pageFrame, connection );
  }

 }
