package app.sales;

/**
 * Window to manage article classification types.
 */

public class ArticleTypeWindow extends BaseFrame {
    ArticleTypeHeaderForm typesForm;
    ArticleTypeLinesForm linesForm;

    /**
     * Create a new ArticleTypeWindow object.
     * 
     * @param session the client session
     */
    public ArticleTypeWindow(AppContext2 session) {
	super(session);
	setResizable(true);
	// Order matters: the lines form reads owner.typesForm, and buildPanel reads owner.linesForm.
	typesForm = new ArticleTypeHeaderForm(this);
	linesForm = new ArticleTypeLinesForm(this);
	typesForm.buildPanel();
    }

    /**
     * Create the table definition of the article types.
     * 
     * @param session the client session
     * @return the table definition ready to create the window
     */
    public static TableDefinition createWindow(AppContext2 session) {
	return new TableDefinition(session, "Tipos de clasificación de artículos",
		"TIPOSART", -10, 40);
    }

}
