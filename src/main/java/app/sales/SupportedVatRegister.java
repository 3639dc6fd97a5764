/*
 * Window for the received-VAT register (IVASOP), plus two table definitions over that table. The
 * constructor hands the detail tab to a LinesController with its own action bar, then loads the
 * tab unfiltered and builds it. createSupportedVatDef lists invoices by key, registration date and
 * contact, adds the base class's VAT columns, and links to series and contact names.
 * createReceivedCustomsDef lists the customs (DUA) data in descending registration order and sets
 * a filter row on DUAFECHAREG.
 */
package app.sales;

import lib.util.XDate;

public class SupportedVatRegister extends VatRecordForm {
  TabPage detailPanel = new TabPage(this);
  RegisterFilterPanel filterPanel = new RegisterFilterPanel(this);

  public SupportedVatRegister(AppContext2 dc, AccountingParams s) {
    super(dc, s);
    // The controller is created after super so it can use this window and detailPanel, both
    // initialised by then.
    listModel = new LinesController(this, detailPanel);
    listModel.setActionBar(new ActionBar(dc));
    detailPanel.applyFilter((RecordFilter) null);
    detailPanel.buildPanel();
  }

  public static TableDefinition createSupportedVatDef(AppContext2 dc, AccountingParams s) {
    TableDefinition t = new TableDefinition(dc, "Registro de IVA soportado", "IVASOP", "ANYO,SERIE,NUMERO");
    t.addColumn("ANYO", "Año", 4, "ANYO,SERIE,NUMERO");
    t.addColumn("SERIE", "S", 2, "ANYO,SERIE,NUMERO");
    t.addColumn("NUMERO", "Nº", 6, "ANYO,SERIE,NUMERO");
    t.addColumn("FECHAREG", "Fecha", "SERIE,FECHAREG,ANYO,NUMERO");
    String k = "CONTIP,CONCOD,FECHAREG,ANYO,SERIE,NUMERO";
    t.addColumn("CONTIP", "T", 1, k);
    t.addColumn("CONCOD", "Cód.", s.getLevelLimit(), k);
    t.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
    t.addColumn("X.NOMBREF", "Sujeto pasivo", 30);
    // The flag passed is true when the company's VAT parameters say it is not fully deductible.
    addVatColumnsFrom(t, !s.getIvaParams().isFullyDeductible());
    t.addJoin("SERIE", "CODIGO", "IVASSOP S");
    // S.NOMBRE is loaded hidden only so the series link can carry the series name.
    t.addHiddenColumn("S.NOMBRE");
    t.addLink("SERIE,S.NOMBRE", "CODIGO,NOMBRE", dc.getTableDefinition("IVASSOP"), new Object[0]);
    t.addLink("CONTIP,CONCOD,X.NOMBREF", "TIPO,CODIGO,NOMBREF", dc.getTableDefinition("CONTACTOS"), new Object[0]);
    return t;
  }

  public static TableDefinition createReceivedCustomsDef(AppContext2 dc, AccountingParams s) {
    TableDefinition t = new TableDefinition(dc, "Registro de IVA soportado", "IVASOP", "ANYO,SERIE,NUMERO");
    // Newest customs registration comes first; ties fall back to the newest invoice key.
    String k = "DUAFECHAREG DESC,ANYO DESC,SERIE DESC,NUMERO DESC";
    t.addColumn("DUAFECHAREG", "Reg. DUA", k);
    t.addColumn("DUAFECHA", "Fecha DUA");
    t.addColumn("DUANUMERO", "Número DUA", 15);
    t.addHiddenColumn("CONTIP");
    t.addHiddenColumn("CONCOD");
    t.addJoin("CONTIP,CONCOD", "TIPO,CODIGO", "CONTACTOS X");
    t.addColumn("X.NOMBREF", "Sujeto", 20);
    t.addColumn("DOCUMENTO", "Documento", 10);
    t.addColumn("ANYO", "Año", 4, k);
    t.addColumn("SERIE", "S", 2, k);
    t.addColumn("NUMERO", "Nº", 6, k);
    // The filter row holds a single DUAFECHAREG value of 01-01-1900, applied through setFilter.
    DataRow r = new DataRow("DUAFECHAREG");
    r.set("DUAFECHAREG", new XDate("01-01-1900"));
    t.setFilter(r);
    return t;
  }
}
