package app.sales;

/**
 * An input that handles the Enter key itself, moving on to the next field. A window that gives
 * Enter a meaning of its own, such as accepting, turns that off.
 */
public interface EditableComponent {

    void setHandlesEnter(boolean handlesEnter);
}
