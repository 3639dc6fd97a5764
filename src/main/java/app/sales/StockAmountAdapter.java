/*
 * Presents the stock block's sign field and unsigned amount field as one signed amount: a null
 * sign means positive, true means negative and false means no amount.
 */
package app.sales;

import java.math.BigDecimal;

class StockAmountAdapter implements lib.util.ValueSource 
{
  final StockBlock block;
  
  StockAmountAdapter(StockBlock block)
  { this.block=block;
  }
  
  @Override
  public Object getObject()
  { 
    Boolean output=(Boolean)block.signField.getObject();
    if (output==null) 
      //importe positivo
      return block.amountField.getDecimal(); 
    else if (output.booleanValue()) 
      //importe negativo
      return block.amountField.getDecimal().negate(); 
    else 
      //sin importe
      return null; 
  }
  
  /**
   * Reverses getObject. Zero counts as negative, so 0 stores sign true and amount 0 and reads back
   * as 0, and -5 stores true and 5.
   */
  @Override
  public void setObject(Object value)
  { BigDecimal data=(BigDecimal)value;
    if (data==null)
    { block.signField.setObject(Boolean.valueOf(false));
      block.amountField.setObject(null);
    }
    else if (data.signum()>0)
    { block.signField.setObject(null);
      block.amountField.setObject(data);
    } 
    else
    { block.signField.setObject(Boolean.valueOf(true));
      block.amountField.setObject(data.negate());
    }
  }    
}
