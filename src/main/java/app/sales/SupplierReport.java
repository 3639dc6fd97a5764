/*
 * Entity report over PROVEEDORES built on EntityReportApp, with its stored options kept under
 * INFCOMPRO.
 */
package app.sales;

/**
 * Supplier Report
 *
 */
public class SupplierReport extends EntityReportApp {
 public SupplierReport( AppContext2 context, ManagementParams mp )
 {
  super( context, mp, "PROVEEDORES" );
  new StoredOptions( this, "INFCOMPRO" );
 }
};
