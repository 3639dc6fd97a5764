/*
 * Lets the user move the maximum entry date: the dialog shows the stored value read-only beside a
 * new-date field, a validator checks the new date, and save rechecks it against the entries table
 * before writing it. accept skips everything when the date is unchanged, while save locks the
 * entries table, updates the parameter row, commits, reloads the settings and rethrows any failure
 * unchanged.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.GregorianCalendar;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

class MaxDateChangeDialog extends BaseDialog 
{
  private DateField currentMaxDate=new DateField(), newMaxDate=new DateField();
  
  MaxDateChange parent;

  MaxDateChangeDialog(MaxDateChange parent)
    {
    super(parent);
    this.parent=parent;
    setFrameIcon(Icons.FRAME);
    
    currentMaxDate.setEnabled(false);
    // Index 13 is the same number as the FECHA13 column that save writes, so this field shows the
    // stored maximum.
    currentMaxDate.setObject((Object)parent.params.getDate(13));
    
    addValidator(newMaxDate,()->
      {
      XDate newDate=newMaxDate.getDate();
      if (newDate==null) throw new ValidationException("nueva fecha máxima");
      XDate date=parent.params.getDate(12);
      // The lower bound is parameter date 12, and only a compareTo below zero is rejected, so a
      // new date equal to it passes.
      if (newDate.compareTo(date)<0) throw new SQLException("La fecha de máxima debe ser mayor que "+date);
      int days=parent.params.getDaysSinceOpening();
      GregorianCalendar gc=new GregorianCalendar();
      gc.setTime(newDate);
      if (gc.get(GregorianCalendar.YEAR)>days+1) throw new SQLException("La fecha máxima no debe superar el año siguiente.");
      });
    
    FormPanel form=new FormPanel();
    form.setBorder(new EmptyBorder(4,4,4,4));
    form.addRow("Fecha máxima actual:",currentMaxDate);
    form.append(" Nueva:");
    form.addRow(newMaxDate);
    form.newRow();
    form.addGap(2);
    
    form.addCell("Pulse",2);
    form.append(Icons.HELP);
    form.append("para cambiar la fecha de máxima introducción.");
    
    getContentPane().add(form);
    }
    
  @Override
  public void accept() throws IOException, SQLException
    {
    // An unchanged date closes the dialog without running the validator or the save path.
    if (currentMaxDate.getObject().equals(newMaxDate.getObject()))
      closeDialog();
    else if (Validator.validate(this)) super.accept();
    }
  
  @Override
  public void save()
      throws EOFException, FileNotFoundException, InterruptedIOException, SocketException
    {
    try
      {
      try (Statement st=getConnection().createStatement())
        {
        // Bloqueamos el acceso a la tabla de asientos en modo compartido
        // para que no puedan insertarse nuevos asientos.
        st.executeUpdate("LOCK TABLE ASIENTOS IN SHARED MODE");
        // Compruebo que no haya asientos posteriores a la nueva fecha máxima
        st.setFetchSize(1);
        // Newest date first with a fetch size of one: only the first row is read, and an empty
        // table skips the check entirely.
        ResultSet rs=st.executeQuery("SELECT FECHA FROM ASIENTOS ORDER BY FECHA DESC,CODIGO DESC");
        if (rs.next())
          if (rs.getDate(1).compareTo(newMaxDate.getDate())>0)
            throw new SQLException("No se ha podido cambiar la fecha máxima porque hay asientos después de la fecha "+newMaxDate.getDate()+".");
        }
      try (PreparedStatement pt=getConnection().prepareStatement("UPDATE PARCONT SET FECHA13=? WHERE CODIGO=1"))
        {
        pt.setObject(1,newMaxDate.getDate());
        // Zero updated rows means parameter row 1 is missing; the commit runs only after a
        // successful update, and reloadSettings only after the commit.
        if (pt.executeUpdate()==0) throw new SQLException("No se ha podido cambiar la fecha máxima");
        getConnection().commit();
        }
      getContext().reloadSettings();
      }
    catch (Throwable e)
      {
      throw rethrow(e);
      }
    }

  // Relanza la excepción sin tener que declararla en la firma.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
    // The generic cast is erased, so the original Throwable, checked or not, is thrown as is; the
    // RuntimeException return type only lets callers write throw rethrow(e).
    throw (T)thrown;
    }
  }
