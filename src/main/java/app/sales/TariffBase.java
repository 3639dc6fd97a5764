/*
 * Base class for tariff pages. Each subclass supplies its fields, table and export labels, and
 * calls init, which runs setupFields and then setupTable. A lazily built popup menu offers export
 * and import; subclasses can add items and must handle them before delegating here. After any
 * choice is handled, the table reloads.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class TariffBase extends FormBase {
    private PopupMenu menu;
    final SpecialTariffWindow owner;

    protected abstract void setupFields();

    protected abstract void setupTable();

    /**
     * Subclasses fill the map with column-to-caption pairs. Because a LinkedHashMap is used, their
     * insertion order is kept for export and import.
     */
    protected abstract void addLabels(Map map);

    protected TariffBase(SpecialTariffWindow owner, String tableName, String description) {
        super(owner, tableName, description);
        this.owner = owner;
        setMenuEnabled(true);
    }

    /**
     * setupFields runs first, so the row's bound columns and master exist before setupTable builds
     * the table.
     */
    protected void init() {
        setupFields();
        setupTable();
    }

    protected void addMenuItems(PopupMenu menu) {
        menu.addItem("Exportar tarifa a un fichero Excel");
        menu.addItem("Importar tarifa desde un fichero CSV");
    }

    @Override
    public final void showMenu() throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        String choice = getMenuChoice();
        if (choice != null) {
            handleMenuChoice(choice);
            // The table reloads after every handled choice, so imported or updated rows appear
            // right away.
            getTable().reload();
        }
    }

    protected String getMenuChoice() {
        // The menu is built once, and addMenuItems is called at that point, so subclass overrides
        // add their items before the first display.
        if (menu == null) {
            String title = getTitle() + " - Menú";
            menu = new PopupMenu(getFrame(), title);
            addMenuItems(menu);
        }
        return (String) menu.choose();
    }

    protected void handleMenuChoice(String choice) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException {
        LinkedHashMap labels = new LinkedHashMap();
        addLabels(labels);

        switch (choice) {
            case "Exportar tarifa a un fichero Excel":
                // Export goes through owner.importXlsx, with the page title, this page's table
                // name and the labels.
                owner.importXlsx(getTitle() + " - Exportar", getTableName(), labels);
                break;

            case "Importar tarifa desde un fichero CSV":
                owner.importCsv(getTitle() + " - Importar", getTableName(), labels);
                break;

            default:
                // Any item this class does not know ends in an AssertionError, so subclasses must
                // handle their own items before calling this method.
                throw new AssertionError(choice);
        }

    }
}
