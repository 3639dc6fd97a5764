package app.sales;

/** Medidas fijas de los documentos impresos. */
public final class PrintConfig
{
  /** Alto de la caja del código QR (TicketBAI / VERI*FACTU) al pie de las facturas, en puntos. */
  public static final int tbaiBoxHeight= 70;

  private PrintConfig() {}
}
