/*
 * Collects the choices for the year-end close and hands them to YearClosingTask. The
 * profit-and-loss account field is configured and shown only in debug mode, and the purge checkbox
 * is shown only in advanced mode and defaults to selected. accept first checks whether the
 * following year already exists, using a separate connection built from the current URL. If it
 * does, only debug mode may rebuild. Otherwise the user confirms twice, and the second message
 * describes the ten-year limit and the purge.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

import lib.util.XDate;

class YearClosingDialog extends BaseDialog
  {
  /**
   * Package-private because YearClosingTask reads it as the procedure's first argument;
   * purgeCheckBox likewise supplies the third.
   */
  TextField accountField;
  private TextField accountDescription;
  CheckBox purgeCheckBox;
  
  YearClosing parent;
    
  YearClosingDialog(YearClosing parent)
    {
    super(parent);
    this.parent=parent;
    accountField=new AccountCombo(parent.exercise);
    accountDescription=new TextField(40);
    purgeCheckBox=new CheckBox("Depurar datos del ejercicio actual");
    
    initAccountFields();
    buildLayout();
    }
    
  private void initAccountFields()
    {
    // Bound under CUENTA in every mode, before the debug-only setup below.
    getParams().bind("CUENTA",accountField);
    if (AccountingParams.isDebugMode())
      {
      // Solo cogemos el 129 si estamos en modo debug.
      StringBuilder sb=new StringBuilder("129");
      // Pads 129 with zeros up to the movement level; for example, level 8 gives 12900000.
      while (sb.length()<parent.exercise.getMovementLevel())
        sb.append('0');
      // Outside debug mode the field gets no description binding, no default and no required
      // check.
      AccountBinder.bind(this,accountField,accountDescription,"Cuenta de pérdidas y ganancias");
      setDefault(accountField,sb.toString());
      setRequired(accountField,"Cuenta de pérdidas y ganancias");
      }
    // Selected by default; since the box is shown only in advanced mode, in other modes this
    // default is what reaches the task and the confirmation text.
    setDefault(purgeCheckBox,true);
    }

  private void buildLayout()
    {
    FormPanel form=new FormPanel();
    form.setBorder(new EmptyBorder(5,5,5,5));
    // Solo hay 129 si estamos en modo debug.
    if (AccountingParams.isDebugMode())
      {
      form.append("Cuenta de pérdidas y ganancias:");

      form.addRow(accountField);
      form.addRow(accountDescription);
      form.newRow();
      form.addGap(4);
      }
    // La casilla de verificación tampoco va a aparecer en
    // el modo normal.
    if (getContext().isAdvancedMode())
      {
      form.addCell(purgeCheckBox,2);
      form.addGap(4);
      }
    
    form.addCell("Pulse",2);
    form.append(Icons.HELP);
    form.append("para realizar el cierre del ejercicio.");
    
    getContentPane().add(form);
    }
  
  @Override
  public void accept()
      throws EOFException, FileNotFoundException, InterruptedIOException,
             SocketException, SQLException
    {
    // Compruebo si ya existe el ejercicio siguiente, en cuyo caso se rehacen
    // los asientos de regularización/cierre y el de apertura.
    boolean rebuild=isYearLocked();

    // The rebuild result is passed both to the confirmation and to the task.
    if (confirmClosing(rebuild))
      {
      // The task is constructed before the dialog closes; a declined confirmation leaves the
      // dialog open.
      new YearClosingTask(this,rebuild);
      closeDialog();
      }
    }

  private boolean confirmClosing(boolean rebuild) throws SQLException
    {
    if (rebuild)
      {
      // Rebuilding an already closed year is allowed only in debug mode; otherwise accept fails
      // with this error.
      if (!AccountingParams.isDebugMode())
        throw new SQLException("El ejercicio ya está cerrado.");
      return askConfirmation
        ("El ejercicio actual ya está cerrado.\n\n"+
         "¿Desea reconstruir los asientos de regularización y cierre del ejercicio actual, y el de apertura del ejercicio siguiente?");
      }
    
    if (!askConfirmation
      ("Se va a proceder al cierre del ejercicio actual y a la apertura del siguiente.\n\n"+
       "Es muy importante tener guardada una copia de seguridad del ejercicio actual para que el proceso de cierre sea reversible.\n\n"+
       "¿Desea continuar con el cierre?"))
      {
      return false;
      }
      
    XDate dateOfOpening=parent.exercise.getDate(0);
    XDate dateMax=parent.exercise.getDate(12);
    int days=parent.exercise.getDaysSinceOpening();
    // The purge date is computed with days-9 while the message below names days-8; for example,
    // days 20 gives 11 here and 12 in the text.
    XDate dateTop=DateUtils.computeDate(dateOfOpening,dateMax,days-9); 
    StringBuilder sb=new StringBuilder();
    sb.append("IMPORTANTE:\n\n");
    sb.append("Tenga en cuenta que se permite un máximo de 10 ");
    sb.append("ejercicios por empresa, por lo que se depurarán los ");
    sb.append("ejercicios anteriores a "+(days-8)+".\n\n");
    if (purgeCheckBox.isSelected())
      {
      sb.append("Antes del cierre se realizará una depuración ");
      sb.append("de datos en este ejercicio hasta el ");
      sb.append(dateTop.getDMY()+".\n\n");
      }
    else
      sb.append("No se depurarán datos en este ejercicio.\n\n");
    sb.append("¿Desea continuar con el cierre?");
    return askConfirmation(sb.toString());
    }
  
  private boolean askConfirmation(String message)
    {
    return Dialogs.confirm(getContext(),"Atención",message,"Sí","No",Dialogs.QUESTION);
    } 

  private boolean isYearLocked()
      throws ValidationException, EOFException, FileNotFoundException,
             InterruptedIOException, SocketException
    {
    // A one-element array lets the lambda set the result, since a lambda cannot assign a local
    // variable.
    final boolean result[]=new boolean[1];
    runSafely(()->
      {
      AppContext2 ac=getContext();
      Connection cn=ac.getConnection();
      AccountCredentials aut=ac.getCredentials();
      // La URL acaba en _<año>_<empresa>: buscamos si ya existe
      // el año siguiente de la misma empresa.
      String urlName=cn.getMetaData().getURL();
      // Example: a URL ending _5_3 gives company n1=3 and year n2=6, and the connection below uses
      // the URL without both suffixes; a non-numeric suffix makes the parse throw.
      int i=urlName.lastIndexOf('_');
      Integer n1=Integer.valueOf(urlName.substring(i+1));
      String urlName2=urlName.substring(0, i);
      i=urlName2.lastIndexOf('_');
      Integer n2=1+Integer.parseInt(urlName2.substring(i+1));
      try (Connection cn2=bd4.jdbc.Connector.connect(urlName2.substring(0, i),
                                       aut.getUser(),aut.getPassword()))
        {
        // Looks up the same company with the next year number; any row means that year exists,
        // which accept treats as already closed.
        try (PreparedStatement pt=cn2.prepareStatement("SELECT EXCLUSIVE EMPRESA FROM BDDATOS WHERE EMPRESA=? AND ANYO=?"))
          {
          pt.setObject(1,n1);
          pt.setObject(2,n2);
          result[0]=pt.executeQuery().next();
          }
        }
      });
    return result[0];
    }
  }
