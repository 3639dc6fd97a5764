/*
 * Support for creating a fiscal year: the dialog stores its two arguments and attaches a
 * CompanyFilterDialog, and static helpers put date-range and movement-level rules on any
 * BaseDialog. bindDateRange defaults the range to the first of the current year through the day
 * before sixteen months later, and moves the end date along when the start changes. Its checks,
 * like bindMovementLevel's, throw SQLException out of change handlers through sneakyThrow.
 * confirmOpeningDate asks the user before accepting an opening date that is not 1 January.
 */
package app.sales;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JComponent;

import lib.util.ValueHolder;
import lib.util.ObjectUtil;
import lib.util.XDate;

public class CreateFiscalYearDialog extends ImportWindow {

  boolean isOpeningDateFirstOfYear;
  String  name;


  public CreateFiscalYearDialog (AppContext2 context, boolean midnightDated, String ejercicio) {

    super (context, "Crear ejercicio");
    this.isOpeningDateFirstOfYear = midnightDated;
    this.name = ejercicio;

    new CompanyFilterDialog (this);
  }


  public static void bindDateRange (BaseDialog frm, DateField startField, DateField endField, ValueHolder yearField) {

    frm.setLabel (startField, "Fecha de apertura");
    frm.setLabel (endField, "Fecha máxima");

    GregorianCalendar cal = new GregorianCalendar();
    // Month 0 is January, so the start defaults to 1 January of year Y. Adding 16 months and
    // taking away one day gives an end of 30 April of Y+1.
    cal.set (cal.get (Calendar.YEAR), 0, 1);
    frm.setDefault(startField, new XDate (cal));
    cal.add (Calendar.MONTH, 16);
    cal.add (Calendar.DATE, -1);
    frm.setDefault(endField, new XDate (cal));

    // A typed start is moved to the first of its month. The end is recomputed when it is empty or
    // yearField differs from the start, then yearField takes the start date. For example, 15 March
    // Y becomes 1 March Y with an end of 30 June Y+1.
    frm.onChange (startField, () -> {
      if (startField.getDate() == null) return;
      GregorianCalendar cal1 = new GregorianCalendar();
      cal1.setTime (startField.getDate());
      cal1.set (Calendar.DATE, 1);
      startField.setObject (new XDate (cal1));
      if (endField.getDate() == null || ! ObjectUtil.equal (yearField.getObject(), startField.getObject())) {
        cal1.add (Calendar.MONTH, 16);
        cal1.add (Calendar.DATE, -1);
        endField.setObject (new XDate (cal1));
        yearField.setObject (startField.getDate());
      }
    });

    // Checked only when both dates are set: the end's year may be at most the start's year plus
    // one, and the end may not come before the start plus one year. Start 1 January Y therefore
    // allows ends from 1 January Y+1 through 31 December Y+1.
    frm.onChange (endField, () -> {

      try {
      if (startField.getDate() == null || endField.getDate() == null) return;
      GregorianCalendar cal1 = new GregorianCalendar();
      cal1.setTime (startField.getDate());
      int minYear = cal1.get(Calendar.YEAR);
      cal1.setTime (endField.getDate());
      if (cal1.get(Calendar.YEAR) > minYear + 1)
        throw new SQLException ("La fecha máxima no debe superar el año siguiente.");
      cal1.setTime (startField.getDate());
      cal1.add (Calendar.YEAR, 1);
      XDate startPlusYear = new XDate (cal1);
      if (startPlusYear.compareTo (endField.getDate()) > 0)
        throw new SQLException ("La fecha de máxima introducción debe ser más de un año posterior a la de apertura.");
      }
      catch (Throwable ex) {
        throw sneakyThrow (ex);
     }
    });
  }


  /**
   * A null date or day-of-year 1 passes without a question. Any other date shows a Yes/No dialog,
   * and its boolean result is returned.
   */
  public static boolean confirmOpeningDate (JComponent ownr, XDate openingDate) {

    if (openingDate == null) return true;
    GregorianCalendar cal = new GregorianCalendar();
    cal.setTime (openingDate);
    int dayOfYear = cal.get(Calendar.DAY_OF_YEAR);
    if (dayOfYear == 1) return true;
    String s =
      "La fecha de apertura no es el 1 de Enero.\n\n" +
      "Tenga en cuenta que si la fecha de cierre del ejercicio debe ser 31 de Diciembre, " +
      "la fecha de apertura debe ser 1 de Enero, independientemente de la fecha de " +
      "constitución o inicio de la actividad de la empresa.\n\n" +
      "¿Desea continuar de todas formas?";
    return Dialogs.confirm(ownr, "Fecha de apertura", s, "Sí", "No", Dialogs.QUESTION);
  }


  /**
   * On each change, a level outside 6 to 10 inclusive throws SQLException: 5 and 11 fail, while 6
   * and 10 pass.
   */
  public static void bindMovementLevel (BaseDialog frm, LookupField field) {

    frm.onChange (field, () -> {

    try {
      int level = field.getInteger();
      if (level < 6 || level > 10)
        throw new SQLException ("El nivel de movimiento debe estar entre 6 y 10.");
    }
    catch (Throwable ex) {
      throw sneakyThrow (ex);
    }
  });
  }


  // Rethrows any exception unchanged without declaring it
  @SuppressWarnings ("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
    throw (T) thrown;
  }
}
