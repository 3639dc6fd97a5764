/*
 * Edits the PRESUPSERIES table of budget series and offers a table definition for it. The
 * constructor first creates the fields. configureDefinition then binds them to the form row and
 * sets the key, search columns, lookups, default and required name, and buildPanel lays them out.
 * Both steps read the fields, so the fields must exist before either runs.
 */
package app.sales;

import javax.swing.JComponent;

public class BudgetSeriesWindow extends BaseFrame {



// components

private TextField codeField, nameField, formatField, formatNameField, ivaSeriesField, ivaSeriesNameField;



public BudgetSeriesWindow(AppContext2 ctx) {

super(ctx);

// components

codeField = new TextField(2);

nameField = new TextField(30);

formatField = new LookupField(2);

formatNameField = new TextField(40);

ivaSeriesField = new TextField(2);

ivaSeriesNameField = new TextField(30);

// business logic

configureDefinition();

// layout

buildPanel();

}



// business logic: configuration

private void configureDefinition() {

BaseForm form = new BaseForm(this,"PRESUPSERIES","Series de presupuestos");

// data

DataRow ficha = form.getRow();

// Each bind ties a column of the form row to a field, so loading or saving a record moves values
// between PRESUPSERIES and these fields.
ficha.bind("CODIGO", codeField);

ficha.bind("NOMBRE", nameField);

ficha.bind("FORMATO", formatField);

ficha.bind("IVASERIE", ivaSeriesField);

// pk

form.setKeyColumns("CODIGO");

// browser values

form.setSearchFields("CODIGO,NOMBRE");

// relations

form.addLookup(formatField, formatNameField, "FORPRESUP", "Formato");
// A new series prints with the year's quote format 1.
form.setDefault(formatField, 1);

// The IVA series code is looked up in IVASREP to fill its name field beside it.
form.addLookup(ivaSeriesField, ivaSeriesNameField, "IVASREP", "Serie de IVA");

// Only the name is marked required here; the code is the key column set above.
form.setRequired(nameField, "Nombre");

}



// layout

private void buildPanel() {

FormPanel mainPanel = new FormPanel();

mainPanel.addRow("Código:", codeField);

mainPanel.addRow("Nombre:", nameField);

mainPanel.addRow("Formato:", formatField, formatNameField);

mainPanel.addRow("Serie de IVA:", ivaSeriesField, ivaSeriesNameField);

mainPanel.append(Icons.MARK);

markComponents(new JComponent[] { ivaSeriesField });

getContentPane().add(mainPanel);

}



// external usage

public static TableDefinition createBudgetSeriesDefinition(AppContext2 ctx) {

return new TableDefinition(ctx, "Series de presupuestos", "PRESUPSERIES", -2,30);

}



}
