package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

/**
 * Writes the order list as rows of values: first a row of column titles, then one row per order,
 * or one per article line when lines are broken down.
 */
class OrderListRows extends RowReader {

    private boolean detailed,
                    breakdown,
                    articleSerie;

    private SQLQuery query;
    private Object   year,
                     series,
                     number,
                     orderDate,
                     serviceDate,
                     partyCode,
                     partyName,
                     reference,
                     totalGross,
                     totalPending,
                     paymentForm,
                     discountCommercial,
                     discountSpecial,
                     discountPrompt,
                     carriageType,
                     representative,
                     commission,
                     shipName,
                     shipTradeName,
                     shipAddress,
                     shipAddress2,
                     shipPostalCode,
                     shipCity,
                     shipProvince,
                     shipCountry;

    final OrderListingReport report;

    /**
     * Column titles follow the same order and the same flags as the values in fetchRow, so a
     * column change must be made in both places. Breakdown is on when either DESGLPDT or DESGLSER
     * is set.
     */
    OrderListRows(OrderListingReport pb, lib.io.Output writer, Connection connection, DataRow params) throws IOException {
        super(writer);
        this.report = pb;
        this.detailed = params.getBoolean("DETALLAR");
        this.breakdown =params.getBoolean("DESGLPDT") || params.getBoolean("DESGLSER");
        this.articleSerie = params.getBoolean("ARTSERIE");
        this.query = pb.runQuery(connection,params);
        addValue("Año");
        addValue("Serie");
        addValue("Número");
        addValue("Fecha");
        addValue("Fecha servicio");
        addValue("Código "+pb.partnerLabel.toLowerCase());
        addValue("Nombre "+pb.partnerLabel.toLowerCase());
        addValue("Referencia");
        addValue("Total bruto");
        addValue("Total pendiente");
        if(this.detailed) {
            addValue("Forma pago");
            addValue("Dto. com.");
            addValue("Dto. esp.");
            addValue("Dto. p. pag.");
            addValue("Tipo portes");
            // Representative and commission columns exist only for VENPEDIDOS, and the supplier
            // reference below only for COMPEDIDOS.
            if(pb.ordersTable.equals("VENPEDIDOS")) {
                addValue("Representante");
                addValue("Comision");
            }
            addValue("Envio - nombre fiscal");
            addValue("Envio - nombre comercial");
            addValue("Envio - domicilio");
            addValue("Envio - domicilio 2");
            addValue("Envio - código postal");
            addValue("Envio - población");
            addValue("Envio - provincia");
            addValue("Envio - país");
        }
        if(this.breakdown) {
            addValue("Código artículo");
            addValue("Nombre artículo");
            if(this.articleSerie) addValue("Serie artículo");
            if(pb.ordersTable.equals("COMPEDIDOS"))
                addValue("Referencia proveedor");
            addValue("Precio");
            addValue("Descuento");
            addValue("Unidades");
            addValue("Importe");
            addValue("Unidades pdtes.");
            addValue("Importe pdte.");
        }
        endRow();
    }


    @Override
    public boolean fetchRow() throws IOException {

        if(!this.query.hasNext()) return false;

        Object yearValue =
            this.query.get("ANYO");

        // Las filas de cabecera traen ANYO; las de línea lo traen nulo
        // y repiten los datos de la última cabecera leída
        if(yearValue != null) {

            // Header values are cached in fields so each following article line can repeat them.
            this.year = yearValue;
            this.series = this.query.get("SERIE");
            this.number = this.query.get("NUMERO");
            this.orderDate = this.query.get("FPEDIDO");
            this.serviceDate = this.query.get("FSERVICIO");
            this.partyCode = this.query.get(this.report.partnerField);
            this.partyName = this.query.get("S.NOMBRE");
            this.reference = this.query.get("REFERENCIA");
            this.totalGross = this.query.get("TOTPEDIDO");
            this.totalPending = this.query.get("PENDIENTE");

            // Without the detailed flag these fields stay null and are never written.
            if(this.detailed) {
                this.paymentForm = this.query.get("FORMAPAGO");
                this.discountCommercial = this.query.get("DTOCOM");
                this.discountSpecial = this.query.get("DTOESP");
                this.discountPrompt = this.query.get("DTOPPAG");
                this.carriageType = this.query.get("TPORTES");
                if(this.report.ordersTable.equals("VENPEDIDOS")) {
                    this.representative = this.query.get("REPRESENTANTE");
                    this.commission = this.query.get("COMISION");
                }
                this.shipName = this.query.get("ENOMBREF");
                this.shipTradeName = this.query.get("ENOMBREC");
                this.shipAddress = this.query.get("EDOMICILIO");
                this.shipAddress2 = this.query.get("EDOMICILIO2");
                this.shipPostalCode = this.query.get("ECPOSTAL");
                this.shipCity = this.query.get("EPOBLACION");
                this.shipProvince = this.query.get("EPROVINCIA");
                this.shipCountry = this.query.get("EPAIS");
            }
            // Moves past the header so the check below sees the row after it.
            this.query.next();
        }

        addValue(this.year);
        addValue(this.series);
        addValue(this.number);
        addValue(this.orderDate);
        addValue(this.serviceDate);
        addValue(this.partyCode);
        addValue(this.partyName);
        addValue(this.reference);
        addValue(this.totalGross);
        addValue(this.totalPending);
        if(this.detailed) {
            addValue(this.paymentForm);
            addValue(this.discountCommercial);
            addValue(this.discountSpecial);
            addValue(this.discountPrompt);
            addValue(this.carriageType);
            if(this.report.ordersTable.equals("VENPEDIDOS")) {
                addValue(this.representative);
                addValue(this.commission);
            }
            addValue(this.shipName);
            addValue(this.shipTradeName);
            addValue(this.shipAddress);
            addValue(this.shipAddress2);
            addValue(this.shipPostalCode);
            addValue(this.shipCity);
            addValue(this.shipProvince);
            addValue(this.shipCountry);
        }

        // A null ANYO here means the cursor is on an article line. It is written on the same row
        // as the cached header, so an order's first line shares the header's row. An order with no
        // lines gets a header-only row.
        if(this.breakdown && (this.query.get("ANYO") == null)) {
            addValue(this.query.get("ARTICULO"));
            addValue(this.query.get("A.NOMBRE"));
            if(this.articleSerie) addValue(this.query.get("ARTSERIE"));
            if(this.report.ordersTable.equals("COMPEDIDOS"))
                addValue(this.query.get("P.REFERENCIA"));
            addValue(this.query.get("PRECIO"));
            addValue(this.query.get("DESCUENTO"));
            addValue(this.query.get("UNIDADES"));
            addValue(this.query.get("IMPORTE"));
            addValue(this.query.get("PDTUNI"));
            addValue(this.query.get("PDTIMP"));
            // Each call consumes at most one header and one article line.
            this.query.next();
        }

        endRow();
        return true;
    }

}
