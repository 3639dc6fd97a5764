package app.sales;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A numbered note of the annual-accounts memory: its texts and its tables of figures (current
 * year and previous year), shown one under another in the order they are added and printed so.
 */
class NoteSection extends JPanel {

    final NotesReport report;
    final String title;
    /** What the note prints, in order: its texts (NoteTextSection) and the rows of its tables (Row). */
    private final List<Object> items = new ArrayList<>();

    /** A row of a table: its caption, or the cells of an inner panel, and its figures. */
    private static final class Row {
	final String caption;
	final JPanel inner;
	final List<DecimalField> fields = new ArrayList<>();

	Row(String caption, JPanel inner, DecimalField... fields) {
	    this.caption = caption;
	    this.inner = inner;
	    this.fields.addAll(List.of(fields));
	}
    }

    NoteSection(NotesReport report, String title) {
	this.report = report;
	this.title = title;
	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	setBorder(new EmptyBorder(4, 4, 4, 4));
	JLabel heading = new JLabel(title);
	heading.setFont(heading.getFont().deriveFont(Font.BOLD));
	add(heading);
    }

    /** A text created by the report under its key, shown and printed in this note. */
    NoteTextSection addSubsection(String key, String title, String text) {
	NoteTextSection section = report.createSection(key, title, text);
	addSection(section);
	return section;
    }

    void addSection(NoteTextSection section) {
	section.setAlignmentX(Component.LEFT_ALIGNMENT);
	add(section);
	items.add(section);
    }

    /** A table not yet shown: addForm shows it. */
    FormPanel newForm() {
	FormPanel form = new FormPanel();
	form.setBorder(new PanelBorder());
	form.setAlignmentX(Component.LEFT_ALIGNMENT);
	return form;
    }

    void addForm(FormPanel form) {
	add(form);
    }

    /** A table shown at once. */
    FormPanel createPanel() {
	FormPanel form = newForm();
	addForm(form);
	return form;
    }

    /** The title of a table, over its two columns of figures. */
    void addTitle(FormPanel form, String text) {
	int year = report.context.owner.getYear();
	form.addRow(text, "Ejercicio " + year, "Ejercicio " + (year - 1));
	items.add(new Row(text, null));
    }

    void addRow(FormPanel form, String caption, DecimalField... fields) {
	Object[] cells = new Object[fields.length + 1];
	cells[0] = caption;
	System.arraycopy(fields, 0, cells, 1, fields.length);
	form.addRow(cells);
	items.add(new Row(caption, null, fields));
    }

    /** An inner panel of captions and fields on a new row of the table. */
    void addPanel(FormPanel form, FormPanel panel) {
	form.addRow(panel);
	items.add(new Row(null, panel));
    }

    /** A field after the last cell of the table; it prints on the row of that cell. */
    void addField(FormPanel form, DecimalField field) {
	form.append(field);
	Object last = items.isEmpty() ? null : items.get(items.size() - 1);
	if (last instanceof Row row) row.fields.add(field);
	else items.add(new Row("", null, field));
    }

    void addSpacing(FormPanel form, int rows) {
	for (int i = 0; i < rows; i++) {
	    form.addGap(4);
	    items.add(new Row("", null));
	}
    }

    void addSeparator(FormPanel form) {
	form.addSeparator();
    }

    /** The lines of the printed memory: the title of the note, then its texts and its rows. */
    void print(List<String[]> lines) {
	lines.add(new String[] { NotesReport.TITLE, title });
	for (Object item : items) {
	    if (item instanceof NoteTextSection section) {
		section.print(lines);
		continue;
	    }
	    Row row = (Row) item;
	    String caption = row.caption;
	    if (row.inner != null) {
		StringBuilder text = new StringBuilder();
		for (Component c : row.inner.getComponents())
		    if (c instanceof JLabel l) text.append(l.getText());
		    else if (c instanceof DecimalField f) text.append(f.getText());
		caption = text.toString();
	    }
	    String[] line = { NotesReport.ROW, caption, "", "" };
	    for (int i = 0; i < row.fields.size() && i < 2; i++) line[2 + i] = row.fields.get(i).getText();
	    lines.add(line);
	}
	lines.add(new String[] { NotesReport.TEXT, "" });
    }
}
