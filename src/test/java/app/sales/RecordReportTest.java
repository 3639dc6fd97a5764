package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.XDriver;
import lib.util.XMap;

/**
 * GEST_INF_FICHAS_REPRESENTANTES as the representatives' record report calls it: a row per
 * representative of the range, with its contact data and zone head, followed by its client
 * commissions.
 */
class RecordReportTest {

    private static final String CONTACT_COLUMNS = "NOMBREF CHAR(40), NOMBREC CHAR(40), DOMICILIO CHAR(40), DOMICILIO2 CHAR(40),"
            + " CPOSTAL CHAR(8), POBLACION CHAR(40), PROVINCIA CHAR(40), PAIS CHAR(40), CODPAIS CHAR(2), DNICIF CHAR(20),"
            + " TELEFONO1 CHAR(20), TELEFONO2 CHAR(20), FAX CHAR(20), EMAIL CHAR(120), WEB CHAR(120), CONTACTO CHAR(40)";

    @Test
    void representativesComeWithTheirClientCommissions() throws Exception {
        XDriver.addProcedure("GEST_INF_FICHAS_REPRESENTANTES", CommissionReport2.class);
        try (Connection c = new EngineConnection(TestServer.url("FICHASREP"), "DBA", "SQL"); Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE CONTACTOS (TIPO CHAR(1) NOT NULL, CODIGO INTEGER NOT NULL, " + CONTACT_COLUMNS + ", PRIMARY KEY (TIPO,CODIGO))");
            st.executeUpdate("CREATE TABLE REPRESENTANTES (CODIGO INTEGER NOT NULL, COMISION DECIMAL(2), COMISIONJ DECIMAL(2), JEFEZONA INTEGER, PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE CLIENTES (CODIGO INTEGER NOT NULL, TIPO CHAR(1), PRIMARY KEY (CODIGO))");
            st.executeUpdate("CREATE TABLE REPCOMISIONES (REPRESENTANTE INTEGER NOT NULL, CLIENTE INTEGER NOT NULL, COMISION DECIMAL(2), PRIMARY KEY (REPRESENTANTE,CLIENTE))");
            st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,COMISION,COMISIONJ,JEFEZONA) VALUES (1,5,0,2)");
            st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,COMISION,COMISIONJ,JEFEZONA) VALUES (2,3,1,NULL)");
            st.executeUpdate("INSERT INTO REPRESENTANTES (CODIGO,COMISION,COMISIONJ,JEFEZONA) VALUES (3,4,0,NULL)");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',1,'Ana')");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',2,'Luis')");
            st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('R',3,'Eva')");
            for (int client : new int[] {10, 11}) {
                st.executeUpdate("INSERT INTO CLIENTES (CODIGO,TIPO) VALUES (" + client + ",'C')");
                st.executeUpdate("INSERT INTO CONTACTOS (TIPO,CODIGO,NOMBREF) VALUES ('C'," + client + ",'Cliente " + client + "')");
                st.executeUpdate("INSERT INTO REPCOMISIONES (REPRESENTANTE,CLIENTE,COMISION) VALUES (1," + client + "," + (client - 8) + ")");
            }
            XMap filters = new XMap();
            filters.put("COMISIONES", true);
            filters.put("INICIO", 1);
            filters.put("FIN", 2);
            List<String> rows = new ArrayList<>();
            try (PreparedStatement ps = c.prepareStatement("CALL GEST_INF_FICHAS_REPRESENTANTES (?)")) {
                ps.setObject(1, filters);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    Object commission = rs.getObject("COMISION_PORCENT");
                    rows.add(rs.getObject("CODIGO") + "," + trim(rs.getString("NOMBREF")) + "," + trim(rs.getString("JEFEZONA_NOM"))
                            + "," + rs.getObject("COMISION_CLIENTE") + "," + trim(rs.getString("COMISION_NOMBRE")) + ","
                            + (commission == null ? null : ((BigDecimal) commission).stripTrailingZeros().toPlainString()));
                }
            }
            assertEquals(List.of("1,Ana,Luis,null,null,null", "null,null,null,10,Cliente 10,2", "null,null,null,11,Cliente 11,3",
                    "2,Luis,null,null,null,null"), rows);
        }
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
