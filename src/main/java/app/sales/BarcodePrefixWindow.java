/*
 * Builds an editing window for the PREFIJOSPV table, whose rows pair an article code with a suffix
 * value, and offers a matching table definition for listing. The constructor binds the fields to
 * the form row and links the article code to ARTICULOS so that the article name fills in. It also
 * defaults the suffix to 0 and lays the fields out in one panel.
 */
package app.sales;

import javax.swing.JComponent;

public class BarcodePrefixWindow extends BaseFrame {



public BarcodePrefixWindow(AppContext2 ctx) {

super(ctx);

// business logic

TextField articleField = new TextField(15);

LookupField suffixField = new LookupField(1);

TextField articleNameField = new TextField(45);

BaseForm form = new BaseForm(this, "PREFIJOSPV", "TPV - Prefijos de códigos de barras");

DataRow f = form.getRow();

f.bind("ARTICULO", articleField);

f.bind("SUFIJO", suffixField);

form.setKeyColumns("ARTICULO");

DataRow modArt = new DataRow();

// articleField is bound both to the form row as ARTICULO and to this lookup row as CODIGO, so the
// same entry drives the ARTICULOS lookup that fills articleNameField.
modArt.bind("CODIGO", articleField);

modArt.bind("NOMBRE", articleNameField);

form.addLookup("CODIGO", modArt, "ARTICULOS", "ARTICULO", "Artículo");

form.setDefault(suffixField, 0);

// layout

FormPanel panelPrefijos = new FormPanel();

panelPrefijos.addRow("Artículo:", articleField);

panelPrefijos.addRow("Nombre:", articleNameField);

panelPrefijos.addRow("Sufijo:", suffixField, " (nº de dígitos a descartar) ");

panelPrefijos.append(Icons.MARK);

getContentPane().add(panelPrefijos);

markComponents(new JComponent[] { suffixField });

}



// external usage

public static TableDefinition createPrefixDefinition(AppContext2 ctx) {

// The definition lists ARTICULO and, through the join of ARTICULO to ARTICULOS.CODIGO, the article
// name.
TableDefinition td = new TableDefinition(ctx, "TPV - Prefijos de códigos de barras", "PREFIJOSPV", "ARTICULO");

td.addColumn("ARTICULO", "Artículo", 15, "ARTICULO");

td.addJoin("ARTICULO","CODIGO","ARTICULOS");

td.addColumn("ARTICULOS.NOMBRE", "Nombre", 45);

return td;

}



}
