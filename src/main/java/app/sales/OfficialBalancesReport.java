/*
 * Report job titled "Balances oficiales" that keeps the accounting session, creates a
 * BalanceDialog with itself as owner, and supplies a BalanceReport named after its owner.
 */
package app.sales;

/**
 * <b>Informe de balances oficiales</b>.
 */

public class OfficialBalancesReport extends ReportJob
 { AccountingParams session;


 public OfficialBalancesReport
  ( AppContext2 parent, AccountingParams session )
  { super (parent, "Balances oficiales");
    this.session = session;
    new BalanceDialog(this);
  }


 @Override
 public ReportTemplate createDocument()
  { ReportTemplate doc = new BalanceReport();
    doc.setSheetName(getOwnerName());
    return doc;
  }

 }
