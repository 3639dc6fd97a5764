/*
 * Looks up one ticket by code and passes its invoice series and number to the inherited
 * resendAlta, after loadSerie has run for the given operation key and before flushResults. The
 * ticket's year, warehouse, register and number are kept in fields so getNumSerie can build its
 * value from them once loadTicket has run.
 */
package app.sales;

import bd4.jdbc.SQLRow;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

public class TicketKey extends SiiRecordSender
{
  private PreparedStatement ticketStatement;

  private Integer year;
  private Integer warehouse;
  private Integer register;
  private Integer number;

  @Override
  public void execute(XArray args)
    throws SQLException
  {
    // Expects the ticket code at position 0 and the operation key at position 1.
    processTicket((Integer) args.get(0), (String) args.get(1));
  } 

  public void processTicket(Integer ticketCode, String claveOperacion)
    throws SQLException
  { 
    loadSerie(claveOperacion);
    loadTicket(ticketCode);
    flushResults();
  }

  protected void loadTicket(Integer ticketCode)
    throws SQLException
  {
    if (ticketStatement == null)
    {
      ticketStatement = prepare(
        "SELECT EXCLUSIVE ANYO,ALMACEN,CAJA,NUMERO,"+
        "IVASERIE,IVANUMERO "+
        "FROM TICKETS WHERE CODIGO=?");
    }
    ticketStatement.setObject(1, ticketCode);
    ResultSet rs = ticketStatement.executeQuery();
    try
    {
      // A missing ticket throws; the result set is closed in the finally block either way.
      if (!rs.next())
      {
        throw new SQLException("No se ha encontrado el ticket.");
      }
      year = (Integer)rs.getObject("ANYO");
      warehouse = (Integer)rs.getObject("ALMACEN");
      register = (Integer)rs.getObject("CAJA");
      number = (Integer)rs.getObject("NUMERO");
      String invoiceSeries = rs.getString("IVASERIE");
      Integer invoiceNumber = (Integer)rs.getObject("IVANUMERO");
      resendAlta(ticketCode, year, invoiceSeries, invoiceNumber);
    }
    finally
    {
      rs.close();
    }
  }

  @Override
  protected String getNumSerie()
  {
    StringBuilder value = new StringBuilder();
    // Example: year 3, warehouse 2, register 1, number 45 gives "3-2.1.45".
    value.append(year).append('-');
    value.append(warehouse).append('.');
    value.append(register).append('.');
    value.append(number);
    return value.toString();
  }

  @Override
  public SQLRow nextRow()
  {
    // Produces no rows.
    return null;
  }

  @Override
  public void close()
  {
    super.close();
    closeQuietly(ticketStatement);
    ticketStatement = null;
  }
}
