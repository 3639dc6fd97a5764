/*
 * Writes a sales order through the DocumentWriter hooks against VENPEDIDOS and VENPEDLIN.
 * initialize creates a header helper and a line helper once, then reopens them on those tables.
 * writeHeader saves one header row with every total zeroed, plus an optional shipping line.
 * writeLine adds one line per product. Every line insert is followed by updateTotals. Lines take
 * their NUMERO from the saved header row, so writeHeader must precede writeLine.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.SQLException;

import lib.util.XArray;

public class OrderWriter extends DocumentWriter
{
    private OrderLineManager orderHeader;
    private LineEditor orderLines;

    @Override
    protected void initialize(XArray params) throws SQLException
    {
        super.initialize(params);
        // Helpers are created and attached only on first use; each initialize then reopens them on
        // the order tables.
        if (orderHeader == null)
        {
            orderHeader = new OrderLineManager();
            orderHeader.attach(this);
        }
        if (orderLines == null)
        {
            orderLines = new LineEditor();
            orderLines.attach(this);
        }
        orderHeader.loadHeaders("VENPEDIDOS");
        orderLines.open("VENPEDLIN");
    }

    @Override
    protected void writeHeader(Integer plazosPago,
			Integer atransporte, BigDecimal portes, 
            String recipientName, String recipientCompany,
            String recipientAddress, String recipientAddress2,
            String recipientPostalCode, String recipientCity,
            String recipientProvince, String recipientCountry,
            String recipientPhone, String recipientEmail)
        throws SQLException
    {
        // Reloads the header helper for VENPEDIDOS before each new order, as initialize does.
        orderHeader.loadHeaders("VENPEDIDOS");
        SQLRow hrow = orderHeader.getRow();
        hrow.set("ANYO", year);
        hrow.set("SERIE", series);
        // NUMERO is left null; lines read it from this row after save, so save must come first.
        hrow.setNull("NUMERO");
        // A new order starts unserved, with its order, pending, served and cancelled totals all at
        // zero.
        hrow.set("SERVIDO", false);
        hrow.set("CLIENTE", customer.get("CODIGO"));
        hrow.set("FPEDIDO", date);
        hrow.set("REPRESENTANTE", customer.get("REPRESENTANTE"));
        hrow.set("COMISION", customer.get("COMISION"));
        hrow.set("JEFEZONA", customer.get("JEFEZONA"));
        hrow.set("COMISIONJ", customer.get("COMISIONJ"));
        hrow.set("REFERENCIA", reference);
        hrow.set("FORMAPAGO", plazosPago);
        hrow.set("DTOCOM", customer.get("DTOCOM"));
        hrow.set("DTOESP", customer.get("DTOESP"));
        hrow.set("DTOPPAG", customer.get("DTOPPAG"));
        hrow.set("TPORTES", customer.get("TPORTES"));
        hrow.set("PORTES", Amounts.ZERO);
        hrow.set("EMBALAJES", Amounts.ZERO);
        hrow.set("CAMBIO", exchangeRate);
        hrow.set("TOTPEDIDO", Amounts.ZERO);
        hrow.set("TOTPENDIENTE", Amounts.ZERO);
        hrow.set("TOTSERVIDO", Amounts.ZERO);
        hrow.set("TOTANULADO", Amounts.ZERO);
        hrow.set("ENOMBREF", recipientName);
        hrow.set("ENOMBREC", recipientCompany);
        hrow.set("EDOMICILIO", recipientAddress);
        hrow.set("EDOMICILIO2", recipientAddress2);
        hrow.set("ECPOSTAL", recipientPostalCode);
        hrow.set("EPOBLACION", recipientCity);
        hrow.set("EPROVINCIA", recipientProvince);
        hrow.set("EPAIS", recipientCountry);
        hrow.set("ETELEFONO", recipientPhone);
        hrow.set("EEMAIL", recipientEmail);
        orderHeader.save();

        // Freight becomes its own line only when non-null and nonzero, while the header's PORTES
        // stays zero. For example, portes 8 gives one unit at price 8 with the tax type of
        // shippingItem.
        if (portes != null && portes.signum() != 0)
        {
            // Reopened before each line is filled, as in writeLine.
            orderLines.open("VENPEDLIN");
            SQLRow lrow = orderLines.getRow();
            lrow.set("ANYO", year);
            lrow.set("SERIE", series);
            lrow.set("NUMERO", hrow);
            lrow.setNull("LINEA");
            lrow.setNull("ARTICULO");
            lrow.set("NOMBRE", "Gastos de envío");
            lrow.set("UNIDADES", Amounts.ONE);
            lrow.set("PRECIO", portes);
            lrow.set("DESCUENTO", Amounts.ZERO);
            lrow.set("DTO1", Amounts.ZERO);
            lrow.set("DTO2", Amounts.ZERO);
            lrow.set("DTO3", Amounts.ZERO);
            lrow.set("TIPOIVA", taxType(shippingItem));
            lrow.set("UNISERVIDO", Amounts.ZERO);
            lrow.set("UNIANULADO", Amounts.ZERO);
            orderLines.insert();
            // Run after each line insert, both here and in writeLine.
            orderLines.updateTotals();
        }
    }

    @Override
    protected void writeLine(SQLRow product,
            BigDecimal quantity, BigDecimal price) throws SQLException
    {
        orderLines.open("VENPEDLIN");
        SQLRow lrow = orderLines.getRow();
        lrow.set("ANYO", year);
        lrow.set("SERIE", series);
        lrow.set("NUMERO", orderHeader.getRow());
        lrow.setNull("LINEA");

        // A product row without CODIGO becomes a free-text line: NOMBRE and OBSERV come from the
        // product row and ARTICULO stays null.
        String artcode = product.getString("CODIGO");
        if (artcode == null)
        {
            lrow.setNull("ARTICULO");
            lrow.set("NOMBRE", product);
            lrow.set("OBSERV", product);
        }
        else
        {
            lrow.set("ARTICULO", artcode);
            lrow.setNull("NOMBRE");
            lrow.setNull("OBSERV");
        }
        lrow.set("UNIDADES", quantity);
        lrow.set("PRECIO", price);
        lrow.set("DESCUENTO", Amounts.ZERO);
        lrow.set("DTO1", Amounts.ZERO);
        lrow.set("DTO2", Amounts.ZERO);
        lrow.set("DTO3", Amounts.ZERO);
        lrow.set("TIPOIVA", taxType(product));
        // Served and cancelled units start at zero. Unlike delivery note lines, these lines carry
        // no CLIENTE, FECHA, ALMACEN or CAJAS.
        lrow.set("UNISERVIDO", Amounts.ZERO);
        lrow.set("UNIANULADO", Amounts.ZERO);
        orderLines.insert();
        orderLines.updateTotals();
    }

    @Override
    public void close()
    {
        super.close();
        closeQuietly(orderHeader);
        closeQuietly(orderLines);
    }
}
