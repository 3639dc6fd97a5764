/*
 * Edits logo records that pair a code and a name with an image stored in LOGOTIPOS. Saving a
 * record that has no image first prompts for an image file. The popup menu either picks an image
 * and saves, or offers to change the image or write it to a file. chooseImage is the shared step:
 * it loads a file into the image field and copies the path, cut to 40 characters, into the name
 * field.
 */
package app.sales;

import java.awt.BorderLayout;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.SQLException;

import javax.swing.JPanel;

class LogoPanel extends BaseForm
{
	private TextField code = new LookupField(2);

	private TextField name = new TextField(40);

	private ImageField image = new ImageField(0, 200);

	private PopupMenu menu;

	final LogoWindow parent;

	LogoPanel(LogoWindow parent)
	{
		super(parent, "LOGOTIPOS", "Logotipos");
		this.parent = parent;

		setSearchEnabled(false);
		setMenuEnabled(true);

		DataRow data = getRow();
		data.bind("CODIGO", code);
		data.bind("NOMBRE", name);
		data.bind("IMAGEN", image);

		setKeyColumns("CODIGO");

		addIndex("CODIGO");

		addIndex("NOMBRE");
		setRequired(name, "Nombre");

		FormPanel form = new FormPanel();
		form.setBorder(new PanelBorder());
		form.addRow("Código:", code, "  Nombre:");
		form.addRow(name);

		image.setBorder(new PanelBorder());

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(form, BorderLayout.NORTH);
		panel.add(image, BorderLayout.CENTER);

		getContentPanel().add(panel);
	}

	@Override
	public void save()
		throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
	{
		// Without an image, ask for one first but keep the name already typed
		if (image.getObject() == null) {
			String text = name.getString();
			// chooseImage overwrites the name with the file path, so a name typed beforehand is
			// put back afterwards; if none was typed, the path stays as the name.
			chooseImage();

			if (text != null)
				name.setText(text);
		}

		super.save();
	}

	@Override
	public void showMenu() throws EOFException, FileNotFoundException, InterruptedIOException, SocketException, SQLException
	{
		if (image.getObject() == null) {
			if (chooseImage()) {
				save();
			}
		} else {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < 35; ++i) {
				sb.append(' ');
			}

			// The 35 trailing spaces are part of the label and also of the text compared with the
			// chosen item below.
			String changeImage = "Cambiar imagen" + sb;
			String saveImage = "Guardar imagen";

			// The menu is built once and reused. The labels are rebuilt on each call with the same
			// text, so the equals checks still match the stored items.
			if (menu == null) {
				menu = new PopupMenu(getContext(), "Logotipos - Menú");
				menu.addItem(changeImage);
				menu.addItem(saveImage);
			}

			Object selected = menu.choose();

			if (changeImage.equals(selected)) {
				if (chooseImage()) {
					save();
				}
			} else if (saveImage.equals(selected)) {
				image.saveToFile((String)name.getObject());
			}
		}
	}

	private boolean chooseImage() throws ValidationException, EOFException, FileNotFoundException,
			InterruptedIOException, SocketException
	{
		// A null path means no file was loaded; the name is then left unchanged and false is
		// returned.
		String filePath = image.loadFromFile();

		if (filePath != null) {
			// The cut keeps the text within the 40-character name field; a 50-character path keeps
			// only its first 40 characters.
			if (filePath.length() > 40) {
				filePath = filePath.substring(0, 40);
			}

			name.setText(filePath);
		}

		return (filePath != null);
	}
}
