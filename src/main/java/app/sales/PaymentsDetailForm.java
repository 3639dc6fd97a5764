/*
 * Lists the payments (PAGOS) linked to the selected cheque through PAGOSTAL, as a detail of the
 * owner's chequeView keyed by the cheque key plus PAGO. Delete, copy, search and print are
 * switched off. Each row joins its payment and payment method and shows the amount in converted
 * form.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.function.Function;

class PaymentsDetailForm extends FormBase {
  final ChequeRegister owner;

  PaymentsDetailForm(ChequeRegister owner) {
    super(owner, "PAGOSTAL", null);
    this.owner = owner;

    DataRow row = getRow();
    row.addColumn("TIPO");
    row.addColumn("BANCO");
    row.addColumn("SERIE");
    row.addColumn("NUMERO");
    row.addColumn("PAGO");
    setKeyColumns("TIPO,BANCO,SERIE,NUMERO,PAGO");
    setMaster(owner.chequeView);
    setDeleteEnabled(false);
    setCopyEnabled(false);
    setSearchEnabled(false);
    setPrintEnabled(false);

    CobrosTable t = createTable(5);
    t.addJoin("PAGO", "CODIGO", "PAGOS");
    t.addColumn("PAGOS.FECHAVEN", "Vencimiento", "TIPO,BANCO,SERIE,NUMERO,PAGO");
    t.addColumn("PAGOS.DOCUMENTO", "Documento", 20);
    t.addColumn("PAGOS.FORMAPAGO", "", 2);
    t.addJoin("PAGOS.FORMAPAGO", "CODIGO", "FORMASPAGO");
    t.addColumn("FORMASPAGO.NOMBRE", "Forma de pago", 30);
    // IMPORTE and CAMBIO are loaded hidden only to feed the computed Importe column.
    t.addHiddenColumn("PAGOS.IMPORTE");
    t.addHiddenColumn("PAGOS.CAMBIO");
    // Multiplies the amount by the exchange factor and rounds half-up to 2 decimals; for example,
    // 100.00 × 1.1234 gives 112.34.
    t.addComputedColumn("Importe", 9, 2, (Function<DataRow, Object>) (it) -> {
      BigDecimal f = it.getDecimal("PAGOS.CAMBIO");
      return it.getDecimal("PAGOS.IMPORTE").multiply(f).setScale(2, RoundingMode.HALF_UP);
    });
  }
}
