/*
 * Extends the representative editor with a commission report and a follow-up panel. The superclass
 * is built with false as its last argument, and this class decides whether to set up and build the
 * detail panel itself. initDetailPanel runs the superclass setup first, then creates the
 * commission report, clears the representative form's binding and builds the follow-up panel.
 * newDetailPanel delegates to createRepresentativeForm, which also stores the form it creates.
 */
package app.sales;

public class RepCommissionDialog
    extends RepresentativeEditor {
  ManagementParams params;
  RepresentativeForm representativeForm;
  CommissionReport commission;
  FollowUpPanel followUp;
  /** The program's session, whose licence tells which licensed parts it shows. */
  final AppContext2 session;

  public RepCommissionDialog(AppContext2 context,
                             ManagementParams params) {
    this(context, params, true);
  }

  public RepCommissionDialog(AppContext2 context,
                             ManagementParams params,
                             boolean addExistingPanels) {
    super(context, params.getGeneralParams(), false);
    // params and session are assigned only after super returns, so during superclass construction
    // both are still null.
    this.params = params;
    this.session = context;
    // When this is false, the caller has to run initDetailPanel and buildDetailPanel itself.
    if (addExistingPanels) {
      initDetailPanel();
      buildDetailPanel();
    }
  }

  @Override
    protected void initDetailPanel() {
    super.initDetailPanel();
    commission = new CommissionReport(this);
    // representativeForm must already be set here; the only assignment in this class is in
    // createRepresentativeForm.
    representativeForm.setBinding((BaseForm) null);
    followUp = new FollowUpPanel(this,
                                 representativeForm, accounting);
  }

  protected RepresentativeForm createRepresentativeForm() {
    // The new form is stored in representativeForm and returned, so later setup steps can reach
    // it.
    return representativeForm = new RepresentativeForm(this, true);

  }

  final boolean hasCommissionsPermission() {
    return getContext().hasPermission(
        "VER_COMISIONES_REPRESENTANTES");
  }


  @Override
    protected RepresentativeForm2 newDetailPanel() {
    return createRepresentativeForm();
  }
}
