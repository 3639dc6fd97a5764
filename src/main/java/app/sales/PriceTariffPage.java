/*
 * Edits per-article prices (TARIFASPRE rows) of the master tariff chosen in the window's tariff
 * panel. An article lookup brings in gross and fixed cost, cost scale, margin mode and first sale
 * price. A row listener sums gross and fixed cost into a read-only cost field. Changing the
 * article or the margin recomputes the price through AmountMath. Subclasses can add lookup fields
 * and table columns, and can delay init. The menu adds a bulk update that runs TARIFAS_ACTUALIZAR
 * with the values from a dialog.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.math.BigDecimal;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class PriceTariffPage extends TariffBase {
   private TextField articleField = new TextField(15);
   private TextField articleNameField = new TextField(45);
   private TextField dateField = new DateField();
   private lib.util.ValueHolder costGrossField = new lib.util.ValueHolder(); // field: COSTEBRUTO
   private lib.util.ValueHolder costFixedField = new lib.util.ValueHolder();
   private lib.util.ValueHolder scaleValueField = new lib.util.ValueHolder();
   private lib.util.ValueHolder marginValueField = new lib.util.ValueHolder();

   private DecimalField priceCostField = new DecimalField(6);
   private DecimalField marginField = new DecimalField(5, 2, false);
   protected DecimalField priceField = new DecimalField(6, false);

   /**
    * Holds the margin for which the price was last computed or loaded, not a price. recalcPrice
    * compares the current margin against it.
    */
   private BigDecimal lastPrice;

   final SpecialTariffWindow tariffWindow;

   /**
    * With initNow false, init is left to a subclass, so setupFields and setupTable run only after
    * the subclass has set up its own state.
    */
   protected PriceTariffPage(SpecialTariffWindow host, boolean initNow) {
      super(host, "TARIFASPRE", "Precios");
      this.tariffWindow = host;
      this.setMenuEnabled(true);
      // The cost field is derived by the row listener and is never typed in.
      this.priceCostField.setEnabled(false);
      if (initNow) {
         this.init();
      }
   }

   protected void registerFields(DataRow dataRow) {
      dataRow.addColumn("TARIFA");
      dataRow.bind("ARTICULO", this.articleField);
      dataRow.bind("MARGEN", this.marginField);
      dataRow.bind("PRECIO", this.priceField);
      dataRow.bind("FECHA", this.dateField);
   }

   @Override
   protected void addLabels(Map labels) {
      labels.put("ARTICULO", "Artículo");
      labels.put("MARGEN", "Margen");
      labels.put("PRECIO", "Precio");
      labels.put("FECHA", "Fecha");
   }

   @Override
   protected void setupFields() {
      this.registerFields(this.getRow());
      this.setKeyColumns("TARIFA,ARTICULO");
      this.setMaster(this.tariffWindow.tariffPanel);
      DataRow article = new DataRow();
      article.bind("CODIGO", this.articleField);
      article.bind("NOMBRE", this.articleNameField);
      article.bind("COSTEBRUTO", this.costGrossField);
      article.bind("COSTEFIJO", this.costFixedField);
      article.bind("ESCALAV", this.scaleValueField);
      article.bind("MARGENV", this.marginValueField);
      // The article's PVENTA1 feeds the price field, and ZERO stands in when it is absent.
      article.bind("PVENTA1", new lib.util.DefaultedValue(this.priceField, Amounts.ZERO));
      this.addExtraFields(article);
      this.addLookup("CODIGO", article, "ARTICULOS", "Artículo");
      this.addRowListener(() -> {
         // Recording the margin of an unedited, freshly loaded row stops recalcPrice from
         // overwriting the stored price. For example, loading a margin of 30 sets this value to
         // 30, so a recalc at 30 is skipped, but typing 35 triggers a new price.
         if (this.getRow().equals(this.getOriginalRow())) {
            this.lastPrice = this.marginField.getDecimal();
         }

         BigDecimal grossCost = (BigDecimal)this.costGrossField.getObject();
         BigDecimal fixedCost = (BigDecimal)this.costFixedField.getObject();
         // A missing cost counts as zero. For example, gross 10.00 with no fixed cost gives a cost
         // price of 10.00.
         if (grossCost == null) {
            grossCost = Amounts.ZERO;
         }

         if (fixedCost == null) {
            fixedCost = Amounts.ZERO;
         }

         this.priceCostField.setObject(grossCost.add(fixedCost));
      });
      // Only changes to the article or the margin trigger a recalc, so a price typed by hand stays
      // until one of those changes.
      lib.util.Callback recalc = this::recalcPrice;
      this.onChange(this.articleField, recalc);
      this.onChange(this.marginField, recalc);
      this.setDefault(this.priceCostField, Amounts.ZERO);
      this.setDefault(this.priceField, Amounts.ZERO);
   }

   protected void addExtraFields(DataRow article) {
   }

   @Override
   protected void setupTable() {
      CobrosTable table = this.createTable(9);
      table.addColumn("ARTICULO", "Artículo", 15, "TARIFA,ARTICULO");
      table.addColumn(this.columnOf(this.articleNameField), "Nombre", 15);
      table.addDecimalColumn("MARGEN", "% M.", 5, 2);
      table.addColumn("PRECIO", "Precio", 6);
      this.addExtraColumns(table);
      table.addColumn("FECHA", "Fecha");
   }

   protected void addExtraColumns(CobrosTable table) {
   }

   protected FormPanel buildForm(boolean withIcon) {
      FormPanel form = new FormPanel();
      form.setBorder(new PanelBorder());
      form.addRow("Artículo:", this.articleField, this.articleNameField);
      form.addRow("Precio coste:", this.priceCostField, this.tariffWindow.moduleCode);
      form.append("  % Margen:", this.marginField);
      form.append(" Precio:", this.priceField);
      form.append(" Fecha:");
      form.append(this.dateField);
      // Only buildPanel passes true. Without the icon, the date field is also not registered as
      // the last field.
      if (withIcon) {
         form.append(Icons.DEFAULT);
         this.tariffWindow.registerLastFields(new JComponent[]{this.dateField});
      }

      return form;
   }

   final JComponent buildPanel() {
      JPanel panel = new JPanel(new BorderLayout());
      panel.add(this.getTable(), "Center");
      panel.add(this.buildForm(true), "South");
      return panel;
   }

   @Override
   protected void addMenuItems(PopupMenu menu) {
      super.addMenuItems(menu);
      menu.addItem("Actualizar tarifas");
   }

   @Override
   protected void handleMenuChoice(String choice) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
      if ("Actualizar tarifas".equals(choice)) {
         this.updatePrices();
      } else {
         super.handleMenuChoice(choice);
      }
   }

   private void updatePrices() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
      // One update dialog is kept on the window and shared. Later uses reset it instead of
      // building a new one.
      if (this.tariffWindow.updateDialog == null) {
         this.tariffWindow.updateDialog = new TariffUpdateDialog(this.tariffWindow);
      } else {
         this.tariffWindow.updateDialog.reset();
      }

      this.tariffWindow.updateDialog.open();
      // If the dialog is not accepted, nothing is sent to the database.
      if (!this.tariffWindow.updateDialog.isAccepted()) {
         return;
      }

      this.runTask(() -> {
         try {
            System.out.println("Actualizando tarifas...");

            // The six placeholders take, in this order: tariff code, increment, date, first
            // article, last article and starting family.
            try (PreparedStatement statement = this.getConnection().prepareStatement("CALL TARIFAS_ACTUALIZAR (?,?,?,?,?,?)")) {
               int index = 1;
               statement.setObject(index++, this.tariffWindow.tariffPanel.code.getObject());
               statement.setObject(index++, this.tariffWindow.updateDialog.increment.getObject());
               statement.setObject(index++, this.tariffWindow.updateDialog.date.getObject());
               statement.setObject(index++, this.tariffWindow.updateDialog.articleFrom.getObject());
               statement.setObject(index++, this.tariffWindow.updateDialog.articleTo.getObject());
               statement.setObject(index++, this.tariffWindow.updateDialog.familyFrom.getObject());
               statement.executeUpdate();
            }
         } catch (Throwable thrown) {
            // The lambda cannot declare checked exceptions, so any throwable, including
            // SQLException, is rethrown unchanged through sneakyThrow.
            throw sneakyThrow(thrown);
         }
      });
   }

   @Override
   public void afterLoad() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
      // The margin is editable only when the master tariff's currency value equals 1.
      this.setFieldEnabled(this.marginField, (Integer)this.tariffWindow.tariffPanel.currency.getObject() == 1);
      super.afterLoad();
   }

   private void recalcPrice() {
      Integer scale = (Integer)this.scaleValueField.getObject();
      // With no scale from the article lookup, the price is left untouched.
      if (scale != null) {
         boolean marginOnSale = (Boolean)this.marginValueField.getObject();
         BigDecimal cost = this.priceCostField.getDecimal();
         BigDecimal margin = this.marginField.getDecimal();
         BigDecimal price = this.priceField.getDecimal();
         // The price is recomputed only when the margin differs from the one last applied. The new
         // margin is then recorded so repeated change events do nothing.
         if (!lib.util.ObjectUtil.equal(margin, this.lastPrice)) {
            BigDecimal newPrice = AmountMath.computePriceWithMarginDefault(marginOnSale, scale.intValue(), cost, margin, price);
            this.priceField.setObject(newPrice);
            this.lastPrice = margin;
         }

      }
   }

   // Rethrows a checked exception from the lambda without wrapping it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
