package app.sales;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

import lib.util.Version;

/**
 * The steps that bring a database up to a version. run() registers them (registerSteps); upgrade()
 * runs, in version order, each step newer than the version kept in the database's VERSION table,
 * and records each version reached.
 */
public class VersionedUpgrade {

    protected final AppContext2 context;
    private final String version;
    private final TreeMap<Version, MigrationStep> steps = new TreeMap<>();
    private final TreeMap<Version, String> names = new TreeMap<>();

    /** An upgrade whose steps lead to the newest version registered. */
    public VersionedUpgrade(AppContext2 context) {
	this(context, null);
    }

    /** @param version the version that the steps lead to. */
    public VersionedUpgrade(AppContext2 context, String version) {
	this.context = context;
	this.version = version;
    }

    public AppContext2 getEnvironment() {
	return context;
    }

    /** The version that the steps lead to: the one given, else the newest registered. */
    public String getVersion() {
	if (version == null && names.isEmpty()) run();
	return version != null ? version : names.isEmpty() ? "0" : names.lastEntry().getValue();
    }

    /** Registers the steps. */
    public void run() {
	registerSteps();
    }

    /** Hook: the steps of this upgrade. */
    protected void registerSteps() {
    }

    /** A version that only records its number. */
    protected void addVersion(String version) {
	register(version, null);
    }

    protected void register(String version, MigrationStep step) {
	Version key = new Version(version);
	steps.put(key, step);
	names.put(key, version);
    }

    /**
     * Brings the database up to date with these steps and those of the other upgrades given, merged
     * in version order.
     *
     * @return whether any step ran.
     */
    public boolean upgrade(Connection connection, String password, VersionedUpgrade... others) throws SQLException {
	TreeMap<Version, MigrationStep> all = new TreeMap<>();
	TreeMap<Version, String> allNames = new TreeMap<>();
	for (VersionedUpgrade u : concat(others)) {
	    if (u.names.isEmpty()) u.run();
	    all.putAll(u.steps);
	    allNames.putAll(u.names);
	}
	Version current = new DbVersion(connection);
	// The steps change tables, which the engine allows only outside a transaction: each of their
	// statements commits on its own, and each version reached is recorded as soon as its step ends.
	connection.commit();
	boolean autoCommit = connection.getAutoCommit();
	connection.setAutoCommit(true);
	boolean ran = false;
	try {
	    for (Map.Entry<Version, MigrationStep> e : all.tailMap(current, false).entrySet()) {
		if (e.getValue() != null) e.getValue().execute(connection);
		try (PreparedStatement ps = connection.prepareStatement("UPDATE VERSION SET NOMBRE=? WHERE CODIGO=1")) {
		    ps.setObject(1, allNames.get(e.getKey()));
		    ps.executeUpdate();
		}
		ran = true;
	    }
	} finally {
	    connection.setAutoCommit(autoCommit);
	}
	return ran;
    }

    private VersionedUpgrade[] concat(VersionedUpgrade[] others) {
	VersionedUpgrade[] all = new VersionedUpgrade[others.length + 1];
	all[0] = this;
	System.arraycopy(others, 0, all, 1, others.length);
	return all;
    }
}
