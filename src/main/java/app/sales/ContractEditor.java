/*
 * Edits contracts through the base editor, except for the DUPLICAR call, which is handled here.
 * That call finds the source contract, clears its CODIGO so the insert assigns a new one, and then
 * copies each of its CTOSLIN lines under the new code. The new contract's row is kept in
 * duplicated and handed out once by the next nextRow call. delete removes a contract's lines
 * before the contract itself. Both paths go through queryLines, which builds the line form and the
 * prepared query on first use; close releases them.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import bd4.jdbc.SQLRow;
import lib.util.XArray;

/**
 * FRM_CONTRATOS: edits CONTRATOS (ContractPanel), keyed by CODIGO, which a new contract takes as
 * the last one plus one. Deleting a contract deletes its lines (CTOSLIN); the call
 * ('DUPLICAR', code) copies the contract and its lines under a new code and returns that CODIGO.
 */
public class ContractEditor extends AbstractLineEditor {
        private ContractLineForm lineForm;
        private PreparedStatement linesQuery;
        private SQLRow duplicated;

        @Override public void defineTable( ) throws SQLException {
                setTable("CONTRATOS","CODIGO",true);
        }

        @Override public void execute(XArray args) throws SQLException {
                // Cleared on every call, so a row saved by an earlier DUPLICAR is never returned
                // after a different call.
                duplicated=null;
                if (!"DUPLICAR".equals(args.get(0))) {
                        super.execute(args);
                        return;
                }
                defineTable( );
                if (!find(args.get(1))) throw new SQLException("No existe el contrato "+args.get(1)+".");
                // The found row keeps its other columns. With CODIGO null, the insert gives the
                // copy a new code, as it does for any new contract.
                getRow( ).setNull("CODIGO");
                insert( );
                Object code=getRow( ).get("CODIGO");
                ResultSet rs=queryLines(args.get(1));
                while (rs.next( )) {
                        // Each line is loaded from the result set and then re-pointed to the new
                        // contract. LINEA is kept, so the copy's line numbers match the source's.
                        lineForm.getRow( ).set(rs);
                        lineForm.getRow( ).set("CONTRATO",code);
                        lineForm.insertRow( );
                }
                duplicated=getParentRow( );
        }

        @Override public SQLRow nextRow( ) throws SQLException {
                // Outside a duplication the base class supplies the rows. After one, the saved row
                // is returned once, and the next call falls back to super.
                if (duplicated==null) return super.nextRow( );
                SQLRow row=duplicated;
                duplicated=null;
                return row;
        }

        /** Deletes the lines of the contract before the contract. */
        @Override public void delete( ) throws SQLException {
                // The buffer row holds the contract being deleted. Its lines are removed one by
                // one through the line form before super.delete removes the contract.
                ResultSet rs=queryLines(getBufferRow( ).get("CODIGO"));
                while (rs.next( )) {
                        lineForm.getBufferRow( ).set(rs);
                        lineForm.delete( );
                }
                super.delete( );
        }

        private ResultSet queryLines(Object code) throws SQLException {
                if (lineForm==null) {
                        lineForm=new ContractLineForm( );
                        lineForm.attach(this);
                        lineForm.defineTable( );
                }
                // Prepared once and then reused with a new code on each call; the lines come in
                // descending CONTRATO and LINEA order.
                if (linesQuery==null) linesQuery=prepare("SELECT EXCLUSIVE * FROM CTOSLIN ORDER BY CONTRATO DESC,LINEA DESC INDEX CONTRATO=?");
                linesQuery.setObject(1,code);
                return linesQuery.executeQuery( );
        }

        @Override public void close( ) {
                super.close( );
                closeQuietly(linesQuery);
                linesQuery=null;
                closeQuietly(lineForm);
        }
}
