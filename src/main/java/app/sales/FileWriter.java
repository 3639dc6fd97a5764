package app.sales;

import java.io.Closeable;

/** Escritor de un informe en el fichero del destino "File" (ReportJob.setFileTarget); lo da
 * ReportJob.createFileWriter. */
public interface FileWriter extends Closeable
{
}
