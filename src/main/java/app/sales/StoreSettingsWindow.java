/*
 * Window that only creates the warehouse settings form for itself.
 */
package app.sales;

public class StoreSettingsWindow extends BaseFrame {

public StoreSettingsWindow(AppContext2 ctx) {

super(ctx);

// form business logic

new StoreSettingsForm(this);

}



}
