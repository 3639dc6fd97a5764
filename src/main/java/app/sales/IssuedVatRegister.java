package app.sales;

import java.awt.BorderLayout;

import javax.swing.JComponent;

import lib.util.ConstantValue;

/**
 * Registro de IVA repercutido (IVAREP), the counterpart of SupportedVatRegister: the record of an
 * issued invoice (editForm), its lines (InvoiceLineForm) and the invoices that it rectifies
 * (RectifiedInvoiceForm, for a series of rectifying invoices).
 */
public class IssuedVatRegister extends VatRecordForm {
  final RecordForm editForm;
  final InvoiceLineForm lineForm;
  final RectifiedInvoiceForm rectifiedForm;

  public IssuedVatRegister(AppContext2 dc, AccountingParams s) {
    super(dc, s);
    editForm = new RecordForm(this);
    lineForm = new InvoiceLineForm(this);
    rectifiedForm = new RectifiedInvoiceForm(this);
    statusCombo.addTab("Registro", editForm.buildPanel());
    statusCombo.addTab("Importes", lineForm.buildPanel());
    statusCombo.addTab("Facturas rectificadas", rectifiedForm.buildPanel());
    getContentPane().add(statusCombo, BorderLayout.CENTER);
  }

  /** The record of the invoice: its key, its customer (contactCode), its date and its VAT brackets. */
  static final class RecordForm extends BaseEditForm {
    final TextField year = vatRecord.yearField, series = vatRecord.seriesField, seriesName = new TextField(30),
        number = vatRecord.numberField, date = new DateField(), document = new TextField(20), contactCode,
        contactName = new TextField(40);
    final DecimalField exempt = new DecimalField(9, 2);
    final DecimalField[] bases = new DecimalField[6], rates = new DecimalField[6], amounts = new DecimalField[6];
    private final lib.util.ValueHolder notSent = new lib.util.ValueHolder();

    private final IssuedVatRegister owner;

    RecordForm(IssuedVatRegister owner) {
      super(owner, "IVAREP", "Registro de IVA repercutido", "COBROS", "COBRO", "cobros", "COBROSIVA",
          new LookupField(owner.config.getLevelLimit()), null, null);
      this.owner = owner;
      contactCode = (TextField) contactField;
      DataRow row = getRow();
      row.bind("ANYO", year);
      row.bind("SERIE", series);
      row.bind("NUMERO", number);
      row.bind("FECHAREG", date);
      row.bind("DOCUMENTO", document);
      ConstantValue customer = new ConstantValue("C");
      row.bind("CONTIP", customer);
      row.bind("CONCOD", contactCode);
      row.bind("BASEEX", exempt);
      // The exempt base and the brackets start at 0, as an invoice's record holds them (its other amounts default in the schema).
      setDefault(exempt, Amounts.ZERO);
      for (int i = 1; i <= 5; i++) {
        row.bind("IVABIM" + i, bases[i] = new DecimalField(9, 2));
        row.bind("IVAPOR" + i, rates[i] = new DecimalField(2, 2));
        row.bind("IVAIMP" + i, amounts[i] = new DecimalField(9, 2));
        for (DecimalField f : new DecimalField[] { bases[i], rates[i], amounts[i] }) setDefault(f, Amounts.ZERO);
      }
      row.addColumn("FECHAOPE");
      row.addColumn("CAMBIO");
      row.addColumn("TRIBPDTENV");
      // A record typed here is in the accounting currency.
      setDefault("CAMBIO", Amounts.ONE);
      setKeyColumns("ANYO,SERIE,NUMERO");
      // The type of the series (TIPOFAC) tells whether the invoice rectifies others.
      DataRow s = new DataRow();
      s.bind("CODIGO", series);
      s.bind("NOMBRE", seriesName);
      s.bind("TIPOFAC", owner.typeHolder);
      s.bind("TRIBSIFEX", notSent);
      addLookup("CODIGO", s, "IVASREP", "Serie");
      DataRow c = new DataRow();
      c.bind("TIPO", customer);
      c.bind("CODIGO", contactCode);
      c.bind("NOMBREF", contactName);
      addLookup("TIPO,CODIGO", c, "CONTACTOS", "Cliente");
      setFieldEnabled(seriesName, false);
      setFieldEnabled(contactName, false);
    }

    /**
     * A record without an operation date was made on its date (FECHAOPE, as an imported invoice
     * without one); a new one is pending for the tax sends when the company sends its records
     * (TRIBCONFIG) and its series is not left out of them (TRIBSIFEX), as VatRecord decides.
     */
    @Override
    public void beforeSave() {
      if (getRow().getValue("FECHAOPE") == null) getRow().set("FECHAOPE", date.getObject());
      if (isNewRecord())
        getRow().set("TRIBPDTENV", owner.config.getIvaParams().hasTaxConfig() && !Boolean.TRUE.equals(notSent.getObject()));
    }

    /**
     * The Print command (INF_IVAREPPRN): the invoice of the record read, with its total (the bases
     * with their VAT and surcharge, the exempt base and the supplies, less the withholding), in the
     * format and copies that VatReportPrinter asks for.
     */
    @Override
    public void print() throws ValidationException, java.io.EOFException, java.io.FileNotFoundException,
        java.io.InterruptedIOException, java.net.SocketException, java.sql.SQLException {
      if (isNewRecord()) return;
      DataRow record;
      try (java.sql.PreparedStatement ps = getConnection().prepareStatement("SELECT * FROM IVAREP WHERE ANYO=? AND SERIE=? AND NUMERO=?")) {
        for (int i = 0; i < 3; i++) ps.setObject(i + 1, getOriginalKey()[i]);
        try (java.sql.ResultSet rs = ps.executeQuery()) {
          if (!rs.next()) return;
          String[] names = new String[rs.getMetaData().getColumnCount()];
          for (int i = 0; i < names.length; i++) names[i] = rs.getMetaData().getColumnLabel(i + 1);
          record = new DataRow(names);
          for (int i = 0; i < names.length; i++) record.set(names[i], rs.getObject(i + 1));
        }
      }
      java.util.List<String> added = new java.util.ArrayList<>(java.util.List.of("BASEEX", "SUPLIDOS"));
      for (int i = 1; i <= 5; i++) added.addAll(java.util.List.of("IVABIM" + i, "IVAIMP" + i, "RECIMP" + i));
      java.math.BigDecimal total = java.math.BigDecimal.ZERO;
      for (String column : added)
        if (record.getDecimal(column) != null) total = total.add(record.getDecimal(column));
      if (record.getDecimal("IMPRET") != null) total = total.subtract(record.getDecimal("IMPRET"));
      new VatReportPrinter(getContext(), owner.config).printInvoices(record, total, false);
    }

    /** The Menu command: a record of a deferred series ("D") is finished (DeferredVatDialog, IVA_DIFERIDO). */
    @Override
    public void showMenu() {
      if (isNewRecord() || !"D".equals(owner.getType())) return;
      PopupMenu menu = new PopupMenu(getFrame(), getTitle() + " - Menú");
      menu.addItem("Finalizar IVA diferido");
      if (menu.choose() != null) new DeferredVatDialog(this).open();
    }

    JComponent buildPanel() {
      FormPanel p = new FormPanel();
      p.setBorder(new PanelBorder());
      p.addRow("Año:", year);
      p.addRow("Serie:", series, seriesName);
      p.addRow("Número:", number);
      p.addRow("Fecha:", date);
      p.addRow("Documento:", document);
      p.addRow("Cliente:", contactCode, contactName);
      p.addGap(4);
      p.addRow("Exento:", exempt);
      for (int i = 1; i <= 5; i++)
        p.addRow("Base " + i + ":", bases[i], rates[i], amounts[i]);
      return p;
    }
  }
}
