/*
 * Hosts the contract editor window: it holds the shared parameters and creates the contract panel
 * and each detail tab, all of which call back into it for the session, permissions and two shared
 * validators. createTableDefinition separately describes the contract list, with client names
 * joined from contacts and a computed status column. The validators throw checked exceptions from
 * inside lambdas through rethrow.
 */
package app.sales;

import java.sql.SQLException;
import java.util.GregorianCalendar;
import java.util.function.Function;

import lib.util.ValueSource;
import lib.util.XDate;

public class ContractForm extends BaseFrame {
    ManagementParams data;
    AccountingParams session;
    ContractPanel contractPanel;
    ContractLinesTab lines;
    ContractActionsPanel actions;
    ContractFollowUpTab trackingPanel;
    ContractDeliveriesTab deliveryNotes;
    ContractLineDeliveriesTab representativesPanel;
    ContractLinePricesTab extraPanel;
    ContractWorkOrdersTab contractNotices;
    ContractWorkOrdersTab actionNotices;
    LinesController documents;

    public ContractForm(final AppContext2 context, final ManagementParams data) {
        super(context);
        this.setResizable(true);
        this.data = data;
        // session must be set before any panel is created, because their constructors size code
        // fields from its level limit.
        this.session = data.getGeneralParams();
        // Creation order matters: the actions panel uses contractPanel as its master,
        // actionNotices is built from actions, and contractPanel.buildPanel runs last because it
        // asks the lines, actions, tracking, notices and documents objects for their panels.
        this.contractPanel = new ContractPanel(this);
        this.lines = new ContractLinesTab(this);
        this.actions = new ContractActionsPanel(this);
        this.trackingPanel = new ContractFollowUpTab(this);
        this.deliveryNotes = new ContractDeliveriesTab(this);
        this.representativesPanel = new ContractLineDeliveriesTab(this);
        this.extraPanel = new ContractLinePricesTab(this);
        this.contractNotices = new ContractWorkOrdersTab(this, this.contractPanel);
        this.actionNotices = new ContractWorkOrdersTab(this, this.actions);
        this.documents = new LinesController(this, this.contractPanel);
        this.contractPanel.buildPanel();
    }

    public static TableDefinition createTableDefinition(final AppContext2 appContext2, final AccountingParams accountingParams) {
        final TableDefinition tableDefinition = new TableDefinition(appContext2, "Contratos", "CONTRATOS", "CODIGO");
        tableDefinition.addColumn("CODIGO", "Código", 8, "CODIGO");
        tableDefinition.addColumn("CLIENTE", "", accountingParams.getLevelLimit(), "CLIENTE,FECHAINI,CODIGO");
        tableDefinition.addJoin("CLIENTE", "CODIGO", "CLIENTES C");
        // Contacts are joined on the client's type plus code, which supplies the X.NOMBREF column
        // shown as Cliente.
        tableDefinition.addJoin("C.TIPO,CLIENTE", "TIPO,CODIGO", "CONTACTOS X");
        tableDefinition.addColumn("X.NOMBREF", "Cliente", 40);
        tableDefinition.addColumn("VENSERIE", "S", 2);
        tableDefinition.addColumn("FECHAINI", "Inicio");
        tableDefinition.addColumn("FECHABAJ", "Baja");
        tableDefinition.addHiddenColumn("FINALIZADO");
        // Shows Fin. when the hidden FINALIZADO column is true and Curso otherwise.
        tableDefinition.addComputedColumn("Sit.", 5, (Function<DataRow, Object>) row -> row.getBoolean("FINALIZADO") ? "Fin." : "Curso");
        tableDefinition.addHiddenColumn("C.TIPO");
        tableDefinition.addLink("C.TIPO,CLIENTE,X.NOMBREF", "TIPO,CODIGO,NOMBREF", appContext2.getTableDefinition("CLIENTES"), new Object[0]);
        return tableDefinition;
    }

    final boolean canChangeSalesTerms() {
        return this.getContext().hasPermission("CAMBIAR_CONDICIONES_VENTAS");
    }

    void addDateValidator(final BaseForm binding, final DateField dateField) {
        // Rejects a start day after the 28th: the 29th, 30th or 31st fail, the 28th passes, and an
        // empty date is accepted.
        binding.addValidator(dateField, () -> {
            try {
                final XDate date = dateField.getDate();
                if (date != null) {
                    final GregorianCalendar value = new GregorianCalendar();
                    value.setTime(date);
                    // 5 is Calendar.DAY_OF_MONTH
                    if (value.get(5) > 28) {
                        throw new SQLException("El día de inicio debe ser menor que 29.");
                    }
                }
            }
            catch (Throwable caughtException) {
                throw rethrow(caughtException);
            }
        });
    }

    void addPeriodValidator(final BaseForm binding, final ValueSource source, final String str) {
        binding.addValidator(source, () -> {
            try {
                // Expects the source to hold an Integer; a null value raises ValidationException
                // carrying the caller's label, such as Periodo, so the message names the field.
                final Integer value = (Integer)source.getObject();
                if (value == null) {
                    throw new ValidationException(str);
                }
                // Zero and negatives fail: 0 and -3 are rejected, while 1 passes.
                if (value <= 0) {
                    throw new SQLException("El periodo debe ser mayor que 0.");
                }
            }
            catch (Throwable caughtException) {
                throw rethrow(caughtException);
            }
        });
    }

    final boolean canUseRepresentatives() {
        return this.getContext().hasModule("REPRESENTANTES");
    }

    final boolean canViewCommissions() {
        return this.getContext().hasPermission("VER_COMISIONES_REPRESENTANTES");
    }

    // Rethrows a checked exception from a lambda without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The cast to the type variable is erased at run time, so the original exception is thrown
        // unchanged; the RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
