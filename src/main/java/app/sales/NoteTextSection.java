package app.sales;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A text of the annual-accounts memory: its title and the text the user may change, which starts
 * with the program's default wording.
 */
class NoteTextSection extends JPanel {

    final NotesReport report;
    final String title;
    final TextArea textArea = new TextArea(6, 60);

    NoteTextSection(NotesReport report, String title) {
	super(new BorderLayout());
	this.report = report;
	this.title = title;
	textArea.setLineWrap(true);
	setBorder(new EmptyBorder(4, 4, 4, 4));
	add(new JLabel(title), BorderLayout.NORTH);
	add(textArea, BorderLayout.CENTER);
    }

    void setText(String text) {
	textArea.setObject(text);
    }

    String getText() {
	Object text = textArea.getObject();
	return text == null ? "" : text.toString();
    }

    /** Hook: writes the text again from the company data of the report; fixed texts keep theirs. */
    public void buildActivityText() {
    }

    /** The lines of the printed memory: the title, then each paragraph of the text. */
    void print(List<String[]> lines) {
	lines.add(new String[] { NotesReport.TITLE, title });
	for (String paragraph : getText().split("\n"))
	    lines.add(new String[] { NotesReport.TEXT, paragraph });
	lines.add(new String[] { NotesReport.TEXT, "" });
    }
}
