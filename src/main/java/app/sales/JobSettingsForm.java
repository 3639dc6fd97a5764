/*
 * Single-record form over PARTRAB, keyed by CODIGO, that edits one flag: whether Saturdays count
 * as holidays. The constructor binds the check box. buildPanel must be called afterwards to place
 * it on screen, as JobSettingsWindow does.
 */
package app.sales;

import javax.swing.border.EmptyBorder;

class JobSettingsForm extends FormBase {



//components

private CheckBox saturdayHolidayBox;



//parent

final JobSettingsWindow parent;



//constructor

JobSettingsForm(JobSettingsWindow theParent) {

// frame configuration

super(theParent,"PARTRAB","Configuración de trabajos");

parent = theParent;

// components

saturdayHolidayBox = new CheckBox("Los sábados se consideran festivos.");

// form data

DataRow ficha = getRow();

ficha.addColumn("CODIGO");

// data

ficha.bind("SABADOFEST", saturdayHolidayBox);

// primary key

setKeyColumns("CODIGO");

}



//layout

final void buildPanel() {

FormPanel mainPanel = new FormPanel();

mainPanel.setBorder(new EmptyBorder(8, 8, 8, 8));

mainPanel.addRow("  ", saturdayHolidayBox, "  ");

getContentPanel().add(mainPanel);

}



}
