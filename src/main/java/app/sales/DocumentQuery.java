/*
 * Base for document-query windows that hand the context and title to ImportWindow and keep two
 * strings given at construction. Subclasses supply the record list and how each result row becomes
 * a string.
 */
package app.sales;

import java.sql.ResultSet;
import java.sql.SQLException;

import lib.util.XArray;

//============================================================================================
public abstract class DocumentQuery extends ImportWindow
{
    /**
     * Holds the constructor's selections argument.
     */
    final String key;
    final String label;
    public DocumentQuery(final AppContext2 appContext, final String selections, final String alternate, final String title)
    /*-------------------------------------------------------------------------
    **  Constructor básico.
    **
    **  @param appContext  Contexto de la aplicación.
    **  @param title       El título.
    */
    {
        super(appContext, title);
        this.key = selections;
        this.label = alternate;
    }
    /**
     * FolderPickAction passes this list to DocumentTransfer together with the chosen folder.
     */
    protected abstract XArray buildRecordList();
    protected abstract String readRecord(final ResultSet rs) throws SQLException;
}

//** END OF FILE ************************************************************************************
