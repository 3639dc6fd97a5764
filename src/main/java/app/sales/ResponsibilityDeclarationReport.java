package app.sales;

import java.awt.Rectangle;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URL;
import java.sql.Connection;

/**
 * Responsible declaration document.
 */

class ResponsibilityDeclarationReport extends JobRunner
 { final ReportJob owner;


/**
 * Creates the job for the given owner.
 */

 ResponsibilityDeclarationReport( ReportJob owner )
  throws ValidationException, EOFException, FileNotFoundException,
         InterruptedIOException, SocketException
  { super (owner, null);
    this.owner = owner;
  }


/**
 * Creates the <i>printable object</i> requested by the report engine.
 * @return The new <i>printable</i> object.
 */

 @Override
 public ReportSection2 createPrintable( Rectangle frame, Connection connection,
                                        DataRow params )
  {  return new PendingReconciliationPage();
  }


/**
 * This job has no <i>default page template</i>.
 * @return {@code null}.
 */

 @Override
 public ReportSection2 createDefaultPage( Rectangle pageFrame, Connection conn, DataRow params )
  { return null;
  }


/**
 * <p><b>Copies the bundled responsible declaration PDF into a file chosen
 * by the user</b>.</p>
 */

 @Override
 protected void saveDocument( boolean save )
  { try
     { final URL source =
        getClass().getResource("/declaración_responsable.pdf");
       // getResource gives null when the PDF is not on the classpath. That case is reported
       // through handleError.
       if (source==null)
          throw new IOException("No se ha encontrado: declaración_responsable.pdf");
       FileChooser chooser = new FileChooser();
       chooser.setTitle("Cont4 - Declaración responsable");
       // The suggested name matches the bundled resource name.
       chooser.setFileName("declaración_responsable.pdf");
       chooser.setExtension("pdf");
       // The copy runs only when the user confirms a target, and it runs in the background.
       if (chooser.showSaveDialog(owner.getOwner()))
          owner.runInBackground(() ->
           { byte[] buffer = new byte[8192];
             try (InputStream input = source.openStream())
              { try (OutputStream output = new FileOutputStream(chooser.getFile()))
                 { int res;
                   while ((res=input.read(buffer))!=-1)
                      output.write(buffer, 0, res);
                 }
              }
           }
          );
     }
    catch (AssertionError|Exception errobj)
     { owner.handleError(errobj); }
  }

 }
