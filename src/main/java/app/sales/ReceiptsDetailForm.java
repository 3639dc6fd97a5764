/*
 * Lists the receipts (COBROS) linked to the selected cheque through COBROSTAL, as a detail of the
 * owner's chequeView keyed by the cheque key plus COBRO. Delete, copy, search and print are
 * switched off. Each row joins its receipt and payment method.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

class ReceiptsDetailForm extends FormBase {
  final ChequeRegister owner;

  ReceiptsDetailForm(ChequeRegister owner) {
    super(owner, "COBROSTAL", null);
    this.owner = owner;

    DataRow row = getRow();
    row.addColumn("TIPO");
    row.addColumn("BANCO");
    row.addColumn("SERIE");
    row.addColumn("NUMERO");
    row.addColumn("COBRO");
    setKeyColumns("TIPO,BANCO,SERIE,NUMERO,COBRO");
    setMaster(owner.chequeView);
    setDeleteEnabled(false);
    setCopyEnabled(false);
    setSearchEnabled(false);
    setPrintEnabled(false);

    CobrosTable t = createTable(5);
    t.addJoin("COBRO", "CODIGO", "COBROS");
    t.addColumn("COBROS.FECHAVEN", "Vencimiento", "TIPO,BANCO,SERIE,NUMERO,COBRO");
    t.addColumn("COBROS.DOCUMENTO", "Documento", 20);
    t.addColumn("COBROS.FORMAPAGO", "", 2);
    t.addJoin("COBROS.FORMAPAGO", "CODIGO", "FORMASPAGO");
    t.addColumn("FORMASPAGO.NOMBRE", "Forma de pago", 30);
    t.addHiddenColumn("COBROS.IMPORTE");
    t.addHiddenColumn("COBROS.CAMBIO");
    // Unlike the payments detail, this value is negated. For example, 100.00 × 1.1234 rounds
    // half-up to 112.34 and is shown as -112.34, so receipts carry the opposite sign to payments.
    t.addComputedColumn("Importe", 9, 2, (Function<DataRow, Object>) (it) -> {
      BigDecimal f = it.getDecimal("COBROS.CAMBIO");
      return it.getDecimal("COBROS.IMPORTE").multiply(f).setScale(2, RoundingMode.HALF_UP).negate();
    });
  }
}
