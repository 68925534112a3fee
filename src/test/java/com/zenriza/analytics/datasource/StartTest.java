/*
 * Starts the plug-in in an OSGi framework through Launcher against a live PostgreSQL database, and
 * checks what a start leaves in the analytics schema and in the web app home. All configuration
 * goes through system properties: start sets them as key/value pairs, and clearProperties removes
 * every key in PROPERTIES after each test so that one test's mode cannot leak into the next. Each
 * test first calls emptyStore, and a second start within the same test stands for a restart over
 * the existing store. Results are read back over plain JDBC by query, which flattens rows into
 * '|'-separated lines so that whole result sets compare as one string.
 */
package com.zenriza.analytics.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

/**
 * Starts of the plug-in on an empty analytics schema, through the launcher as the host does.
 * Needs the PostgreSQL server of scripts/start-postgres.sh.
 */
class StartTest {

    static final String USE_DEFAULT = "stambia.analytics.dev.datasource.usedefault";
    static final String AUTOCREATE = "stambia.analytics.dev.repo.autocreate";
    /**
     * Every key that any test here passes to start; the last three configure the in-memory JNDI
     * context of the JNDI test. StoreTest reuses USE_DEFAULT for its own shared start.
     */
    static final String[] PROPERTIES = { USE_DEFAULT, AUTOCREATE, "java.naming.factory.initial",
            "org.osjava.sj.jndi.shared", "org.osjava.sj.delimiter" };

    @AfterEach
    void clearProperties() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
    }

    @Test
    void firstStartSeedsTheStoreAndALaterStartKeepsItAndTheEditedLogConfiguration() throws Exception {
        File home = emptyStore();
        // With USE_DEFAULT set, the plug-in is expected to create and seed the empty store itself.
        Framework framework = start(USE_DEFAULT, "true");
        File copy = new File(home, "configuration/log4j2.xml");
        // The first start is expected to copy the bundled log4j2.xml unchanged into configuration
        // under the new home.
        assertEquals(Files.readString(Path.of("src/main/resources/log4j2/log4j2.xml")), Files.readString(copy.toPath()));
        // It is also expected to point the Pax Logging log4j2 config file setting at that copy,
        // not at the bundled file.
        assertEquals(copy.getCanonicalPath(), Launcher.paxLoggingConfiguration(framework).get("org.ops4j.pax.logging.log4j2.config.file"));
        String seeded = seeded();
        assertEquals("1|Default|xDI Default Key|t\n"
                + "12|1|1|1|1|0\n"
                + "SQL_STAT_MERGE|Merged rows\n"
                + "default|NAVIGATOR_PUBLIC_FOLDER|PUBLIC", seeded.replaceFirst("\\|\\d+\n", "\n"));
        stop(framework);

        // Marks the copy so the restart below can show that the copy is kept, not overwritten.
        Files.writeString(copy.toPath(), "<!-- edited -->", StandardOpenOption.APPEND);
        framework = start(USE_DEFAULT, "true");
        // Compares the full string, key id included, so a restart that seeded again or replaced
        // the key would fail here.
        assertEquals(seeded, seeded());
        assertTrue(Files.readString(copy.toPath()).endsWith("<!-- edited -->"));
        assertEquals(copy.getCanonicalPath(), Launcher.paxLoggingConfiguration(framework).get("org.ops4j.pax.logging.log4j2.config.file"));
        stop(framework);
    }

    @Test
    void autocreateAddsTheDevObjects() throws Exception {
        emptyStore();
        stop(start(USE_DEFAULT, "true", AUTOCREATE, "true"));
        // The inner joins yield a row only if the whole chain builder, project, repository,
        // environment, configuration is linked, so a missing link gives an empty string, not a
        // partial row.
        assertEquals("package1|project1|dev|dev|0", query("select b.name, p.name, e.name, c.name, d.display_order"
                + " from sta_dlv_builder b join sta_dlv_project p on p.db_id = b.proj_db_id"
                + " join sta_rep_repository r on r.db_id = p.rep_db_id"
                + " join sta_dlv_project_env d on d.proj_db_id = p.db_id join sta_dlv_environment e on e.db_id = d.env_db_id"
                + " join sta_dlv_environment_conf ec on ec.env_db_id = e.db_id join sta_met_configuration c on c.db_id = ec.conf_db_id"));
    }

    @Test
    void jndiModeOpensTheBoundDataSourceOrKeepsTheLookupFailure() throws Exception {
        emptyStore();
        // Without USE_DEFAULT or a JNDI factory, looking up the data source is expected to fail.
        Framework framework = start();
        Object activator = Launcher.activator(framework);
        assertEquals(true, Launcher.call(activator, "loadDatasource"));
        // The failure is expected to be kept as a NamingException that getDataSourceException
        // returns.
        assertInstanceOf(NamingException.class, Launcher.call(activator, "getDataSourceException"));
        stop(framework);

        // An in-memory JNDI context; the shared flag lets the test's own InitialContext see the
        // same bindings as the plug-in, and the "/" delimiter lets "jdbc/sta_datasource" be parsed
        // as a path.
        framework = start("java.naming.factory.initial", "org.osjava.sj.MemoryContextFactory",
                "org.osjava.sj.jndi.shared", "true", "org.osjava.sj.delimiter", "/");
        activator = Launcher.activator(framework);
        assertEquals(false, Launcher.call(activator, "loadDatasource"));
        // One sta_app row shows that the store was created and seeded through the JNDI data
        // source.
        assertEquals("1", query("select count(*) from sta_app"));
        Context context = new InitialContext();
        // This test looks the name up but never binds it, so the start must already have bound it.
        DataSource bound = (DataSource) context.lookup("jdbc/sta_datasource");
        List<Connection> opened = new ArrayList<>();
        // The rebound proxy forwards every call to the bound data source and records each
        // Connection it returns, so the test can see what checkDatasource opened.
        context.rebind("jdbc/sta_datasource", Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { DataSource.class },
                (proxy, method, arguments) -> {
                    Object result = method.invoke(bound, arguments);
                    if (result instanceof Connection connection) {
                        opened.add(connection);
                    }
                    return result;
                }));
        Launcher.call(activator, "checkDatasource");
        // Expects the first connection that checkDatasource opened to be closed again; if it
        // opened none, get(0) throws instead.
        assertTrue(opened.get(0).isClosed());
        stop(framework);
    }

    /** The seeded content, the application's key id last on the first line. */
    static String seeded() throws Exception {
        // Four queries joined by newlines: the app with its profile and key, row counts over six
        // tables, one statistic, and the navigator folders. With inner joins, an app row lacking
        // its profile or key gives an empty first line.
        return query("select a.version, p.name, k.name, k.is_default_key, k.db_id from sta_app a"
                + " join sta_log_profile p on p.db_id = a.prof_db_id join sta_rep_key k on k.db_id = a.app_ciphering_key")
                + "\n" + query("select (select count(*) from sta_app_statistic), (select count(*) from sta_app_preferences),"
                + " (select count(*) from sta_met_metadatas), (select count(*) from sta_rep_repository),"
                + " (select count(*) from sta_rep_key), (select count(*) from sta_dlv_project)")
                + "\n" + query("select name, label from sta_app_statistic where name = 'SQL_STAT_MERGE'")
                + "\n" + query("select n.name, f.name, f.access_type from sta_nav_navigator n"
                + " join sta_nav_folder f on f.navigator_db_id = n.db_id");
    }

    /** Drops and recreates the analytics schema, and gives the plug-in a new web app home. */
    static File emptyStore() throws Exception {
        // The cascade drops every table in the schema, so the next start always meets an empty
        // store.
        sql("drop schema if exists analytics cascade; create schema analytics");
        File home = Files.createTempDirectory("webapp").toFile();
        // A fresh home for every call, so files such as the copied log configuration always come
        // from the current run.
        System.setProperty("stambia.webapp.home", home.getPath());
        return home;
    }

    static Framework start(String... properties) throws Exception {
        // Properties come as key/value pairs; an odd count makes the last key index past the end
        // of the array. They are set before Launcher.start so the plug-in sees them while
        // starting.
        for (int i = 0; i < properties.length; i += 2) {
            System.setProperty(properties[i], properties[i + 1]);
        }
        return Launcher.start();
    }

    static void stop(Framework framework) throws Exception {
        framework.stop();
        // A timeout of 0 waits until the framework has stopped, so a following start or schema
        // drop cannot race with a framework that is still stopping.
        framework.waitForStop(0);
    }

    static Connection connect() throws Exception {
        // currentSchema=analytics makes the unqualified table names in the test SQL resolve in the
        // analytics schema.
        return DriverManager.getConnection("jdbc:postgresql://localhost:5433/postgres?currentSchema=analytics", "postgres", "");
    }

    static void sql(String sql) throws Exception {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** The rows, a line each, their columns joined by '|'. */
    static String query(String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        try (Connection connection = connect(); ResultSet result = connection.createStatement().executeQuery(sql)) {
            while (result.next()) {
                List<String> row = new ArrayList<>();
                // JDBC columns count from 1; getString gives null for SQL NULL, which String.join
                // writes as "null".
                for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
                    row.add(result.getString(i));
                }
                rows.add(String.join("|", row));
            }
        }
        // Rows (1, 'a') and (2, NULL) give "1|a\n2|null"; an empty result gives "".
        return String.join("\n", rows);
    }
}
