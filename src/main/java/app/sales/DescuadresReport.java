/*
 * Lists accounting entries that are out of balance or have no first line, one output line per
 * entry. The constructor builds the layout and runs the query once. getPage then reads on from the
 * same cursor, so pages must be requested in order.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;

class DescuadresReport extends ReportSection2
 { private SQLQuery query;
   private TableBuilder table;
   final DescuadresListReport owner;

 DescuadresReport( DescuadresListReport owner, Rectangle pageFrame, Connection connection )
  { super (pageFrame);
    this.owner = owner;
    buildColumns();
    // The *= operators are outer joins on line number 1, so an entry still appears once when it
    // has no matching line.
    query = new SQLQuery( connection,
       "SELECT CODIGO,FECHA,DEBE,HABER"+
       " FROM ASIENTOS,APUNTES L"+
       " WHERE CODIGO*=L.ASIENTO AND 1*=L.LINEA"+
       " AND (DEBE<>HABER OR L.ASIENTO=NULL)"+
       " ORDER BY CODIGO" );
    query.run();
  }


/**
 * Construye el objeto de control de la maqueta de la página del informe.
 */

private void buildColumns()
 { TableBuilder b;
   ArrayList audit;
   DecimalFormatter amounts = new DecimalFormatter( 15, 2 );
   Rectangle colA;
   Rectangle colB;

   table = b = new TableBuilder( getArea(), FontStyle.STANDARD );
   b.addGap(-1);
   b.addColumn( "CODIGO", "Asiento", new IntColumnFormat(6) );
   b.addGap(20);

   b.addColumn( "FECHA", "Fecha", new DateFormatter() );
   b.addGap(20);

   b.addColumn( "DEBE", "Debe", amounts );
   b.addGap(20);
   b.addColumn( "HABER", "Haber", amounts );
   b.addGap(20);
   b.addColumn( "SALDO", "Descuadre", amounts );
   b.addGap(-1);
   audit = b.getColumns();
   b.endGroup();

   colA = b.getColumnBounds("DEBE");
   colB = b.getColumnBounds("SALDO");
   // OBSERV spans from DEBE's left edge to SALDO's right edge; with DEBE at x=200 and SALDO at
   // x=400 and width 90, it is 290 wide.
   b.addColumn
     ( "OBSERV", colA.x, colB.width+colB.x-colA.x, Alignment.RIGHT );
   b.addColumns(audit);
 }


@Override
public ReportPage getPage(int pgno )
 { boolean onPage = false;
   ReportPage result = newPage();
   TableBuilder record = new TableBuilder(table);
   result.add(record);
   while (record.remainingLines()>0 && query.hasNext())
    { onPage = true;
      BigDecimal debit = query.getBigDecimal("DEBE");
      BigDecimal credit = query.getBigDecimal("HABER");
      BigDecimal difference = debit.subtract(credit);
      record.setValue("CODIGO", query.get("CODIGO"));
      record.setValue("FECHA",  query.get("FECHA"));
      // A kept row with equal debit and credit can only have been selected for lacking lines, so
      // the note replaces the amounts.
      if (difference.signum()==0)
         record.setValue("OBSERV", "No hay apuntes");
      else
       { record.setValue("DEBE",  debit);
         record.setValue("HABER", credit);
         record.setValue("SALDO", difference);
       }
      record.newLine("CODIGO","SALDO");
      query.next();
    }
   // Returns null once no row was placed, meaning nothing is left to print.
   return onPage ? result : null;
 }

 }
