/*
 * Form over the single PARGEST record of warehouse settings, built and laid out entirely in the
 * constructor. It binds the default tax type with its IVATIPOS rate, the decimal scales for cost,
 * sale and unit values, and the article measure width. It also binds an article search flag, a
 * lock date and the allowed days back and forward. Validators bound the unit decimals and the
 * measure width, and confirmSave asks before unit decimals drop below the saved value.
 */
package app.sales;

import java.sql.SQLException;

class StoreSettingsForm extends FormBase {



// controls

private LookupField defaultTaxTypeField, costDecimalsField, saleDecimalsField, unitDecimalsField, measureWidthField;

private DecimalField defaultTaxRateField;

private DateField lockDateField;

private LookupField daysBackField, daysForwardField;

private CheckBox articleSearchBox;



//parent

final StoreSettingsWindow parent;



StoreSettingsForm(StoreSettingsWindow theParent) {

// frame configuration

super(theParent,"PARGEST","Configuración de almacén");

parent = theParent;



// components

defaultTaxTypeField = new LookupField(1);

defaultTaxRateField = new DecimalField(4,2);

costDecimalsField = new LookupField(1, false);

saleDecimalsField = new LookupField(1, false);

unitDecimalsField = new LookupField(1, false);

measureWidthField = new LookupField(2, false);

lockDateField = new DateField();

daysBackField = new LookupField(3, false);

daysForwardField = new LookupField(3, false);

articleSearchBox = new CheckBox("Búsqueda de artículos por código");



// configuration

setEditable(true);

// form data

DataRow ficha = getRow();

ficha.addColumn("CODIGO");

// data

ficha.bind("TIPOIVA", defaultTaxTypeField);

ficha.bind("ESCALAC", costDecimalsField);

ficha.bind("ESCALAV", saleDecimalsField);

ficha.bind("ESCALAU", unitDecimalsField);

ficha.bind("MEDIDAW", measureWidthField);

ficha.bind("BUSCODART", articleSearchBox);

ficha.bind("FECHABLOQ", lockDateField);

ficha.bind("FECHATRAS", daysBackField);

ficha.bind("FECHADIAS", daysForwardField);

// primary key

setKeyColumns("CODIGO");

// relations

DataRow defaultTax = new DataRow();

// Binding PORCENT to the rate field lets the IVATIPOS lookup show the percentage of the chosen tax
// type.
defaultTax.bind("CODIGO",defaultTaxTypeField);

defaultTax.bind("PORCENT",defaultTaxRateField);

addLookup("CODIGO",defaultTax,"IVATIPOS","Tipo de IVA por defecto");

// New records start with 2 decimals for cost and sale prices and 0 for units.
setDefault(costDecimalsField, 2);

setDefault(saleDecimalsField, 2);

setDefault(unitDecimalsField, 0);

// Values outside 0 to 3 are rejected with an SQLException carrying the message. For example, 4
// fails while 3 passes.
addValidator(unitDecimalsField, () -> {

	Integer value = (Integer) unitDecimalsField.getObject();

	if (value < 0 || value > 3)

		throw new SQLException("El número de decimales en las unidades de los artículos debe estar entre 0 y 3.");

});

setDefault(measureWidthField, 3);

// The width must lie between 3 and 10 characters, and the default of 3 sits at the bottom of that
// range. For example, 11 fails.
addValidator(measureWidthField, () -> {

	Integer value = (Integer) measureWidthField.getObject();

	if (value < 3 || value > 10)

		throw new SQLException("El número de caracteres en la medida de los artículos debe estar entre 3 y 10.");

});



// layout

FormPanel panel = new FormPanel();

panel.addRow("Tipo de IVA por defecto:", defaultTaxTypeField, defaultTaxRateField);

panel.append("%");

panel.addRow("Nº de decimales:", costDecimalsField, "en precios de coste");

// The label of two quote marks stands for a ditto, continuing Nº de decimales from the row above.
panel.addRow("''  :", saleDecimalsField, "en precios de venta");

panel.addRow("''  :", unitDecimalsField, "en unidades de artículos");

panel.addRow("Tamaño de medida de artículos:", measureWidthField, "caracteres");

panel.addRow("", articleSearchBox);

panel.addGap(4);

panel.addRow("Fecha de bloqueo de almacén:", lockDateField);

panel.addRow("Días permitidos:", daysBackField, "hacia atrás a partir de la fecha actual");

panel.addRow("''  :", daysForwardField, "a partir de la fecha actual");

getContentPanel().add(panel);

}



/**
 * Lowering unit decimals below the saved ESCALAU asks for confirmation; for example, saved 3 and
 * entered 2 prompts. Declining returns false and the record is not saved. If either value is null,
 * no prompt is shown.
 */
@Override

public boolean confirmSave() {

	Integer unitDecimals = unitDecimalsField.getInteger();

	// The comparison value comes from the original row, so it is the ESCALAU loaded with the
	// record, not anything typed since.
	Integer savedDecimals = (Integer)getOriginalRow().getValue("ESCALAU");

	if (unitDecimals != null && savedDecimals != null && unitDecimals < savedDecimals && !Dialogs.confirm(parent,

		"Configuración de almacén",

		"Ha seleccionado un número de decimales para las unidades de artículos inferior al anterior.\n\n¿Desea continuar?",

		"Sí", "No", Dialogs.QUESTION

	)) return false;

	return true;

}



}
