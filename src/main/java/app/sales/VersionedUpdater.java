package app.sales;

/**
 * The upgrade of a module's tables: its steps lead to the newest version registered.
 */
public class VersionedUpdater extends VersionedUpgrade {

    public VersionedUpdater(AppContext2 context) {
	super(context, null);
    }
}
