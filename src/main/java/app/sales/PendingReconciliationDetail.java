package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Componente imprimible que genera los contenidos del informe.
 */

class PendingReconciliationDetail extends ReportSection2
 { private SQLQuery query;
   private TableBuilder table;
   private LinkedList notes;
   final PendingReconciliationReport owner;


/**
 * Prepara la maqueta de la página y ejecuta la consulta de las
 * partidas pendientes.
 */

PendingReconciliationDetail( PendingReconciliationReport owner,
                 Rectangle pageFrame,
                 Connection connection,
                 DataRow params )
 { super (pageFrame);
   this.owner = owner;
   buildColumns(params);
   query = owner.queryPending(connection, params);
 }


/**
 * Construye el objeto de control de la maqueta de la página del informe.
 */

private void buildColumns(DataRow params)
 { TableBuilder b;
   DecimalFormatter amounts = new DecimalFormatter(10,2);
   table = b = new TableBuilder(getArea(), FontStyle.STANDARD);
   b.addColumn
    ("FECHA", FontStyle.DATA, "Fecha", new DateFormatter());
   b.addGap();
   b.addColumn("DEBE", FontStyle.DATA, "Debe", amounts);
   b.addGap();
   b.addColumn("HABER", FontStyle.DATA, "Haber", amounts);
   b.addGap();
   b.addColumn("REPASO", FontStyle.DATA, "Repaso", new ReasonFormat());
   b.addGap();
   b.addColumn("DESCRIP", "", -1);
   ArrayList audit = b.getColumns();
   b.endGroup();
   // The spacer puts OBSERV at the left edge of the Debe column.
   b.addGap(b.getColumnBounds("DEBE").x);
   b.addColumn("OBSERV", FontStyle.NOTE);
   b.endGroup();
   // TEXTO spans the full width and is centred, and it holds the bank and period header.
   b.addColumn("TEXTO", -1, Alignment.CENTER);
   b.endGroup();
   /* Cabecera con el banco y el periodo seleccionados */
   StringBuilder text = new StringBuilder();
   text.append("Banco  ");
   text.append(params.getValue("BANCO")).append(" : ");
   text.append(params.getValue("NOMBRE")).append("  -");
   text.append("  desde  ").append(params.getDate("FECHAINI").getDMY());
   text.append("  hasta  ").append(params.getDate("FECHAFIN").getDMY());
   // The header text is written into the layout before the detached columns return.
   b.setValue("TEXTO", text.toString());
   b.newLine();
   b.newLine();
   b.addColumns(audit);
 }


/**
 * Transfiere al <i>objeto de control</i> de maquetación los valores
 * correspondientes a los campos de una fila de la selección generada
 * ({@code SQLQuery}).
 */

private void fillRow(TableBuilder record)
 { notes = record.splitLines("OBSERV", query.getString("OBSERV"));
   boolean debit = query.getBoolean("ESDEBE");
   BigDecimal amount = query.getBigDecimal("VALOR");
   record.setValue("FECHA", query.get("FECHA"));
   // The amount goes to DEBE when ESDEBE is set, otherwise to HABER. The other column stays empty.
   record.setValue(debit ? "DEBE" : "HABER", amount);
   record.setValue("REPASO", query.get("REPASO"));
   record.newLine();
 }


/**
 * Traslada al campo de observaciones las líneas pendientes que quepan
 * en la página.
 */

private void fillNotes(TableBuilder record)
 { if (notes==null || notes.isEmpty() || record.remainingLines()==0) return;
   // This stops when the page fills, leaving the rest for the next page.
   while (!notes.isEmpty() && record.remainingLines()>0)
    { record.setValue("OBSERV", notes.removeFirst());
      record.newLine();
    }
 }


/**
 * Compone la página con tantas partidas como quepan en ella.
 * @param pgno número de la página.
 * @return la página compuesta, o <b>null</b> si no se ha añadido ninguna fila.
 */

@Override
public ReportPage getPage(int pgno )
 { ReportPage result = newPage();
   TableBuilder record = new TableBuilder(table);
   // These are the free rows of the empty page. Fewer later means something was written.
   int remaining = record.remainingLines();
   result.add(record);
   fillNotes(record); // Observaciones pendientes de la página anterior
   // One row is kept free at the bottom.
   while (record.remainingLines()>1 && query.hasNext())
    { if (record.remainingLines()<remaining)
         record.newLine();
      fillRow(record);
      fillNotes(record);
      query.next();
    }
   // Returning null when nothing was added ends the report.
   return record.remainingLines()<remaining ? result : null;
 }

 }
