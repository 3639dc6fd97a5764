/*
 * Writes the order listing as a flat table for streamed output. The constructor writes the title
 * row, whose optional column groups depend on the detail, breakdown and article series options and
 * on whether the orders table is the sales or purchases one. nextRow must emit cells in exactly
 * the same order. The query interleaves order rows, which carry a year, with article line rows,
 * which do not. Order values are cached in fields so that each article line repeats the values of
 * its order.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.io.IOException;
import java.sql.Connection;

class OrderListRows extends RowReader {

    /**
     * Fixed at construction. Both the header row and every data row test these flags, so their
     * column sets stay aligned.
     */
    private boolean detailed,
                    breakdown,
                    articleSerie;

    private SQLQuery query;
    /**
     * Values of the last order row read; they stay unchanged while that order's article lines are
     * written.
     */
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

    OrderListRows(OrderListingReport pb, lib.io.OutputChannel writer, Connection connection, DataRow params) throws IOException {
        super(writer);
        this.report = pb;
        this.detailed = params.getBoolean("DETALLAR");
        this.breakdown =params.getBoolean("DESGLPDT") || params.getBoolean("DESGLSER");
        this.articleSerie = params.getBoolean("ARTSERIE");
        this.query = pb.runQuery(connection,params);
        addCell("Año");
        addCell("Serie");
        addCell("Número");
        addCell("Fecha");
        addCell("Fecha servicio");
        addCell("Código "+pb.partnerLabel.toLowerCase());
        addCell("Nombre "+pb.partnerLabel.toLowerCase());
        addCell("Referencia");
        addCell("Total bruto");
        addCell("Total pendiente");
        // Detail columns. Representative and commission exist only for the sales orders table; the
        // shipping columns exist for both tables.
        if(this.detailed) {
            addCell("Forma pago");
            addCell("Dto. com.");
            addCell("Dto. esp.");
            addCell("Dto. p. pag.");
            addCell("Tipo portes");
            if(pb.ordersTable.equals("VENPEDIDOS")) {
                addCell("Representante");
                addCell("Comision");
            }
            addCell("Envio - nombre fiscal");
            addCell("Envio - nombre comercial");
            addCell("Envio - domicilio");
            addCell("Envio - domicilio 2");
            addCell("Envio - código postal");
            addCell("Envio - población");
            addCell("Envio - provincia");
            addCell("Envio - país");
        }
        if(this.breakdown) {
            addCell("Código artículo");
            addCell("Nombre artículo");
            if(this.articleSerie) addCell("Serie artículo");
            // The supplier reference column exists only for the purchases orders table, and
            // nextRow applies the same test.
            if(pb.ordersTable.equals("COMPEDIDOS"))
                addCell("Referencia proveedor");
            addCell("Precio");
            addCell("Descuento");
            addCell("Unidades");
            addCell("Importe");
            addCell("Unidades pdtes.");
            addCell("Importe pdte.");
        }
        endRow();
    }


    @Override
    public boolean nextRow() throws IOException {

        if(!this.query.hasNext()) return false;

        Object yearValue =
            this.query.get("ANYO");

        // Las filas de cabecera traen ANYO; las de línea lo traen nulo
        // y repiten los datos de la última cabecera leída
        if(yearValue != null) {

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

            // Detail values are fetched only when their columns exist; otherwise the fields stay
            // null and are never written.
            if(this.detailed) {
                this.paymentForm = this.query.get("FORMAPAGO");
                this.discountCommercial = this.query.get("DTOCOM");
                this.discountSpecial = this.query.get("DTOESP");
                this.discountPrompt = this.query.get("DTOPPAG");
                this.carriageType = this.query.get("TPORTES");
                // Read only for the sales orders table, matching the header row.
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
            // The cursor moves past the order row here, so the check below looks at the row that
            // follows. When that row is an article line, the order and the article go into one
            // output row.
            this.query.next();
        }

        addCell(this.year);
        addCell(this.series);
        addCell(this.number);
        addCell(this.orderDate);
        addCell(this.serviceDate);
        addCell(this.partyCode);
        addCell(this.partyName);
        addCell(this.reference);
        addCell(this.totalGross);
        addCell(this.totalPending);
        if(this.detailed) {
            addCell(this.paymentForm);
            addCell(this.discountCommercial);
            addCell(this.discountSpecial);
            addCell(this.discountPrompt);
            addCell(this.carriageType);
            if(this.report.ordersTable.equals("VENPEDIDOS")) {
                addCell(this.representative);
                addCell(this.commission);
            }
            addCell(this.shipName);
            addCell(this.shipTradeName);
            addCell(this.shipAddress);
            addCell(this.shipAddress2);
            addCell(this.shipPostalCode);
            addCell(this.shipCity);
            addCell(this.shipProvince);
            addCell(this.shipCountry);
        }

        // Example: an order with lines A1 and A2 gives two output rows, order plus A1 and then
        // order plus A2. An order without lines gives one row with no article cells.
        if(this.breakdown && (this.query.get("ANYO") == null)) {
            addCell(this.query.get("ARTICULO"));
            addCell(this.query.get("A.NOMBRE"));
            if(this.articleSerie) addCell(this.query.get("ARTSERIE"));
            if(this.report.ordersTable.equals("COMPEDIDOS"))
                addCell(this.query.get("P.REFERENCIA"));
            addCell(this.query.get("PRECIO"));
            addCell(this.query.get("DESCUENTO"));
            addCell(this.query.get("UNIDADES"));
            addCell(this.query.get("IMPORTE"));
            addCell(this.query.get("PDTUNI"));
            addCell(this.query.get("PDTIMP"));
            this.query.next();
        }

        endRow();
        return true;
    }

}
