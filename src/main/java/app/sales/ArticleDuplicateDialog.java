/*
 * Copies the article shown in the owning article form under a new code and then shows the copy.
 * The required code field takes the new code. onCalculate passes the 'DUPLICAR' action and both
 * codes to the stock block's procedure, and calculate loads the record with that code into the
 * stock block.
 */
package app.sales;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import lib.util.XArray;

/*
DIALOGO PARA LA DUPLICACION DEL ARTICULO
*/

class ArticleDuplicateDialog extends DataDialog
{
  TextField codeField;

  final ArticleStockForm owner;
  
  ArticleDuplicateDialog(ArticleStockForm p)
  {
    super(p.getContext(),"Duplicar artículo");

    owner=p;
    codeField=new TextField(15,true);

    //panel de datos
    FormPanel dataPanel=new FormPanel();
    dataPanel.setBorder(new PanelBorder());
    dataPanel.addRow
    (
      "Código del artículo duplicado:",
      codeField
    );
    getContentPane().add(dataPanel);

    setRequired(codeField,"Código");
  }
  
  @Override
  public void calculate()
  throws EOFException,FileNotFoundException,InterruptedIOException,SocketException,SQLException
  {
    super.calculate();
    DataRow fieldMap=new DataRow("CODIGO");
    fieldMap.set("CODIGO",codeField.getObject());
    // Only CODIGO is set, so the record is looked up by the code typed in the dialog.
    owner.stockBlock.loadRecord(fieldMap);
  }
  
  @Override
  public void onCalculate()
  throws SQLException
  {
    try(PreparedStatement exec=getConnection().prepareStatement("CALL "+owner.stockBlock.getProcedureName()+" ('DUPLICAR',?)"))
    { final XArray parameters=new XArray();
      // One array parameter carries both codes, the source code first and then the new one.
      parameters.add(owner.stockBlock.articleCode.getObject());
      parameters.add(codeField.getObject());
      exec.setObject(1,parameters);
      exec.executeUpdate();      
    }
  }
}
