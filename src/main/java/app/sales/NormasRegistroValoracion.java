/*
 * Builds section 4 of a Spanish-language notes report, the recognition and measurement policies,
 * entirely from fixed text. The constructor passes the report and the section heading to the
 * NoteSection superclass. It then calls the inherited addSubsection sixteen times, once per policy
 * from 4.1 to 4.16, each with an identifier-like key, a numbered title and a body given as a
 * string or a text block. Each result is stored in its own field of the passed-in report, so every
 * subsection can be reached through the report once construction finishes. Nothing is computed
 * from data, so any figure in the output changes only when these strings are edited.
 */
package app.sales;

/**
 * The class is package-private, so only code in app.sales can build the section. Building it
 * overwrites the sixteen policy fields on whichever report it is given, so constructing a second
 * instance against the same report replaces the subsection objects the first one stored.
 */
class NormasRegistroValoracion
    extends NoteSection
{
    /**
     * This is the same report instance handed to the superclass constructor. Because the field is
     * final, the section stays bound to that one report for its whole lifetime.
     */
    final NotesReport report;

    /**
     * Precondition: report must be non-null. The body dereferences it for every field assignment,
     * so a null report fails with a NullPointerException by the first assignment after the
     * superclass call at the latest.
     */
    NormasRegistroValoracion(NotesReport report)
    {
        // Java requires the superclass call to come first. The heading carries its number "4."
        // inside the string, and every subsection title repeats that prefix by hand. Renumbering
        // the section therefore means editing this heading and all sixteen titles together.
        super(report, "4. Normas de registro y valoración");
        // The field is assigned only after the superclass constructor returns, because Java allows
        // no statement before that call.
        this.report = report;

        // Each text block drops the indentation its lines share and keeps blank lines as paragraph
        // breaks. The closing quotes sit on the last text line, so the body ends without a
        // trailing newline. This body sets intangible assets at acquisition or production cost,
        // less accumulated amortization and impairment, with free acquisitions at market value.
        // Items that have lost all their value for good are removed from assets.
        report.intangibleAssets = addSubsection(
                "InmovilizadoIntangible", "4.1. Inmovilizado intangible",
                """
                Como norma general, el inmovilizado intangible se valora inicialmente por su precio de adquisición o coste de producción. Posteriormente se valora a su coste minorado por la correspondiente amortización acumulada y, en su caso, por las pérdidas por deterioro que haya experimentado. Dichos activos se amortizan en función de su vida útil.

                Las eventuales adquisiciones a título gratuito se activan a su valor venal.

                Se deducen las depreciaciones duraderas irreversibles debidas al uso del inmovilizado intangible, aplicando amortizaciones, con criterio sistemático, y según el ciclo de vida útil del producto, atendiendo a la depreciación que sufran por su funcionamiento, uso u obsolescencia.

                Las partidas que hayan perdido de forma irreversible todo su valor se sanean completamente haciéndolas desparecer del activo.""");

        // The depreciation table is indented further than the paragraphs around it, and only the
        // shared indentation is stripped, so its extra leading spaces and dotted alignment reach
        // the output as written. The lone double quotes in the years column serve as ditto marks
        // and need no escape, since only three in a row would end a text block. Under the
        // straight-line method the text describes, the annual rate is 100 divided by the years: 10
        // years gives 10%, 4 years 25%, 6 years about 16.67% and 17 years about 5.88%.
        report.materialAssets = addSubsection(
                "InmovilizadoMaterial", "4.2. Inmovilizado material",
                """
                Los inmovilizados materiales se han valorado por su coste, ya sea el precio de adquisición o el coste de producción, sin perjuicio de lo indicado en las normas particulares sobre este tipo de inmovilizados.

                Los impuestos indirectos que gravan los elementos del inmovilizado material sólo se han incluido en el precio de adquisición o coste de producción cuando no han sido recuperables directamente de la Hacienda Pública.

                También se han incluido como parte del valor de los inmovilizados materiales la estimación inicial del valor actual de las obligaciones asumidas derivadas del desmantelamiento o retiro y otras asociadas, tales como los costes de rehabilitación, siempre que estas obligaciones hayan dado lugar al registro de provisiones.

                En aquellos inmovilizados materiales que han necesitado un período superior a un año para estar en condiciones de uso, se han incluido en el precio de adquisición o coste de producción los gastos financieros que se han devengado antes de la puesta en condiciones de funcionamiento y que han sido girados por el proveedor o corresponden a algún tipo de financiación ajena atribuible a la adquisición, fabricación o construcción del activo.

                Las amortizaciones se han establecido de manera sistemática y racional en función de la vida útil de los inmovilizados materiales y de su valor residual, atendiendo a la depreciación que normalmente han sufrido por su funcionamiento, uso y disfrute, sin perjuicio de considerar también la obsolescencia técnica o comercial que pudiera afectarlos. Cuando ha procedido reconocer correcciones valorativas, éstas se han ajustado a las amortizaciones de los ejercicios siguientes del inmovilizado deteriorado, teniendo en cuenta el nuevo valor contable.

                La sociedad amortiza el inmovilizado material siguiendo el método lineal, aplicando porcentajes de amortización anual calculados en función de los años de vida útil estimada de los respectivos bienes, según el siguiente detalle:

                    - Construcciones...................: 17 años
                    - Instalaciones técnicas...........: 10  "
                    - Maquinaria.......................: 10  "
                    - Otras instalaciones..............: 10  "
                    - Mobiliario.......................: 10  "
                    - Equipos de proceso de información:  4  "
                    - Elementos de transporte..........:  6  "

                Se ha producido una pérdida por deterioro del valor de un elemento del inmovilizado material cuando su valor contable ha superado a su importe recuperable. La corrección valorativa por deterioro, así como su reversión se ha reconocido como un gasto o ingreso, respectivamente, en la cuenta de pérdidas y ganancias. La reversión del deterioro ha tenido como límite el valor contable del inmovilizado que estaría reconocido en la fecha de reversión si no se hubiese registrado el deterioro del valor.

                Los costes de renovación, ampliación o mejora de los bienes del inmovilizado material han sido incorporados al activo como mayor valor del bien en la medida en que han supuesto un aumento de la capacidad, productividad o alargamiento de su vida útil, dándole de baja el valor contable de los elementos que se han sustituido.

                En la determinación del importe del inmovilizado material se ha tenido en cuenta la incidencia de los costes relacionados con grandes reparaciones. El importe equivalente a estos costes se ha amortizado de forma distinta a la del resto del elemento durante el período que medie hasta la gran reparación. Al realizar una gran reparación su coste se ha reconocido en el valor contable del inmovilizado como una sustitución, siempre y cuando se hayan cumplido las condiciones para su reconocimiento.

                La contabilización de los contratos de arrendamiento financiero recibidos se ha registrado con un activo de acuerdo con su naturaleza, según se trate de un elemento del inmovilizado material o del intangible, y un pasivo financiero por el mismo importe, que es el menor entre el valor razonable del activo arrendado y el valor actual al inicio del arrendamiento de los pagos mínimos acordados. La carga financiera total se ha distribuido a lo largo del plazo del arrendamiento y se ha imputado a la cuenta de pérdidas y ganancias del ejercicio en que se devenga, aplicando el método del tipo de interés efectivo.""");

        // Subsections 4.3 to 4.6 use ordinary one-line strings instead of text blocks, because
        // each body is a single negative statement. In order they say there is no investment
        // property, no assets held under finance lease, no assets obtained by exchange and no
        // revaluations.
        report.investmentProperty = addSubsection(
                "InversionesInmobiliarias",
                "4.3. Inversiones inmobiliarias",
                "No hay terrenos ni construcciones calificadas como inversiones inmobiliarias en el balance de la empresa");

        // Each key is made of accent-free CamelCase words taken from its title. Here key and title
        // match word for word; elsewhere the key is a shortened form of the title.
        report.leases = addSubsection("Arrendamientos",
                "4.4. Arrendamientos",
                "No existen activos materiales adquiridos en régimen de arrendamiento financiero");

        report.exchanges = addSubsection("Permutas",
                "4.5. Permutas",
                "No existen inmovilizados adquiridos por permuta");

        // This key keeps only some words of its longer title and drops "empleados en las" and
        // "practicadas". The key therefore cannot be rebuilt mechanically from the title, and each
        // must be edited on its own.
        report.valueUpdates = addSubsection("CriteriosActualizacionesValor",
                "4.6. Criterios empleados en las actualizaciones de valor practicadas",
                "No se han realizado actualizaciones de valor");

        // This is the longest body. Its lettering a) to f), with the nested points a.1.1 to a.2.2
        // and b.1 to b.3, exists only in the text, so the output has no structure beyond
        // blank-line paragraphs. Point f) sets a 10% test on present value after a creditors'
        // arrangement. A debt of 100 whose present value drops to 88 changes by 12%, so the old
        // item is cancelled and a new one recorded. A drop to 95 is 5%, so the original item is
        // adjusted instead.
        report.financialInstruments = addSubsection("ActivosPasivosFinancieros",
                "4.7. Activos financieros y pasivos financieros",
                """
                a) Se han considerado como financieros aquellos activos consistentes en dinero en efectivo, instrumentos de patrimonio de otras empresas o derechos contractuales a recibir efectivo u otro activo financiero. También se han incluido los derechos contractuales a intercambiar activos o pasivos financieros con terceros en condiciones potencialmente favorables.

                a.1) Los activos financieros, a efectos de su valoración, se han clasificado en las siguientes categorías:

                a.1.1) Activos financieros a coste amortizado: Esta categoría de activos financieros incluye por un lado créditos por operaciones comerciales, originados en la venta de bienes y la prestación de servicios por operaciones de tráfico de la empresa, y por otro lado otros activos financieros que, no siendo instrumentos de patrimonio ni derivados, no tienen origen comercial y sus cobros son de cuantía determinada o determinable. Los activos financieros incluidos en esta categoría se han valorado inicialmente por el coste, que equivale al valor razonable de la contraprestación entregada más los costes de transacción.

                a.1.2) Activos financieros mantenidos para negociar: La sociedad ha incluido en este apartado a los activos financieros que se han originado o se han adquirido con el propósito de venderlos a corto plazo, o a los activos financieros que formen parte de una cartera de instrumentos financieros con el fin de obtener ganancias a corto plazo. También se han incluido a los instrumentos financieros derivados sin contrato de garantía financiera y sin designación como instrumento de cobertura. Estos activos financieros se han valorado por su coste, que equivale al valor razonable de la contraprestación entregada.

                a.1.3) Activos financieros a coste: En esta categoría se han incluido las inversiones en el patrimonio de empresas del grupo, multigrupo y asociadas, así como otros instrumentos de patrimonio no incluidos en la categoría de "activos financieros mantenidos para negociar". Estos activos financieros se han valorado inicialmente al coste, esto es, el valor razonable de la contraprestación entregada más los costes de transacción que le sean directamente atribuibles.

                Se han clasificado como financieros aquellos pasivos que han supuesto para la empresa una obligación contractual, directa o indirecta, de entregar efectivo u otro activo financiero, o de intercambiar activos o pasivos financieros con terceros en condiciones potencialmente desfavorables, o que otorgue al tenedor el derecho a exigir al emisor su rescate en una fecha y por un importe determinado.

                a.2) Los pasivos financieros, a efectos de su valoración, se han clasificado en las siguientes categorías:

                a.2.1) Pasivos financieros a coste amortizado: Se han incluido como tales los débitos por operaciones comerciales, que se han originado en la compra de bienes y servicios por operaciones de tráfico de la empresa, y los débitos por operaciones no comerciales, que no siendo instrumentos derivados, no tienen origen comercial. Estos pasivos financieros se han valorado inicialmente por su coste, que equivale al valor razonable de la contraprestación recibida ajustado por los costes de transacción que les son directamente atribuibles.

                a.2.2) Pasivos financieros mantenidos para negociar: La empresa ha incluido en este apartado a los instrumentos financieros derivados, siempre que no sean contratos de garantía financiera ni hayan sido designados como instrumentos de cobertura. Estos pasivos financieros se han valorado inicialmente por su coste, que equivale al valor razonable de la contraprestación recibida ajustado por los costes de transacción que les son directamente atribuibles.

                b) Los criterios aplicados para determinar la existencia de un deterioro han sido distintos en función de la categoría de cada activo financiero:

                b.1) Activos financieros a coste amortizado: Al menos al cierre del ejercicio se ha comprobado la existencia de alguna evidencia objetiva de que el valor de un activo financiero, o de un grupo de activos financieros con similares características de riesgo, se ha deteriorado como resultado de uno o más eventos que hayan ocurrido después de su reconocimiento inicial y que hayan ocasionado una reducción en los flujos de efectivo estimados futuros. La pérdida por deterioro del valor de estos activos financieros ha sido la diferencia entre el valor en libros y el valor actual de los flujos de efectivo futuros que se estiman van a generar. En su caso se ha sustituido el valor actual de los flujos de efectivo por el valor de cotización del activo, siempre que éste haya sido suficientemente fiable. Las correcciones valorativas por deterioro, así como su reversión, se han reconocido como un gasto o un ingreso en la cuenta de pérdidas y ganancias.

                b.2) Activos financieros mantenidos para negociar: Posteriormente a su valoración inicial, este tipo de activos se han valorado por su valor razonable sin deducir los costes de transacción en que se pudiera incurrir en su enajenación. Los cambios que se han podido producir en el valor razonable se han imputado en la cuenta de pérdidas y ganancias del ejercicio.

                b.3) Activos financieros a coste: Al menos al cierre del ejercicio se ha comprobado la existencia de alguna evidencia objetiva de que el valor en libros de alguna inversión no haya sido recuperable. El importe de la corrección valorativa ha sido la diferencia entre el valor en libros y el importe recuperable. Las correcciones valorativas por deterioro y su reversión se han registrado como un gasto o ingreso en la cuenta de pérdidas y ganancias del ejercicio.

                c) La empresa ha dado de baja a los activos financieros, o parte de los mismos, cuando han finalizado o se han cedido los derechos contractuales, siempre y cuando el cedente se haya desprendido de los riesgos y beneficios inherentes a la propiedad del activo. En las operaciones de cesión en las que no ha procedido dar de baja el activo financiero se ha registrado adicionalmente un pasivo financiero derivado de los importes recibidos.

                En lo que se refiere a los pasivos financieros, la empresa los ha dado de baja cuando la obligación se ha extinguido. También ha dado de baja los pasivos financieros propios que ha adquirido, aunque sea con la intención de recolocarlos en el futuro. La diferencia entre el valor en libros del pasivo financiero y la contraprestación pagada, incluidos los costes de transacción atribuibles, se ha reconocido en la cuenta de pérdidas y ganancias del ejercicio en que ha tenido lugar.

                d) Se han incluido en la categoría de inversiones en empresas del grupo, multigrupo y asociadas, a las inversiones que han cumplido con los requisitos establecidos en la norma 11ª de la elaboración de las cuentas anuales. Este tipo de inversiones han sido registradas inicialmente a valor de coste y posteriormente también por su coste, menos en su caso, el importe acumulado de las correcciones valorativas por deterioro

                Al menos al cierre del ejercicio se han efectuado las correcciones valorativas necesarias, siempre que haya existido la evidencia objetiva de que el valor en libros de una inversión no será recuperable. El importe de la corrección valorativa será la diferencia entre su valor en libros y el importe recuperable. Las correcciones valorativas por deterioro y, en su caso, su reversión, se ha registrado como un gasto o un ingreso, respectivamente, en la cuenta de pérdidas y ganancias. La reversión del deterioro tiene como límite el valor en libros de la inversión que estaría reconocida en la fecha de reversión si no se hubiese registrado el deterioro del valor.

                e) Los intereses y dividendos de activos financieros devengados con posterioridad al momento de la adquisición se han reconocido como ingresos en la cuenta de pérdidas y ganancias. Los intereses se han reconocido utilizando el método del tipo de interés efectivo y los dividendos cuando se ha declarado el derecho del socio a recibirlo.

                f) Los instrumentos financieros incluidos en un procedimiento de concurso de acreedores, con fecha de auto, y en condiciones favorables que permiten visualizar su oportuno cumplimiento, se valoran teniendo en cuenta si los créditos/deudas objeto del concurso han sufrido cambios significativos.

                Aquellas en los que el valor actual de los flujos de efectivo pendiente de cobro/pago, tras aplicar las cláusulas de quita y espera contenidas en el convenio, sufren cambios como mínimo del 10% de su cuantía, sobre el crédito/deuda existentes antes del convenio, se dan de alta cancelando la anterior y llevando las diferencias contra la nueva cuenta "gastos/ingresos financieros derivados de convenios de acreedores".

                En los casos en que la diferencia entre el valor actual de los flujos de efectivo de la nueva deuda/crédito, incluidos los gastos y comisiones, y el valor actual de los flujos de efectivo originales difieren en menos de un 10%, se registran activando los ingresos/gastos correspondientes ajustando el valor de la deuda/crédito original.""");

        // Java requires a text block's content to start on the line after its opening quotes,
        // which is why the body begins one line down. Own equity instruments change equity
        // directly, and their transaction costs are taken against reserves. Costs of a transaction
        // that was abandoned go to profit and loss instead.
        report.ownCapitalInstruments = addSubsection("ValoresCapitalPropioEmpresa",
                "4.8. Valores de capital propio en poder de la empresa",
                """
                El importe de los instrumentos de patrimonio propio se ha registrado en el patrimonio neto como una variación de fondos propios. Los gastos derivados de las transacciones con instrumentos de patrimonio propio se han registrado contra el patrimonio neto como menos reservas, pero en los casos de existir gastos derivados de una transacción, de la que se haya desistido, se ha reconocido en la cuenta de pérdidas y ganancias.""");

        // The second paragraph refers back to the tangible-asset policy in 4.2 by description
        // only, not by number or any code link. If the 4.2 wording on capitalising financial costs
        // for items that take over a year changes, this paragraph must be checked by hand.
        // Weighted average cost is the general rule, FIFO is also accepted, and write-downs to net
        // realisable value go to profit and loss.
        report.inventories = addSubsection("Existencias", "4.9. Existencias",
                """
                Los bienes y servicios comprendidos en las existencias se han valorado por su coste, ya sea el precio de adquisición o el coste de producción. El precio de adquisición ha incluido el importe facturado por el vendedor después de deducir cualquier descuento, rebaja en el precio u otras partidas similares, así como los intereses incorporados al nominal de los débitos, y se han añadido todos los gastos adicionales que se produzcan hasta que los bienes se hallen ubicados para su venta.

                En las existencias que han necesitado un período de tiempo superior a un año para estar en condiciones de ser vendidas, se han incluido en el precio de adquisición o de producción los gastos financieros, tal y como indica el apartado sobre inmovilizado material incluido en esta memoria.

                Cuando se ha debido asignar valor a bienes concretos que forman parte de un inventario de bienes intercambiables entre sí, se ha adoptado con carácter general el método del precio medio o coste medio ponderado. El método FIFO también ha sido aceptado.

                Cuando el valor neto realizable de las existencias a sido inferior a su precio de adquisición o a su coste de producción se han efectuado correcciones valorativas, reconociéndolas como un gasto en la cuenta de pérdidas y ganancias.""");

        // Initial translation uses the spot rate on the transaction date, or an average rate over
        // a period of at most one month. Purchases made in a single month can therefore all share
        // that month's average. Afterwards, monetary items use the closing rate. Non-monetary
        // items at historical cost keep the rate of the transaction date, and those at fair value
        // use the rate of the date fair value was set.
        report.foreignCurrency = addSubsection("TransaccionesMonedaExtranjera",
                "4.10. Transacciones en moneda extranjera",
                """
                La valoración inicial de las transacciones en moneda extranjera se ha efectuado mediante la aplicación al importe en moneda extranjera del tipo de cambio utilizado en las transacciones con entrega inmediata entre ambas monedas en la fecha de la transacción. Se ha utilizado un tipo de cambio medio del período (como máximo mensual) para todas las transacciones que han tenido lugar durante ese intervalo.

                Para la valoración posterior de las transacciones en moneda extranjera se han distinguido dos categorías principales:

                Partidas monetarias: Al cierre del ejercicio se han valorado aplicando el tipo de cambio de cierre. Las diferencias de cambio, tanto positivas como negativas, que se han originado se han reconocido en la cuenta de pérdidas y ganancias del ejercicio en el que han surgido.

                Partidas no monetarias valoradas a coste histórico: Se han valorado aplicando el tipo de cambio de la fecha de la transacción. Cuando un activo denominado en moneda extranjera se ha amortizado, las dotaciones a la amortización se han calculado sobre el importe en moneda funcional aplicando el tipo de cambio de la fecha en que fue registrado inicialmente. La valoración así obtenida en ningún caso ha excedido el importe recuperable en cada cierre posterior.

                Partidas no monetarias valoradas a valor razonable: Se han valorado aplicando el tipo de cambio de la fecha de determinación del valor razonable registrándose en el resultado del ejercicio cualquier diferencia de cambio incluida en las pérdidas o ganancias derivadas de cambios en la valoración.""");

        // Deferred tax liabilities are recognised for every taxable temporary difference except
        // the listed initial-recognition and controlled-investment cases. Deferred tax assets are
        // recognised only where future taxable profit is probable. Both are measured at the tax
        // rates expected when they reverse, under the law in force or approved at year end.
        report.incomeTax = addSubsection("ImpuestosBeneficios", "4.11. Impuestos sobre beneficios",
                """
                En general se ha reconocido un pasivo por impuesto diferido por todas las diferencias temporarias imponibles, a menos que éstas hayan surgido del reconocimiento inicial de un fondo de comercio, del reconocimiento inicial de un activo o pasivo en una transacción que no es una combinación de negocios y además no afecte ni al resultado contable ni a la base imponible del impuesto o de las inversiones en empresas dependientes, asociadas y negocios conjuntos siempre y cuando la inversora ha podido controlar el momento de la reversión de la diferencia y además, haya sido probable que tal diferencia no revierta en un futuro previsible.

                Los activos por impuesto diferido, de acuerdo con el principio de prudencia, se han reconocido como tales en la medida en que ha resultado probable que la empresa haya dispuesto de ganancias fiscales futuras que permitan la aplicación de estos activos. Si se cumple la condición anterior, en términos generales se ha considerado un activo por impuesto diferido cuando han existido diferencias temporarias deducibles, derechos a compensar en ejercicios posteriores, las pérdidas fiscales, y deducciones y otras ventajas fiscales no utilizadas que han quedado pendientes de aplicar fiscalmente.

                Los activos y pasivos por impuesto diferido se han valorado según los tipos de gravamen esperados en el momento de su reversión, según la normativa que ha estado vigente o aprobada y pendiente de publicación en la fecha de cierre del ejercicio, y de acuerdo con la forma en que racionalmente se ha previsto recuperar o pagar el activo o el pasivo.""");

        // Service revenue is recognised by the stage of completion at year end. It is recorded
        // only when every condition in the second paragraph holds together: a reliable revenue
        // amount, benefit received from the transaction, a transaction that can be measured
        // reliably at year end, and reliably measurable costs, both incurred and still to come.
        report.revenueExpenses = addSubsection("IngresosGastos",
                "4.12. Ingresos y gastos",
                """
                Los ingresos se han reconocido como consecuencia de un incremento de los recursos de la empresa, y siempre que su cuantía haya podido determinarse con fiabilidad. Los gastos se han reconocido como consecuencia de una disminución de los recursos de la empresa, y siempre que su cuantía también se haya podido o valorar o estimar con fiabilidad.

                Los ingresos por prestación de servicios se han reconocido cuando el resultado de la transacción se ha podido estimar con fiabilidad, considerando el porcentaje de realización del servicio en la fecha del cierre del ejercicio. Sólo se han contabilizado los ingresos por prestación de servicio con las siguientes condiciones: cuando el importe de los ingresos se ha podido valorar con fiabilidad, siempre que la empresa haya recibido beneficios o rendimientos de la transacción y esta transacción haya podido ser valorada a cierre de ejercicio con fiabilidad, y finalmente cuando los costes incurridos en la prestación, así como los que quedan por incurrir, se han podido valorar con fiabilidad.""");

        // Two accented letters in this block are written as Unicode escapes, while the rest of the
        // file types such characters directly. The compiler translates escapes before parsing, so
        // the resulting text is the same either way. Provisions are measured at the present value
        // of the best estimate, and the unwinding is charged as a financial expense. Provisions
        // due within one year are not discounted, so one due in eleven months stays at its nominal
        // estimate.
        report.provisions = addSubsection("ProvisionesContingencias",
                "4.13. Provisiones y contingencias",
                """
                La empresa ha reconocido como provisiones los pasivos que, cumpliendo la definición y los criterios de registro contable contenidos en el marco conceptual de la contabilidad, han resultado indeterminados respecto a su importe o a la fecha en que se cancelarán. Las provisiones han venido determinadas por una disposición legal, contractual o por una obligación implícita o tácita.

                Las provisiones se han valorado en la fecha de cierre del ejercicio por el valor actual de la mejor estimación posible del importe necesario para cancelar o transferir a un tercero la obligación, registrándose los ajustes que han surgido por la actualizaci\u00f3n de la provisión como un gasto financiero conforme se han ido devengando. En los casos de provisiones con vencimiento igual o inferior al a\u00f1o no se ha efectuado ningún tipo de descuento.""");

        // Non-refundable grants go first to equity, then to profit and loss according to their
        // purpose. Grants covering operating deficits are income in the year granted, and grants
        // for specific expenses follow those expenses. Grants for assets follow depreciation or
        // disposal, so one funding an asset depreciated over 10 years is released at one tenth a
        // year. Cash received with no stated purpose is income when recognised.
        report.grants = addSubsection("SubvencionesDonacionesLegados",
                "4.14. Subvenciones, donaciones y legados",
                """
                Las subvenciones, donaciones y legados no reintegrables, se han contabilizado inicialmente como ingresos directamente imputados al patrimonio neto y se reconocerán en la cuenta de pérdidas y ganancias como ingresos sobre una base sistemática y racional de forma correlacionada con los gastos derivados de la subvención, donación o legado, esto es, atendiendo a su finalidad.

                Las subvenciones, donaciones y legados de carácter monetario, se han valorado por el valor razonable del importe concedido, y las de carácter no monetario por el valor razonable del bien recibido.

                A efectos de imputación en la cuenta de pérdidas y ganancias se han distinguido los siguientes tipos de subvenciones, donaciones y legados: cuando se han concedido para asegurar una rentabilidad mínima o compensar los déficits de explotación, se han imputado como ingresos del ejercicio en el que se han concedido, salvo que se refieran a ejercicios futuros. Cuando se han concedido para financiar gastos específicos, se han imputado como gastos en el mismo ejercicio en que se han devengado los gastos. Cuando se han concedido para adquirir activos o cancelar pasivos, se han imputado como ingresos del ejercicio en la medida en que se ha producido la enajenación o en proporción a la dotación a la amortización efectuada. Finalmente, cuando se han recibido importes monetarios sin asignación a una finalidad específica, se han imputado como ingresos del ejercicio en que se han reconocido.""");

        // Joint arrangements with no separate entity, such as temporary business unions and
        // co-owned property, are booked in proportion to the company's share. A 30% share brings
        // 30% of the jointly controlled assets, the liabilities incurred jointly, and the income
        // and expenses of the arrangement into these accounts.
        report.jointArrangements = addSubsection("NegociosConjuntos",
                "4.15. Negocios conjuntos",
                """
                La empresa ha considerado como negocio conjunto a una actividad económica controlada conjuntamente por dos o más personas físicas o jurídicas; esto incluye negocios conjuntos que no se manifiesten a través de la constitución de una empresa ni de un establecimiento permanente como son las uniones temporales de empresas y las comunidades de bienes.

                En los casos detallados en el párrafo anterior, se han registrado los activos en el balance en la parte proporcional que le corresponda, en función del porcentaje de participación de los activos controlados conjuntamente y de los pasivos incurridos conjuntamente, así como los activos afectos a la explotación conjunta que estén bajo su control, y los pasivos incurridos como consecuencia del negocio conjunto. Asimismo, se han reconocido en la cuenta de pérdidas y ganancias la parte que corresponda de los ingresos generados y de los gastos incurridos por el negocio conjunto.""");

        // This is the highest subsection number used, 4.16, so a further policy would take 4.17 in
        // its hand-written title. Transactions within the group are recorded initially at fair
        // value. Any gap between the agreed price and fair value is booked according to the
        // economic substance of the transaction.
        report.relatedParties = addSubsection(
                "CriteriosTransaccionesPartes",
                "4.16. Criterios empleados en transacciones entre partes vinculadas",
                """
                Las operaciones entre empresas del mismo grupo, con independencia del grado de vinculación entre las empresas del grupo participantes, se han contabilizado de acuerdo con las normas generales, esto es, en el momento inicial por su valor razonable. En el caso de que el precio acordado por una operación haya diferido del valor razonable, la diferencia se ha registrado atendiendo a la realidad económica de la operación.""");
    }
}
