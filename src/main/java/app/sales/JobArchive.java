package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import bd4.jdbc.SQLRow;

/**
 * FRM_TRABAJOS: edits the jobs (TRABAJOS), keyed by ANYO, DEPARTAMENTO and NUMERO; a new job takes
 * the next number of its year and department. It also keeps a job's pre-invoice: {@link
 * #createPrebill} copies the job's materials (TRABAMAT) and labour (TRABAMOB) to the pre-invoice
 * lines (PREFACMAT, PREFACMOB) with their totals, and {@link #process} drops an automatic
 * pre-invoice ('A') again, before the job's lines change or when its invoice is deleted.
 */
public class JobArchive extends AbstractLineEditor {
        private static final String KEY=" WHERE ANYO=? AND DEPARTAMENTO=? AND NUMERO=?";
        private AccountBalanceUpdater balances;

        @Override public void defineTable( ) throws SQLException {
                setTable("TRABAJOS","ANYO,DEPARTAMENTO,NUMERO",true);
        }

        /** Saves the job; one without a rate is in the accounting currency, as its lines' prices take it. */
        @Override public void save() throws SQLException {
                setDefault("CAMBIO",BigDecimal.ONE);
                super.save();
        }

        /**
         * A job counts in its customer's PDTFACT while it is finished (SITUACION 2) and not invoiced, as its lines
         * add to it then and the purge and the deleted invoice take it: the old row takes what it counted off its
         * old customer at its old rate, and the new row adds what it counts to its customer at its rate.
         */
        @Override public void update() throws SQLException {
                if (counts(getBufferRow())) postPending(getBufferRow(),true);
                if (counts(getRow())) postPending(getRow(),false);
                super.update();
        }

        /**
         * Deletes the job's lines through their procedures (FRM_TRABAMAT, FRM_TRABAMOB), which give back their stock
         * and PDTFACT and refuse an invoiced job, and its pre-invoice lines; what the job still counts goes off its customer.
         */
        @Override public void delete() throws SQLException {
                Object[] key={getBufferRow().get("ANYO"),getBufferRow().get("DEPARTAMENTO"),getBufferRow().get("NUMERO")};
                deleteLines(new WorkOrderMaterials(),"TRABAMAT",key);
                deleteLines(new WorkOrderLabor(),"TRABAMOB",key);
                for (String table : new String[] {"PREFACMAT","PREFACMOB"}) write("DELETE FROM "+table+KEY,key);
                find(key);
                if (counts(getBufferRow())) postPending(getBufferRow(),true);
                super.delete();
        }

        /** Deletes the job's lines of the table through the line procedure, as its window does, the first one left each time. */
        private void deleteLines(AbstractLineEditor lines,String table,Object[] key) throws SQLException {
                lines.attach(this);
                try (PreparedStatement first=prepare("SELECT LINEA FROM "+table+KEY+" ORDER BY LINEA")) {
                        for (int i=0; i<3; i++) first.setObject(i+1,key[i]);
                        for (ResultSet rs=first.executeQuery(); rs.next(); rs=first.executeQuery()) {
                                lines.find(key[0],key[1],key[2],rs.getObject(1));
                                lines.delete();
                        }
                } finally {
                        lines.close();
                }
        }

        private static boolean counts(SQLRow job) {
                return "2".equals(job.getString("SITUACION")) && job.isNull("FACANYO");
        }

        /** What a finished job not invoiced counts: invoiced, else pre-invoiced, else its total. */
        static BigDecimal pendingAmount(BigDecimal invoiced,BigDecimal prebilledMaterials,BigDecimal prebilledLabour,BigDecimal materials,BigDecimal labour) {
                if (invoiced!=null) return invoiced;
                return prebilledMaterials!=null? prebilledMaterials.add(prebilledLabour): materials.add(labour);
        }

        /** Adds to the job's customer (takes off it, if off) what the job counts. */
        private void postPending(SQLRow job,boolean off) throws SQLException {
                BigDecimal amount=pendingAmount(job.getBigDecimal("IMPORTEFAC"),job.getBigDecimal("PREFACMAT"),job.getBigDecimal("PREFACMOB"),job.getBigDecimal("TOTALMAT"),job.getBigDecimal("TOTALMOB"));
                if (amount.signum()==0) return;
                if (balances==null) (balances=new AccountBalanceUpdater()).attach(this);
                balances.updateBalance("C",job.getInteger("CLIENTE"),"PDTFACT",job.getBigDecimal("CAMBIO"),off? amount.negate(): amount);
        }

        @Override public void close() {
                super.close();
                closeQuietly(balances);
                balances=null;
        }

        /** Makes the job's pre-invoice of the type from its current lines. */
        public void createPrebill(Integer year,String department,Integer number,String type) throws SQLException {
                BigDecimal materials=copyLines("TRABAMAT","PREFACMAT","UNIDADES",year,department,number);
                BigDecimal labour=copyLines("TRABAMOB","PREFACMOB","HORAS",year,department,number);
                setPrebill(type,materials,labour,year,department,number);
        }

        /** Drops the job's pre-invoice lines and totals. */
        public void process(Integer year,String department,Integer number) throws SQLException {
                for (String table : new String[] {"PREFACMAT","PREFACMOB"}) write("DELETE FROM "+table+KEY,year,department,number);
                setPrebill(null,null,null,year,department,number);
        }

        private void setPrebill(String type,BigDecimal materials,BigDecimal labour,Integer year,String department,Integer number) throws SQLException {
                if (write("UPDATE TRABAJOS SET PREFACTURA=?,PREFACMAT=?,PREFACMOB=?"+KEY,type,materials,labour,year,department,number)==0)
                        throw new SQLException("No existe el trabajo "+year+"."+department+"."+number+".");
        }

        /** Copies the job's lines to the pre-invoice table, the columns both have; returns their amount. */
        private BigDecimal copyLines(String source,String target,String quantity,Integer year,String department,Integer number) throws SQLException {
                List<String> columns=new ArrayList<>();
                try (PreparedStatement ps=prepare("SELECT * FROM "+target+KEY)) {
                        for (int i=1; i<=3; i++) ps.setObject(i,null);
                        ResultSetMetaData md=ps.executeQuery( ).getMetaData( );
                        for (int i=1; i<=md.getColumnCount( ); i++) columns.add(md.getColumnLabel(i));
                }
                BigDecimal total=BigDecimal.ZERO;
                try (PreparedStatement select=prepare("SELECT * FROM "+source+KEY)) {
                        for (int i=1; i<=3; i++) select.setObject(i,i==1? year: i==2? department: number);
                        ResultSet rs=select.executeQuery( );
                        ResultSetMetaData md=rs.getMetaData( );
                        List<String> common=new ArrayList<>( );
                        for (int i=1; i<=md.getColumnCount( ); i++) if (columns.contains(md.getColumnLabel(i))) common.add(md.getColumnLabel(i));
                        try (PreparedStatement insert=prepareInsert(target,common.toArray(new String[0]))) {
                                while (rs.next( )) {
                                        for (int i=0; i<common.size( ); i++) insert.setObject(i+1,rs.getObject(common.get(i)));
                                        insert.executeUpdate( );
                                        BigDecimal units=rs.getBigDecimal(quantity);
                                        if (units!=null) total=total.add(AmountMath.applyDiscount(units,rs.getBigDecimal("PRECIO"),rs.getBigDecimal("DESCUENTO")==null? BigDecimal.ZERO: rs.getBigDecimal("DESCUENTO")));
                                }
                        }
                }
                return total;
        }

        private int write(String sql,Object... values) throws SQLException {
                try (PreparedStatement ps=prepare(sql)) {
                        for (int i=0; i<values.length; i++) ps.setObject(i+1,values[i]);
                        return ps.executeUpdate( );
                }
        }
}
