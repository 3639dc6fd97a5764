/*
 * Sets up a resizable window for amortization cards: the constructor keeps the accounting
 * parameters, sizes the code field by their level limit, builds two account combos, then the grid,
 * controller and navigator, and loads an empty record before adding the grid's listeners.
 * buildCardsTable describes the AMORTIZ table keyed by TIPO,CODIGO, joined to AMORTIP for the type
 * name and linked to it for filtering. setPaddedCode fills an account field from a 4-digit prefix
 * and the card code.
 */
package app.sales;

import java.math.BigDecimal;

public class AmortCardsFrame extends BaseFrame {

    AccountingParams config;

    // Campos del dataModel

    TextField typeField = new LookupField(2);
    TextField codeField;
    TextField amortAccountField;
    TextField expenseAccountField;
    LookupField typeFilterField = new LookupField(2);
    TextField nameField = new TextField(40);

    // Vistas de la Ficha

    TabbedPane dataModel = new TabbedPane();
    AmortCardGrid grid;
    AmortCardController controller;

    LinesController navigator;            // objeto controlador del navegador

    public AmortCardsFrame(AppContext2 context, AccountingParams session) {
        super(context);

        setResizable(true);
        config = session;

        // Must follow the assignment of config above, since the width comes from its level limit.
        codeField = new LookupField(config.getLevelLimit());

        amortAccountField = new AccountCombo(config);
        expenseAccountField = new AccountCombo(config);
        grid = new AmortCardGrid(this);
        controller = new AmortCardController(this);
        // The navigator takes the grid, so the grid has to exist first.
        navigator = new LinesController(this, grid);

        // Starts with no record loaded; listeners are attached only after this first load.
        grid.loadRecord((DataRow) null);

        grid.addListeners();
    }

    public static TableDefinition buildCardsTable(AppContext2 context, AccountingParams session) {
        TableDefinition table = new TableDefinition(context, "Fichas de amortización", "AMORTIZ", "TIPO,CODIGO");

            table.addColumn("TIPO", "T", 2, "TIPO,CODIGO");
            table.addColumn("CODIGO", "Código", session.getLevelLimit(), "TIPO,CODIGO");
            table.addColumn("NOMBRE", "Nombre", 40, "NOMBRE,TIPO,CODIGO");
        
        // datos adicionales para la vista (ref.JOIN T=> AMORTIP)

        table.addJoin("TIPO", "CODIGO", "AMORTIP T");
            // Selects the type's name from the joined AMORTIP row without showing it as a column.
            table.addHiddenColumn("T.NOMBRE");    // SELECT

        // datos adicionales => FILTRO por tipos

        table.addLink("TIPO,T.NOMBRE", "CODIGO,NOMBRE", context.getTableDefinition("AMORTIP"), new Object[0]);

        return table;
    }

    /**
     * Redondear decimal para limitar decimales
     */
    public static BigDecimal roundCurrency(BigDecimal valor) {
        return Amounts.round(valor);
    }

    /** Predeciblemente añade el código contable proporcionado al campo indicado. */
    private void setPaddedCode(TextField field, String code) {
        if (code == null || codeField.getObject() == null) field.setObject((Object) null);
        else {
            int level = config.getMovementLevel();
            // A code already as long as the movement level is used unchanged.
            if (code.length() == level) {
                field.setObject(code);
            }
            else if (code.length() == 4) {
                // Example with level 8, prefix "4300" and card code "12": "430012" gets zeros
                // inserted at index 4 until it has 8 characters, giving "43000012"; codes of any
                // other length clear the field.
                StringBuilder sb = new StringBuilder(code);
                    sb.append(codeField.getObject());
                    // rellena con ceros tras los 4 primeros dígitos hasta la longitud del nivel
                    while (sb.length() < level) sb.insert(4, '0');
                field.setObject(sb.toString());
            }
            else field.setObject((Object) null);
        }
    }
    
}
