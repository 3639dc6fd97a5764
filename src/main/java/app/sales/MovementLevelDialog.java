/*
 * Shows the current movement level read-only beside an editable new level, and rejects a missing
 * level or one outside 6 to 10. On accept, a changed level is handed to MovementLevelUpdater.
 */
package app.sales;

import java.sql.SQLException;

import javax.swing.border.EmptyBorder;

class MovementLevelDialog extends BaseDialog
  {
  private LookupField currentLevel=new LookupField(2), newLevel=new LookupField(2);
  
  MovementLevelChange parent;
  
  MovementLevelDialog(MovementLevelChange parent, AccountingParams ap)
    {
    super(parent);
    this.parent=parent;
    
    setFrameIcon(Icons.FRAME);
    
    currentLevel.setEnabled(false);
    currentLevel.setObject((Object)ap.getMovementLevel());
    
    addValidator(newLevel,()->
      {
      Integer nivel=(Integer)newLevel.getObject();
      if (nivel==null) throw new ValidationException("nuevo nivel de movimiento");
      // Both bounds are inclusive: 6 and 10 pass, while 5 or 11 are rejected.
      if ((nivel<6)||(nivel>10)) throw new SQLException("El nivel de movimiento debe estar entre 6 y 10.");
      });
    
    FormPanel form=new FormPanel();
    form.setBorder(new EmptyBorder(5,5,5,5));
    form.addRow("Nivel de movimiento actual:",currentLevel);
    form.append("  Nuevo:");
    form.addRow(newLevel);
    form.newRow();
    form.addGap(2);
    
    form.addCell("Pulse",2);
    form.append(Icons.HELP);
    form.append("para cambiar el nivel de movimiento.");
    getContentPane().add(form);
    }
    
  @Override
  public void accept()
    {
    int currentLevel=this.currentLevel.getInteger();
    int newLevel=this.newLevel.getInteger();
    // An unchanged level closes the dialog without validating or starting the updater.
    if (currentLevel==newLevel) closeDialog();
    else if (Validator.validate(this))
      new MovementLevelUpdater(parent,newLevel);
    }
  }
