package app.sales;

/**
 * The finished articles of a manufacturing order (FABRICENT): its lines, each an article and
 * series put into the finished goods warehouse, with the units of the study and the units and
 * boxes made. A finished line may bring a new series.
 */
public class FinishingEntryWindow extends FinishingExitWindow {

    protected FinishingEntryWindow(FabricacionBase parent, boolean init) {
	super(parent, "FABRICENT", "Artículos acabados", init);
    }

    @Override
    boolean isEntry() {
	return true;
    }
}
