/*
 * Supplies the certificate used for signing, from one of two sources: a bundled PKCS#12 store
 * opened once when the class loads, or a store kept in the PARKEYSTORE row with code 1.
 * loadSealCertificate reads that row and either returns the shared bundled instance or builds a
 * new store from the stored bytes and password. isSealCertificate uses the shared instance to
 * tell, by reference, whether a given store is the bundled one.
 */
package app.sales;

import bd4.jdbc.Procedure;
import java.io.File;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import lib.io.Pkcs12KeyStore;
import lib.util.Errors;
import lombok.SneakyThrows;

//============================================================================================
public class CertificateLoader
{
    /**
     * Null when the bundled file is absent or could not be opened; it is assigned only once, in
     * the static block's finally.
     */
    private static final Pkcs12KeyStore sealCertificate;
    static
    {
        // A local holder lets the final field be assigned a single time, in finally, whichever
        // path the try takes.
        Pkcs12KeyStore store = null;
        try
        {
            final File file = new File(AppPaths.baseDir() + "sellobd4.pfx");
            // A missing file leaves the store null instead of failing class initialization.
            store = (file.exists()) ? new Pkcs12KeyStore(file, "changeit") : null;
        }
        catch (final IOException exc)
        {
            // An unreadable file is passed to Errors.report and not rethrown, so the class still
            // loads with a null store.
            Errors.report(exc);
        }
        finally
        {
            sealCertificate = store;
        }
    }
    @SneakyThrows
    public static Pkcs12KeyStore loadSealCertificate(final Procedure con)
    /*-------------------------------------------------------------------------
    **  Carga el certificado digital configurado.
    **
    **  @param con          Conexión a utilizar.
    **  @return             El certificado digital.
    */
    {
        try (Statement statement = con.createStatement())
        {
            final ResultSet rs = statement.executeQuery(
                    "SELECT SELLOBD4,KEYSTORE,PASSWD FROM PARKEYSTORE WHERE CODIGO=1");
            if (!rs.next())
            {
                throw new SQLException("No se ha configurado el certificado digital.");
            }
            // When the row selects the bundled seal, the KEYSTORE and PASSWD columns are not read.
            if (rs.getBoolean("SELLOBD4"))
            {
                if (sealCertificate == null)
                {
                    throw new SQLException("No existe 'sellobd4.pfx'.");
                }
                // Returns the shared instance, which isSealCertificate then recognises by
                // reference.
                return sealCertificate;
            }
            final byte[] keystore = rs.getBytes("KEYSTORE");
            final byte[] password = rs.getBytes("PASSWD");
            // Only the password is checked here; the keystore bytes go to the constructor as read.
            if (password == null)
            {
                throw new SQLException("No se ha indicado la contraseña del certificado.");
            }
            return new Pkcs12KeyStore(keystore, password);
        }
        catch (AssertionError | Exception exc)
        {
            // Every failure, AssertionError included, leaves through Errors.unchecked.
            throw Errors.unchecked(exc);
        }
    }
    public static boolean isSealCertificate(final Pkcs12KeyStore certificate)
    /*-----------------------------------------------------------------------------------
    **  Indica si el certificado es el de sello por defecto.
    **
    **  @param certificate  El certificado.
    **  @return             TRUE, si es el de sello por defecto.
    */
    {
        // The null check keeps a null argument from matching when no bundled store was loaded.
        return ((sealCertificate != null) && (sealCertificate == certificate));
    }
}

//** END OF FILE ************************************************************************************
