package app.sales;

import lib.util.XArray;

/**
 * Analiza la condición guardada de una vista (SYS.VIEWS.CONDITION) para su filtro.
 */
public final class FilterBuilder {
    /**
     * @return La condición en notación postfija, como la cláusula WHERE de {@link CommandParser}.
     */
    public XArray parseConditions(String text) {
        CommandParser parser = new CommandParser(text);
        XArray condition = parser.expression();
        parser.expect(103);
        return condition;
    }
}
