package app.sales;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import lib.util.XArray;

/**
 * FRM_FABRICACION: edits the manufacturing orders (FABRICACION, FabricacionForm), keyed by ANYO,
 * SERIE and NUMERO; a new order takes the next number of its year and series. Deleting an order
 * deletes its finished (FABRICENT) and consumed (FABRICSAL) lines, undoing their stock.
 * ProductionOrderCloser edits the orders through it.
 */
public class ManufactureForm extends AbstractLineEditor {
        private ManufactureEntryForm entryForm;
        private ManufactureExitForm exitForm;

        @Override public void defineTable( ) throws SQLException {
                open( );
        }

        /** Edits the manufacturing orders. */
        public void open( ) {
                setTable("FABRICACION","ANYO,SERIE,NUMERO",true);
        }

        /**
         * Besides the commands of the line editor, ("ARTICDESGL", ANYO, SERIE, NUMERO) regenerates the
         * consumed lines of an order: one line of each raw material of the breakdowns
         * (ARTICDESGL) of its finished articles, with the study units that their study units need and
         * none consumed yet (as the window's lines start), out of the order's raw materials warehouse on
         * the order's date.
         */
        @Override public void execute(XArray args) throws SQLException {
                if (!"ARTICDESGL".equals(args.get(0))) {
                        super.execute(args);
                        return;
                }
                if (!find(args.get(1),args.get(2),args.get(3))) throw new SQLException("Registro no encontrado en FABRICACION.");
                attachLines( );
                deleteLines(exitForm);
                Map<String,BigDecimal> materials=new LinkedHashMap<>( );
                try (PreparedStatement ps=prepare("SELECT D.MATPRIMA,D.UNIDADES,UNIESTUDIO FROM FABRICENT,ARTICDESGL D"
                        +" WHERE ANYO=? AND SERIE=? AND NUMERO=? AND D.ARTICULO=ARTICULO")) {
                        for (int i=1; i<=3; i++) ps.setObject(i,args.get(i));
                        ResultSet rs=ps.executeQuery( );
                        while (rs.next( )) {
                                BigDecimal units=rs.getBigDecimal(2)==null || rs.getBigDecimal(3)==null? BigDecimal.ZERO
                                        : rs.getBigDecimal(2).multiply(rs.getBigDecimal(3));
                                materials.merge(rs.getString(1),units,BigDecimal::add);
                        }
                }
                for (Map.Entry<String,BigDecimal> m : materials.entrySet( )) {
                        exitForm.clear( );
                        exitForm.getRow( ).set("ANYO",args.get(1));
                        exitForm.getRow( ).set("SERIE",args.get(2));
                        exitForm.getRow( ).set("NUMERO",args.get(3));
                        exitForm.getRow( ).set("ARTICULO",m.getKey( ));
                        exitForm.getRow( ).set("ALMACEN",getRow( ).get("ALMSAL"));
                        exitForm.getRow( ).set("FECHA",getRow( ).get("FECHA"));
                        exitForm.getRow( ).set("UNIESTUDIO",m.getValue( ));
                        exitForm.getRow( ).set("UNIDADES",BigDecimal.ZERO);
                        exitForm.insert( );
                }
                finishCommand( );
        }

        private void attachLines( ) {
                if (entryForm==null) {
                        entryForm=new ManufactureEntryForm( );
                        entryForm.attach(this);
                        exitForm=new ManufactureExitForm( );
                        exitForm.attach(this);
                }
        }

        @Override public void delete( ) throws SQLException {
                attachLines( );
                deleteLines(entryForm);
                deleteLines(exitForm);
                super.delete( );
        }

        private void deleteLines(AbstractLineEditor lines) throws SQLException {
                lines.defineTable( );
                try (PreparedStatement ps=prepare("SELECT EXCLUSIVE * FROM "+lines.getTableName( )+
                        " ORDER BY ANYO DESC,SERIE DESC,NUMERO DESC,LINEA DESC INDEX ANYO=?,SERIE=?,NUMERO=?")) {
                        for (int i=1; i<=3; i++) ps.setObject(i,getBufferRow( ).get(i==1? "ANYO": i==2? "SERIE": "NUMERO"));
                        ResultSet rs=ps.executeQuery( );
                        while (rs.next( )) {
                                lines.getBufferRow( ).set(rs);
                                lines.delete( );
                        }
                }
        }

        @Override public void close( ) {
                super.close( );
                closeQuietly(entryForm);
                closeQuietly(exitForm);
        }
}
