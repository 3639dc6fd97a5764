package app.sales;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import lib.util.XDate;
import lombok.Lombok;

//============================================================================================
public class PriorYearPurgeDialog extends BaseDialog
{
    final QueryTask task;
    protected PriorYearPurgeDialog(final QueryTask task)
    /*-------------------------------------------------------------------------
    **  Constructor.
    **
    **  @param task  La tarea que lo invoca.
    */
    {
        super(task);
        this.task = task;
    }
    protected LookupField buildYearColumns()
    /*-------------------------------------------------------
    **  Campo para elegir el ejercicio.
    **
    **  @return El campo para elegir el ejercicio.
    */
    {
        final LookupField fieldYear = new LookupField(4);
        final int yearNoLocking = this.task.context.getDaysSinceOpening();
        // Defaults to six years before yearNoLocking.
        this.setDefault(fieldYear, Integer.valueOf(yearNoLocking - 6));
        // The validator cannot declare SQLException, so the rejection is rethrown unchecked with
        // Lombok.sneakyThrow.
        this.addValidator(fieldYear, () ->
        {
            try
            {
                // Only years strictly before yearNoLocking are accepted; an equal value is
                // rejected.
                if (fieldYear.getInteger().intValue() >= yearNoLocking)
                {
                    throw new SQLException("Sólo se puede depurar en ejercicios anteriores.");
                }
            }
            catch (final Throwable exc)
            {
                throw Lombok.sneakyThrow(exc);
            }
        });
        return fieldYear;
    }
    protected DateField createDefaultDate()
    /*-------------------------------------------------------------------------
    **  Crea el campo de fecha.
    **
    **  @return El campo de fecha para elegir el año.
    */
    {
        final GregorianCalendar gc = new GregorianCalendar();
        // Six years back from today, the same offset used in buildYearColumns.
        gc.add(Calendar.YEAR, -6);
        final DateField fieldYear = new DateField();
        this.setDefault(fieldYear, new XDate(gc));
        return fieldYear;
    }
    protected FormPanel createYearPanel(final LookupField fieldYear)
    /*-------------------------------------------------------------------------
    **  Crea el panel a insertar en la ventana.
    **
    **  @param fieldYear  El campo para elegir el ejercicio.
    */
    {
        final FormPanel pnl = new FormPanel();
        pnl.addRow("Ejercicio:", fieldYear, "(depurar hasta este ejercicio)");
        this.getContentPane().add(pnl);
        return pnl;
    }
    @Override
    public boolean confirm()
    /*-------------------------------------------------------------------------
    **  Solicita confirmación para proceder a la depuración.
    **
    **  @return TRUE, si se acepta la solicitud.
    */
    {
        return Dialogs.confirm(
                this,
                this.task.getTitle(),
                "¿Está seguro de que desea realizar la depuración?",
                "Sí", "No", Dialogs.QUESTION);
    }
    @Override
    public void accept()
    {
        // The dialog is closed before the runner is created over the same task; the runner
        // instance is not kept here.
        this.closeDialog();
        new StringQueryRunner(this.task);
    }
}

//** END OF FILE ************************************************************************************
