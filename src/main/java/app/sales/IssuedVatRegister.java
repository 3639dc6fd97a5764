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
  static final class RecordForm extends BaseForm {
    final TextField year = new LookupField(4), series = new TextField(2), seriesName = new TextField(30),
        number = new LookupField(6), date = new DateField(), document = new TextField(20), contactCode,
        contactName = new TextField(40);
    final DecimalField exempt = new DecimalField(9, 2);
    final DecimalField[] bases = new DecimalField[6], rates = new DecimalField[6], amounts = new DecimalField[6];

    RecordForm(IssuedVatRegister owner) {
      super(owner, "IVAREP", "Registro de IVA repercutido");
      contactCode = new LookupField(owner.config.getLevelLimit());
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
      for (int i = 1; i <= 5; i++) {
        row.bind("IVABIM" + i, bases[i] = new DecimalField(9, 2));
        row.bind("IVAPOR" + i, rates[i] = new DecimalField(2, 2));
        row.bind("IVAIMP" + i, amounts[i] = new DecimalField(9, 2));
      }
      setKeyColumns("ANYO,SERIE,NUMERO");
      // The type of the series (TIPOFAC) tells whether the invoice rectifies others.
      DataRow s = new DataRow();
      s.bind("CODIGO", series);
      s.bind("NOMBRE", seriesName);
      s.bind("TIPOFAC", owner.typeHolder);
      addLookup("CODIGO", s, "IVASREP", "Serie");
      DataRow c = new DataRow();
      c.bind("TIPO", customer);
      c.bind("CODIGO", contactCode);
      c.bind("NOMBREF", contactName);
      addLookup("TIPO,CODIGO", c, "CONTACTOS", "Cliente");
      setFieldEnabled(seriesName, false);
      setFieldEnabled(contactName, false);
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
