/*
 * Walks a tree of Expr and Stmt nodes built by the parser, evaluating each against a chain of
 * Scope maps whose root is the shared global scope. Statements signal break, continue and return
 * by throwing Jump, which the enclosing loop or Closure catches. Values on the script side are
 * plain Java objects: Integer and Long arithmetic with overflow checks, BigDecimal whenever a
 * decimal is involved, and Maps, Lists and arrays indexed directly. Calls into Java pick a public
 * method or constructor by reflection, widening Integer arguments when needed. The host defines
 * built-ins, calls run, then uses isDefined and call until finish discards the globals.
 */
package app.sales;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lib.util.Errors;

/**
 * Runs a script read by {@link ScriptParser}. The script's top-level names (its functions and
 * variables, and the built-ins defined by the host) live in one global scope; the host reads them
 * with {@link #isDefined} and calls functions with {@link #call}. Java objects are used through
 * their public methods and fields, classes through their static ones and {@code new}.
 */
final class ScriptInterpreter {

    /**
     * A node that computes a value, looking names up through the given scope chain.
     */
    interface Expr {
        Object eval(Scope s);
    }

    /**
     * A node run for its effect; control leaves it early only by throwing Jump.
     */
    interface Stmt {
        void exec(Scope s);
    }

    /** An expression that can be assigned: a variable, a member or an indexed element. */
    interface Target extends Expr {
        /**
         * Stores value where this expression points, evaluating any sub-expressions such as the
         * object or index again.
         */
        void assign(Scope s, Object value);
    }

    /**
     * The top-level statements, run in globals by run.
     */
    private final List<Stmt> program;
    /**
     * Not final because finish swaps in a fresh empty scope; closures created earlier keep
     * whatever scope object they captured.
     */
    private Scope globals = new Scope(null);

    ScriptInterpreter(List<Stmt> program) {
        this.program = program;
    }

    /** Runs the script's top-level statements. */
    public void run() {
        // A Jump escaping the top level was a break, continue or return outside any loop or
        // function, so it becomes an ordinary error.
        try {
            execBlock(program, globals);
        } catch (Jump j) {
            throw new RuntimeException("break, continue o return fuera de su lugar");
        }
    }

    /**
     * Declares straight into globals, overwriting any earlier value; a script function of the same
     * name declared during run replaces it.
     */
    public void defineFunction(String name, ScriptFunction function) {
        globals.declare(name, function);
    }

    public void defineValue(String name, Object value) {
        globals.declare(name, value);
    }

    /**
     * Only the global map is checked, and a name bound to null still counts as defined.
     */
    public boolean isDefined(String name) {
        return globals.vars.containsKey(name);
    }

    /**
     * Fails with "Variable no definida" when the name is missing, and with "No es una función"
     * when it is bound to something other than a ScriptFunction.
     */
    public Object call(String name, Object... args) {
        return apply(globals.get(name), args);
    }

    /** Ends the script: its names are dropped, so later calls fail. */
    public void finish() {
        globals = new Scope(null);
    }

    // ------------------------------------------------------------------ scopes and jumps

    static final class Scope {
        /**
         * Names declared in this scope only; lookups fall back to parent.
         */
        final Map<String, Object> vars = new HashMap<>();
        final Scope parent;

        Scope(Scope parent) {
            this.parent = parent;
        }

        /**
         * Always writes to this scope, so an inner declaration shadows an outer one of the same
         * name.
         */
        void declare(String name, Object value) {
            vars.put(name, value);
        }

        /**
         * The innermost scope holding the key wins, even when its value is null; a name absent
         * from every scope fails.
         */
        private Scope find(String name) {
            for (Scope s = this; s != null; s = s.parent) if (s.vars.containsKey(name)) return s;
            throw new RuntimeException("Variable no definida: " + name);
        }

        Object get(String name) {
            return find(name).vars.get(name);
        }

        /**
         * Assigns in the scope where the name was found, so assigning an undeclared name fails
         * rather than creating a global.
         */
        void set(String name, Object value) {
            find(name).vars.put(name, value);
        }
    }

    /** break, continue and return, on their way to the loop or function that takes them. */
    static final class Jump extends RuntimeException {
        /**
         * Which construct the jump ends; value is used only by RETURN.
         */
        static final int BREAK = 0, CONTINUE = 1, RETURN = 2;
        final int kind;
        final Object value;

        Jump(int kind, Object value) {
            // Suppression and stack trace are turned off, since these exceptions carry control
            // flow and are thrown often.
            super(null, null, false, false);
            this.kind = kind;
            this.value = value;
        }
    }

    /**
     * Two passes hoist function declarations: in a block [f(); function f…] f is bound before the
     * call runs, so a function can be used above its declaration.
     */
    static void execBlock(List<Stmt> list, Scope s) {
        for (Stmt st : list) if (st instanceof FunctionDecl) st.exec(s);
        for (Stmt st : list) if (!(st instanceof FunctionDecl)) st.exec(s);
    }

    /** Runs a loop body; true when it breaks the loop. */
    static boolean loopBody(Stmt body, Scope s) {
        // CONTINUE ends just this pass and returns false so the loop goes on; RETURN is rethrown
        // to reach the enclosing Closure.
        try {
            body.exec(s);
            return false;
        } catch (Jump j) {
            if (j.kind == Jump.RETURN) throw j;
            return j.kind == Jump.BREAK;
        }
    }

    static RuntimeException thrown(Object value) {
        // A thrown Throwable is rethrown unchecked; any other value becomes a message, so throwing
        // 5 raises RuntimeException("5").
        return value instanceof Throwable ? Errors.unchecked((Throwable) value) : new RuntimeException(String.valueOf(value));
    }

    // ------------------------------------------------------------------ functions

    static final class FunctionDecl implements Stmt {
        private final String name;
        private final Expr function;

        FunctionDecl(String name, Expr function) {
            this.name = name;
            this.function = function;
        }

        @Override
        public void exec(Scope s) {
            // The declaration's expression is evaluated in the declaring scope, and its result is
            // bound in that same scope.
            s.declare(name, function.eval(s));
        }
    }

    /**
     * A script function: its parameter names, its body and the scope it was created in.
     */
    static final class Closure implements ScriptFunction {
        private final List<String> params;
        private final List<Stmt> body;
        private final Scope scope;

        Closure(List<String> params, List<Stmt> body, Scope scope) {
            this.params = params;
            this.body = body;
            this.scope = scope;
        }

        @Override
        public Object call(Object[] args) {
            // Each call gets a fresh scope whose parent is the defining scope, so the body sees
            // the variables around its definition and not the caller's. Missing arguments are null
            // and extra ones are ignored: params (a, b) with args [1] give a = 1, b = null.
            Scope s = new Scope(scope);
            for (int i = 0; i < params.size(); i++) s.declare(params.get(i), args != null && i < args.length ? args[i] : null);
            try {
                execBlock(body, s);
                return null;
            } catch (Jump j) {
                // Falling off the end of the body returns null; a return statement ends it through
                // Jump and supplies the value.
                if (j.kind != Jump.RETURN) throw new RuntimeException("break o continue fuera de un bucle");
                return j.value;
            }
        }
    }

    static Object apply(Object function, Object[] args) {
        if (!(function instanceof ScriptFunction)) throw new RuntimeException("No es una función: " + function);
        return ((ScriptFunction) function).call(args);
    }

    static Object[] values(List<Expr> list, Scope s) {
        // Evaluated left to right, one slot per expression.
        Object[] ret = new Object[list.size()];
        for (int i = 0; i < ret.length; i++) ret[i] = list.get(i).eval(s);
        return ret;
    }

    // ------------------------------------------------------------------ variables, members, elements

    static final class Var implements Target {
        private final String name;

        Var(String name) {
            this.name = name;
        }

        @Override
        public Object eval(Scope s) {
            return s.get(name);
        }

        @Override
        public void assign(Scope s, Object value) {
            s.set(name, value);
        }
    }

    static final class Member implements Target {
        private final Expr object;
        private final String name;

        Member(Expr object, String name) {
            this.object = object;
            this.name = name;
        }

        @Override
        public Object eval(Scope s) {
            // A Map is read by key, so a missing key yields null; an array answers only length;
            // anything else is read as a public field, static when o is a Class.
            Object o = object.eval(s);
            if (o == null) throw new RuntimeException("Acceso a '" + name + "' de null");
            if (o instanceof Map) return ((Map) o).get(name);
            if (o.getClass().isArray() && name.equals("length")) return Array.getLength(o);
            try {
                return field(o, name).get(o instanceof Class ? null : o);
            } catch (IllegalAccessException e) {
                throw Errors.unchecked(e);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void assign(Scope s, Object value) {
            Object o = object.eval(s);
            if (o instanceof Map) {
                ((Map) o).put(name, value);
                return;
            }
            try {
                field(o, name).set(o instanceof Class ? null : o, value);
            } catch (IllegalAccessException e) {
                throw Errors.unchecked(e);
            }
        }

        private static Field field(Object o, String name) {
            // getField finds public fields only, including inherited ones.
            Class<?> c = o instanceof Class ? (Class<?>) o : o.getClass();
            try {
                return c.getField(name);
            } catch (NoSuchFieldException e) {
                throw new RuntimeException("No existe el campo " + name + " en " + c.getName());
            }
        }
    }

    static final class Index implements Target {
        private final Expr object;
        private final Expr index;

        Index(Expr object, Expr index) {
            this.object = object;
            this.index = index;
        }

        @Override
        public Object eval(Scope s) {
            // The index is cut to int with intValue, so 1.9 reads element 1; a Map uses the index
            // as its key unchanged.
            Object o = object.eval(s), i = index.eval(s);
            if (o instanceof Map) return ((Map) o).get(i);
            if (o instanceof List) return ((List) o).get(((Number) i).intValue());
            return Array.get(o, ((Number) i).intValue());
        }

        @Override
        @SuppressWarnings("unchecked")
        public void assign(Scope s, Object value) {
            Object o = object.eval(s), i = index.eval(s);
            if (o instanceof Map) ((Map) o).put(i, value);
            else if (o instanceof List) ((List) o).set(((Number) i).intValue(), value);
            else Array.set(o, ((Number) i).intValue(), value);
        }
    }

    static Iterable<?> iterable(Object o) {
        // A Map is walked by its keys; an array is copied into a new list, so writes to the array
        // during the loop are not seen.
        if (o instanceof Iterable) return (Iterable<?>) o;
        if (o instanceof Map) return ((Map<?, ?>) o).keySet();
        if (o != null && o.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0, n = Array.getLength(o); i < n; i++) list.add(Array.get(o, i));
            return list;
        }
        throw new RuntimeException("No se puede recorrer: " + o);
    }

    // ------------------------------------------------------------------ operators

    /** Whether a condition holds: a Boolean as it is, null as false, anything else as true. */
    static boolean truth(Object v) {
        // Both 0 and the empty string count as true here.
        return v instanceof Boolean ? (Boolean) v : v != null;
    }

    /** Equal values; numbers are equal by value whatever their class or scale. */
    static boolean same(Object a, Object b) {
        // Objects.equals(Integer 1, Long 1) is false, but compare gives 0, so 1 and 1L, and 1 and
        // 1.0, are the same.
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return Objects.equals(a, b);
    }

    @SuppressWarnings("unchecked")
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Any decimal-type operand moves both into BigDecimal; otherwise the two are compared
            // as longs. Non-numbers must be Comparable to each other.
            if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof Double || b instanceof Double
                    || a instanceof Float || b instanceof Float) {
                return decimal(a).compareTo(decimal(b));
            }
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a == null || b == null) throw new RuntimeException("Comparación con null");
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static BigDecimal decimal(Object n) {
        // Going through toString keeps a double's short decimal form: 0.1 becomes BigDecimal 0.1,
        // not its longer binary expansion.
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    /** + - * / % on numbers; + joins texts when either side is one. */
    static Object binary(String op, Object a, Object b) {
        // Either side being a String wins over arithmetic: "a" + 1 gives "a1", 1 + "a" gives "1a",
        // and null joins as "null".
        if (op.equals("+") && (a instanceof String || b instanceof String)) return String.valueOf(a) + b;
        if (!(a instanceof Number) || !(b instanceof Number)) {
            throw new RuntimeException("Operación " + op + " no válida entre " + a + " y " + b);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal || a instanceof Double || b instanceof Double
                || a instanceof Float || b instanceof Float) {
            // Division keeps 34 significant digits, so 1.0 / 3 gives 0.333… with 34 threes; any op
            // other than + - * / takes the remainder branch.
            BigDecimal x = decimal(a), y = decimal(b);
            switch (op) {
                case "+": return x.add(y);
                case "-": return x.subtract(y);
                case "*": return x.multiply(y);
                case "/": return x.divide(y, MathContext.DECIMAL128);
                default: return x.remainder(y);
            }
        }
        // Addition, subtraction and multiplication throw ArithmeticException on long overflow;
        // division truncates toward zero, so 7 / 2 is 3 and -7 / 2 is -3.
        long x = ((Number) a).longValue(), y = ((Number) b).longValue(), r;
        switch (op) {
            case "+": r = Math.addExact(x, y); break;
            case "-": r = Math.subtractExact(x, y); break;
            case "*": r = Math.multiplyExact(x, y); break;
            case "/": r = x / y; break;
            default: r = x % y; break;
        }
        // The result shrinks back to Integer when it fits and neither operand was a Long: 2 + 3
        // gives Integer 5, 2L + 3 gives Long 5, and Integer.MAX_VALUE + 1 gives Long 2147483648.
        return r == (int) r && !(a instanceof Long) && !(b instanceof Long) ? (Object) (int) r : (Object) r;
    }

    // ------------------------------------------------------------------ Java objects

    /** Calls a public method of o, or a static one when o is a class. */
    static Object invoke(Object o, String name, Object[] args) {
        if (o == null) throw new RuntimeException("Llamada a " + name + " de null");
        List<Executable> candidates = new ArrayList<>();
        // For a class, its static methods come first; the instance methods of java.lang.Class
        // itself, such as getName, are added by the next loop.
        if (o instanceof Class) {
            for (Method m : ((Class<?>) o).getMethods()) {
                if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())) candidates.add(m);
            }
        }
        for (Method m : o.getClass().getMethods()) {
            // Instance methods are swapped for their public declaration, so a public method of a
            // non-public class can still be invoked.
            if (m.getName().equals(name) && !Modifier.isStatic(m.getModifiers())) candidates.add(accessible(m));
        }
        Executable m = choose(candidates, args, name);
        try {
            Object target = Modifier.isStatic(m.getModifiers()) ? null : o;
            return ((Method) m).invoke(target, convert(m, args));
        } catch (InvocationTargetException e) {
            // The script sees the exception the method itself threw, not the reflection wrapper.
            throw Errors.unchecked(e.getCause());
        } catch (IllegalAccessException e) {
            throw Errors.unchecked(e);
        }
    }

    static Object construct(Object type, Object[] args) {
        if (!(type instanceof Class)) throw new RuntimeException("No es una clase: " + type);
        // Only public constructors are considered.
        List<Executable> candidates = new ArrayList<>(Arrays.asList(((Class<?>) type).getConstructors()));
        Executable c = choose(candidates, args, ((Class<?>) type).getName());
        try {
            return ((Constructor<?>) c).newInstance(convert(c, args));
        } catch (InvocationTargetException e) {
            throw Errors.unchecked(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw Errors.unchecked(e);
        }
    }

    /** The same method as declared by a public class or interface, when its own class is not public. */
    private static Method accessible(Method m) {
        // Searches the interfaces of each class up the hierarchy, recursing so a method on a
        // non-public interface is traced further, then public superclasses; with no match the
        // method is kept as it is.
        if (Modifier.isPublic(m.getDeclaringClass().getModifiers())) return m;
        for (Class<?> c = m.getDeclaringClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                try {
                    return accessible(i.getMethod(m.getName(), m.getParameterTypes()));
                } catch (NoSuchMethodException e) {
                    // not declared by this interface
                }
            }
            if (c != m.getDeclaringClass() && Modifier.isPublic(c.getModifiers())) {
                try {
                    return c.getMethod(m.getName(), m.getParameterTypes());
                } catch (NoSuchMethodException e) {
                    // not declared by this class
                }
            }
        }
        return m;
    }

    /** The first that takes the arguments as they are, else the first that takes an integer widened. */
    private static Executable choose(List<Executable> candidates, Object[] args, String name) {
        // The first pass accepts exact types only and the second also widens Integer; in each pass
        // fixed-arity candidates come before varargs ones, in the order the reflection lists gave
        // them. A method foo(long) called with Integer 5 fails the first pass and matches the
        // second.
        for (boolean widen : new boolean[] {false, true}) {
            for (Executable e : candidates) {
                if (!e.isVarArgs() && fits(e.getParameterTypes(), args, e.getParameterCount(), widen)) return e;
            }
            for (Executable e : candidates) {
                // For varargs, only the fixed leading parameters are matched, and at least that
                // many arguments are required.
                if (e.isVarArgs() && args.length >= e.getParameterCount() - 1
                        && fits(e.getParameterTypes(), args, e.getParameterCount() - 1, widen)) return e;
            }
        }
        throw new RuntimeException("No existe " + name + " para " + args.length + " argumentos");
    }

    private static boolean fits(Class<?>[] types, Object[] args, int n, boolean widen) {
        // When n covers every parameter the argument count must equal it exactly; for varargs it
        // must be at least n.
        if (!(n == types.length ? args.length == n : args.length >= n)) return false;
        for (int i = 0; i < n; i++) if (!fits(types[i], args[i], widen)) return false;
        return true;
    }

    private static boolean fits(Class<?> type, Object arg, boolean widen) {
        // null matches any reference type but no primitive one.
        if (arg == null) return !type.isPrimitive();
        Class<?> t = type.isPrimitive() ? boxed(type) : type;
        if (t.isInstance(arg)) return true;
        // Widening covers only Integer to Long, Double or BigDecimal, including primitive long and
        // double through their boxed classes.
        return widen && arg instanceof Integer && (t == Long.class || t == Double.class || t == BigDecimal.class);
    }

    private static Object[] convert(Executable e, Object[] args) {
        Class<?>[] types = e.getParameterTypes();
        // The varargs tail is packed into one array of the component type, placed in the last
        // slot.
        int fixed = e.isVarArgs() ? types.length - 1 : types.length;
        Object[] ret = new Object[types.length];
        for (int i = 0; i < fixed; i++) ret[i] = convert(types[i], args[i]);
        if (e.isVarArgs()) {
            Class<?> item = types[fixed].getComponentType();
            Object rest = Array.newInstance(item, args.length - fixed);
            for (int i = fixed; i < args.length; i++) Array.set(rest, i - fixed, convert(item, args[i]));
            ret[fixed] = rest;
        }
        return ret;
    }

    private static Object convert(Class<?> type, Object arg) {
        // Only Integer arguments are converted, to match what fits accepted when widening; other
        // values pass unchanged.
        if (!(arg instanceof Integer)) return arg;
        Class<?> t = type.isPrimitive() ? boxed(type) : type;
        if (t == Long.class) return ((Integer) arg).longValue();
        if (t == Double.class) return ((Integer) arg).doubleValue();
        if (t == BigDecimal.class) return BigDecimal.valueOf((Integer) arg);
        return arg;
    }

    private static Class<?> boxed(Class<?> primitive) {
        // Reads the default element of a one-element primitive array, which reflection returns
        // boxed: int gives Integer.
        return Array.get(Array.newInstance(primitive, 1), 0).getClass();
    }
}
