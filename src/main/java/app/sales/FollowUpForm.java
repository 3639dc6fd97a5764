/*
 * Builds a tracking window on TrackingBase with a single Seguimiento tab. The constructor creates
 * the components before building the layout, and createComponents runs the base setup before
 * wrapping the inherited panel and params in a FollowUpPanel, which addTabs then shows.
 */
package app.sales;

public class FollowUpForm extends TrackingBase {
    private FollowUpPanel tracking;

    public FollowUpForm(final AppContext2 context, final AccountingParams params) {
        super(context, params, false);
        this.createComponents();
        this.buildLayout();
    }

    @Override
    protected void createComponents() {
        super.createComponents();
        this.tracking = new FollowUpPanel(this, this.panel, this.params);
    }

    @Override
    protected void addTabs(final TabbedPane tabbedPane) {
        tabbedPane.addTab("Seguimiento", this.tracking.createStandardPanel());
    }
}
