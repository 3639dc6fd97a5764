package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.Errors;

/**
 * Selector de ejercicios de la empresa seleccionada.
 * <p>El borrado de un ejercicio se confirma con el usuario y se realiza
 * mediante el procedimiento almacenado {@code BORRAR_EJERCICIO}.</p>
 */

class FiscalYearList extends FormBase
 { private LookupField year = new LookupField(4);
   final CompanyModule owner;


 FiscalYearList( CompanyModule owner )
  { super (owner, "BDDATOS", "Ejercicios");
    this.owner = owner;
    setInsertEnabled(false);
    setEditable(false);
    // The key is company plus year.
    getRow().addColumn("EMPRESA");
    getRow().bind("ANYO", year);
    setKeyColumns("EMPRESA,ANYO");
    setMaster(owner.editor);
    CobrosTable table = createTable(5);
    table.setSpacing(4);
    // Within a company, years are listed newest first.
    table.addColumn("ANYO", "", 8, "EMPRESA,ANYO DESC");
  }


 /**
  * Muestra una caja de diálogo de confirmación antes del borrado.
  * @return {@code true} para borrar el registro.
  */

 @Override
 public boolean confirmDelete()
  { return Dialogs.confirm(owner, owner.getTitle(),
      "¿Desea borrar el ejercicio "+year.getObject()+
         " de la empresa '"+owner.companyName.getObject()+"'?",
      "Sí", "No", Dialogs.QUESTION);
  }


/**
 * Encarga al motor de la base de datos que borre el ejercicio actualmente
 * seleccionado mediante la rutina almacenada {@code BORRAR_EJERCICIO}.
 * Si la rutina falla, pregunta si se desea borrar de todas formas la
 * referencia al ejercicio; después invoca el borrado heredado.
 */

 @Override
 public void delete()
  throws ValidationException, EOFException, FileNotFoundException,
         InterruptedIOException, SocketException, SQLException
  { try (PreparedStatement proc = getConnection().prepareStatement
         ("CALL BORRAR_EJERCICIO (?,?)"))
     { proc.setObject(1, year.getObject());
       proc.setObject(2, owner.companyCode.getObject());
       proc.executeUpdate();
     }
    catch (SQLException errcod)
     { try
        { StringBuilder errmsg = new StringBuilder()
           .append("Se ha producido el siguiente error:")
           .append("\n\n").append(Errors.describe(errcod))
           .append("\n\n").append("¿Desea borrar de todas formas ")
           .append("la referencia al ejercicio ")
           .append(year.getObject()).append("?");
          // Answering "No" returns without the inherited delete. An error while asking goes to
          // handleError, and the inherited delete still runs.
          if (!Dialogs.confirm(owner, "Atención",
                  errmsg.toString(), "Sí", "No", Dialogs.QUESTION))
             return;
        }
       catch (AssertionError|Exception errobj) { handleError(errobj); }
     }
    // This runs after the routine succeeds or after the user confirms despite its error.
    super.delete();
  }

 }
