/*
 * Runs the VENFACTURAS_XML procedure, backed by InvoiceLineLoader, on a database built by hand:
 * the main database gets only a company table, and the year database gets just the tables and
 * columns listed here. One invoice 2026-A-1 of customer 4 is stored with a 5 % commercial
 * discount, one delivery note 7 with one article line, and its VAT record. The procedure is called
 * with the invoice key, and the XML it returns in FACTURA is searched for the customer's tax id,
 * the note, the line and the amounts.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;

/**
 * VENFACTURAS_XML as the invoice window calls it: the electronic invoice of a sales invoice, with
 * the lines of its delivery notes, its general discount and the taxes of its VAT record.
 */
class InvoiceXmlTest {

    @Test
    void theInvoiceXmlHasTheNoteLinesTheDiscountAndTheTaxes() throws Exception {
        // The procedure name is bound to its class before any connection calls it.
        XDriver.addProcedure("VENFACTURAS_XML", InvoiceLineLoader.class);
        try (Connection main = new EngineConnection(TestServer.url("FACXML"), "DBA", "SQL"); Statement st = main.createStatement()) {
            st.executeUpdate("CREATE TABLE EMPRESAS (CODIGO INTEGER NOT NULL, NOMBRE CHAR(40), DNICIF CHAR(20), DOMICILIO CHAR(40),"
                    + " CPOSTAL CHAR(8), POBLACION CHAR(40), PROVINCIA CHAR(40), PRIMARY KEY (CODIGO))");
            // NOMBRE and DNICIF are the only company columns given.
            st.executeUpdate("INSERT INTO EMPRESAS (CODIGO,NOMBRE,DNICIF) VALUES (1,'Ferretería','B12345678')");
        }
        StringBuilder vat = new StringBuilder();
        // Appends five groups of columns IVAPORi, IVABIMi, IVAIMPi, RECPORi and RECIMPi for i from
        // 1 to 5, all DECIMAL(2). Each group starts with a comma, so the whole string drops into
        // the CREATE TABLE right after BASEEX.
        for (int i = 1; i <= 5; i++)
            vat.append(", IVAPOR").append(i).append(" DECIMAL(2), IVABIM").append(i).append(" DECIMAL(2), IVAIMP").append(i)
                    .append(" DECIMAL(2), RECPOR").append(i).append(" DECIMAL(2), RECIMP").append(i).append(" DECIMAL(2)");
        try (Connection c = new EngineConnection(TestServer.url("FACXML_2026_1"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE IVAREP (ANYO INTEGER NOT NULL, SERIE CHAR(10) NOT NULL, NUMERO INTEGER NOT NULL, FECHAREG DATE,"
                    + " CONCOD INTEGER, GASTOSF DECIMAL(2), BASEEX DECIMAL(2)" + vat + ", PRIMARY KEY (ANYO,SERIE,NUMERO))");
            st.executeUpdate("CREATE TABLE IVASREP (CODIGO CHAR(10) NOT NULL, FORMATO INTEGER, PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, FORVENFAC INTEGER, PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, NOMBREF CHAR(40), DNICIF CHAR(20), DOMICILIO CHAR(40),"
                    + " CPOSTAL CHAR(8), POBLACION CHAR(40), PROVINCIA CHAR(40), CODPAIS CHAR(2), PRIMARY KEY (TIPO,CODIGO))");
            st.executeUpdate("CREATE TABLE VENFACTURAS (ANYO INTEGER NOT NULL, SERIE CHAR(10) NOT NULL, NUMERO INTEGER NOT NULL, DTOCOM DECIMAL(2),"
                    + " DTOESP DECIMAL(2), DTOPPAG DECIMAL(2), OBSERV CHAR(120), PORTES DECIMAL(2), EMBALAJES DECIMAL(2), IVAPORTES INTEGER,"
                    + " IVAEMBAL INTEGER, BRUTOX DECIMAL(2), BRUTO1 DECIMAL(2), BRUTO2 DECIMAL(2), BRUTO3 DECIMAL(2), BRUTO4 DECIMAL(2),"
                    + " BRUTO5 DECIMAL(2), PRIMARY KEY (ANYO,SERIE,NUMERO))");
            st.executeUpdate("CREATE TABLE FORVENFAC (CODIGO INTEGER NOT NULL, ARTIDIOMA CHAR(2), ENVASES CHAR(20), XENVASES BIT, PRIMARY KEY (CODIGO))");
            // The index leads with the invoice key, so notes can be looked up by the invoice they
            // belong to; TRABAJOS below is indexed the same way but gets no rows.
            st.executeUpdate("CREATE TABLE VENALBARANES (ANYO INTEGER NOT NULL, SERIE CHAR(10) NOT NULL, NUMERO INTEGER NOT NULL, FECHA DATE,"
                    + " PROYECTO INTEGER, REFERENCIA CHAR(30), FACANYO INTEGER, FACSERIE CHAR(10), FACNUMERO INTEGER, PRIMARY KEY (ANYO,SERIE,NUMERO),"
                    + " INDEX (FACANYO,FACSERIE,FACNUMERO,ANYO,SERIE,NUMERO))");
            st.executeUpdate("CREATE TABLE VENALBLIN (ANYO INTEGER NOT NULL, SERIE CHAR(10) NOT NULL, NUMERO INTEGER NOT NULL, LINEA INTEGER NOT NULL,"
                    + " ARTICULO CHAR(20), NOMBRE CHAR(40), OBSERV CHAR(120), UNIDADES DECIMAL(3), PRECIO DECIMAL(4), DESCUENTO DECIMAL(2),"
                    + " TIPOIVA INTEGER, TIPOLIN CHAR(1), PRIMARY KEY (ANYO,SERIE,NUMERO,LINEA))");
            st.executeUpdate("CREATE TABLE ARTICULOS (CODIGO CHAR(20) NOT NULL, NOMBRE CHAR(40), DESCRIP CHAR(120), ENVASES BIT, COSTEBRUTO DECIMAL(2), PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE TRABAJOS (ANYO INTEGER NOT NULL, DEPARTAMENTO CHAR(10) NOT NULL, NUMERO INTEGER NOT NULL, FECHA DATE,"
                    + " PROYECTO INTEGER, REFERENCIA CHAR(30), IMPORTEFAC DECIMAL(2), IVAFIJO INTEGER, DESCRIP CHAR(120), FACANYO INTEGER,"
                    + " FACSERIE CHAR(10), FACNUMERO INTEGER, PRIMARY KEY (ANYO,DEPARTAMENTO,NUMERO), INDEX (FACANYO,FACSERIE,FACNUMERO,ANYO,DEPARTAMENTO,NUMERO))");
            // CONCOD 4 ties the record to customer 4, whose contact supplies the expected tax id
            // B87654321. A base of 17.10 at 21 % gives 3.59 of VAT (3.591 rounded), and 17.10 +
            // 3.59 is the expected InvoiceTotal 20.69.
            st.executeUpdate("INSERT INTO IVAREP (ANYO,SERIE,NUMERO,FECHAREG,CONCOD,GASTOSF,BASEEX,IVAPOR1,IVABIM1,IVAIMP1,RECPOR1,RECIMP1)"
                    + " VALUES (2026,'A',1,'2026-03-20',4,0,0,21,17.10,3.59,0,0)");
            st.executeUpdate("INSERT INTO IVASREP (CODIGO,FORMATO) VALUES ('A',1)");
            st.executeUpdate("INSERT INTO CLIENTES (CODIGO,FORVENFAC) VALUES (4,1)");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF,DNICIF) VALUES ('C',4,'Obras Norte','B87654321')");
            // DTOCOM is 5: BRUTO1 18 less 5 % is 17.10, the expected TotalGrossAmountBeforeTaxes,
            // and the DiscountReason checked is "Descuento comercial".
            st.executeUpdate("INSERT INTO VENFACTURAS (ANYO,SERIE,NUMERO,DTOCOM,DTOESP,DTOPPAG,PORTES,EMBALAJES,BRUTOX,BRUTO1,BRUTO2,BRUTO3,BRUTO4,BRUTO5)"
                    + " VALUES (2026,'A',1,5,0,0,0,0,0,18,0,0,0,0)");
            st.executeUpdate("INSERT INTO FORVENFAC (CODIGO,ENVASES,XENVASES) VALUES (1,'Envases',FALSE)");
            // Note 7 carries the invoice's key in its FAC columns, and its year, series and number
            // make the expected DeliveryNoteNumber 2026-A.7.
            st.executeUpdate("INSERT INTO VENALBARANES (ANYO,SERIE,NUMERO,FECHA,REFERENCIA,FACANYO,FACSERIE,FACNUMERO) VALUES (2026,'A',7,'2026-03-18','OBRA 12',2026,'A',1)");
            st.executeUpdate("INSERT INTO ARTICULOS (CODIGO,NOMBRE,ENVASES,COSTEBRUTO) VALUES ('TORN','Tornillo',FALSE,1)");
            // 10 units at 2 are 20, and the line's 10 % discount leaves 18.00, the expected
            // GrossAmount and the invoice's BRUTO1. The line has no NOMBRE, so the expected
            // description Tornillo can only come from the article's name.
            st.executeUpdate("INSERT INTO VENALBLIN (ANYO,SERIE,NUMERO,LINEA,ARTICULO,UNIDADES,PRECIO,DESCUENTO,TIPOIVA,TIPOLIN) VALUES (2026,'A',7,1,'TORN',10,2,10,1,'N')");

            String xml;
            // The first three parameters are the invoice's year, series and number, and the last
            // two are passed as null.
            try (PreparedStatement ps = c.prepareStatement("CALL VENFACTURAS_XML (?,?,?,?,?)")) {
                ps.setObject(1, 2026);
                ps.setObject(2, "A");
                ps.setObject(3, 1);
                ps.setObject(4, null);
                ps.setObject(5, null);
                ResultSet rs = ps.executeQuery();
                // The first row is read without checking what next returns.
                rs.next();
                assertEquals(null, rs.getString("ERRORES"));
                // FACTURA comes back as bytes and is decoded as UTF-8.
                xml = new String(rs.getBytes("FACTURA"), StandardCharsets.UTF_8);
            }
            // Each fragment is checked on its own, with the whole XML in the failure message.
            for (String part : new String[] {"<TaxIdentificationNumber>B87654321</TaxIdentificationNumber>",
                    "<DeliveryNoteNumber>2026-A.7</DeliveryNoteNumber>", "<ItemDescription>Tornillo</ItemDescription>",
                    "<GrossAmount>18.00</GrossAmount>", "<DiscountReason>Descuento comercial</DiscountReason>",
                    "<TotalGrossAmountBeforeTaxes>17.10</TotalGrossAmountBeforeTaxes>", "<InvoiceTotal>20.69</InvoiceTotal>"})
                assertTrue(xml.contains(part), part + " en " + xml);
        }
    }
}
