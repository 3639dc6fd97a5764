package app.sales;

/** The hints of the rows of a FormPanel: ALIGN_DEFAULT is an empty cell that keeps the row's default alignment. */
final class LayoutHints {

    static final String ALIGN_DEFAULT = "";

    private LayoutHints() {
    }
}
