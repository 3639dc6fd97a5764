package app.sales;

/**
 * The print of a purchase order from its window (INF_COMPEDIDOSFICHAS, PurchaseOrderWindow.print):
 * PurchaseOrderReport (INFORME_COMPEDIDOS_FICHAS) for the order's key, with the format (FORCOMPED),
 * the copies and the valuation chosen in QuotePrintDialog.
 */
public class PurchaseOrderCardsJob extends QuoteCardsJob {

    public PurchaseOrderCardsJob(AppContext2 context, ManagementParams settings) {
        super(context, "Pedidos de compra", "FORCOMPED", "Valorar pedido");
    }

    @Override
    public ReportTemplate createDocument() {
        return new OrderReportContext();
    }
}
