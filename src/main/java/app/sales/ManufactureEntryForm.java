package app.sales;

import java.sql.SQLException;

import lib.util.XArray;
import lib.util.XDate;

/**
 * FRM_FABRICENT: edits the finished lines of a manufacturing order (FABRICENT), which put their
 * units into the stock of their warehouse, as the consumed lines take them out. The call
 * ('ARTSERIES', values) of SerieAutomaticaForm makes CANTIDAD new numbered series of the article
 * (SERIE "*" or "prefix-*") and a line of UNIDADES units for each; values are the order's ANYO,
 * SERIE, NUMERO and entry warehouse, then the dialog's FECHA, ARTICULO, SERIE, CANTIDAD, UNIDADES.
 */
public class ManufactureEntryForm extends ManufactureExitForm {
        private ArticleSerieWriter series;

        @Override public void defineTable( ) throws SQLException {
                setTable("FABRICENT","ANYO,SERIE,NUMERO,LINEA",true);
        }

        @Override public void execute(XArray args) throws SQLException {
                if (!"ARTSERIES".equals(args.get(0))) {
                        super.execute(args);
                        return;
                }
                XArray values=(XArray)args.get(1);
                defineTable( );
                if (series==null) {
                        series=new ArticleSerieWriter( );
                        series.attach(this);
                }
                String article=(String)values.get(5);
                int count=((Number)values.get(7)).intValue( );
                for (int i=0; i<count; i++) {
                        clear( );
                        setValue("ANYO",values.get(0));
                        setValue("SERIE",values.get(1));
                        setValue("NUMERO",values.get(2));
                        setValue("ALMACEN",values.get(3));
                        setValue("FECHA",XDate.get(values.get(4)));
                        setValue("ARTICULO",article);
                        setValue("ARTSERIE",series.saveSerie(article,null,"A",(String)values.get(6)));
                        setValue("UNIDADES",values.get(8));
                        insert( );
                }
        }

        @Override public void close( ) {
                super.close( );
                closeQuietly(series);
        }
}
