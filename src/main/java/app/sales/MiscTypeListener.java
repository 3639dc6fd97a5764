package app.sales;

/*
listener del formulario para el tipo de cuenta.
gestiona entre cliente, proveedor o acreedor segun el combo
tipo y lo de acreedor
*/

class MiscTypeListener implements lib.util.ValueSource 
{		
  final MiscCashPanel form;

  MiscTypeListener(MiscCashPanel m)
  {
    form=m;
  }

  @Override
  public void setObject(Object tipo)
  {
    // Null is treated as a customer. Customers cannot be creditors, so the checkbox is cleared and
    // locked.
    if (tipo==null || "C".equals(tipo))
    {
      //cliente
      form.partyLabel.setText("Cliente:");
      form.creditorCheck.setSelected(false);
      form.creditorCheck.setEnabled(false);
    }
    else if ("P".equals(tipo))
    {
      //proveedor
      form.partyLabel.setText("Proveedor:");
      form.creditorCheck.setSelected(false);
      form.creditorCheck.setEnabled(true);
    }
    else if ("A".equals(tipo))
    {
      //acreedor (P + acreedor)
      form.partyLabel.setText("Acreedor:");
      form.creditorCheck.setSelected(true);
      form.creditorCheck.setEnabled(true);
    }
    else
      throw new AssertionError();
  }
      
  @Override
  public Object getObject()
  {
    //tipo de contacto: cliente, proveedor o acreedor
    //y cuando el tipo es pago, puede ser proveedor o acreedor

    final Object tipo=form.typeCombo.getObject();
    if ("C".equals(tipo))
      //cliente
      return "C";
    // Any non-C combo value is taken as a payment.
    assert "P".equals(tipo);
    //proveedor o acreedor
    return (form.creditorCheck.isSelected()?
            "A":
           "P");
  }
}
