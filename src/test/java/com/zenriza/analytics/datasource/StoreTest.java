/*
 * Runs jobs of a started plug-in against one store that is shared by the whole class.
 * startOnASeededStore empties the schema and starts the framework once, keeping the framework and
 * activator in static fields that every test uses, and stop clears USE_DEFAULT and stops the
 * framework after all tests. The plug-in's private jobs run through Launcher.call, and the results
 * are read with StartTest's query and sql helpers. Tests insert rows in separate id ranges (101
 * onward, 201, 301, 401, 501), and the assertions over whole tables count on those tables holding
 * only the seed plus each test's own rows.
 */
package com.zenriza.analytics.datasource;

import static com.zenriza.analytics.datasource.StartTest.query;
import static com.zenriza.analytics.datasource.StartTest.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.eclipse.emf.texo.component.ComponentProvider;
import org.eclipse.emf.texo.json.BaseJSONModelConverter;
import org.eclipse.emf.texo.json.JSONEMFConverter;
import org.eclipse.emf.texo.json.JSONModelConverter;
import org.eclipse.emf.texo.json.JSONValueConverter;
import org.eclipse.emf.texo.server.store.EntityManagerProvider;
import org.eclipse.persistence.logging.SessionLog;
import org.eclipse.persistence.logging.SessionLogEntry;
import org.eclipse.persistence.sessions.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.launch.Framework;

/**
 * The jobs that other bundles run on a started plug-in, on one seeded store.
 */
class StoreTest {

    /**
     * Set once before all tests and read by each; JUnit never resets them between tests.
     */
    static Framework framework;
    static Object activator;

    @BeforeAll
    static void startOnASeededStore() throws Exception {
        StartTest.emptyStore();
        framework = StartTest.start(StartTest.USE_DEFAULT, "true");
        activator = Launcher.activator(framework);
    }

    @AfterAll
    static void stop() throws Exception {
        // Needed here because StartTest's AfterEach cleanup does not run for this class.
        System.clearProperty(StartTest.USE_DEFAULT);
        StartTest.stop(framework);
    }

    @Test
    void tablesAndColumnsFollowTheCustomizerRules() throws Exception {
        // The expected nullability follows the customizer's rules: every sta_dlv_project column is
        // NOT NULL ("NO"), while app_ciphering_key, prof_db_id and the image link are nullable.
        // crt_dt and prof_db_id show the renames checked by RulesTest, here in the real schema.
        assertEquals("sta_dlv_project.crt_dt NO\n"
                + "sta_dlv_project.id NO\n"
                + "sta_dlv_project.name NO\n"
                + "sta_dlv_project.rep_db_id NO\n"
                + "sta_app.app_ciphering_key YES\n"
                + "sta_app.prof_db_id YES\n"
                + "sta_met_node.def_type YES\n"
                + "sta_met_node.image_db_id YES\n"
                + "sta_nav_folder.access_type YES\n"
                + "sta_nav_folder.parent_folder YES",
                query("select table_name || '.' || column_name || ' ' || is_nullable from information_schema.columns"
                        + " where table_schema = 'analytics' and column_name <> 'db_id' and (table_name = 'sta_dlv_project'"
                        + " or table_name in ('sta_app', 'sta_met_node') and data_type = 'bigint' or table_name = 'sta_met_node'"
                        + " or column_name in ('access_type', 'parent_folder')) order by table_name <> 'sta_dlv_project', 1"));
    }

    @Test
    void repairPassesFixFolderAccessAndParentsAndDeploymentOrder() throws Exception {
        // Folders 101 and 102 are PRIVATE roots of two creators; 103 has no access type and hangs
        // under 101 but shares its crt_usr with 102; 104 has no access type and no parent. All
        // four deployments start with display order 7, two for each project.
        sql("insert into sta_nav_folder (db_id, access_type, crt_dt, crt_usr, id, name, navigator_db_id, parent_folder)"
                + " values (101, 'PRIVATE', now(), 'alice', 'a', 'alice', 1, null), (102, 'PRIVATE', now(), 'bob', 'b', 'bob', 1, null),"
                + " (103, null, now(), 'bob', 'c', 'orphan', 1, 101);"
                + "insert into sta_dlv_environment (db_id, crt_dt, id, name, app_db_id) values (201, now(), 'e', 'env', 1);"
                + "insert into sta_dlv_project (db_id, crt_dt, id, name, rep_db_id) values (301, now(), 'p', 'p1', 1), (302, now(), 'q', 'p2', 1);"
                + "insert into sta_dlv_project_env (db_id, display_order, env_db_id, proj_db_id)"
                + " values (403, 7, 201, 301), (401, 7, 201, 302), (402, 7, 201, 301), (404, 7, 201, 302);"
                + "insert into sta_nav_folder (db_id, access_type, crt_dt, crt_usr, id, name, navigator_db_id)"
                + " values (104, null, now(), 'carol', 'd', 'old private', 1)");
        Launcher.call(activator, "fixNavPrivateFolder");
        Launcher.call(activator, "fixNavFolderAndCriteria");
        // Ordered by db_id, the seeded PUBLIC folder comes first; 101, 102 and 104 are expected
        // PRIVATE, and 103 keeps a null access type, shown as '-'.
        assertEquals("PUBLIC|PRIVATE|PRIVATE|-|PRIVATE",
                query("select string_agg(coalesce(access_type, '-'), '|' order by db_id) from sta_nav_folder"));
        // 103 is expected to move from 101 to 102, the private folder with the same crt_usr.
        assertEquals("102", query("select parent_folder from sta_nav_folder where db_id = 103"));

        Launcher.call(activator, "fixRepositoryDeploymentDisplayOrder");
        // Numbering restarts at 0 within each project and follows db_id, not insertion order:
        // project 301 gets 402→0 and 403→1, and project 302 gets 401→0 and 404→1.
        assertEquals("401|0\n402|0\n403|1\n404|1", query("select db_id, display_order from sta_dlv_project_env order by db_id"));
    }

    @Test
    void iconFilesBecomeNodeImagesOnce() throws Exception {
        // Two nodes share the def type db.icon, one matches table.gif, and "other" has no icon
        // file.
        sql("insert into sta_met_node (db_id, def_type) values (501, 'db.icon'), (502, 'table'), (503, 'db.icon'), (504, 'other')");
        Path icons = Files.createTempDirectory("icons");
        Files.writeString(icons.resolve("db.icon.png"), "abc");
        Files.writeString(icons.resolve("table.gif"), "xyz");
        // A directory with an image-like name; the expected results contain no "sub" image.
        Files.createDirectory(icons.resolve("sub.png"));
        Object path = Launcher.path(framework, icons.toString());
        Launcher.call(activator, "migrateRepositoryMdNodeImage", path);
        // Added after the first run; the second run is expected to add no image for it and no
        // duplicates of the others.
        Files.writeString(icons.resolve("later.png"), "later");
        Launcher.call(activator, "migrateRepositoryMdNodeImage", path);

        // Exactly two images, one per def type that has a file, each with its extension as format,
        // an uppercase hex checksum and the file content as data.
        assertEquals("db.icon|png|900150983CD24FB0D6963F7D28E17F72|abc\ntable|gif|D16FB36F0911F878998C136191AF705E|xyz",
                query("select def_type, format, checksum, convert_from(data, 'UTF8') from sta_met_node_image order by def_type"));
        // Nodes 501 and 503 are expected to point to the single db.icon image; 504 stays without
        // one.
        assertEquals("501 db.icon\n502 table\n503 db.icon\n504 ", query("select n.db_id || ' ' || coalesce(i.def_type, '')"
                + " from sta_met_node n left join sta_met_node_image i on i.db_id = n.image_db_id order by n.db_id"));
    }

    @Test
    void registeredConvertersReadXmlDatesAndLeaveOtherTypesToTheParent() throws Exception {
        XMLTypePackage xml = XMLTypePackage.eINSTANCE;
        // The asserted simple names show that ComponentProvider hands out the plug-in's own
        // converters, whose value converters are checked below.
        Object model = valueConverter(ComponentProvider.getInstance().newInstance(JSONModelConverter.class));
        assertEquals("StambiaJSONValueConverter", model.getClass().getSimpleName());
        // The +02:00 offset is applied, so 10:30 local is 08:30 UTC; a date alone gives midnight
        // UTC, and a time alone falls on 1970-01-01.
        assertEquals(Date.from(Instant.parse("2024-05-06T08:30:00Z")), fromJSON(model, "2024-05-06T10:30:00+02:00", xml.getDateTime()));
        assertEquals(Date.from(Instant.parse("2024-05-06T00:00:00Z")), fromJSON(model, "2024-05-06Z", xml.getDate()));
        assertEquals(Date.from(Instant.parse("1970-01-01T10:30:00Z")), fromJSON(model, "10:30:00Z", xml.getTime()));
        // A non-date type is left to the parent converter and comes back unchanged.
        assertEquals(5, fromJSON(model, 5, EcorePackage.eINSTANCE.getEInt()));

        Object emf = valueConverter(ComponentProvider.getInstance().newInstance(JSONEMFConverter.class));
        assertEquals("StambiaJSONEMFValueConverter", emf.getClass().getSimpleName());
        // The EMF converter is expected to accept an offset written without a colon and to return
        // an XMLCalendar instead of a Date, holding the same instant.
        Object dateTime = fromJSON(emf, "2024-05-06T10:30:00+0200", xml.getDateTime());
        assertInstanceOf(XMLCalendar.class, dateTime);
        assertEquals(Date.from(Instant.parse("2024-05-06T08:30:00Z")), ((XMLCalendar) dateTime).toGregorianCalendar().getTime());
        assertEquals(5, fromJSON(emf, 5, EcorePackage.eINSTANCE.getEInt()));
    }

    @Test
    void persistenceLoggerMapsLevelsAndAppendsParametersAndException() throws Exception {
        List<String> events = new ArrayList<>();
        // Captures each event as "LEVEL message" so that level mapping and formatting are checked
        // together.
        Appender appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
            @Override
            public void append(LogEvent event) {
                events.add(event.getLevel() + " " + event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        Logger logger = (Logger) LogManager.getLogger("PersistenceLogger");
        logger.addAppender(appender);
        // ALL keeps the logger from filtering any event before it reaches the capture appender.
        logger.setLevel(org.apache.logging.log4j.Level.ALL);
        // Loaded through the plug-in's class loader, so the instance is of the plug-in's class
        // rather than the test classpath's copy.
        SessionLog log = (SessionLog) Launcher.plugin(framework).loadClass(PersistenceLogger.class.getName())
                .getConstructor().newInstance();
        for (int level : new int[] { SessionLog.CONFIG, SessionLog.INFO, SessionLog.WARNING, SessionLog.SEVERE, SessionLog.FINE }) {
            log.log(new SessionLogEntry(level, null, null, "Query", new Object[] { 1, "abc", null }, null, false));
        }
        SessionLogEntry failed = new SessionLogEntry(SessionLog.SEVERE, null, null, "Failed", null, null, false);
        failed.setException(new IllegalStateException("down"));
        log.log(failed);
        // Removed so that later logging on this shared logger does not reach the list.
        logger.removeAppender(appender);

        // Compared by name because two class loaders can each hold a class of that name; this
        // shows that the store's sessions log through PersistenceLogger.
        assertEquals(PersistenceLogger.class.getName(), EntityManagerProvider.getInstance().createEntityManager()
                .unwrap(Session.class).getSessionLog().getClass().getName());
        // Levels map as CONFIG→TRACE, INFO→INFO, WARNING→WARN, SEVERE→ERROR and FINE→DEBUG.
        // Parameters are appended as "[1,abc,null]", and an exception is appended straight after
        // the message with no separator.
        assertEquals(List.of("TRACE Query [1,abc,null]", "INFO Query [1,abc,null]", "WARN Query [1,abc,null]",
                "ERROR Query [1,abc,null]", "DEBUG Query [1,abc,null]", "ERROR Failedjava.lang.IllegalStateException: down"), events);
    }

    static Object valueConverter(Object converter) throws Exception {
        // Declared on BaseJSONModelConverter, so this one lookup serves both converter classes;
        // setAccessible is needed because the method is not public.
        Method method = BaseJSONModelConverter.class.getDeclaredMethod("getJSONValueConverter");
        method.setAccessible(true);
        return method.invoke(converter);
    }

    static Object fromJSON(Object valueConverter, Object value, EDataType type) throws Exception {
        Method method = JSONValueConverter.class.getDeclaredMethod("fromJSON", Object.class, Object.class, EDataType.class);
        method.setAccessible(true);
        // The first parameter is passed as null, and only the value and its type are given.
        return method.invoke(valueConverter, null, value, type);
    }
}
