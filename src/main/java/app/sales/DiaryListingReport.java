package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

/**
 * Informe de listado de diario que utiliza el procedimiento almacenado
 * INF_DIARIO.
 */

public class DiaryListingReport extends ReportJob
 { AccountingParams session;

   public DiaryListingReport( AppContext2 parent, AccountingParams session )
  { super (parent, "Listado de diario");
    this.session = session;
    // The dialog is created with this job as owner, and no reference is kept.
    new DiaryAction(this);
  }
   
/**
  * Crea el <i>componente imprimible</i> de este informe con los
  * límites {@code pageFrame} en la página.
  * @return El nuevo <i>componente imprimible</i>.
  */

 @Override
 public ReportSection2 createPrintable
  ( Rectangle pageFrame, Connection connection, DataRow params )
  { return new DiaryPage
     (this, pageFrame, connection, params );
  }


/**
 * Crea la plantilla de página con el título, la fecha del informe, la
 * página inicial y el margen izquierdo indicados en los parámetros.
 * @return The page template object.
 */

 @Override
 public ReportSection2 createDefaultPage
  ( Rectangle pageFrame, Connection conn, DataRow params )
  { return new DefaultPage( pageFrame, getOwnerName(),
       params.getString("TITULO"), params.getDate("FECHAINF"), 
           params.getInt("PAGINI"), params.getInt("MARGENIZQ") );
  }


 /**
  * Stream output is written by DiaryPrinter with the same connection and parameters.
  */
 @Override
 public RowReader createStreamWriter
  ( lib.io.OutputChannel reportOutput,
    Connection connection, DataRow params )
  throws IOException
  { return new DiaryPrinter(this, reportOutput, connection, params);
  }


 SQLQuery queryDiary( Connection connection, DataRow params )
  { SQLQuery query = new SQLQuery( connection, "CALL INF_DIARIO (?,?,?,?,?)" );
    // Five placeholders bind in procedure order: FECHAINI, FECHAFIN, DIARIO, OBSERV, INDICARIO.
    // Unlike INF_ASIENTOS_POR_NUM, there is no entry range.
    int index = 1;
    query.set(index++, params.getValue("FECHAINI"));
    query.set(index++, params.getValue("FECHAFIN"));
    query.set(index++, params.getValue("DIARIO"));
    query.set(index++, params.getValue("OBSERV"));
    query.set(index++, params.getValue("INDICARIO"));
    query.run();
    return query;
  }

 }
