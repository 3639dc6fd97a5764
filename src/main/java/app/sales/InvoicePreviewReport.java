/*
 * Report job for the pre-invoicing preview. It stores the management parameters each page reads,
 * opens a ContractPreviewFrame on itself, and creates a new InvoicePreviewPage for each
 * createPrintable call.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

public class InvoicePreviewReport extends ReportJob {

 public InvoicePreviewReport( AppContext2 context, ManagementParams params )
 {
  super( context, "Contratos - Informe previo de facturación" );
  this.params = params;
  new ContractPreviewFrame( this );
 }

 @Override
 public ReportSection2 createPrintable( Rectangle rect , Connection conn , DataRow row )
 {
  return new InvoicePreviewPage( this , rect , conn , row );
 }

 ManagementParams params;
};
