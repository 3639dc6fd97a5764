package app.sales;

/**
 * The holidays of the year (FRM_FESTIVOS): the dates that FESTIVO counts as holidays beside Sundays (and Saturdays,
 * when the job settings say so), whose labour the jobs price at the holiday rates.
 */
public class HolidayWindow extends BaseFrame {

    public HolidayWindow(AppContext2 context) {
	super(context);
	BaseForm form = new BaseForm(this, "FESTIVOS", "Festivos");
	form.setInsertEnabled(true);
	DateField date = new DateField();
	TextField name = new TextField(40);
	DataRow row = form.getRow();
	row.bind("FECHA", date);
	row.bind("NOMBRE", name);
	form.setKeyColumns("FECHA");
	form.addIndex("FECHA");
	form.setRequired(date, "Fecha");
	FormPanel panel = new FormPanel();
	panel.addRow("Fecha:", date);
	panel.addRow("Nombre:", name, Icons.FIELD_MARK);
	getContentPane().add(panel);
    }
}
