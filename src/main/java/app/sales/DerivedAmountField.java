package app.sales;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.UIManager;

import lib.util.ValueSource;

/** Campo con un valor a mostrar como indicación calculada.
  * Tiene acceso a componentes propios de los formularios de factura.
  */
public class DerivedAmountField extends DecimalField {
   
   /** Campo con el factor por el que dividir el resultado.
     */
   private DecimalField baseField;
   
   /** Campo final del que leer un total previo a calcular el valor visualizado.
     */
   private ValueSource totalSource;

   /** Campo final para el cual mostrar el resultado calculado.
     */
   private DecimalField totalTarget;


   /** Constructor.
     */
   public DerivedAmountField() {
      // Nine digits with two decimals. The field is always read-only.
      super(9, 2);
      setEnabled(false);
   }


   /** Proveer el destino del total.
     */
   public DerivedAmountField(DecimalField target) {
      // The target is disabled too. Only the target or baseField is ever set, as the asserts in
      // computeDerived expect.
      this();
      totalTarget = target;
      totalTarget.setEnabled(false);
   }


   /** Proveer sólo una base para verificar condiciones.
     */
   public static DerivedAmountField withBase(DecimalField par) {
      // A base-only field shows the derived amount divided by the base factor and fills no target.
      DerivedAmountField field = new DerivedAmountField();
      field.baseField = par;
      return field;
   }

   
   /** Mostrar un valor, en rojo si es negativo.
     *
     * @param value Valor a mostrar.
     */
   @Override
   public void setObject(Object value) {   

      /* Mostrar en rojo los importes negativos */
      if (value != null)
         setDisabledTextColor(
            ((BigDecimal) value).signum() < 0?
               UiUtil.NEGATIVE_COLOR:
               (Color) UIManager.get("TextField.inactiveForeground"));

      /* Guardar */
      super.setObject(value);

   }


   /** Hacer el cálculo.
     */
   private void computeDerived(
      BigDecimal value,
      BigDecimal origin,
      BigDecimal discount,
      BigDecimal total) {

      /* Obtener valores de trabajo */
      BigDecimal base = null;
      // presetTotal is the sum of discount, origin and total, and stays null if any of them is
      // null. Then the field and any target are cleared. For example, 5 + 100 + 20 = 125. A base
      // of 200 gives 75. A null or zero base uses value instead, so 150 gives 25.
      BigDecimal presetTotal = null;
      BigDecimal base1 = null;

      /* Obtener la base, el total ya calculado y el total de factura */
      if (totalSource != null)
         base = (BigDecimal) totalSource.getObject();
      if (discount != null && origin != null && total != null)
         presetTotal =
            discount
            .add(origin)
            .add(total);

      /* La base de cálculo será el total calculado, si existe,
       * y la resta del total de factura por libre.
       */
      if (presetTotal != null)
         if (base != null && base.signum() != 0)
            base1 = base.subtract(presetTotal);
         else if (value != null)
            base1 = value.subtract(presetTotal);

      /* Rellenar el total calculado */
      if (totalTarget != null) {
         // The asserts only run with assertions enabled. They state that the two modes never mix.
         assert baseField == null;
         // The target receives the preset sum, while this field shows the difference.
         totalTarget.setObject(presetTotal);
      }

      else if (baseField != null) {

         assert totalTarget == null;

         if (base1 != null) {

            /* Dividir por el factor si es positivo y distinto de uno */
            BigDecimal factor = baseField.getDecimal();
            // Division happens only for a factor above zero and other than one, at two decimals
            // HALF_UP. For example, 75 / 4 = 18.75 and 10 / 3 = 3.33.
            if (factor.signum() > 0 &&
               factor.compareTo(Amounts.ONE) != 0)
               base1 =
                  base1.divide(
                     factor, 2, RoundingMode.HALF_UP);

         }

      }

      /* Mostrar el valor */
      setObject(base1);

   }


   /** Conectar el campo con otros para calcular el total libre.
     * Vincula los totales de la transacción:
     * El total resultante para el campo este u otro según el nombre
     * del parámetro.
     */
   public void bindCalculated(
      ValueSource operand,
      ValueSource field,
      ValueSource discount,
      ValueSource origin,
      ValueSource total) {

      /* Fijar campo de trabajo e invocar rutina de cálculo */
      totalSource = field;
      // The second and third arguments only enter computeDerived as a sum, so their order does not
      // change the result.
      computeDerived(
         (BigDecimal) operand.getObject(),
         (BigDecimal) discount.getObject(),
         (BigDecimal) origin.getObject(),
         (BigDecimal) total.getObject());

   }


   /** Invocar el calculador sin campo de total previo.
     */
   public void bindTotals(
      ValueSource operand,
      ValueSource discount,
      ValueSource origin,
      ValueSource total) {

      /* No hay campo de trabajo. */ 
      bindCalculated(operand, null, discount, origin, total);

   }
   

   /** Vincular los totales libres y de fracción con los totales de factura.
     * Los parámetros son los campos que alimentan este campo.
     */
   public void bindFractionSources(
      ValueSource thisValue,
      ValueSource value, ValueSource discount, ValueSource origin, ValueSource total,
      ValueSource thisFraction,
      ValueSource fraction, ValueSource fractionDiscount, ValueSource fractionOrigin,
      ValueSource fractionTotal) {

      /* Si el total de fracción está vacío, buscar una fuente normal */
      if (fractionDiscount.getObject() == null) {

         // A null fractionDiscount means there is no fraction, so the plain sources are used.
         totalSource = value;
         computeDerived(
            (BigDecimal) thisValue.getObject(),
            (BigDecimal) discount.getObject(),
            (BigDecimal) origin.getObject(),
            (BigDecimal) total.getObject());

      } else {

         /* Calcular el total de fracción */
         totalSource = fraction;

         // The fraction's discount adds to the plain discount. For example, 2 + 5 enters the sum
         // as 7.
         computeDerived(
            (BigDecimal) thisFraction.getObject(),
            discount.getObject() == null ? null :
            ((BigDecimal) fractionDiscount.getObject())
               .add(
                  (BigDecimal) discount.getObject()),
            (BigDecimal) fractionOrigin.getObject(),
            (BigDecimal) fractionTotal.getObject());

      }

   }

   
}
