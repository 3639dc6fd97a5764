/*
 * Produces rows of sales contracts for a row-by-row consumer, optionally followed by each
 * contract's lines. execute reads a fixed-order parameter list, closes any earlier cursors, then
 * builds and runs the contract query. When lines are requested, it also creates a line query keyed
 * by contract. nextRow takes rows from the line cursor while it has any, and otherwise reads the
 * next contract, which reruns the line query for that contract's CODIGO. Both kinds of row are
 * written into one shared SQLRow laid out by columnTypes and cleared on each call, so columns that
 * do not belong to a row's kind come out null.
 */
package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLQuery;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Iterator;

import lib.util.XArray;
import lib.util.XDate;

public class ContractRows extends Procedure
{
    /**
     * contractLines stays null unless lines were requested. Its being non-null is what makes
     * readContractRow and nextRow handle lines.
     */
    private SQLQuery contracts, contractLines;
    /**
     * Every nextRow call returns this same instance, so a caller must read its values before
     * asking for the next row. columnTypes is usable here because the static block fills it when
     * the class is initialised, before any instance exists.
     */
    private final SQLRow contractRow = createRow(columnTypes);

    private static final SQLRowType columnTypes = new SQLRowType();
    static
    {
        columnTypes.add("CLIENTE", Types.INTEGER);
        columnTypes.add("NOMBRE", Types.CHAR);
        columnTypes.add("CONTRATO", Types.INTEGER);
        columnTypes.add("REFERENCIA", Types.CHAR);
        columnTypes.add("FECHAINI", Types.DATE);
        columnTypes.add("FECHABAJ", Types.DATE);
        columnTypes.add("FACHASTA", Types.DATE);
        columnTypes.add("PERIODO", Types.CHAR);
        columnTypes.add("IMPORTE", Types.DECIMAL);
        columnTypes.add("FECHAFIRMA", Types.DATE);
        columnTypes.add("PROYECTO", Types.INTEGER);
        columnTypes.add("VENSERIE", Types.CHAR);
        columnTypes.add("FORMAPAGO", Types.INTEGER);
        columnTypes.add("DTOCOM", Types.DECIMAL);
        columnTypes.add("DTOESP", Types.DECIMAL);
        columnTypes.add("DTOPPAG", Types.DECIMAL);
        columnTypes.add("CFACTURAR", Types.INTEGER);
        columnTypes.add("F.NOMBRE", Types.CHAR);
        columnTypes.add("REPRESENTANTE", Types.INTEGER);
        columnTypes.add("R.NOMBRE", Types.CHAR);
        columnTypes.add("COMISION", Types.DECIMAL);
        columnTypes.add("OBSERV", Types.CHAR);
        columnTypes.add("DESCRIP", Types.CHAR);
        columnTypes.add("ARTICULO", Types.CHAR);
        columnTypes.add("UNIDADES", Types.DECIMAL);
        columnTypes.add("PRECIO", Types.DECIMAL);
        columnTypes.add("ANUAL", Types.CHAR);
        columnTypes.add("DESCUENTO", Types.DECIMAL);
    }

    @Override
    public void execute(XArray p) {
        // Parameters are positional and are cast to these exact types in this order: the
        // FINALIZADO index value, the key column, series, client, billing client, representative,
        // project, two FECHAINI bounds, two FECHABAJ bounds, the include-lines flag, the
        // type-check flag and the type list.
        Iterator<Object> it = p.iterator();
        boolean fin = (Boolean) it.next();
        String key = (String) it.next();
        String serie = (String) it.next();
        Integer cliente = (Integer) it.next();
        Integer cfacturar = (Integer) it.next();
        Integer representante = (Integer) it.next();
        Integer proyecto = (Integer) it.next();
        XDate fecha1 = XDate.get(it.next());
        XDate fecha2 = XDate.get(it.next());
        XDate fechaBaj1 = XDate.get(it.next());
        XDate fechaBaj2 = XDate.get(it.next());
        boolean incluirLineas = (Boolean) it.next();
        Boolean checkTipos = (Boolean) it.next();
        XArray tipos = (XArray) it.next();
        assert !it.hasNext();
        
        close();
        queryContracts(fin, key, serie, cliente, cfacturar, representante, proyecto, fecha1, fecha2, fechaBaj1, fechaBaj2, checkTipos, tipos);
        if (incluirLineas)
            loadLines();
    }

    private void queryContracts(boolean fin, String key, String serie, Integer cliente, Integer cfacturar, Integer representante, Integer proyecto, XDate fecha1, XDate fecha2, XDate fechaBaj1, XDate fechaBaj2, Boolean checkTipos, XArray tipos) {
        // The TIPOS_COMPROBAR join is added only when no single client is requested and a type
        // list is given. Its two placeholders are the only ones in the query, hence positions 1
        // and 2 below.
        boolean comprobarTipos = cliente == null && tipos != null;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT CLIENTE,X.NOMBREF,CODIGO,REFERENCIA,FECHAINI,");
        sb.append("FECHABAJ,NOFACTURAR,PERIODO,ANTICIPADO,FECHAFIRMA,");
        sb.append("PROYECTO,VENSERIE,FORMAPAGO,DTOCOM,DTOESP,DTOPPAG,");
        sb.append("CFACTURAR,F.NOMBREF,REPRESENTANTE,R.NOMBREF,");
        sb.append("COMISION,OBSERV,DESCRIP,C.FACHASTA,C.TOTAL ");
        sb.append("FROM CONTRATOS,CONTACTOS X,CONTACTOS F,CONTACTOS R,");
        sb.append("CONTRATOS_CALCULAR (CODIGO) C");
        if(comprobarTipos)
            sb.append(",TIPOS_COMPROBAR ('CLITIPOS','CLIENTE',CLIENTE,?,?)");
        sb.append(" WHERE 'C'=X.TIPO AND CLIENTE=X.CODIGO");
        // The *= conditions are outer joins, so contracts without a matching billing or
        // representative contact are still returned.
        sb.append(" AND 'C'*=F.TIPO AND CFACTURAR*=F.CODIGO");
	sb.append(" AND 'R'*=R.TIPO AND REPRESENTANTE*=R.CODIGO ");
        if (comprobarTipos)
            sb.append("AND TIPOS_COMPROBAR ");
        if (serie != null)
            sb.append("AND VENSERIE='" + serie.replace("'", "''") + "' ");
        // The filter on the column named by key is left out of WHERE and is applied in the INDEX
        // clause below instead.
        if (cliente != null && !"CLIENTE".equals(key))
            sb.append("AND CLIENTE=" + cliente + " ");
        if (cfacturar != null && !"CFACTURAR".equals(key))
            sb.append("AND CFACTURAR=" + cfacturar + " ");
        if (representante != null && !"REPRESENTANTE".equals(key))
            sb.append("AND REPRESENTANTE=" + representante + " ");
        if (proyecto != null)
            sb.append("AND PROYECTO=" + proyecto + " ");
        if (fecha1 != null)
            sb.append("AND FECHAINI>='" + fecha1 + "' ");
        if (fecha2 != null)
            sb.append("AND FECHAINI<='" + fecha2 + "' ");
        if (fechaBaj1 != null)
            sb.append("AND FECHABAJ>='" + fechaBaj1 + "' ");
        // An upper FECHABAJ bound also excludes contracts whose FECHABAJ is null.
        if (fechaBaj2 != null)
            sb.append("AND FECHABAJ<>NULL AND FECHABAJ<='" + fechaBaj2 + "' ");
        // Rows are ordered by FINALIZADO, then the key column, then CLIENTE and CODIGO. When key
        // is CLIENTE it is not appended twice. Example: key CFACTURAR, cfacturar 7 and fin true
        // give ORDER BY FINALIZADO,CFACTURAR,CLIENTE,CODIGO INDEX FINALIZADO=true,CFACTURAR=7.
        sb.append("ORDER BY FINALIZADO");
        if (!"CLIENTE".equals(key))
            sb.append(',').append(key);
        sb.append(",CLIENTE,CODIGO INDEX FINALIZADO=" + fin);
        // key must be CLIENTE, CFACTURAR or REPRESENTANTE, and any other value raises
        // AssertionError. If the value for the key column is null, the index holds only
        // FINALIZADO.
        switch (key) {
            case "CLIENTE":
                if (cliente != null)
                    sb.append(",CLIENTE=" + cliente);
                break;
            case "CFACTURAR":
                if (cfacturar != null)
                    sb.append(",CFACTURAR=" + cfacturar);
                break;
            case "REPRESENTANTE":
                if (representante != null)
                    sb.append(",REPRESENTANTE=" + representante);
                break;
            default:
                throw new AssertionError();
        }
        contracts = createQuery(sb.toString());
        if (comprobarTipos) {
            contracts.set(1, checkTipos);
            contracts.set(2, tipos);
        }
        contracts.run();
    }

    private void loadLines() {
        // The query is created with a CONTRATO=? placeholder but is not run here; readContractRow
        // binds and runs it for each contract.
        contractLines = createQuery("SELECT ARTICULO,A.NOMBRE,NOMBRE,UNIDADES,PRECIO,ANUAL,"
                + "DESCUENTO,FECHAINI,FECHABAJ,OBSERV,OBSINT,F.FACHASTA "
                + "FROM CTOSLIN,ARTICULOS A,CONTRATOS_FACHASTA (CONTRATO,LINEA) F "
                + "WHERE ARTICULO=A.CODIGO "
                + "ORDER BY CONTRATO,LINEA INDEX CONTRATO=?");
    }

    private String periodText() {
        // PERIODO 1 with ANTICIPADO true gives "1 mes. Anticipado", and PERIODO 3 with ANTICIPADO
        // false gives "3 meses. Vencido". NOFACTURAR gives "No Facturar" whatever the period.
        if (contracts.getBoolean("NOFACTURAR"))
            return "No Facturar";
        int pr = contracts.getInt("PERIODO");
        StringBuilder sb = new StringBuilder();
	sb.append(pr);
	sb.append(pr == 1 ? " mes. " : " meses. ");
	sb.append(contracts.getBoolean("ANTICIPADO") ? "Anticipado" : "Vencido");
        return sb.toString();
    }

    private BigDecimal totalAmount() {
        // A contract flagged NOFACTURAR reports Amounts.ZERO instead of the computed C.TOTAL.
        return contracts.getBoolean("NOFACTURAR") ? Amounts.ZERO : contracts.getBigDecimal("C.TOTAL");
    }

    private SQLRow readContractRow() {
        // The line query is rerun for this contract before its row is returned, so the following
        // nextRow calls yield this contract's lines.
        if (contractLines != null) {
            contractLines.set(1, contracts.get("CODIGO"));
            contractLines.run();
        }
        contractRow.set("CLIENTE", contracts);
        contractRow.set("NOMBRE", contracts, "X.NOMBREF");
        contractRow.set("CONTRATO", contracts, "CODIGO");
	contractRow.set("REFERENCIA", contracts);
	contractRow.set("FECHAINI", contracts);
	contractRow.set("FECHABAJ", contracts);
	contractRow.set("FACHASTA", contracts, "C.FACHASTA");
	contractRow.set("PERIODO", periodText());
	contractRow.set("FECHAFIRMA", contracts);
	contractRow.set("PROYECTO", contracts);
	contractRow.set("VENSERIE", contracts);
	contractRow.set("FORMAPAGO", contracts);
	contractRow.set("DTOCOM", contracts);
	contractRow.set("DTOESP", contracts);
	contractRow.set("DTOPPAG", contracts);
	contractRow.set("CFACTURAR", contracts);
	contractRow.set("F.NOMBRE", contracts, "F.NOMBREF");
	contractRow.set("REPRESENTANTE", contracts);
	contractRow.set("R.NOMBRE", contracts, "R.NOMBREF");
	contractRow.set("COMISION", contracts);
	contractRow.set("OBSERV", contracts);
	contractRow.set("DESCRIP", contracts);
        contractRow.set("IMPORTE", totalAmount());
        // The cursor advances only after every column of the current contract has been read.
        contracts.next();
        return contractRow;
    }

    private SQLRow readLineRow() {
        String codArticulo = contractLines.getString("ARTICULO");
        // A line without an article takes its own NOMBRE, and a line with one takes the article's
        // name.
        String nombre = contractLines.getString(codArticulo == null ? "NOMBRE" : "A.NOMBRE");
        contractRow.set("ARTICULO", codArticulo);
        contractRow.set("NOMBRE", nombre);
	contractRow.set("UNIDADES", contractLines);
	contractRow.set("PRECIO", contractLines);
	contractRow.set("ANUAL", contractLines.getBoolean("ANUAL") ? "A" : "m");
	contractRow.set("DESCUENTO", contractLines);
	contractRow.set("FECHAINI", contractLines);
	contractRow.set("FECHABAJ", contractLines);
	contractRow.set("FACHASTA", contractLines, "F.FACHASTA");
	contractRow.set("OBSERV", contractLines);
	contractRow.set("DESCRIP", contractLines, "OBSINT");
        contractLines.next();
        return contractRow;
    }

    // Lines of the current contract come before the next contract
    @Override
    public SQLRow nextRow() {
        // Clearing the row first keeps contract-only columns off line rows and line-only columns
        // off contract rows.
        contractRow.setNulls();
        // Lines are drained before the contract cursor is consulted. With no lines requested,
        // every row is a contract. Null is returned once both cursors are exhausted.
        if (contractLines != null && contractLines.hasNext())
            return readLineRow();
        else if (contracts.hasNext())
            return readContractRow();
        return null;
    }

    @Override
    public void close() {
        closeQuietly(contracts);
        contracts = null;
        closeQuietly(contractLines);
        contractLines = null;
    }
}
