/*
 * Detail form over CAJASPVA listing the cash counts taken for the register day selected in
 * context.registersTab, each further keyed by HORA. The count's stored change and withdrawn
 * amounts are compared with the day's initial change and cash flows, which the TPV_CAJASPVA
 * procedure fills into value holders. The resulting difference is shown for the current row and
 * flagged per grid row. buildPanel hands the owning window the grid plus a bank, seat and
 * difference panel. openRelated opens the linked accounting entry, and print sends the count's key
 * to a report.
 */
package app.sales;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.util.function.Function;

import javax.swing.JComponent;
import javax.swing.JPanel;

import lombok.SneakyThrows;

/**
 * Reconciliation rows of the register selected in context.registersTab. Rows cannot be inserted or
 * edited here; the only write in this class is the delete in deleteRecord.
 */
class CashReconciliationForm extends FormBase {
  private TextField bank;
  private TextField bankName;
  private TextField seatNumber;
  private TextField difference;

  /**
   * Value holders with no visible field; they only carry the numbers the difference is computed
   * from.
   */
  private lib.util.ValueHolder changeAmount;
  private lib.util.ValueHolder withdrawnAmount;
  private lib.util.ValueHolder initialChange;
  private lib.util.ValueHolder cashCollections;
  private lib.util.ValueHolder cashPayments;

  final RegistersQueryWindow context;

  CashReconciliationForm(RegistersQueryWindow context) {
    super(context, "CAJASPVA", "Arqueos de caja");
    this.context = context;

    bank = new LookupField(context.settings.getLevelLimit());
    bankName = new TextField(40);
    seatNumber = new LookupField(6);
    difference = new DecimalField(7, 2);

    changeAmount = new lib.util.ValueHolder();
    withdrawnAmount = new lib.util.ValueHolder();
    initialChange = new lib.util.ValueHolder();
    cashCollections = new lib.util.ValueHolder();
    cashPayments = new lib.util.ValueHolder();

    setInsertEnabled(false);
    setEditable(false);
    setRelatedEnabled(true);
    setPrintEnabled(true);

    initFields();
    initGrid();
  }

  private void initFields() {
    DataRow fields = getRow();
    fields.addColumn("ALMACEN");
    fields.addColumn("NUMERO");
    fields.addColumn("FECHA");
    fields.addColumn("HORA");
    fields.bind("CAMBIO", changeAmount);
    fields.bind("RETIRADO", withdrawnAmount);
    fields.bind("BANCO", bank);
    fields.bind("ASIENTO", seatNumber);

    setKeyColumns("ALMACEN,NUMERO,FECHA,HORA");
    // Ties these rows to the register record current in registersTab.
    setMaster(context.registersTab);

    Dictionaries.bind(this, bank, bankName, "BANCOS", "Banco");

    // Reuses this row's four key fields, so the procedure is called with the current count's key
    // and fills the three day-level holders.
    DataRow status = new DataRow();
    status.set("ALMACEN", getRow().getField("ALMACEN"));
    status.set("NUMERO", getRow().getField("NUMERO"));
    status.set("FECHA", getRow().getField("FECHA"));
    status.set("HORA", getRow().getField("HORA"));
    status.bind("CAMBIOINI", initialChange);
    status.bind("COBROSEFECTIVO", cashCollections);
    status.bind("PAGOSEFECTIVO", cashPayments);

    addProcedure("ALMACEN,NUMERO,FECHA,HORA", status, "TPV_CAJASPVA");
    setFieldEnabled(bank, false);
    setFieldEnabled(seatNumber, false);
    setFieldEnabled(difference, false);
    // difference has no column; it defaults to null and is set by afterLoad.
    setDefault((lib.util.ValueSource) difference, (Object) null);
  }

  private void initGrid() {
    CobrosTable grid = getTable();
    grid.addColumn("HORA", "Hora", "ALMACEN DESC,NUMERO DESC,FECHA DESC,HORA DESC");
    grid.addColumn("VENDEDOR", "", this.context.settings.getLevelLimit());
    grid.addJoin("'R',VENDEDOR", "TIPO,CODIGO", "CONTACTOS");
    grid.addColumn("CONTACTOS.NOMBREF", "Vendedor", 28);
    grid.addDecimalColumn("CAMBIO", "Cambio", 7, 2);
    grid.addDecimalColumn("RETIRADO", "Retirado", 7, 2);

    // Exposes each holder under a column name and adds it hidden, so the computed column can read
    // all five values row by row.
    String initialChangeValue = columnOf(initialChange);
    String cashIncomeValue = columnOf(cashCollections);
    String cashExpensesValue = columnOf(cashPayments);
    String changeValue = columnOf(changeAmount);
    String withdrawnValue = columnOf(withdrawnAmount);

    grid.addHiddenColumn(initialChangeValue);
    grid.addHiddenColumn(changeValue);
    grid.addHiddenColumn(withdrawnValue);
    grid.addHiddenColumn(cashIncomeValue);
    grid.addHiddenColumn(cashExpensesValue);

    // Flags the rows whose counted cash does not match the expected cash
    grid.addComputedColumn("D", (Function<DataRow, Object>) row -> computeDifference(
        row.getDecimal(initialChangeValue),
        row.getDecimal(cashIncomeValue),
        row.getDecimal(cashExpensesValue),
        row.getDecimal(changeValue),
        row.getDecimal(withdrawnValue)).signum() != 0);
  }

  /**
   * For example: change 90.00 + withdrawn 230.00 + payments 30.00 - initial 100.00 - collections
   * 250.00 = 0.00, so a matching count shows zero.
   */
  @Override
  public void afterLoad() {
    BigDecimal initialChangeValue = (BigDecimal)initialChange.getObject();
    BigDecimal cashIncomeValue = (BigDecimal)cashCollections.getObject();
    BigDecimal cashExpensesValue = (BigDecimal)cashPayments.getObject();
    BigDecimal changeValue = (BigDecimal)changeAmount.getObject();
    BigDecimal withdrawnValue = (BigDecimal)withdrawnAmount.getObject();
    difference.setObject(computeDifference(initialChangeValue, cashIncomeValue, cashExpensesValue, changeValue, withdrawnValue));
  }

  /**
   * All five values must be non-null, since BigDecimal add and subtract throw NullPointerException
   * on a null argument or receiver.
   */
  private BigDecimal computeDifference(BigDecimal initialChangeValue, BigDecimal cashIncomeValue,
      BigDecimal cashExpensesValue, BigDecimal changeValue, BigDecimal withdrawnValue) {
    return changeValue.add(withdrawnValue).add(cashExpensesValue).subtract(initialChangeValue).subtract(cashIncomeValue);
  }

  final JComponent buildPanel() {
    FormPanel panel = new FormPanel();
    panel.setBorder(new PanelBorder());
    panel.append("Banco:", bank, bankName);
    // The seat number is shown only in debug mode; openRelated still uses its value either way.
    if (AccountingParams.isDebugMode()) {
      panel.newRow();
      panel.append("Asiento:", seatNumber);
    }
    panel.newRow();
    panel.append("Diferencias:", difference);

    JPanel container = new JPanel(new BorderLayout());
    container.add(getTable(), BorderLayout.CENTER);
    container.add(panel, BorderLayout.SOUTH);
    return container;
  }

  /**
   * Deletion goes through TPV_CAJASPVA with the action "DELETE" and the whole current row as a
   * map.
   */
  @Override
  @SneakyThrows
  public void deleteRecord() {
    try (PreparedStatement stmt = getConnection().prepareStatement("CALL TPV_CAJASPVA (?,?)")) {
      stmt.setObject(1, "DELETE");
      stmt.setObject(2, getRow().toMap());
      stmt.executeUpdate();
    }
  }

  @Override
  public void openRelated() {
    // Opens the ASIENTOS form filtered on CODIGO only when the row has a seat number.
    Integer seat = (Integer)seatNumber.getObject();
    if (seat != null) {
      DataRow filter = new DataRow("CODIGO");
      filter.set("CODIGO", seat);
      getContext().openForm("ASIENTOS", filter);
    }
  }

  @Override
  public void print() {
    // Warehouse, register and date come from registersTab, while HORA comes from the selected
    // count, so the report targets one specific count.
    if (!context.registersTab.isEmptyRecord()) {
      DataRow params = new DataRow("ALMACEN", "CAJA", "FECHA", "HORA");
      params.set("ALMACEN", context.registersTab.warehouse.getObject());
      params.set("CAJA", context.registersTab.registerNumber.getObject());
      params.set("FECHA", context.registersTab.date.getObject());
      params.set("HORA", getRow().getValue("HORA"));
      getContext().printReport("CajaTPV", params);
    }
  }
}
