/*
 * Window that creates the job settings form and then builds its panel.
 */
package app.sales;

public class JobSettingsWindow extends BaseFrame {



private JobSettingsForm jobForm;



public JobSettingsWindow(AppContext2 ctx) {

super(ctx);

// components

jobForm = new JobSettingsForm(this);

// layout

jobForm.buildPanel();

}



}
