package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.sql.Connection;

/**
 * Informe de partidas pendientes de la conciliación bancaria del banco
 * seleccionado.
 */

public class PendingReconciliationReport extends ReportJob
 {
 
 
 public PendingReconciliationReport( AppContext2 parent )
  { super (parent, "Conciliación bancaria pendiente");
  }
 
 
 /**
  * Crea el <i>componente imprimible</i> de este informe con los
  * límites {@code pageFrame} en la página.
  * @return El nuevo <i>componente imprimible</i>.
  */

 @Override
 public ReportSection2 createPrintable
  ( Rectangle pageFrame, Connection connection, DataRow params )
  { return new PendingReconciliationDetail
     (this, pageFrame, connection, params );
  }


 /**
  * Genera y devuelve un objeto {@code SQLQuery} con las partidas
  * pendientes para el banco y la fecha inicial indicados.
  * @return El objeto {@code SQLQuery}.
  */

 SQLQuery queryPending( Connection connection, DataRow params )
  { SQLQuery query = new SQLQuery( connection,
       "SELECT FECHA,ESDEBE,VALOR,REPASO,OBSERV FROM BANCONCILIN"+
       " WHERE ASIENTO=NULL"+
       " ORDER BY BANCO,FECHAINI,LINEA INDEX BANCO=?,FECHAINI=?" );
    // The bank binds the first INDEX value and the start date the second. Only lines with null
    // ASIENTO are listed.
    query.set(1, params.getValue("BANCO"));
    query.set(2, params.getValue("FECHAINI"));
    query.run();
    return query;
  }

 }
