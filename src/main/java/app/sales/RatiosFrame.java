package app.sales;

/**
 * "Ratios": the accounting ratios (RATIOS), each a formula over balance epigraphs, with the
 * epigraphs that it uses (RATIOSEPI).
 */
public class RatiosFrame extends BaseFrame {
    final RatioForm ratioForm;
    final RatioEpigraphForm epigraphForm;

    public RatiosFrame(AppContext2 context) {
	super(context);
	setResizable(true);
	// The ratio comes first: the epigraph list follows its record.
	ratioForm = new RatioForm(this);
	epigraphForm = new RatioEpigraphForm(this);
	ratioForm.buildForm();
    }
}
