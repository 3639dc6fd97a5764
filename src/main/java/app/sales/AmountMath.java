package app.sales;

import java.math.BigDecimal;
import java.math.RoundingMode;

//============================================================================================
public class AmountMath
{
    /**
     * Computes the margin percentage between cost and sale price.
     *
     * @param salePrice  TRUE if margin over sale price is used.
     * @param cost       Base cost.
     * @param price      Sale price.
     * @return           The margin percentage, or `null` if it cannot be computed.
     */
    public static BigDecimal computeMarginPercent(final boolean salePrice, final BigDecimal cost, final BigDecimal price)
    {
        final BigDecimal result;
        // Example with cost 80 and price 100: the margin over sale is 20.00 and over cost is
        // 25.00. A zero divisor gives null instead of an exception.
        if (salePrice)
        {
            if (price.signum() == 0)
            {
                result = null;
            }
            else
            {
                result = Amounts.HUNDRED.multiply(price.subtract(cost)).divide(price, 2, RoundingMode.HALF_UP);
            }
        }
        else
        {
            if (cost.signum() == 0)
            {
                result = null;
            }
            else
            {
                result = Amounts.HUNDRED.multiply(price.subtract(cost)).divide(cost, 2, RoundingMode.HALF_UP);
            }
        }
        return result;
    }
    /**
     * Applies a percentage to a base amount.
     *
     * @param base  Base amount.
     * @param porc  Percentage (if `null` then `Amounts.ZERO` is used).
     * @param scale The scale of the result.
     * @return      The amount with the percentage applied.
     */
    public static BigDecimal applyVatRate(final BigDecimal base, final BigDecimal porc, final int scale)
    {
        // Example: base 100 and rate 21 at scale 2 give 121.00. A null rate only rescales the
        // base.
        final BigDecimal sporc = (porc == null) ? Amounts.ZERO : porc;
        return base.add(base.multiply(sporc).divide(Amounts.HUNDRED, scale, RoundingMode.HALF_UP))
            .setScale(scale, RoundingMode.HALF_UP);
    }
    /**
     * The inverse of applyVatRate: the amount without the VAT that it includes. Example: 121 at
     * rate 21 and scale 2 gives 100.00. A null rate only rescales the amount.
     */
    public static BigDecimal netPrice(final BigDecimal amount, final BigDecimal porc, final int scale)
    {
        final BigDecimal sporc = (porc == null) ? Amounts.ZERO : porc;
        return amount.multiply(Amounts.HUNDRED).divide(Amounts.HUNDRED.add(sporc), scale, RoundingMode.HALF_UP);
    }
    /**
     * Obtiene el precio con el margen aplicado (importe neto).
     *
     * @param precon     TRUE, si el precio se calcula con el margen sobre venta.
     * @param sc         Escala esperada.
     * @param precio     Precio de coste.
     * @param margen     Porcentaje del margen.
     * @return           El precio neto calculado.
     */
    public static BigDecimal computePriceWithMargin(final boolean precon, final int sc, final BigDecimal precio, final BigDecimal margen)
    {
        return AmountMath.computePriceWithMarginDefault(precon, sc, precio, margen, null);
    }
    public static BigDecimal computePriceWithMarginDefault(final boolean precon, final int sc, final BigDecimal precio, final BigDecimal margen, final BigDecimal margenDef)
    {
        BigDecimal netoPrecio;
        // A missing price or margin returns margenDef, or zero, rescaled to sc instead of a price.
        if ((precio == null) || (margen == null))
        {
            netoPrecio = (margenDef == null) ? Amounts.ZERO : margenDef;
        }
        else if (margen.signum() < 0)
        {
            throw new ArithmeticException("El margen es negativo");
        }
        else if (margen.signum() == 0)
        {
            netoPrecio = precio;
        }
        else if (precon)
        {
            // A margin of 100% or more over sale would divide by zero or give a negative price.
            if (margen.compareTo(Amounts.HUNDRED) >= 0)
            {
                throw new ArithmeticException("El margen sobre venta debe ser menor que 100%");
            }
            // Margin on sale: cost 80 at 20% gives 100*80/80 = 100.0000, then rounded again to sc.
            netoPrecio = Amounts.HUNDRED.multiply(precio).divide(Amounts.HUNDRED.subtract(margen), 4, RoundingMode.HALF_UP);
        }
        else
        {
            // Markup on cost: cost 80 at 20% gives 96.0000.
            netoPrecio = precio.add(precio.multiply(margen).divide(Amounts.HUNDRED, 4, RoundingMode.HALF_UP));
        }
        return netoPrecio.setScale(sc, RoundingMode.HALF_UP);
    }
    public static BigDecimal deriveCostFromMargin(final BigDecimal neto, final BigDecimal margen, final int sc)
    /*----------------------------------------------------------------------------------------------------------
    **  Obtiene el precio de coste a partir del neto y el margen.
    **
    **  @param neto      Importe neto.
    **  @param margen    Porcentaje del margen.
    **  @param sc        Escala esperada.
    */
    {
        final BigDecimal m = (margen == null) ? Amounts.ZERO : margen;
        // Inverse of the markup on cost: neto 96 with margin 20 gives 80. A margin of -100 makes
        // the divisor zero and throws ArithmeticException.
        return neto.multiply(Amounts.HUNDRED).divide(m.add(Amounts.HUNDRED), sc, RoundingMode.HALF_UP);
    }
    public static BigDecimal applyDiscount(final BigDecimal base, final BigDecimal trate, final BigDecimal porc)
    {
        // Multiplies base by trate, then applies one discount at scale 2.
        return AmountMath.applyDiscountRate(base.multiply(trate), porc);
    }
    public static BigDecimal applyThreeDiscounts(final BigDecimal base, final BigDecimal porc1, final BigDecimal porc2, final BigDecimal porc3)
    {
        // Each step is rounded to 2 decimals, so the result can differ by a cent from applying the
        // combined rate once.
        return AmountMath.applyDiscountRate(AmountMath.applyDiscountRate(AmountMath.applyDiscountRate(base, porc1), porc2), porc3);
    }
    public static BigDecimal applyDiscountRate(final BigDecimal base, final BigDecimal porc)
    {
        return AmountMath.applyDiscounts(base, 2, porc);
    }
    public static BigDecimal applyDiscounts(final BigDecimal value, final int sc, final BigDecimal... discounts)
    /*---------------------------------------------------------------------------------------------------------
    **  Aplica los descuentos.
    **
    **  @param value      Valor base.
    **  @param sc         Escala del resultado.
    **  @param discounts  Porcentajes de descuento.
    */
    {
        // Example: value 100 with discounts 10 and 5 gives a combined 14.50, so 85.50 at scale 2.
        final BigDecimal total = combineDiscounts(discounts);
        BigDecimal result;
        if (total.signum() == 0)
        {
            result = value.setScale(sc, RoundingMode.HALF_UP);
        }
        else
        {
            result = value.multiply(Amounts.HUNDRED.subtract(total)).divide(Amounts.HUNDRED, sc, RoundingMode.HALF_UP);
        }
        return result;
    }
    public static BigDecimal combineDiscounts(final BigDecimal... discounts)
    /*------------------------------------------------------------------------
    **  Combina varios descuentos en uno solo.
    **
    **  @param discounts  Porcentajes de descuento.
    **  @return           Resultado del descuento combinado.
    */
    {
        BigDecimal total;
        if (discounts.length == 1)
        {
            // A single rate is returned unrounded, as given. A null entry here later fails in
            // applyDiscounts.
            total = discounts[0];
        }
        else
        {
            BigDecimal r = Amounts.ONE;
            for (final BigDecimal rate : discounts)
            {
                // Each factor is rounded to 4 decimals: 10 and 5 give 0.9000 * 0.9500 = 0.855, so
                // a total of 14.50. With no discounts the loop is skipped and the total is 0.00.
                r = r.multiply(Amounts.HUNDRED.subtract(rate).divide(Amounts.HUNDRED, 4, RoundingMode.HALF_UP));
            }
            total = Amounts.HUNDRED.multiply(Amounts.ONE.subtract(r)).setScale(2, RoundingMode.HALF_UP);
        }
        return total;
    }
    public static BigDecimal roundedProduct(final BigDecimal cant, final BigDecimal precio)
    /*-----------------------------------------------------------------------------------
    **  Multiplica el precio por la cantidad y redondea el resultado a dos decimales.
    **
    **  @param cant    Cantidad.
    **  @param precio  Precio unitario.
    **  @return        El resultado redondeado.
    */
    {
        // Example: 3 units at 1.235 give 3.705, rounded to 3.71.
        return AmountMath.scaleByFactor(cant, precio, 2);
    }
    public static BigDecimal scaleByFactor(final BigDecimal value, final BigDecimal factor, final int sc)
    /*----------------------------------------------------------------------------------------------------
    **  Multiplica el valor por el factor y redondea el resultado a n decimales.
    **
    **  @param value   Valor original.
    **  @param factor  Factor multiplicador.
    **  @param sc      Precisión decimal del resultado.
    **  @return        El resultado redondeado.
    */
    {
        // compareTo ignores scale, so 1.00 also skips the multiplication; the result is the same.
        final BigDecimal r = (factor.compareTo(Amounts.ONE) == 0) ? value : value.multiply(factor);
        return r.setScale(sc, RoundingMode.HALF_UP);
    }
}

//** END OF FILE ************************************************************************************
