/*
 * Writes a sales delivery note through the DocumentWriter hooks. initialize prepares a header
 * editor and a line editor that are reused across notes. writeHeader inserts one header row and,
 * when a freight amount is given, an extra shipping line. writeLine inserts one line per product.
 * writeHeader also looks up the warehouse that every later line of the same note is stamped with,
 * and lines read their NUMERO from the inserted header row, so writeHeader must run before
 * writeLine. close releases the prepared warehouse query and both editors.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public class DeliveryNoteWriter extends DocumentWriter
{
    /**
     * Header editor; its current row is also what each line's NUMERO is set from, which links the
     * lines to the note just inserted.
     */
    private DeliveryNoteEditor deliveryNoteHeader;
    private QuoteLine deliveryNoteLines;
    /**
     * Prepared lazily by queryWarehouse and reused across notes; close nulls it so the next lookup
     * prepares it again.
     */
    private PreparedStatement warehouseQuery;
    /**
     * Set once per note by writeHeader and read by every writeLine of that note.
     */
    private Integer warehouse;

    @Override
    protected void initialize(XArray params) throws SQLException
    {
        super.initialize(params);
        // The editors are created and attached only on the first call and kept afterwards; later
        // calls only reset their state.
        if (deliveryNoteHeader == null)
        {
            deliveryNoteHeader = new DeliveryNoteEditor();
            deliveryNoteHeader.attach(this);
        }
        if (deliveryNoteLines == null)
        {
            deliveryNoteLines = new QuoteLine();
            deliveryNoteLines.attach(this);
        }
        deliveryNoteHeader.clear();
        deliveryNoteLines.defineTable();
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
        // Looked up before the header insert so that the shipping line below and all product lines
        // share the same warehouse.
        warehouse = queryWarehouse();

        deliveryNoteHeader.clear();
        SQLRow hrow = deliveryNoteHeader.getRow();
        hrow.set("ANYO", year);
        hrow.set("SERIE", series);
        // NUMERO is left null here; lines read it from this same row after insert, so the insert
        // must come first.
        hrow.setNull("NUMERO");
        hrow.set("CLIENTE", customer.get("CODIGO"));
        hrow.set("FECHA", date);
        hrow.set("REFERENCIA", reference);
        hrow.set("FORMAPAGO", plazosPago);
        hrow.set("DTOCOM", customer.get("DTOCOM"));
        hrow.set("DTOESP", customer.get("DTOESP"));
        hrow.set("DTOPPAG", customer.get("DTOPPAG"));
        hrow.set("CAMBIO", exchangeRate);
        // Totals, freight and packaging start at zero; the freight amount is not stored on the
        // header but written as a line below.
        hrow.set("TOTALBARAN", Amounts.ZERO);
        hrow.set("TPORTES", customer.get("TPORTES"));
        hrow.set("PORTES", Amounts.ZERO);
        hrow.set("EMBALAJES", Amounts.ZERO);
        hrow.set("NOFACTURAR", false);
        hrow.set("ATRANSPORTE", atransporte);
        hrow.set("BULTOS", 0);
        hrow.set("PESO", Amounts.ZERO);
        hrow.set("REPRESENTANTE", customer.get("REPRESENTANTE"));
        hrow.set("COMISION", customer.get("COMISION"));
        hrow.set("JEFEZONA", customer.get("JEFEZONA"));
        hrow.set("COMISIONJ", customer.get("COMISIONJ"));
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
        deliveryNoteHeader.insert();

        // A null or zero freight amount adds no line. For example, portes 12.50 gives one line of
        // 1 unit priced 12.50, with the tax type of shippingItem.
        if (portes != null && portes.signum() != 0)
        {
            deliveryNoteLines.defineTable();
            SQLRow lrow = deliveryNoteLines.getRow();
            lrow.set("ANYO", year);
            lrow.set("SERIE", series);
            // The header row itself is passed, so the value is taken from the row just inserted.
            lrow.set("NUMERO", hrow);
            lrow.setNull("LINEA");
            lrow.set("CLIENTE", customer.get("CODIGO"));
            lrow.set("FECHA", date);
            lrow.setNull("ARTICULO");
            lrow.set("NOMBRE", "Gastos de envío");
            lrow.set("ALMACEN", warehouse);
            lrow.set("UNIDADES", Amounts.ONE);
            lrow.set("CAJAS", 0);
            lrow.set("PRECIO", portes);
            lrow.set("DESCUENTO", Amounts.ZERO);
            lrow.set("DTO1", Amounts.ZERO);
            lrow.set("DTO2", Amounts.ZERO);
            lrow.set("DTO3", Amounts.ZERO);
            lrow.set("TIPOIVA", taxType(shippingItem));
            lrow.set("UNISERVIDO", Amounts.ZERO);
            lrow.set("UNIANULADO", Amounts.ZERO);
            lrow.set("TIPOLIN", "N");
            deliveryNoteLines.insert();
        }
    }

    @Override
    protected void writeLine(SQLRow product,
            BigDecimal quantity, BigDecimal price) throws SQLException
    {
        deliveryNoteLines.defineTable();
        SQLRow lrow = deliveryNoteLines.getRow();
        lrow.set("ANYO", year);
        lrow.set("SERIE", series);
        lrow.set("NUMERO", deliveryNoteHeader.getRow());
        lrow.setNull("LINEA");
        lrow.set("CLIENTE", customer.get("CODIGO"));
        lrow.set("FECHA", date);

        String artcode = product.getString("CODIGO");
        // A product row without CODIGO becomes a free-text line: ARTICULO stays null and NOMBRE
        // and OBSERV are taken from the product row. With a code, only ARTICULO is stored.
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
        // Uses the warehouse found in writeHeader, so writeLine must follow it for the same note.
        lrow.set("ALMACEN", warehouse);
        lrow.set("UNIDADES", quantity);
        lrow.set("CAJAS", 0);
        lrow.set("PRECIO", price);
        lrow.set("DESCUENTO", Amounts.ZERO);
        lrow.set("DTO1", Amounts.ZERO);
        lrow.set("DTO2", Amounts.ZERO);
        lrow.set("DTO3", Amounts.ZERO);
        lrow.set("TIPOIVA", taxType(product));
        lrow.set("TIPOLIN", "N");
        deliveryNoteLines.insert();
    }

    // warehouse of the series, falling back to the default sales warehouse
    private Integer queryWarehouse() throws SQLException
    {
        // Joins the series with the PARVENTAS row whose CODIGO is 1, yielding both the series
        // warehouse and the general one in a single row.
        if (warehouseQuery == null)
            warehouseQuery = prepare("SELECT ALMACEN,P.ALMACEN FROM VENSERIES,PARVENTAS P "
                        + "WHERE CODIGO=? AND 1=P.CODIGO");
        warehouseQuery.setObject(1, series);
        ResultSet rs = warehouseQuery.executeQuery();
        rs.next();
        Integer warehouse = (Integer) rs.getObject("ALMACEN");
        // A null series warehouse falls back to the parameter row's value. For example, ALMACEN
        // null and P.ALMACEN 3 gives 3.
        if (warehouse == null)
            warehouse = (Integer) rs.getObject("P.ALMACEN");
        return warehouse;
    }

    @Override
    public void close()
    {
        super.close();
        closeQuietly(warehouseQuery);
        warehouseQuery = null;
        closeQuietly(deliveryNoteHeader);
        closeQuietly(deliveryNoteLines);
    }
}
