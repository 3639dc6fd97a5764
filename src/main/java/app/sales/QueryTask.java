package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

//============================================================================================
public abstract class QueryTask extends ImportWindow
{
    /**
     * The accounting session read by the dialogs and runners built on this task.
     */
    protected final AccountingParams context;
    public QueryTask(final AppContext2 appContext, final AccountingParams accounts, final String title)
    /*-------------------------------------------------------------------------
    **  Constructor básico.
    **
    **  @param appContext  Contexto de la aplicación.
    **  @param accounts    Sesión contable.
    **  @param title       El título.
    */
    {
        super(appContext, title);
        this.context = accounts;
    }
    /**
     * StringQueryRunner closes the returned statement and reads only the first column, as a
     * string.
     */
    protected abstract PreparedStatement prepareQuery(final Connection con) throws SQLException;
}

//** END OF FILE ************************************************************************************
