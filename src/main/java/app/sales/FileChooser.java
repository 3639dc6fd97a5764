package app.sales;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The program's file dialog: choose() asks for a file to read (or a folder), showSaveDialog() for
 * a file to write, with the extension added when the name lacks it and a question before an
 * existing file is replaced. getFile() is the file chosen.
 */
public class FileChooser {

    private final JFileChooser chooser = new JFileChooser();
    private String extension;
    private String name;
    private File file;

    public void setTitle(String title) {
	chooser.setDialogTitle(title);
    }

    /** The name the save dialog proposes. */
    public void setFileName(String name) {
	this.name = name;
    }

    /** The extension of the files shown (without the dot). */
    public void setExtension(String extension) {
	this.extension = extension;
	chooser.setFileFilter(new FileNameExtensionFilter("*." + extension, extension));
    }

    public void selectDirectoriesOnly() {
	chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    }

    /** Asks for a file to read, over the owner (a window or a component in it); false when cancelled. */
    public boolean choose(Object owner) {
	proposeName();
	file = chooser.showOpenDialog(parent(owner)) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	return file != null;
    }

    /** Asks for a file to write; false when cancelled or when the user keeps an existing file. */
    public boolean showSaveDialog(Object owner) {
	file = null;
	proposeName();
	if (chooser.showSaveDialog(parent(owner)) != JFileChooser.APPROVE_OPTION) return false;
	File f = chooser.getSelectedFile();
	if (extension != null && !f.getName().toLowerCase().endsWith("." + extension.toLowerCase()))
	    f = new File(f.getParentFile(), f.getName() + "." + extension);
	if (f.exists() && !Dialogs.confirm(owner, chooser.getDialogTitle(),
		"El fichero " + f.getName() + " ya existe. ¿Desea reemplazarlo?", "Sí", "No", Dialogs.QUESTION))
	    return false;
	file = f;
	return true;
    }

    /** The file chosen by the last dialog, or null. */
    public File getFile() {
	return file;
    }

    private void proposeName() {
	if (name != null) chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), name));
    }

    private static Component parent(Object owner) {
	return owner instanceof Component c ? c : null;
    }
}
