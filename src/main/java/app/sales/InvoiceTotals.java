/*
 * Computes an invoice's totals from one client row read through the builder. The gross amount in
 * each VAT slot is reduced by three cascading discounts, and a financial charge on the net total
 * is added to the exempt slot. Carriage and packaging are added to the slot of their VAT type, and
 * then VAT and surcharge are applied per slot. All of the work happens in the constructor, which
 * fills the package-visible fields that callers read afterwards.
 */
package app.sales;

import java.math.BigDecimal;

class InvoiceTotals {

    /**
     * Supplies the client row, the carriage and packaging VAT types, the surcharge rate table and
     * the percentOf helper that the constructor relies on.
     */
    final InvoiceBuilder builder;
    BigDecimal total;
    BigDecimal financialCharge;
    /**
     * These arrays use the same slots as the gross amounts: 0 is VAT-exempt and 1..5 hold one VAT
     * type each. Slot 0 of vatAmounts, surchargeBases and surchargeAmounts is never set and stays
     * null.
     */
    BigDecimal[] taxBases;
    BigDecimal[] vatAmounts;
    BigDecimal[] surchargeBases;
    BigDecimal[] surchargeAmounts;
    BigDecimal withholdingBase;
    BigDecimal commercialDiscountTotal;
    BigDecimal specialDiscountTotal;
    BigDecimal promptPaymentDiscountTotal;

    InvoiceTotals(InvoiceBuilder invoiceBuilder) {
        builder = invoiceBuilder;
        taxBases = new BigDecimal[6];
        vatAmounts = new BigDecimal[6];
        surchargeBases = new BigDecimal[6];
        surchargeAmounts = new BigDecimal[6];
        withholdingBase = Amounts.ZERO;
        commercialDiscountTotal = Amounts.ZERO;
        specialDiscountTotal = Amounts.ZERO;
        promptPaymentDiscountTotal = Amounts.ZERO;
        BigDecimal commercialRate = builder.clientRow.getBigDecimal("DTOCOM");
        BigDecimal specialRate = builder.clientRow.getBigDecimal("DTOESP");
        BigDecimal promptPaymentRate = builder.clientRow.getBigDecimal("DTOPPAG");
        BigDecimal financialChargeRate = builder.clientRow.getBigDecimal("PGASFIN");
        boolean hasVat = builder.clientRow.getBoolean("IVA");
        boolean hasSurcharge = builder.clientRow.getBoolean("REQUIV");
        BigDecimal withholdingRate = builder.clientRow.getBigDecimal("PORRET");
        // Without VAT, or with no type given, carriage falls into slot 0 and is treated as exempt;
        // the same rule applies to packaging on the next line.
        int carriageVatType = hasVat && builder.carriageVatType != null ? builder.carriageVatType.intValue() : 0;
        int packagingVatType = hasVat && builder.packagingVatType != null ? builder.packagingVatType.intValue() : 0;
        BigDecimal carriage = builder.clientRow.getBigDecimal("PORTES");
        BigDecimal packaging = builder.clientRow.getBigDecimal("EMBALAJES");
        // index 0 holds the VAT-exempt amount, 1..5 one per VAT type
        BigDecimal[] grossAmounts = new BigDecimal[6];
        grossAmounts[0] = builder.clientRow.getBigDecimal("BRUTOX");
        int idx;
        for (idx = 1; idx <= 5; ++idx) {
            grossAmounts[idx] = builder.clientRow.getBigDecimal("BRUTO" + idx);
        }

        BigDecimal[] commercialDiscounts = new BigDecimal[6];
        BigDecimal[] specialDiscounts = new BigDecimal[6];
        BigDecimal[] promptPaymentDiscounts = new BigDecimal[6];
        BigDecimal[] totalDiscounts = new BigDecimal[6];
        // discounts are applied in cascade: commercial, special, then prompt payment
        for (idx = 0; idx <= 5; ++idx) {
            BigDecimal gross = grossAmounts[idx];
            // Each discount is taken from what the previous ones leave. If percentOf yields rate
            // percent of the amount, gross 100 with rates 10, 5 and 2 gives 10, then 4.5 of 90,
            // then 1.71 of 85.5, for a total discount of 16.21 and a base of 83.79.
            commercialDiscounts[idx] = builder.percentOf(gross, commercialRate);
            BigDecimal afterCommercial = gross.subtract(commercialDiscounts[idx]);
            specialDiscounts[idx] = builder.percentOf(afterCommercial, specialRate);
            promptPaymentDiscounts[idx] = builder.percentOf(afterCommercial.subtract(specialDiscounts[idx]), promptPaymentRate);
            totalDiscounts[idx] = commercialDiscounts[idx].add(specialDiscounts[idx]).add(promptPaymentDiscounts[idx]);
            commercialDiscountTotal = commercialDiscountTotal.add(commercialDiscounts[idx]);
            specialDiscountTotal = specialDiscountTotal.add(specialDiscounts[idx]);
            promptPaymentDiscountTotal = promptPaymentDiscountTotal.add(promptPaymentDiscounts[idx]);
        }

        for (idx = 1; idx <= 5; ++idx) {
            // Surcharge bases start from their own gross columns but go through the same
            // three-step cascade. They never receive the financial charge.
            BigDecimal surchargeGross = builder.clientRow.getBigDecimal("BRUREC" + idx);
            BigDecimal afterCommercial = surchargeGross.subtract(builder.percentOf(surchargeGross, commercialRate));
            BigDecimal afterSpecial = afterCommercial.subtract(builder.percentOf(afterCommercial, specialRate));
            BigDecimal net = afterSpecial.subtract(builder.percentOf(afterSpecial, promptPaymentRate));
            surchargeBases[idx] = net;
        }

        BigDecimal netTotal = Amounts.ZERO;

        for (idx = 0; idx <= 5; ++idx) {
            netTotal = netTotal.add(grossAmounts[idx]).subtract(totalDiscounts[idx]);
        }

        // This charge is computed on the net of all six slots and added only to exempt slot 0
        // below, so no VAT or surcharge is ever computed on it.
        financialCharge = builder.percentOf(netTotal, financialChargeRate);

        for (idx = 0; idx <= 5; ++idx) {
            taxBases[idx] = grossAmounts[idx].subtract(totalDiscounts[idx]);
            if (idx == 0) {
                taxBases[idx] = taxBases[idx].add(financialCharge);
            }

            if (idx == carriageVatType) {
                taxBases[idx] = taxBases[idx].add(carriage);
                // Slot 0 has no surcharge base, so carriage joins a surcharge base only for a VAT
                // type 1..5 and only for clients with surcharge.
                if (hasSurcharge && idx != 0) {
                    surchargeBases[idx] = surchargeBases[idx].add(carriage);
                }
            }

            if (idx == packagingVatType) {
                taxBases[idx] = taxBases[idx].add(packaging);
                if (hasSurcharge && idx != 0) {
                    surchargeBases[idx] = surchargeBases[idx].add(packaging);
                }
            }

            // This runs after carriage and packaging are added, so they count towards the
            // withholding base. Every slot, including the exempt one, is summed, but only when the
            // withholding rate is nonzero.
            if (withholdingRate.signum() != 0) {
                withholdingBase = withholdingBase.add(taxBases[idx]);
            }
        }

        for (idx = 1; idx <= 5; ++idx) {
            // VAT uses the per-slot rate from the client row, while surcharge uses the builder's
            // rate table indexed the same way. Without surcharge, each amount is zero, so the sum
            // below stays non-null.
            vatAmounts[idx] = builder.percentOf(taxBases[idx], builder.clientRow.getBigDecimal("IVAPOR" + idx));
            surchargeAmounts[idx] = hasSurcharge ? builder.percentOf(surchargeBases[idx], builder.surchargeRates[idx]) : Amounts.ZERO;
        }

        // The exempt base enters the total once, with no tax. Each VAT slot then adds its base,
        // VAT and surcharge.
        total = taxBases[0];

        for (idx = 1; idx <= 5; ++idx) {
            total = total.add(taxBases[idx]).add(vatAmounts[idx]).add(surchargeAmounts[idx]);
        }

    }
}
