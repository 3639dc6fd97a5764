/*
 * Frame that hosts a CategoryForm; the form is created with this frame as its owner and is not
 * stored here.
 */
package app.sales;

public class CategoryWindow extends BaseFrame {
  public CategoryWindow(AppContext2 context) {
    super(context);
    new CategoryForm(this);
  }
}
