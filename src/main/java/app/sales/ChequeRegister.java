/*
 * Builds the window for the cheque and promissory-note register, along with the table definition
 * behind it. The constructor creates a cheque form and two detail forms, one for payments and one
 * for receipts. It then builds the cheque panel and loads it with no filter. createChequeDef
 * describes the TALONARIO table, keyed by type, bank, series and number, and shows the bank and
 * the taxpayer through contact joins.
 */
package app.sales;

import java.util.function.Function;

public class ChequeRegister extends BaseFrame {
  AccountingParams company;
  ChequeForm chequeView;
  PaymentsDetailForm paymentsDetail;
  ReceiptsDetailForm receiptsDetail;

  public ChequeRegister(AppContext2 dc, AccountingParams s) {
    super(dc);
    setResizable(true);
    company = s;
    // chequeView must be assigned before the detail forms are built, because their constructors
    // call setMaster(owner.chequeView).
    chequeView = new ChequeForm(this);
    paymentsDetail = new PaymentsDetailForm(this);
    receiptsDetail = new ReceiptsDetailForm(this);
    chequeView.buildPanel();
    chequeView.applyFilter((RecordFilter) null);
  }

  public static TableDefinition createChequeDef(AppContext2 dc, AccountingParams s) {
    String k = "TIPO,BANCO,SERIE,NUMERO";
    TableDefinition t = new TableDefinition(dc, "Cheques y pagarés", "TALONARIO", k);
    t.addColumn("TIPO", "T", 1, k);
    t.addColumn("BANCO", "", s.getLevelLimit(), k);
    t.addJoin("BANCO", "CODIGO", "BANCOS B");
    t.addHiddenColumn("B.TIPO");
    // The bank's name needs a second hop: the bank row's TIPO together with BANCO locates contact
    // X, whose NOMBREF is the displayed name.
    t.addJoin("B.TIPO,BANCO", "TIPO,CODIGO", "CONTACTOS X");
    t.addColumn("X.NOMBREF", "Banco", 8);
    t.addColumn("SERIE", "Serie", 4, k);
    t.addColumn("NUMERO", "Número", 8, k);
    t.addColumn("CONTIP", "", 1, "CONTIP,CONCOD,FECHAVEN DESC,TIPO,BANCO,SERIE,NUMERO");
    t.addColumn("CONCOD", "", s.getLevelLimit(), "CONTIP,CONCOD,FECHAVEN DESC,TIPO,BANCO,SERIE,NUMERO");
    t.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS S");
    t.addColumn("S.NOMBREF", "Sujeto pasivo", 15);
    t.addColumn("FECHAVEN", "Vencimiento", "FECHAVEN DESC,TIPO,BANCO,SERIE,NUMERO");
    t.addDecimalColumn("IMPORTE", "Importe", 9, 2);
    t.addHiddenColumn("FCARGO");
    // C is the negation of FCARGO, which is why FCARGO is loaded as a hidden column.
    t.addComputedColumn("C", (Function<DataRow, Object>) it -> !it.getBoolean("FCARGO"));
    t.addLink("B.TIPO,BANCO,X.NOMBREF", "TIPO,CODIGO,NOMBREF", dc.getTableDefinition("BANCOS"), new Object[0]);
    t.addLink("CONTIP,CONCOD,S.NOMBREF", "TIPO,CODIGO,NOMBREF", dc.getTableDefinition("CONTACTOS"), new Object[0]);
    return t;
  }
}
