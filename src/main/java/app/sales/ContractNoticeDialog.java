/*
 * Parameter dialog for printing contract notices that also settles the notices recorded as pending
 * during printing. The constructor binds each field to a named report parameter, wires lookups,
 * defaults and date checks, and lays out the form. When the shared ContractNoticePrinting set
 * holds keys, execute asks whether to mark them printed in the database, forget them, or keep
 * them. canClose lets the window close only once that set is empty.
 */
package app.sales;

import bd4.jdbc.Transaction;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;

import lombok.SneakyThrows;

class ContractNoticeDialog extends ReportFrame {

 ContractNoticeDialog( ContractNoticePrinting printing )
 {
  super( printing );
  this.printing = printing;
  setPrintMode( true );
  printing.setDestination( "Impresora" );
  DataRow row = getParams();
  // These parameter names match the keys ContractNoticeSource and ContractNoticePage read, such as
  // PENDIENTE and FECHAINI.
  row.bind( "PENDIENTE" , pendingOnly );
  row.bind( "FECHAINI" , startDate );
  row.bind( "FECHAFIN" , endDate );
  row.bind( "DEPARTAMENTO" , departmentCode );
  row.bind( "FORMATO" , formatCode );
  row.bind( "NUMCOPIAS" , copies );
  addLookup( departmentCode , departmentName , "DEPARTAMENTOS" , "Departamento" );
  addLookup( formatCode , formatName , "FORAVISOS" , "Formato" );
  setDefault( formatCode ,
            Integer.valueOf( 1 ) );
  setDefault( copies , Integer.valueOf( 0 ) );
  setDefault( pendingOnly ,
            Boolean.valueOf( true ) );
  // Because pendingOnly defaults to true, both dates stay optional until the user clears that box.
  requireDate( startDate , "Fecha inicio" );
  requireDate( endDate , "Fecha fin" );
  FormPanel panel = new FormPanel();
  panel.addRow( "" , pendingOnly );
  panel.addRow( "Fecha inicio:" , startDate );
  panel.append( " Fin:" );
  panel.append( endDate );
  panel.addRow( "Departamento:" , departmentCode , departmentName );
  panel.addRow( "Formato:" , formatCode , formatName );
  panel.addRow( "Nº copias:" , copies );
  panel.addRow( "Destino:" , printing.getDestinationOptions() );
  getContentPane().add( panel );
 }

 // A date is only required when not restricted to pending notices
 private void requireDate( DateField field , String label )
 {
  // The checkbox is read when the validator runs, not when the validator is registered.
  addValidator( field , () -> {
   if ( !pendingOnly.isSelected() && field.getObject() == null ) {
    throw new ValidationException( label );
   }
  } );
 }

 @Override
 public void execute()
  throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException,
  SocketException
 {
  if ( !printing.hasPendingEntries() ) {
   Dialogs.showMessage( this , getTitle() ,
              "No se han impreso avisos pendientes de imprimir." , "Aceptar" , Dialogs.INFORMATION );
   return;
  }
  String yes = "Sí";
  String no = "No";
  String[] options = new String[ 3 ];
  options[ 0 ] = yes;
  options[ 1 ] = no;
  options[ 2 ] = "Cancelar";
  String answer = Dialogs.choose( this , getTitle() ,
                                          "¿Desea que los avisos impresos ya no estén pendientes de imprimir?" ,
                                          options , Dialogs.QUESTION );
  // Any other answer, including Cancelar, keeps the keys, so canClose still refuses to close.
  if ( yes.equals( answer ) ) {
   process( this::markNoticesPrinted );
  } else if ( no.equals( answer ) ) {
   // No forgets the keys without touching the database.
   printing.clearPendingEntries();
  }
 }

 @Override
 public boolean canClose()
 {
  boolean pending = printing.hasPendingEntries();
  // Errors from execute are shown rather than propagated. The set is then read again, so a Sí or
  // No answer lets the window close.
  if ( pending ) {
   try {
    execute();
   }
   catch ( AssertionError | Exception e ) {
    showError( e );
   }
   pending = printing.hasPendingEntries();
  }
  return !pending;
 }

 @SneakyThrows
 private void markNoticesPrinted()
 {
  System.out.println( "Actualizando..." );
  // The procedure receives all keys as one parameter, a list of year/number pairs. If preparing or
  // executing fails, commit and clearing are skipped and the keys stay pending. @SneakyThrows lets
  // that checked exception escape without being declared.
  try ( Transaction transaction = new Transaction( getConnection() ) ) {
   String statement = "CALL " + "INF_CONTRATOS_AVISOS (?)";
   try ( PreparedStatement preparedStatement = getConnection().prepareStatement( statement ) ) {
    preparedStatement.setObject( 1 ,
                                         printing.getPendingEntries() );
    preparedStatement.executeUpdate();
    transaction.commit();
    printing.clearPendingEntries();
   }
  }
 }
 private DateField startDate = new DateField();
 private DateField endDate = new DateField();
 private TextField departmentCode = new TextField( 2 );
 private TextField departmentName = new TextField( 30 );
 private TextField formatCode = new LookupField( 2 );
 private TextField formatName = new TextField( 40 );
 private TextField copies = new LookupField( 2 );
 private CheckBox pendingOnly = new CheckBox( "Sólo pendientes de imprimir" );

 final ContractNoticePrinting printing;
};
