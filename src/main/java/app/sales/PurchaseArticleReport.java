/*
 * Stored-procedure report running INF_COMPRAS_ARTICULOS, with its stored options kept under
 * INFCOMART.
 */
package app.sales;

public class PurchaseArticleReport extends StoredProcedureReport {
 public PurchaseArticleReport( AppContext2 context, ManagementParams mp )
 {
  super( context, mp, "compras", "INF_COMPRAS_ARTICULOS" );
  new StoredOptions( this, "INFCOMART" );
 }
};
