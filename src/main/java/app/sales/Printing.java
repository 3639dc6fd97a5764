package app.sales;

import java.awt.Component;
import java.awt.Window;

import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.SimpleDoc;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Impresoras del punto de venta: búsqueda por nombre y apertura del cajón portamonedas, que está
 * conectado a la impresora de tickets. */
public final class Printing
{
  /** Orden ESC/POS de apertura del cajón (pulso en el conector 2). */
  private static final byte[] DRAWER_KICK= { 27, 'p', 0, 25, (byte) 250 };

  private Printing() {}

  /** La impresora del sistema con el nombre indicado, o la predeterminada si el nombre está vacío;
   * null si no existe. */
  public static PrintService findPrinter(String name)
  {
    if (name == null || name.trim().isEmpty())
      return PrintServiceLookup.lookupDefaultPrintService();
    for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null))
      if (service.getName().equalsIgnoreCase(name.trim()))
        return service;
    return null;
  }

  /** Comprueba que la impresora existe antes de imprimir en ella y avisa si no. */
  public static void preparePrinter(Component parent, String printerName)
  {
    if (findPrinter(printerName) == null)
      showError(parent == null ? null : SwingUtilities.getWindowAncestor(parent),
        "No se encuentra la impresora \"" + printerName + "\".");
  }

  /** Abre el cajón portamonedas conectado a la impresora indicada. */
  public static void openDrawer(String printerName)
  {
    PrintService service= findPrinter(printerName);
    if (service == null)
      throw new IllegalStateException("No se encuentra la impresora \"" + printerName + "\".");
    DocPrintJob job= service.createPrintJob();
    try {
      job.print(new SimpleDoc(DRAWER_KICK, DocFlavor.BYTE_ARRAY.AUTOSENSE, null), null);
    }
    catch (PrintException ex) {
      throw new IllegalStateException("No se puede abrir el cajón: " + ex.getMessage(), ex);
    }
  }

  /** @param owner the window of the message, or the application context (AppContext2) of the caller */
  public static void showError(Object owner, String error)
  {
    JOptionPane.showMessageDialog(owner instanceof java.awt.Component c ? c : null, error, "Error", JOptionPane.ERROR_MESSAGE);
  }
}
