package app.sales;

import java.util.HashSet;

/**
 * Información sobre los elementos ocultos del sistema: formularios, informes, procesos y opciones.
 */

public class HiddenItems
{
	/**
	 * Holds full keys that include the type prefix, for example FRM_ plus a form name. A form and
	 * a report with the same name are separate entries.
	 */
	private HashSet hiddenSet;

	public HiddenItems()
	{	hiddenSet=new HashSet();
	}
	
	public void clear()
	{	hiddenSet.clear();
	}
	
	// Marca el elemento indicado como oculto
	public void hide(String formName)
	{	hiddenSet.add(formName);
	}

	// Métodos de consulta utilizados internamente

	public boolean isFormVisible(String prmName)
	{	return isVisible("FRM_"+prmName);
	}
	
	/**
	 * Lookups upper-case the key, so a name only matches if it was hidden in upper case with its
	 * prefix.
	 */
	public boolean isInfoVisible(String prmName)
	{	return isVisible("INF_"+prmName);
	}
	
	public boolean isProcessVisible(String prmName)
	{	return isVisible("PRO_"+prmName);
	}

	public boolean isOptionVisible(String prmName)
	{	return isVisible("OPC_"+prmName);
	}

	// Indica si se pueden modificar los registros de la tabla: su formulario no está oculto.
	public boolean canModify(String table)
	{	return isFormVisible(table);
	}

	// Indica si el elemento, con su prefijo de tipo, no está marcado como oculto.
	public boolean isVisible(String formNameWithType)
	{	return !hiddenSet.contains(formNameWithType.toUpperCase());
	}
}
