/*
 * Posts the collection of receipts at a point-of-sale cash register. execute reads its positional
 * arguments, then in order checks the cash close through CashCloseChecker, loads the register's
 * accounts, writes the accounting entries through EntryWriter, and records each receipt in
 * CAJASCOB. loadCashAccounts must run before postCollection because it fills cashAccount and the
 * payment codes that postCollection reads. Statements and both helper writers are created on first
 * use and kept until close.
 */
package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import bd4.jdbc.Procedure;
import lib.util.XArray;
import lib.util.XDate;
import lib.util.XTime;

/** Realiza el cobro de recibos desde la caja */
public class CashCollectionPosting extends Procedure 
{
    /**
     * Each statement is prepared on first use; close releases it and sets it to null.
     */
    private PreparedStatement rowStatement, cashStatement, cardStatement, collectionStatement;
    /**
     * Both helpers are created once and attached to this procedure; close also closes them.
     */
    private CashCloseChecker summaryWriter;
    private EntryWriter entryWriter;
    /**
     * Refilled by loadCashAccounts on every execute call, before the entries are posted.
     */
    private String cashAccount;
    private Integer cashPaymentAccount, cardPaymentAccount;

    @Override public void close()   {
        closeQuietly(rowStatement); rowStatement=null;
        closeQuietly(cashStatement); cashStatement=null;
        closeQuietly(cardStatement); cardStatement=null;
        closeQuietly(collectionStatement); collectionStatement=null;
        closeQuietly(summaryWriter);
        closeQuietly(entryWriter);
    }

    @Override @SuppressWarnings("unchecked")
    public void execute(XArray args) throws SQLException {
        // Each element of cobros is a row whose first element is a receipt number. cobrado is
        // unboxed, so it must not be null.
        Iterator iter=args.iterator();
        Integer almacen    =(Integer)iter.next();
        Integer caja       =(Integer)iter.next();
        XDate fecha        =XDate.get(iter.next());
        XTime time         =XTime.get(iter.next());
        Integer bancard    =(Integer)iter.next();
        String bantrj      =(String)iter.next();
        String bantit      =(String)iter.next();
        boolean cobrado    =(Boolean)iter.next();
        XArray cobros      =(XArray)iter.next();
        assert !iter.hasNext();
        // The close check runs before anything is written.
        writeSummary(almacen,caja,fecha,time);
        loadCashAccounts(almacen,caja);
        postCollection(fecha,cobrado,cobros,bancard); // Apuntes contables
        insertCollections(almacen,caja,fecha,time,bancard,bantrj,bantit,cobros); // Incluye el cobro en CAJASCOB
    }

    private void writeSummary(Integer almacen, Integer caja, XDate fecha, XTime time) throws SQLException {
        if (summaryWriter==null)   {
            summaryWriter=new CashCloseChecker();
            summaryWriter.attach(this);
        }
        summaryWriter.check(almacen,caja,fecha,time);
    }

    private void loadCashAccounts(Integer almacen, Integer caja) throws SQLException   {
        if (cashStatement==null) cashStatement=prepare(
            "SELECT CAJASCOB,CUENTACAJA,PARCYP.CUENTACAJA,"+
                "PARTPV.CONEFECTIVO,PARTPV.CONTARJETA FROM CAJASPV,PARCYP,PARTPV "+
                "WHERE ALMACEN=? AND NUMERO=? AND 1=PARCYP.CODIGO AND 1=PARTPV.CODIGO");
        cashStatement.setObject(1,almacen);
        cashStatement.setObject(2,caja);
        ResultSet rset=cashStatement.executeQuery();
        rset.next();
        // A register without CAJASCOB set cannot collect, and the call stops before any entry is
        // posted.
        if (!rset.getBoolean("CAJASCOB")) throw new SQLException("Acceso denegado");
        cashAccount=rset.getString("CUENTACAJA");
        // The register's own cash account is used when it has one; otherwise the one from the
        // general parameters is used.
        if (cashAccount==null) cashAccount=rset.getString("PARCYP.CUENTACAJA");
        cashPaymentAccount=(Integer)rset.getObject("PARTPV.CONEFECTIVO");
        cardPaymentAccount=(Integer)rset.getObject("PARTPV.CONTARJETA");
    }

    private void postCollection(XDate fecha, boolean cobrado, XArray cobros, Integer bancard) throws SQLException   {
		if (entryWriter==null)	  {
			entryWriter=new EntryWriter();
			entryWriter.attach(this);
		}
        String cuentaEmpresa=null;
        Integer conta=null;
        // The offset code is the cash payment code when no card is given, and the card payment
        // code otherwise.
        Integer contrapartida=(bancard==null? cashPaymentAccount: cardPaymentAccount);
        // With no card the result set is null, so getCardAccount falls back to cashAccount. The
        // same open result set is later read by postCardCommission.
        ResultSet cardRset=queryCard(bancard);
        String cuenta=getCardAccount(cardRset);
		entryWriter.writeCollections(cuentaEmpresa,conta,fecha,cobrado, contrapartida,cuenta,cobros);
        // A card commission is posted only when the receipts are marked as collected and were paid
        // by card.
        if (cobrado && bancard!=null) postCardCommission(bancard,cardRset);
    }

    private ResultSet queryCard(Integer bancard) throws SQLException   {
        ResultSet rset;
        if (bancard==null) rset=null;
        else   {
            if (cardStatement==null) cardStatement=prepare("SELECT CUENTA,CTABANCO,CTACOMIS,COMISPOR,COMISFIX FROM BANTARJETAS WHERE CODIGO=?");
            cardStatement.setObject(1,bancard);
            rset=cardStatement.executeQuery();
            rset.next();
        }
        return rset;
    }

    private String getCardAccount(ResultSet rset) throws SQLException   {
        String cuenta;
        if (rset==null) cuenta=cashAccount;
        else cuenta=rset.getString("CUENTA");
        return cuenta;
    }

    private void postCardCommission(Integer bancard, ResultSet cardRset) throws SQLException   {
        String ctaban=cardRset.getString("CTABANCO");
        String ctacomis=cardRset.getString("CTACOMIS");
        if (ctaban!=null && ctacomis!=null)   {
            BigDecimal comisPor=cardRset.getBigDecimal("COMISPOR");
            BigDecimal comisFix=cardRset.getBigDecimal("COMISFIX");
            String cuenta=cardRset.getString("CUENTA");
            // This is the total accumulated by EntryWriter, which writeCollections must have
            // filled first.
            BigDecimal importe=entryWriter.getTotal();
            // Example: importe 200.00, COMISPOR 1.5 and COMISFIX 0.30 give 200.00 × 1.5 / 100 =
            // 3.00, plus 0.30, so the commission is 3.30.
            BigDecimal comision=importe.multiply(comisPor).divide(Amounts.HUNDRED,2,RoundingMode.HALF_UP).add(comisFix);
            if (comision.signum()!=0)   {
                Integer tipo=9;
                String dsc="Tarjeta "+bancard;
                // The bank gets the net 196.70 and the commission account 3.30, both with signo
                // true, against 200.00 with signo false on the card account, so the three entries
                // balance.
                postEntry(ctaban,tipo,dsc,true,importe.subtract(comision));
                postEntry(ctacomis,tipo,dsc,true,comision);
                postEntry(cuenta,tipo,dsc,false,importe);
            }
        }
    }

    private void postEntry(String cuenta,Integer conta, String dsc, boolean signo, BigDecimal importe) throws SQLException    {
        entryWriter.writeEntry(cuenta,conta,dsc,null,signo,importe);
    }

    private void insertCollections(Integer almacen, Integer caja, XDate fecha, XTime time, Integer bancard,
                                   String bantrj, String bantit, XArray cobros) throws SQLException 
    {
        // The column order here fixes the parameter positions set below, with COBRO last.
        if (collectionStatement==null) collectionStatement=prepareInsert("CAJASCOB","ALMACEN","NUMERO","FECHA","HORA","BANTARJETA","BANTITULAR","BANAUTORIZ","COBRO");
        int col=1;
        collectionStatement.setObject(col++,almacen);
        collectionStatement.setObject(col++,caja);
        collectionStatement.setObject(col++,fecha);
        collectionStatement.setObject(col++,time);
        collectionStatement.setObject(col++,bancard);
        collectionStatement.setObject(col++,bantrj);
        collectionStatement.setObject(col++, bantit);
        // The first seven parameters stay set, and only COBRO changes, giving one CAJASCOB row per
        // receipt; an empty cobros inserts nothing.
        for (XArray row : (Iterable<XArray>)cobros)   {
            Integer cobro=(Integer)row.get(0);
            collectionStatement.setObject(col,cobro);
            collectionStatement.executeUpdate();
        }
    }
}
