/*
 * Exports pending order lines as rows. The constructor writes the header, and each nextRow writes
 * one line with its outstanding units. When VALORAR is set, price, discount and amount are added.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;

class PendingOrdersRows extends RowReader {
  
  private boolean valuate;
  private SQLQuery rows;

  final PendingOrdersReport owner;

  PendingOrdersRows(PendingOrdersReport owner, lib.io.OutputChannel streamWriter, 
          Connection connection, DataRow params) 
          throws IOException {
    super(streamWriter);
    this.owner = owner;
    valuate = params.getBoolean("VALORAR");
    rows = owner.buildQuery(connection, params);
    addCell("Artículo");
    addCell("Descripción");
    addCell("Número");
    addCell("Fecha pedido");
    addCell(owner.partyLabel);
    addCell("Nombre " + owner.partyLabel.toLowerCase());
    addCell("Fecha servicio");
    addCell("Unidades");
    if (valuate) {
      addCell("Precio");
      addCell("% Descuento");
      addCell("Importe");
    }
    endRow();
  }
  
  @Override public boolean nextRow() throws IOException {
    if (!rows.hasNext()) {
      return false;
    }
    
    // Pending units are ordered units minus served and cancelled units, e.g. 10 − (3 + 2) = 5.
    BigDecimal units = rows.getBigDecimal("UNIDADES").subtract(
        rows.getBigDecimal("UNISERVIDO").add(rows.getBigDecimal("UNIANULADO")));
 
    addCell(rows.get("ARTICULO"));
    addCell(rows.get("A.NOMBRE"));
    addCell(rows.get("NUMERO"));
    addCell(rows.get("P.FPEDIDO"));
    addCell(rows.get("X.CODIGO"));
    addCell(rows.get("X.NOMBREF"));
    addCell(owner.getServiceDate(rows));
    addCell(units);
    if (valuate) {
      BigDecimal price    = rows.getBigDecimal("PRECIO");
      BigDecimal exchange = rows.getBigDecimal("P.CAMBIO");
      BigDecimal discount = rows.getBigDecimal("DESCUENTO");
      // The price is converted with the order's exchange rate and rounded half-up to 4 decimals,
      // e.g. 2.5 × 1.08333 = 2.708325 → 2.7083. The Precio cell shows this converted price.
      BigDecimal netPrice = price.multiply(exchange).setScale(4, 
          RoundingMode.HALF_UP);
      // AmountMath.applyDiscount computes the amount from the pending units, the converted price
      // and the discount.
      BigDecimal amount   = AmountMath.applyDiscount(units, netPrice, discount);
      addCell(netPrice);
      addCell(discount);
      addCell(amount);
    }

    endRow();
    rows.next();
    return true;
  }
  
}
