/*
 * Task that runs the owning QueryTask's prepared query on this task's connection and adds the
 * first column of each row as a message.
 */
package app.sales;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

//============================================================================================
class StringQueryRunner extends TaskBase
{
    final QueryTask task;

    StringQueryRunner(final QueryTask task)
    /*-----------------------------------------------------------
    **  Constructor.
    **
    **  @param task  La tarea que lo origina.
    */
    {
        super(task);
        this.task = task;
    }
    @Override
    public void execute() throws SQLException
    /*---------------------------------------------------------
    **  <b>Procesa los registros del conjunto de resultados</b>.
    **
    */
    {
        // Try-with-resources closes the statement, and with it its result set, even when reading
        // stops early or fails.
        try (PreparedStatement ps = this.task.prepareQuery(this.getConnection()))
        {
            final ResultSet rs = ps.executeQuery();
            // isRunning is tested before rs.next, so a stopped task leaves the loop without
            // advancing the cursor again.
            while (isRunning() && rs.next())
            {
                this.addMessage(rs.getString(1));
            }
        }
    }
}

//** END OF FILE ************************************************************************************
