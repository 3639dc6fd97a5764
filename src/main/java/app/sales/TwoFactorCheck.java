/*
 * Checks a two-factor code and reports the outcome as a single row with EMAIL and ERROR columns.
 * execute resets the row and sets pending, and nextRow hands the row out once and then returns
 * null.
 */
package app.sales;

import bd4.jdbc.EngineConnection;
import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.SQLException;

import lib.util.MailNotifier;
import lib.util.XArray;

public class TwoFactorCheck extends Procedure
{
private final SQLRow row=createRow(rowType);
private boolean pending;

static private final SQLRowType rowType=new SQLRowType();

@Override
public void execute(XArray parms) throws SQLException
{
  assert isOpen();
  pending=true;
  row.setNulls();
  EngineConnection c=(EngineConnection)getConnection();
  String mail=MailNotifier.maskEmails(c.getServerInfo());
  String usuario=c.getUser();
  // When no mail is found, pending stays true, so nextRow still returns one all-null row.
  if (mail==null) return;
  if (parms.isEmpty())
  {
    if (usuario!=null) row.set("EMAIL",mail);
  }
  else
  {
    assert parms.size()==1;
    String codigo=parms.getString(0);
    codigo=codigo==null?"":codigo.trim();
    // A code equal to the user name only syncs. Longer codes show the mail if hasPermission
    // accepts them, and codes of four characters or fewer set the error and flush.
    if (codigo.equals(c.getUser()))
    {
      c.sync();
    }
    else if (codigo.length()>4)
    {
      boolean valido=c.hasPermission(codigo);
      if (valido)
      {
        row.set("EMAIL",mail);
      }
    }
    else
    {
      row.set("ERROR","El c\u00f3digo 2FA es incorrecto.");
      row.set("EMAIL",mail);
      c.flushAll();
    }
  }
}

@Override
public SQLRow nextRow()
{
  boolean valor=pending;
  pending=false;
  return valor?row:null;
}

static {
  rowType.add("EMAIL",1);
  rowType.add("ERROR",1);
}
}
