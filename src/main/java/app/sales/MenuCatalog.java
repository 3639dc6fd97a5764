package app.sales;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The programs of the menu by the code of their permission (FRM_ a window, PRO_ a process, INF_ a
 * report, then the program's code): the class that each one opens. Codes are matched in any case
 * (the report "AlmMovimientos" is INF_ALMMOVIMIENTOS).
 */
public abstract class MenuCatalog {

    private final Map<String, String> programs = new LinkedHashMap<>();

    /**
     * Registers the class (of package app.sales) that a permission code opens; a list may name its
     * static method too ("Class.method"), where one class gives several lists of the same table.
     */
    protected void add(String code, String className) {
	programs.put(code.toUpperCase(), className);
    }

    /**
     * Registers a program whose constructor also takes the constant values given, such as the
     * "Ventas" of a report that lists sales or purchases.
     */
    protected void add(String code, String className, Object... constants) {
	add(code, className);
	this.constants.put(code.toUpperCase(), constants);
    }

    private final Map<String, Object[]> constants = new LinkedHashMap<>();

    /** The static method that the code's entry names, or null. */
    private String method(String code) {
	String name = code == null ? null : programs.get(code.toUpperCase());
	return name == null || name.indexOf('.') < 0 ? null : name.substring(name.indexOf('.') + 1);
    }

    public boolean contains(String code) {
	return code != null && programs.containsKey(code.toUpperCase());
    }

    /** The class that the code opens, or null when the catalog has none. */
    public Class<?> getProgram(String code) throws ClassNotFoundException {
	String name = code == null ? null : programs.get(code.toUpperCase());
	if (name != null && name.indexOf('.') > 0) name = name.substring(0, name.indexOf('.'));
	return name == null ? null : Class.forName(MenuCatalog.class.getPackageName() + "." + name);
    }

    /**
     * Creates the program of a code with the first of its constructors whose parameters are all
     * among the values given (the main window, the company's parameters...).
     *
     * @return null when the catalog has no program for the code.
     */
    public Object create(String code, Object... values) throws Exception {
	Class<?> program = getProgram(code);
	if (program == null) return null;
	Object[] extra = constants.getOrDefault(code.toUpperCase(), new Object[0]);
	values = Arrays.copyOf(values, values.length + extra.length);
	System.arraycopy(extra, 0, values, values.length - extra.length, extra.length);
	for (Constructor<?> c : program.getDeclaredConstructors()) {
	    Object[] args = arguments(c.getParameterTypes(), values);
	    if (args == null) continue;
	    // A code's constants go to a constructor that takes them all (the book of the VAT series' window).
	    if (!Arrays.asList(args).containsAll(Arrays.asList(extra))) continue;
	    c.setAccessible(true);
	    try {
		return c.newInstance(args);
	    } catch (InvocationTargetException e) {
		throw e.getCause() instanceof Exception x ? x : e;
	    }
	}
	throw new NoSuchMethodException("No se puede abrir " + code + ": " + program.getSimpleName());
    }

    private static Object[] arguments(Class<?>[] types, Object[] values) {
	if (types.length == 0) return null;
	Object[] args = new Object[types.length];
	for (int i = 0; i < types.length; i++) {
	    Class<?> type = java.lang.invoke.MethodType.methodType(types[i]).wrap().returnType();
	    // Parameters of one type take the last values of that type in their order (two texts of a report).
	    List<Object> matching = new ArrayList<>();
	    for (Object v : values) if (type.isInstance(v)) matching.add(v);
	    int same = 0, before = 0;
	    for (int j = 0; j < types.length; j++) if (types[j] == types[i]) { same++; if (j < i) before++; }
	    if (matching.isEmpty()) return null;
	    args[i] = matching.get(matching.size() < same ? matching.size() - 1 : matching.size() - same + before);
	}
	return args;
    }

    /**
     * The list of a code (FRM_ and the name that the windows ask for): what a static method of its
     * program gives, its parameters filled from the values as a constructor's are (the main window,
     * the company's parameters), those of fewer parameters first; the list of the table of that name
     * when there are several, else the first; null when there is none. A name that ends in
     * "Multiple" asks for the list of the table before it where several rows are picked at once:
     * the method that takes that choice last. A code whose entry names a method gets that method's
     * list; the methods that other entries name are left out of the choice of the rest. The methods
     * of the classes that the program extends come after its own.
     */
    public TableDefinition createTable(String code, Object... values) throws Exception {
	Class<?> program = getProgram(code);
	String name = code.substring(code.indexOf('_') + 1).toUpperCase();
	boolean multiple = name.endsWith("MULTIPLE");
	if (multiple) name = name.substring(0, name.length() - "MULTIPLE".length());
	TableDefinition first = null;
	// The program's own methods, then those of the windows it extends (the representatives' list of RepresentativeEditor).
	List<Method> methods = new ArrayList<>();
	for (Class<?> c = program; c != null && c.getPackage() == MenuCatalog.class.getPackage(); c = c.getSuperclass()) {
	    Method[] own = c.getDeclaredMethods();
	    Arrays.sort(own, Comparator.comparingInt(Method::getParameterCount).thenComparing(Method::getName));
	    methods.addAll(Arrays.asList(own));
	}
	String named = method(code);
	for (Method m : methods) {
	    String entry = m.getDeclaringClass().getSimpleName() + "." + m.getName();
	    if (named != null ? !named.equals(m.getName()) : programs.values().contains(entry))
		continue;
	    Class<?>[] types = m.getParameterTypes();
	    boolean choice = types.length > 1 && types[types.length - 1] == boolean.class;
	    if (!Modifier.isStatic(m.getModifiers()) || !TableDefinition.class.isAssignableFrom(m.getReturnType()) || choice != multiple)
		continue;
	    Object[] args = arguments(choice ? Arrays.copyOf(types, types.length - 1) : types, values);
	    if (args == null) continue;
	    if (choice) {
		args = Arrays.copyOf(args, types.length);
		args[types.length - 1] = true;
	    }
	    m.setAccessible(true);
	    TableDefinition table;
	    try {
		table = (TableDefinition) m.invoke(null, args);
	    } catch (InvocationTargetException e) {
		throw e.getCause() instanceof Exception x ? x : e;
	    }
	    if (name.equalsIgnoreCase(table.getSource())) return table;
	    if (first == null) first = table;
	}
	return first;
    }
}
