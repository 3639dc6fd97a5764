package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/** Porcentaje a aplicar en las líneas seleccionadas del albarán o factura.
  */
class PercentDialog extends DataDialog {

   /* Controles del editor de documento */
   final DocumentEditor context;

   /* Campo de porcentaje */
   private DecimalField percent;


   /* Constructor */
   
   PercentDialog(DocumentEditor context, AppContext2 c2) {

      super(c2, context.dialogTitle + " - Porcentaje");
      this.context = context;

      /* Crear componentes */
      percent = new DecimalField(4, 2, false);

      /* Propiedades de los campos */
      setDefaultValue(percent, Amounts.ZERO);

      /* Formulario y ventana */
      FormPanel panel = new FormPanel();
      panel.setBorder(new PanelBorder());
      panel.addRow(
         "Porcentaje a aplicar en la selección:",
         percent, "%");
      getContentPane().add(panel);

   }


   /* Calcular la fracción */
   
   /** Calcular la fracción de cada línea seleccionada.
     */
   @Override
   public void calculate() {

      /* Leer porcentaje */
      BigDecimal value = percent.getDecimal();
      // A zero percent, the default, returns without selecting or changing anything. Otherwise
      // every selected row, or every row if none is selected, gets UNIDADES times percent over
      // 100, rounded HALF_UP to unitDecimals. For example, 7 units at 15% is 1.05, which becomes
      // 1.1 with one decimal.
      if (value.signum() == 0)
         return;

      /* Seleccionar todas las líneas si no hay selección */
      if (!context.controls.lineTable.hasSelection())
         context.controls.lineTable.selectAll();

      /* Calcular fracciones */
      for (DataRow line: (ArrayList<DataRow>) context.controls.lineTable.getSelectedRows())
         line.set(
            "#FUNIDADES",
            line.getDecimal("UNIDADES")
               .multiply(value)
               .divide(
                  Amounts.HUNDRED,
                  context.params.unitDecimals(),
                  RoundingMode.HALF_UP));

      /* Mostrar los cambios */
      context.controls.lineTable.updateRows();

   }

   
}
