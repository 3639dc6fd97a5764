/*
 * Lists purchase delivery notes, filtered by date range, supplier, project, billing state and
 * supplier types. When lines are requested, each note's lines follow it in the output. execute
 * builds and runs the note query and, if needed, prepares a line query with three placeholders.
 * Each time nextRow emits a note, it binds that note's key to the line query and runs it. It also
 * stores the note's exchange rate, which the following line rows use to convert prices. Later
 * calls drain those lines before moving on to the next note.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class PurchaseNoteReader extends Procedure {

    private final SQLRow row= createRow(columnTypes);

    private static final SQLRowType columnTypes= new SQLRowType();
    static {
        columnTypes.add("PROVEEDOR",Types.INTEGER);
        columnTypes.add("P.NOMBRE",Types.CHAR);
        columnTypes.add("FECHA",Types.DATE);
        columnTypes.add("NUMERO",Types.CHAR);
        columnTypes.add("SITUACION",Types.CHAR);
        columnTypes.add("TOTALBARAN",Types.DECIMAL);
        columnTypes.add("FORMAPAGO",Types.CHAR);
        columnTypes.add("DTOCOM",Types.DECIMAL);
        columnTypes.add("DTOESP",Types.DECIMAL);
        columnTypes.add("DTOPPAG",Types.DECIMAL);
        columnTypes.add("TPORTES",Types.CHAR);
        columnTypes.add("PORTES",Types.DECIMAL);
        columnTypes.add("EMBALAJES",Types.DECIMAL);
        columnTypes.add("ARTICULO",Types.CHAR);
        columnTypes.add("A.NOMBRE",Types.CHAR);
        columnTypes.add("ARTSERIE",Types.CHAR);
        columnTypes.add("CADUCIDAD",Types.DATE);
        columnTypes.add("CAJAS",Types.INTEGER);
        columnTypes.add("UNIDADES",Types.DECIMAL);
        columnTypes.add("PRECIO",Types.DECIMAL);
        columnTypes.add("DESCUENTO",Types.DECIMAL);
        columnTypes.add("IMPORTE",Types.DECIMAL);
        columnTypes.add("OBSERV",Types.CHAR);
    }

    /**
     * notes is the header query; lines is null unless lines were requested, and it is rerun for
     * every note.
     */
    private SQLQuery notes, lines;
    private boolean showDetails;
    /**
     * Exchange rate of the note emitted last, applied to the prices of its lines.
     */
    private BigDecimal exchangeRate;
    /**
     * Default scale read from PARGEST, cached after the first lookup and not cleared by close.
     */
    private Integer scale;

    @Override
    public void execute(XArray params) {
        // Nine positional parameters; showLines and showDetails are unboxed and must not be null.
        // billed may be null, meaning no billing filter.
        Iterator it= params.iterator();
        XDate dateFrom= XDate.get(it.next());
        XDate dateTo= XDate.get(it.next());
        Integer provider= (Integer)it.next();
        Integer project= (Integer)it.next();
        Boolean billed= (Boolean)it.next();
        boolean showLines= (Boolean)it.next();
        showDetails= (Boolean)it.next();
        Boolean filterType= (Boolean)it.next();
        XArray filterArray= (XArray)it.next();
        assert !it.hasNext();

        close();

        StringBuilder sql= new StringBuilder();
        sql.append("SELECT PROVEEDOR,PX.NOMBREF,FECHA,NUMERO,");
        sql.append("FACFECHA,CAMBIO,TOTALBARAN");
        if (showDetails) {
            sql.append(",FORMASPAGO.NOMBRE,DTOCOM,DTOESP,DTOPPAG");
            sql.append(",TPORTES.NOMBRE,PORTES,EMBALAJES,OBSERV");
        }
        sql.append(" FROM COMALBARANES,PROVEEDORES P,CONTACTOS PX");
        if (showDetails) sql.append(",FORMASPAGO,TPORTES");
        if (filterArray!=null) sql.append(",TIPOS_COMPROBAR "+
            "('PROTIPOS','PROVEEDOR',PROVEEDOR,?,?)");
        sql.append(" WHERE PROVEEDOR=P.CODIGO");
        sql.append(" AND P.TIPO=PX.TIPO AND P.CODIGO=PX.CODIGO");
        if (showDetails) {
            sql.append(" AND FORMAPAGO=FORMASPAGO.CODIGO");
            sql.append(" AND TPORTES=TPORTES.CODIGO");
        }
        if (filterArray!=null) sql.append(" AND TIPOS_COMPROBAR");
        // Dates, and below them the project, are written into the SQL text as literals; only the
        // type filter uses placeholders.
        if (dateFrom!=null) sql.append(" AND FECHA>='"+dateFrom+"'");
        if (dateTo!=null) sql.append(" AND FECHA<='"+dateTo+"'");
        if (project!=null) sql.append(" AND PROYECTO="+project);
        // billed false keeps only notes whose FACFECHA is set.
        if (billed!=null && !billed) sql.append(" AND FACFECHA<>NULL");
        sql.append(" ORDER BY ");
        // Elegir un orden dependiendo de la criba que nos pidan.
        if (billed!=null && billed) {
            sql.append("FACFECHA,PROVEEDOR,FECHA,NUMERO INDEX FACFECHA=NULL");
            if (provider!=null) sql.append(',');
        } else {
            sql.append("PROVEEDOR,FECHA,NUMERO");
            if (provider!=null) sql.append(" INDEX ");
        }
        if (provider!=null) sql.append("PROVEEDOR="+provider);

        notes= createQuery(sql.toString());
        int index= 1;
        if (filterArray!=null) {
            notes.set(index++,filterType);
            notes.set(index++,filterArray);
        }
        notes.run();

        if (showLines) {
            sql.setLength(0);
            sql.append("SELECT ARTICULO,A.NOMBRE,NOMBRE,OBSERV,");
            sql.append("ARTSERIE,S.CADUCIDAD,UNIDADES,CAJAS,");
            sql.append("A.UNICAJA,A.ESCALAC,PRECIO,DESCUENTO ");
            sql.append("FROM COMALBLIN,ARTICULOS A,ARTSERIES S ");
            sql.append("WHERE ARTICULO=A.CODIGO ");
            sql.append("AND ARTICULO*=S.ARTICULO AND ARTSERIE*=S.SERIE ");
            sql.append("ORDER BY PROVEEDOR,FECHA,NUMERO,LINEA ");
            // The three placeholders are the note key, bound in nextRow from the note just
            // emitted.
            sql.append("INDEX PROVEEDOR=?,FECHA=?,NUMERO=?");

            lines= createQuery(sql.toString());
        }
    }

    /**
     * Uses the article's own scale when it has one. Otherwise it reads the general parameter once
     * and reuses it on later calls.
     */
    private int loadScale() throws SQLException {
        Integer localScale= lines.getInteger("A.ESCALAC");
        if (localScale!=null) return localScale;
        if (scale==null) {
            try (Statement st= createStatement()) {
                ResultSet rs= st.executeQuery("SELECT ESCALAC FROM PARGEST "+
                    "WHERE CODIGO=1");
                // The result of next is not checked, so PARGEST must contain a row with CODIGO 1.
                rs.next();
                scale= (Integer)rs.getObject("ESCALAC");
            }
        }
        return scale;
    }

    @Override
    public SQLRow nextRow() throws SQLException {
        // Clears the shared row first, so line rows carry no note columns and note rows carry no
        // line columns.
        row.setNulls();
        // Pending lines of the current note take priority. Only when they run out does the next
        // note header come out.
        if (lines!=null && lines.hasNext()) {
            String article= lines.getString("ARTICULO");
            row.set("ARTICULO",article);
            // A line with no article code takes its name from the line's own NOMBRE.
            if (article==null) row.set("A.NOMBRE",lines,"NOMBRE");
            else row.set("A.NOMBRE",lines);
            BigDecimal units= lines.getBigDecimal("UNIDADES");
            BigDecimal unitsPerBox= lines.getBigDecimal("A.UNICAJA");
            int boxes= lines.getInt("CAJAS");
            BigDecimal price= lines.getBigDecimal("PRECIO");
            BigDecimal discount= lines.getBigDecimal("DESCUENTO");
            // Precio con el cambio del albarán aplicado.
            price= AmountMath.scaleByFactor(price,exchangeRate,loadScale());
            BigDecimal netAmount= AmountMath.applyDiscount(units,price,discount);

            row.set("ARTSERIE",lines);
            row.set("CADUCIDAD",lines,"S.CADUCIDAD");
            // Boxes are derived from units and units per box, with the stored box count also
            // passed in.
            row.set("CAJAS",BoxCalculator.computeBoxes(units,unitsPerBox,boxes));
            row.set("UNIDADES",units);
            row.set("PRECIO",price);
            row.set("DESCUENTO",discount);
            row.set("IMPORTE",netAmount);
            row.set("OBSERV",lines);
            lines.next();
            return row;
        } else if (notes.hasNext()) {
            exchangeRate= notes.getBigDecimal("CAMBIO");
            BigDecimal totalOriginal= notes.getBigDecimal("TOTALBARAN");
            // Conversión con el cambio, y redondeo a 2 decimales.
            BigDecimal total= totalOriginal.multiply(exchangeRate).
                setScale(2,RoundingMode.HALF_UP);

            row.set("PROVEEDOR",notes);
            row.set("P.NOMBRE",notes,"PX.NOMBREF");
            row.set("FECHA",notes);
            row.set("NUMERO",notes);
            row.set("TOTALBARAN",total);
            if (notes.get("FACFECHA")==null)
                row.set("SITUACION","Pendiente");
            else
                row.set("SITUACION","Facturado");
            if (showDetails) {
                row.set("FORMAPAGO",notes,"FORMASPAGO.NOMBRE");
                row.set("DTOCOM",notes);
                row.set("DTOESP",notes);
                row.set("DTOPPAG",notes);
                row.set("TPORTES",notes,"TPORTES.NOMBRE");
                row.set("PORTES",notes);
                row.set("EMBALAJES",notes);
                row.set("OBSERV",notes);
            }

            // Binds the current note's key before notes.next moves on; the next nextRow call then
            // starts returning these lines.
            if (lines!=null) {
                int index= 1;
                lines.set(index++,notes.get("PROVEEDOR"));
                lines.set(index++,notes.get("FECHA"));
                lines.set(index++,notes.get("NUMERO"));
                lines.run();
            }
            notes.next();
            return row;
        } else return null;
    }

    @Override
    public void close() {
        closeQuietly(notes);
        notes= null;
        closeQuietly(lines);
        lines= null;
    }
}
