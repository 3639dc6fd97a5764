/*
 * Window that stores the given VersionedUpgrade and, when built, opens an AllDatabasesUpdateDialog
 * bound to itself.
 */
package app.sales;

public class DatabaseUpdate extends ImportWindow {
    VersionedUpgrade updater;

    public DatabaseUpdate(AppContext2 n, VersionedUpgrade updater) {
        super(n, "Actualización de bases de datos");
        this.updater = updater;
        new AllDatabasesUpdateDialog(this);
    }

}
