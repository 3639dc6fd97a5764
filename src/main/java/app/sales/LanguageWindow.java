package app.sales;

import javax.swing.JComponent;

/**
 * The languages (IDIOMAS) whose descriptions the articles' languages tab (ArticleLanguageForm,
 * ARTIDIOMAS) looks up: a code and name form, as the other code tables have.
 */
public class LanguageWindow extends BaseFrame {

    public LanguageWindow(AppContext2 session) {
	super(session);
	BaseForm form = new BaseForm(this, "IDIOMAS", "Idiomas");
	form.setInsertEnabled(true);
	LookupField code = new LookupField(3);
	TextField name = new TextField(30);
	DataRow t = form.getRow();
	t.bind("CODIGO", code);
	t.bind("NOMBRE", name);
	form.setKeyColumns("CODIGO");
	form.addIndex("CODIGO,NOMBRE");
	form.addSearchColumn("NOMBRE", "Nombre");
	FormPanel panel = new FormPanel();
	panel.addRow("Código:", code);
	panel.addRow("Nombre:", name, Icons.FIELD_MARK);
	registerFields(new JComponent[] { name });
	getContentPane().add(panel);
    }
}
