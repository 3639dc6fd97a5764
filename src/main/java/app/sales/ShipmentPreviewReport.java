/*
 * Report job for a contracts preview titled in its constructor. It keeps the accounting parameters
 * for its pages and builds a new ShipmentPreviewPage for each createPrintable call.
 */
package app.sales;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Generar parte previo.
 *
 */
public class ShipmentPreviewReport extends ReportJob {

 public ShipmentPreviewReport( AppContext2 context, AccountingParams parameters )
 {
  super( context, "Contratos - Informe previo de generación de partes" );
  this.parameters = parameters;
 }

 @Override
 public ReportSection2 createPrintable( Rectangle rect , Connection conn , DataRow w )
 {
  return new ShipmentPreviewPage( this , rect , conn , w );
 }

 AccountingParams parameters;
};
