/*
 * Collects the parameters for a FiscalYearReport launched from a CreateFiscalYearDialog: a company
 * chosen through an EMPRESAS lookup that also fills its name, plus either a movement level with a
 * date range or a single year. Which variant appears depends on owner.isOpeningDateFirstOfYear,
 * which both buildFields and buildLayout read, so the bindings and the layout match only while
 * that flag holds the same value. Accepting asks the owner class to confirm the opening date and,
 * if it does, creates the report and closes the dialog.
 */
package app.sales;

import java.awt.BorderLayout;
import java.util.Calendar;
import java.util.GregorianCalendar;

class CompanyFilterDialog extends BaseDialog {
	TextField company = new LookupField(4);
	private TextField companyName = new TextField(40);
	LookupField movementLevel = new LookupField(2),
			year = new LookupField(4);
	DateField startDate = new DateField(),
			endDate = new DateField();
	private lib.util.ValueHolder rangeFlag = new lib.util.ValueHolder();
	final CreateFiscalYearDialog owner;

	CompanyFilterDialog(CreateFiscalYearDialog owner) {
	    super(owner);
	    this.owner = owner;
	    buildFields();
	    buildLayout();
	}

    private void buildFields() {
	DataRow table = getParams();
	table.bind("EMPRESA", company);
	table.bind("NIVMOV", movementLevel);
	table.bind("FECHAINI", startDate);
	table.bind("FECHAFIN", endDate);
	DataRow tc = new DataRow();
	tc.bind("CODIGO", company);
	tc.bind("NOMBRE", companyName);
	addLookup("CODIGO", tc, "EMPRESAS",
		"Empresa");
	addSearchField(company, "Empresa");
	// The movement level defaults to 10 in both variants, although its field is only laid out when
	// the opening date is the first of the year.
	setDefault(movementLevel, 10);
	if (owner.isOpeningDateFirstOfYear) {
	    CreateFiscalYearDialog.bindDateRange(this, startDate, endDate, rangeFlag);
	    CreateFiscalYearDialog.bindMovementLevel(this, movementLevel);
	}
	else {
	    GregorianCalendar c = new GregorianCalendar();
	    // Without the date range, a year field defaulting to the current calendar year is added
	    // instead and appended to the company panel.
	    addField(year, c.get(Calendar.YEAR), "Año");
	}
    }

    /**
     * Build the layout of the dialog.
     */
    private void buildLayout() {
	FormPanel company = new FormPanel();
	company.setBorder(new PanelBorder());
	company.addRow("Empresa:", this.company, companyName);
	getContentPane().add(company, BorderLayout.NORTH);
	if (owner.isOpeningDateFirstOfYear) {
	    FormPanel moveLevel = new FormPanel();
	    moveLevel.setBorder(new PanelBorder());
	    moveLevel.addRow("Nivel de movimiento:",
		    movementLevel);
	    FormPanel dates = new FormPanel();
	    dates.setBorder(new PanelBorder());
	    dates.addRow("Fecha de apertura:", startDate);
	    dates.addRow("Fecha máxima:", endDate);
	    getContentPane().add(dates, BorderLayout.CENTER);
	    getContentPane().add(moveLevel, BorderLayout.WEST);
	}
	else
	    company.addRow("Año:", year);
    }

    @Override
    public void accept() {
	if (CreateFiscalYearDialog.confirmOpeningDate(this,
		startDate.getDate())) {
	    new FiscalYearReport(this);
	    closeDialog();
	}
    }
}
