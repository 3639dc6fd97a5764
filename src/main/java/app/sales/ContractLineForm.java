package app.sales;

import java.sql.SQLException;
import java.sql.Types;

import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;
import lib.util.XArray;

/**
 * FRM_CTOSLIN: edits the lines of a contract (ContractLinesTab), CTOSLIN keyed by CONTRATO and LINEA;
 * a line inserted without LINEA gets the contract's next number. Each call gives back, with the
 * line's key, the contract's billed-until date, finished flag and total (CONTRATOS_CALCULAR), which
 * the contract's window shows.
 */
public class ContractLineForm extends AbstractLineEditor {

        @Override public void defineTable( ) throws SQLException {
                setTable("CTOSLIN","CONTRATO,LINEA",true);
        }

        @Override protected void defineRowType(SQLRowType rowType) {
                super.defineRowType(rowType);
                rowType.add("FACHASTA",Types.DATE);
                rowType.add("FINALIZADO",Types.BIT);
                rowType.add("TOTAL",Types.DECIMAL);
        }

        @Override public void execute(XArray args) throws SQLException {
                super.execute(args);
                ContractSummary summary=new ContractSummary();
                summary.attach(this);
                try {
                        summary.load((Integer)getRow().get("CONTRATO"));
                        SQLRow totals=summary.nextRow();
                        for (String column : new String[] {"FACHASTA","FINALIZADO","TOTAL"})
                                getParentRow().set(column,totals.get(column));
                } finally {
                        summary.close();
                }
        }
}
