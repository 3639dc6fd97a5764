/*
 * Defines the traceability report job, printed in landscape, and creates its filter panel during
 * construction. It supplies the printable section, the export row stream and the query. Both query
 * paths call INF_TRAZABILIDAD with a single array parameter: createQuery fills it with the article
 * and the series, and queryAll sends it empty and runs it at once.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.io.IOException;
import java.sql.Connection;

import lib.io.OutputChannel;
import lib.util.XArray;

public class TraceReport extends ReportJob
  { ManagementParams
      window;

    public TraceReport(AppContext2 context,ManagementParams window)
      { super(context,"Listado de trazabilidad");
        setPortrait(false);

        this.window=window;

        // The panel is not stored here; it receives this report through its constructor.
        new TraceFilterPanel(this);
      }

    @Override
    public ReportSection2 createPrintable
      ( Rectangle size,
        Connection conn,
        DataRow param
      )
      { return new DeliveryNoteDetail(this,size,conn,param);
      }

    @Override
    public RowReader createStreamWriter
      ( OutputChannel output,
        Connection conn,
        DataRow parameters
      )
      throws IOException
      { return new TraceRowStream(this,output,conn,parameters); }

    @Override
    public SQLQuery createQuery(Connection conn,DataRow param)
      { XArray args=new XArray();
        // The array carries the article first and the series second, and the procedure's single
        // placeholder receives both.
        args.add(param.getValue("ARTICULO"));
        args.add(param.getValue("ARTSERIE"));

        SQLQuery rs=new SQLQuery(conn,"CALL INF_TRAZABILIDAD (?)");
        rs.set(1,args);

        return rs;
      }

    /**
     * Passes an empty array and runs the query already; the procedure then reuses the criteria of
     * the last createQuery, which the export runs first.
     */
    SQLQuery queryAll(Connection conn)
      { SQLQuery rs=new SQLQuery(conn,"CALL INF_TRAZABILIDAD (?)");
        rs.set(1,new XArray());
        rs.run();
        return rs;
      }

    /**
     * Maps the one-letter TIPO code of the current row to its label; for example "T" gives
     * "Traspaso". Any other code throws AssertionError.
     */
    String tipoName(SQLQuery rs)
      { switch(rs.getString("TIPO"))
          { case "C": return "Compra";
            case "V": return "Venta";
            case "M": return "Trabajo";
            case "A": return "Ajuste";
            case "T": return "Traspaso";
            case "F": return "Fabricación";
            default: throw new AssertionError();
          }
      }
  }
