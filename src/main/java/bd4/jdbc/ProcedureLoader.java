package bd4.jdbc;

import app.sales.ScriptEngine;
import lib.util.XArray;

/**
 * Builds the procedure of a script saved with CREATE PROCEDURE (SYS.PROCEDURES.PROSCRIPT). The
 * script runs in a {@link ScriptEngine} that also knows the procedure itself as "procedure" (its
 * connection, prepare, createQuery, createRow...) and the class SQLRowType. A CALL hands its
 * arguments to the script's function execute, and the rows are what its function nextRow
 * returns, until null.
 */
public class ProcedureLoader {
    private String script;

    public void setScript(String script) {
        this.script = script;
    }

    public Procedure build() {
        final String text = script;
        return new Procedure() {
            private ScriptEngine engine;

            @Override
            public void execute(XArray parameters) {
                if (engine == null) {
                    final Procedure procedure = this;
                    engine = new ScriptEngine() {
                        @Override
                        protected void registerClasses() {
                            super.registerClasses();
                            defineValue("SQLRowType", SQLRowType.class);
                            defineValue("procedure", procedure);
                        }
                    };
                    engine.evaluate(text);
                }
                if (engine.isDefined("execute")) engine.call("execute", parameters);
            }

            @Override
            public SQLRow nextRow() {
                return engine != null && engine.isDefined("nextRow") ? (SQLRow) engine.call("nextRow") : null;
            }

            @Override
            public void close() {
                closeQuietly(engine);
                engine = null;
            }
        };
    }
}
