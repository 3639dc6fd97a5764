/*
 * Evaluates one script that defines globals and functions, then calls those functions from Java
 * and checks what they return. The order of the calls matters: the calls to safe multiply k by ten
 * in their finally blocks before state reads it. A second test checks the messages for a syntax
 * error and for an undefined variable.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScriptEngineTest {

    @Test
    void runsTheScriptLanguageOverJavaObjects() {
        try (ScriptEngine engine = new ScriptEngine()) {
            engine.evaluate(String.join("\n",
                "var total = 0, seen = newArrayList();",
                "function add(n) { total += n; return total; } // a comment",
                "function label(n) {",
                "  switch (n % 3) { case 0: return 'fizz'; case 1: seen.add(n); default: return \"n\" + n; }",
                "}",
                "for (var i = 1; i <= 4; i++) { if (i == 3) continue; add(i); }",
                "var k = 0; while (true) { if (++k > 2) break; }",
                "const prices = [newBigDecimal('1.50'), new BigDecimal(2)];",
                "var sum = 0; for (var p : prices) sum = sum + p;",
                "function safe(x) { try { if (x < 0) throw newError('negativo'); return x; }",
                "  catch (e) { return e.getMessage(); } finally { k = k * 10; } }",
                "function twice(f, v) { return f(f(v)); }",
                "var map = {a: 1, 'b': 2}; map.c = map.a + map['b'];",
                "function state() { return [total, k, sum, map.c, seen.size(), Math.max(3, 8), sum > 3 && !(k == 0) ? 'si' : 'no']; }"));
            assertEquals(7, engine.call("add", 0), "1 + 2 + 4: the loop skips 3");
            assertEquals("fizz", engine.call("label", 3));
            assertEquals("n4", engine.call("label", 4), "case 1 falls through to default");
            assertEquals("n5", engine.call("label", 5));
            assertEquals("negativo", engine.call("safe", -1));
            assertEquals(2, engine.call("safe", 2));
            // The Java lambda doubles its argument twice, 2.625 to 5.250 to 10.500, and keeps a
            // scale of three.
            assertEquals(new BigDecimal("10.500"), engine.call("twice",
                (ScriptFunction) a -> ((BigDecimal) a[0]).multiply(BigDecimal.valueOf(2)), new BigDecimal("2.625")));
            // The while loop leaves k at 3, and safe(-1) and safe(2) then raise it to 30 and 300.
            // The sum is 1.50 plus 2, seen holds only the 4 added by label(4), and map.c is 1 plus
            // 2.
            assertEquals(List.of(7, 300, new BigDecimal("3.50"), 3, 1, 8, "si"), engine.call("state"));
            assertTrue(engine.isDefined("twice"));
            assertFalse(engine.isDefined("i"), "a for variable stays in its loop");
        }
    }

    @Test
    void errorsTellWhereAndWhat() {
        RuntimeException syntax = assertThrows(RuntimeException.class, () -> new ScriptEngine().evaluate("var x = 1;\nvar y = ;"));
        assertEquals("Error de sintaxis: Expresión no válida (2:9): ;", syntax.getMessage());
        ScriptEngine engine = new ScriptEngine();
        // The undefined name is reported only when f runs, not when the function is defined.
        engine.evaluate("function f() { return missing + 1; }");
        assertEquals("Variable no definida: missing", assertThrows(RuntimeException.class, () -> engine.call("f")).getMessage());
    }
}
