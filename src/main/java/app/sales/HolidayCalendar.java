package app.sales;

import bd4.jdbc.Procedure;
import bd4.jdbc.SQLRow;
import bd4.jdbc.SQLRowType;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

import lib.util.XArray;
import lib.util.XDate;

/** Comprobador de días festivos.
  * <p> Un día es festivo si está en la tabla FESTIVOS o es domingo, o es
  * sábado si SABADOFEST del registro 1 en la tabla PARTRAB es cierto. */
public class HolidayCalendar extends Procedure {
private PreparedStatement holidayQuery;
private GregorianCalendar calendar;
private Boolean saturdayFlag;
private boolean dirty;
private final SQLRow row;
private static final SQLRowType rowType;

static {
 rowType= new SQLRowType();
 rowType.add("FESTIVO",Types.BIT);
}
/** Crea un comprobador de días festivos. */
public HolidayCalendar() {
 calendar= new GregorianCalendar();
 row= createRow(rowType);
}
/** Comprueba si una fecha es festiva y devuelve el valor de la marca.
  * <pre> &nbsp;
  * nombre	tipo		descripción
  * fecha	Date		fecha deseada </pre>
  * @see #isHoliday
  * @see #holidaysBetween */
@Override
public void execute(XArray param) throws SQLException {
 assert param.size()==1;
 setHolidayFlag(isHoliday(XDate.get(param.get(0)),null));
}
/** Comprueba si una fecha es festiva.
  * @param holidays conjunto de festivos opcional o null
  * @see #execute
  * @see #holidaysBetween */
public boolean isHoliday(XDate date, Set holidays) throws SQLException {
 // The day of week comes from a calendar reused across calls, set to the default time zone at
 // construction.
 calendar.setTime(date);
 int dow= calendar.get(Calendar.DAY_OF_WEEK);
 // Sundays are holidays without any table lookup.
 if (dow==Calendar.SUNDAY) return true;
 // SABADOFEST is read once and cached until close().
 if (saturdayFlag==null) loadSaturdayFlag();
 if (saturdayFlag && dow==Calendar.SATURDAY) return true;
 // With a preloaded set no query is run; the set must cover the date, as holidaysBetween does for
 // dates strictly inside its range.
 if (holidays==null) {
  if (holidayQuery==null)
   holidayQuery= prepare("SELECT FECHA FROM FESTIVOS WHERE FECHA=?");
  holidayQuery.setObject(1,date);
  return holidayQuery.executeQuery().next();
 }
 else
  return holidays.contains(date);
}
/** Devuelve el conjunto de festivos entre dos fechas. Se devuelven las fechas
  * exclusivas, es decir, no las propias fechas.
  * @see #execute
  * @see #isHoliday */
public Set holidaysBetween(XDate from, XDate to) throws SQLException {
 Set holidays= new HashSet<>();
 // This statement is prepared and closed on every call instead of being cached.
 PreparedStatement holidayQuery1= prepare(
  "SELECT FECHA FROM FESTIVOS ORDER BY FECHA INDEX FECHA>?,FECHA<?");
 holidayQuery1.setObject(1,from);
 holidayQuery1.setObject(2,to);
 ResultSet rset= holidayQuery1.executeQuery();
 while (rset.next())
  holidays.add((XDate)rset.getObject(1));
 holidayQuery1.close();
 return holidays;
}
/** Obtiene la marca de sábados festivos. */
private void loadSaturdayFlag() throws SQLException {
 Statement saturdayQuery= createStatement();
 ResultSet rset= saturdayQuery.executeQuery("SELECT SABADOFEST FROM PARTRAB WHERE CODIGO=1");
 rset.next();
 saturdayFlag= (Boolean)rset.getObject("SABADOFEST");
 saturdayQuery.close();
}
/** Fija el valor de la marca. */
private void setHolidayFlag(boolean value) {
 row.set("FESTIVO",value);
 dirty= true;
}
/** Devuelve la marca. */
@Override
public SQLRow nextRow() {
 boolean dirty0= dirty;
 dirty= false;
 return dirty0 ? row : null;
}
/** Libera la sentencia preparada. */
@Override
public void close() {
 // Clearing the flag makes the next check read SABADOFEST again.
 saturdayFlag= null;
 closeQuietly(holidayQuery); holidayQuery= null;
}
}
