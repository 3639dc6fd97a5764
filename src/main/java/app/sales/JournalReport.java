/*
 * Lays out the entry listing from the INF_ASIENTOS_POR_NUM procedure, filling one page per getPage
 * call from a single query cursor. The constructor builds the column layout from the params row,
 * then binds seven params values and runs the query. Between calls, getPage keeps its position in
 * the cursor and in the fields for the open entry, the pending note lines and the running debit
 * and credit sums, so pages must be requested in order. After the first page, each page opens with
 * the carried-forward sums and closes with a running or final total.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Informe de <b>listado de asientos</b> a partir del procedimiento almacenado
 * {@code INF_ASIENTOS_POR_NUM}, que recibe los parámetros {@code ASIENTOINI},
 * {@code ASIENTOFIN}, {@code FECHAINI}, {@code FECHAFIN}, {@code DIARIO},
 * {@code OBSERV} e {@code INDICARIO}.
 * <p>Si se piden totales por asiento y el debe y el haber de un asiento no
 * coinciden, se emite el mensaje <b><i>### DESCUADRE ###</i></b> en su línea
 * de total.</p>
 */

class JournalReport extends ReportSection2
 { private SQLQuery query;
   private TableBuilder table;
   private DataRow params;
   /**
    * Number of the entry last opened or announced. It stays non-null until the end-of-entry step
    * meets the end of data.
    */
   private Integer lastEntryNumber;
   /**
    * Debit and credit read from the current entry's header row, printed on its total line.
    */
   private BigDecimal debitTotal = Amounts.ZERO;
   private BigDecimal creditTotal = Amounts.ZERO;
   /**
    * Sums of the line amounts printed so far across all pages. They appear as Suma anterior, Suma
    * y sigue and Total.
    */
   private BigDecimal debitRunning = Amounts.ZERO;
   private BigDecimal creditRunning = Amounts.ZERO;
   /**
    * Wrapped lines of the last OBSERV text still to print. getPage emits them before reading more
    * rows, possibly on the next page.
    */
   private LinkedList pendingNotes = new LinkedList();
   final LedgerContext owner;


/**
 * Construye el <i>objeto de impresión</i> con el origen de datos y los
 * parámetros indicados.
 */

JournalReport( LedgerContext owner,
               Rectangle pageFrame,
               Connection connection,
               DataRow params )
 { super (pageFrame);
   this.owner = owner;
   this.params = params;
   buildColumns();
   query = new SQLQuery
    (connection, "CALL INF_ASIENTOS_POR_NUM (?,?,?,?,?,?,?)");
   // The binding order must match the procedure's seven placeholders; swapping two lines passes
   // values to the wrong parameters.
   int index=1;
   query.set(index++, params.getValue("ASIENTOINI"));
   query.set(index++, params.getValue("ASIENTOFIN"));
   query.set(index++, params.getValue("FECHAINI"));
   query.set(index++, params.getValue("FECHAFIN"));
   query.set(index++, params.getValue("DIARIO"));
   query.set(index++, params.getValue("OBSERV"));
   query.set(index++, params.getValue("INDICARIO"));
   query.run();
 }


/**
 * Construye el objeto de control de la maqueta de la página del informe.
 */

private void buildColumns()
 { boolean showDoc = params.getBoolean("DOCASIENTOS");
   // Showing DOCNUMERO adds a column and a gap, so detail rows switch to the narrow font in that
   // case.
   FontStyle detailFont = showDoc ? FontStyle.NARROW : FontStyle.WIDE;
   DecimalFormatter amounts = new DecimalFormatter(11,2);
   table = new TableBuilder(getArea(), detailFont);
   TableBuilder b = table;
   b.addColumn("FECHA", "Fecha", new DateFormatter());
   b.addGap(4);
   b.addColumn("ASIENTO", "Asiento", new IntColumnFormat(6));
   b.addGap(4);
   if (showDoc)
    { b.addColumn("DOCNUMERO", "Archivo", new IntColumnFormat(6));
      b.addGap(4);
    }
   b.addColumn("LINEA", "Línea", new IntColumnFormat(4));
   b.addGap();
   b.addColumn("CUENTA", "Cuenta", new TextFormat(owner.session.getMovementLevel()));
   b.addGap();
   b.addColumn("NOMBRE", "", -21);
   b.addGap();
   b.addColumn("CONCEP", "Concepto", -10);
   b.addGap();
   b.addColumn("DOCUM", "Documento", -11);
   b.addColumn("DEBE", "Debe", amounts);
   b.addGap();
   b.addColumn("HABER", "Haber", amounts);
   ArrayList audit = b.getColumns();
   b.endGroup();
   // OBSERV spans from NOMBRE's left edge to DOCUM's right edge. For example, NOMBRE at x=150 and
   // DOCUM at x=300 with width 60 give 210.
   Rectangle titleCell = b.getColumnBounds("NOMBRE");
   Rectangle lastCell = b.getColumnBounds("DOCUM");
   int width = lastCell.width+lastCell.x-titleCell.x;
   b.addColumn
    ("OBSERV", FontStyle.NOTE, titleCell.x, width);
   // TOTAL starts at CONCEP and ends at the same right edge as OBSERV.
   titleCell = b.getColumnBounds("CONCEP");
   width = lastCell.width+lastCell.x-titleCell.x;
   b.addColumn
    ("TOTAL", FontStyle.NOTE, titleCell.x, width);
   b.addColumn("TEXTO", FontStyle.NOTE);
   b.endGroup();
   // The detail columns captured before the note groups are added again after them.
   b.addColumns(audit);
 }


/**
 * Compone la página indicada del informe.
 * @param pgno número de la página.
 * @return la página compuesta, o <b>null</b> si no queda nada que imprimir.
 * @throws SQLException si se encuentra un asiento sin apuntes.
 */

@Override
public ReportPage getPage(int pgno)
  throws SQLException
 { ReportPage result = newPage();
   TableBuilder record = new TableBuilder(table);
   boolean onPage = false;
   result.add(record);

   // From page two on, repeats the running sums as Suma anterior. The test is the same one the
   // footer uses to choose Suma y sigue, so the header appears exactly when the previous page
   // promised a continuation.
   if (pgno>1 && (query.hasNext() || !pendingNotes.isEmpty() || lastEntryNumber != null && params.getBoolean("TOTALIZAR")))
    { record.newLine();
      record.setValue("OBSERV", "Suma anterior:");
      record.setValue("DEBE", debitRunning);
      record.setValue("HABER", creditRunning);
      record.underline("OBSERV", "HABER");
      record.newLine();
      record.newLine();
    }
   /* Repartir todos los registros de la tabla en una o más páginas */
   int endMark = 5;
   if (params.getBoolean("INDICARIO")) endMark++;
   while (record.remainingLines() > endMark &&
      (lastEntryNumber != null || query.hasNext() || !pendingNotes.isEmpty()))
    { if (!pendingNotes.isEmpty())
       { if (!onPage)
          { while (!pendingNotes.isEmpty() &&
              ((String)pendingNotes.getFirst()).length()==0)
              pendingNotes.removeFirst();
          }
         if (!pendingNotes.isEmpty())
          { onPage = true;
            record.setValue("OBSERV", pendingNotes.removeFirst());
            record.newLine();
            // Each note takes one loop turn and one line, so notes are flushed before the next
            // query row is read.
            continue;
          }
       }
      Integer entryNumber = null;
      // A row with a non-null ASIENTO opens an entry. Line rows leave entryNumber null.
      if (query.hasNext())
       { entryNumber = (Integer)query.get("ASIENTO");
         if (lastEntryNumber==null) lastEntryNumber = entryNumber;
       }
      // Keeps printing when the row is a line, repeats the open entry, or totals are off.
      // Otherwise it falls through to close the previous entry.
      if (query.hasNext() &&
          (entryNumber == null || entryNumber.equals(lastEntryNumber) ||
           !params.getBoolean("TOTALIZAR")) )
       { if (entryNumber != null)
          { /* Se trata del comienzo de un asiento */
            lastEntryNumber = entryNumber;
            // Separates consecutive entries with an underline, except at the top of a page.
            if (onPage)
             { record.newLine();
               record.underline("FECHA", "HABER");
               record.newLine();
             }
            if (params.getBoolean("INDICARIO"))
             { record.setValue("OBSERV", "<<< "+query.get("DIARIO")+" >>>");
               record.newLine();
             }
            record.setValue("FECHA",query.get("FECHA"));
            record.setValue("ASIENTO",query.get("ASIENTO"));
            if (params.getBoolean("DOCASIENTOS"))
               record.setValue("DOCNUMERO",query.get("DOCNUMERO"));
            // The header row supplies the entry totals. The cursor then moves to the first line
            // row, whose fields fill the same output line as the header; an entry with no line row
            // after its header is an error.
            debitTotal = (BigDecimal)query.get("DEBE");
            creditTotal = (BigDecimal)query.get("HABER");
            query.next();
            if (!query.hasNext())
               throw new SQLException("Se ha encontrado un asiento sin apuntes");
          }
         record.setValue("LINEA",query.get("LINEA"));
         record.setValue("CUENTA",query.get("CUENTA"));
         record.setValue("NOMBRE",query.get("NOMBRE"));
         record.setValue("CONCEP",query.get("CONCEP"));
         record.setValue("DOCUM",query.get("DOCUM"));
         record.setValue("DEBE",query.get("DEBE"));
         record.setValue("HABER",query.get("HABER"));
         if (entryNumber==null)
              record.newLine("LINEA","HABER");
         else record.newLine("FECHA","HABER");
         // Only line rows reach these sums, and null amounts are skipped.
         BigDecimal amount = (BigDecimal)query.get("DEBE");
         if (amount!=null)
            debitRunning = debitRunning.add(amount);
         amount = (BigDecimal)query.get("HABER");
         if (amount!=null)
            creditRunning = creditRunning.add(amount);
         if (params.getBoolean("OBSERV"))
          { String notes = (String)query.get("OBSERV");
            if (notes!=null)
               pendingNotes = record.splitLines("OBSERV", notes);
          }
         onPage = true;
         query.next();
         /* Saltar a procesar otra línea del mismo asiento... */
         continue;
       }
      /* Se ha producido el final del asiento anterior */
      lastEntryNumber = entryNumber;
      // The entry number saved just above, or null at the end of data, makes the next turn open
      // that entry instead of closing again. For example, with totals on and entries 7 then 8,
      // reading 8's header prints 7's total here, and the next turn opens 8.
      if (params.getBoolean("TOTALIZAR"))
       { onPage = true;
         record.newLine();
         /* Total del asiento */
         record.underline("TOTAL", "HABER");
         record.setValue("TOTAL", "Total asiento");
         record.setValue("DEBE", debitTotal);
         record.setValue("HABER", creditTotal);
         // compareTo ignores scale, so 100.0 and 100.00 count as balanced.
         if (debitTotal.compareTo(creditTotal) != 0)
            record.setValue("OBSERV", "### DESCUADRE ###");
         record.newLine();
       }
    }
   // A page that received any row closes with Suma y sigue while anything remains, and with Total
   // otherwise.
   if (onPage)
    { record.newLine();
      record.underline("OBSERV", "HABER");
      if (query.hasNext() || !pendingNotes.isEmpty() || lastEntryNumber != null && params.getBoolean("TOTALIZAR"))
           record.setValue("OBSERV", "Suma y sigue:");
      else record.setValue("OBSERV", "Total:");
      record.setValue("DEBE", debitRunning);
      record.setValue("HABER", creditRunning);
      record.newLine();
    }
   // The selection summary prints only after all rows are read and at least ten lines are free;
   // otherwise a later call prints it. Clearing SELECCION in params stops later calls from
   // repeating it.
   if (!query.hasNext() && record.remainingLines() >= 10)
    { if (params.getBoolean("SELECCION"))
       { onPage = true;
         params.set("SELECCION", false);
         record.newLine();
         record.newLine();
         record.setValue("TEXTO", "SELECCIÓN:");
         if (!params.isNull("ASIENTOINI"))
            record.setValue("TEXTO",
               "               Asiento inicio:  "+params.getValue("ASIENTOINI"));
         if (!params.isNull("ASIENTOFIN"))
            record.setValue("TEXTO",
               "                  Asiento fin:  "+params.getValue("ASIENTOFIN"));
         if (!params.isNull("FECHAINI"))
            record.setValue("TEXTO",
               "                 Fecha inicio:  "+params.getDate("FECHAINI").getDMY());
         if (!params.isNull("FECHAFIN"))
            record.setValue("TEXTO",
               "                    Fecha fin:  "+params.getDate("FECHAFIN").getDMY());
         if (!params.isNull("NOMBRE"))
            record.setValue("TEXTO",
               "               Tipo de diario:  "+params.getValue("NOMBRE"));
         record.setValue("TEXTO",
          "           Totalizar asientos:  "+(params.getBoolean("TOTALIZAR") ? "Sí" : "No"));
         record.setValue("TEXTO",
          "Incluir observaciones apuntes:  "+(params.getBoolean("OBSERV") ? "Sí" : "No"));
         record.setValue("TEXTO",
          "       Indicar tipo de diario:  "+(params.getBoolean("INDICARIO") ? "Sí" : "No"));
         record.newLine();
       }
    }
   // Null tells the caller that nothing was placed on this page.
   return onPage ? result : null;
 }

 }
