package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.util.ArrayList;

import lib.util.XMap;

/**
 * Diálogo de formulario con una lista de casillas que las clases derivadas definen antes de crear el diálogo.
 */

@SuppressWarnings("serial")
public abstract class FormDialog extends ImportWindow
{	EmailForm form;
	/**
	 * labels and fields stay index-aligned, because addField appends one entry to each.
	 */
	ArrayList labels,fields;
	
	public FormDialog(AppContext2 ac, String title)
	{	super(ac, title);
		labels=new ArrayList();
		fields=new ArrayList();
	}
	
	/**
	 * En las clases derivadas este método debe ser redefinido con los elementos a utilizar.
	 */

	protected ReportTemplate createPanel()
	{	throw new UnsupportedOperationException();
	}
	
	/**
	 * The default ignores the map and calls createPanel, which throws unless a subclass overrides
	 * it.
	 */
	protected ReportTemplate buildPanel(XMap m) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{	return createPanel();
	}
	
	protected XMap createMap()
	{	return new XMap();
	}
	
	protected EmailForm createForm()
	{	return new EmailForm(this);
	}
	
	/**
	 * Añade una etiqueta con ese texto y su casilla, aún sin definir.
	 */

	protected void addField(String labelText)
	{	if (form!=null)
		{	throw new IllegalStateException("Esta función se debe llamar antes de crear el diálogo.");
		}
		// Valid only before the first load builds the form. After that, addField throws.
		labels.add(labelText);
		
		// Crea una casilla deshabilitada sin definir.
		CheckBox checkBox=new CheckBox("no definido");
		checkBox.setEnabled(false);
		fields.add(checkBox);
	}
	
	/**
	 * Completa con su valor el campo indicado.
	 */

	protected void setFieldValue(int index, String fieldValue)
	{	CheckBox checkBox=(CheckBox)fields.get(index);
		// A null value resets the box to undefined, disabled and unchecked.
		if (fieldValue==null)
		{	checkBox.setText("no definido");
			checkBox.setEnabled(false);
			checkBox.setSelected(false);
		}
		else
		{	checkBox.setText(fieldValue);
			// A box is selected only on its first definition, and only if it is the first box or
			// the previous one is unchecked. For example, defining box 0 selects it, and then
			// defining box 1 leaves box 1 unchecked.
			if (!checkBox.isEnabled())
			{	checkBox.setEnabled(true);
				if (index==0 || !((CheckBox)fields.get(index - 1)).isSelected())
				{	checkBox.setSelected(true);
				}
			}
		}
	}

	/**
	 * Crea el formulario si aún no existe y le pasa los parámetros.
	 */

	@Override public void load(DataRow params) throws ValidationException, EOFException, FileNotFoundException, InterruptedIOException, SocketException
	{	if (form==null)
		{	form=createForm();
			form.build();
		}
		// Parameter indices run from 1 to size inclusive.
		for (int t=1; t<=params.size(); t++)
		{	form.setParameter(params.getColumnName(t), params.getValue(t));
		}
		form.refresh();
		form.display();
	}
}
