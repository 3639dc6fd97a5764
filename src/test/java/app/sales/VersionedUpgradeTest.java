/*
 * Checks VersionedUpgrade against a proxy Connection that only logs. The proxy's query always
 * returns the field version as the stored version. Each prepared-statement update stores the value
 * set on it and logs "version X". Each commit is logged too, and the steps log their names. The
 * tests compare the log with the expected order of steps and recorded versions.
 */
package app.sales;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The version check on opening a company year: which steps run, in which order, and what is recorded. */
class VersionedUpgradeTest {

    /**
     * Collects commits, step names and recorded versions in the order they happen.
     */
    final List<String> log = new ArrayList<>();
    /**
     * Shared by the proxy: queries read it as the stored version, and setObject on a prepared
     * statement overwrites it.
     */
    String version;

    @SuppressWarnings("unchecked")
    <T> T proxy(Class<T> type, java.lang.reflect.InvocationHandler handler) {
	// Any method the handler does not handle returns null.
	return (T) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type }, handler);
    }

    /**
     * getMetaData reports user DBA, and every executeQuery result has a next row whose getString
     * is the current version. getAutoCommit is false.
     */
    final Connection connection = proxy(Connection.class, (p, m, args) -> switch (m.getName()) {
    case "getMetaData" -> proxy(DatabaseMetaData.class, (p2, m2, a2) -> "getUserName".equals(m2.getName()) ? "DBA" : null);
    case "createStatement" -> proxy(Statement.class, (p2, m2, a2) -> switch (m2.getName()) {
	case "executeQuery" -> proxy(ResultSet.class, (p3, m3, a3) -> switch (m3.getName()) {
	    case "next" -> true;
	    case "getString" -> version;
	    default -> null;
	    });
	default -> null;
	});
    case "prepareStatement" -> proxy(PreparedStatement.class, (p2, m2, a2) -> {
	// a2[1] is the value argument of setObject(index, value), so the version being recorded
	// replaces the field.
	if ("setObject".equals(m2.getName())) version = (String) a2[1];
	if ("executeUpdate".equals(m2.getName())) log.add("version " + version);
	return "executeUpdate".equals(m2.getName()) ? 1 : null;
    });
    case "commit" -> log.add("commit");
    case "getAutoCommit" -> false;
    default -> null;
    });

    /**
     * A migration step whose only effect is adding its name to the log.
     */
    class Step extends MigrationStep {
	final String name;

	Step(String name) {
	    this.name = name;
	}

	@Override
	public void migrate() {
	    log.add(name);
	}
    }

    /**
     * Targets 8.1.3.1. Version 7.5 is registered without a step, so reaching it only records the
     * version.
     */
    final VersionedUpgrade database = new VersionedUpgrade(null, "8.1.3.1") {
	@Override
	protected void registerSteps() {
	    addVersion("7.5");
	    register("7.7.0.1", new Step("a1"));
	    register("8.1.3.1", new Step("a2"));
	}
    };

    /**
     * Steps are registered 8.0 before 7.8; the expected log shows they still run in version order.
     */
    final VersionedUpgrade modules = new VersionedUpgrade(null) {
	@Override
	protected void registerSteps() {
	    register("8.0", new Step("b2"));
	    register("7.8", new Step("b1"));
	}
    };

    @Test
    void runsTheNewerStepsOfBothUpgradesInVersionOrder() throws Exception {
	version = "7.7.6.1";
	assertTrue(database.upgrade(connection, "pw", modules));
	assertEquals(List.of("commit", "b1", "version 7.8", "b2", "version 8.0", "a2", "version 8.1.3.1"), log);
	// The modules upgrade ends at its highest registered version, 8.0.
	assertEquals("8.0", modules.getVersion());
    }

    @Test
    void aVersionWithoutStepIsOnlyRecorded() throws Exception {
	// From 7, every registered version is newer: 7.5 is only recorded, then a1 and a2 run. No
	// modules upgrade is passed here.
	version = "7";
	database.upgrade(connection, "pw");
	assertEquals(List.of("commit", "version 7.5", "a1", "version 7.7.0.1", "a2", "version 8.1.3.1"), log);
    }
}
