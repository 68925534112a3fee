/*
 * Checks, without logging in to any database, the naming rules that
 * CamelCaseToSnakeCaseSessionCustomizer applies and the file name split done by Activator's image
 * helpers. The private addUnderscores is reached by reflection and fed a table of names with their
 * expected results. The customize tests build EclipseLink descriptors by hand, add them to a
 * Project, create a DatabaseSession from it and pass that to customize, then read the same
 * descriptor objects back. Each test builds its own objects, so nothing is shared between tests.
 */
package com.zenriza.analytics.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.eclipse.persistence.descriptors.RelationalDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.mappings.AggregateObjectMapping;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.DirectToFieldMapping;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.eclipse.persistence.sessions.Project;
import org.junit.jupiter.api.Test;

/**
 * The naming rules of the session customizer and the image name helpers.
 */
class RulesTest {

    @Test
    void namesBecomeSnakeCaseThenTakeTheirRenames() throws Exception {
        // Passing null as the target to invoke below works only because addUnderscores is static.
        Method addUnderscores = CamelCaseToSnakeCaseSessionCustomizer.class.getDeclaredMethod("addUnderscores", String.class);
        addUnderscores.setAccessible(true);
        // The expected results mix plain conversion with renames that follow it: "md.nodeName"
        // shows a dot turning into an underscore, "rawDBIdValue" shows a run of capitals
        // lowercased as one word, "createDateTime" ends as "crt_dt", and "appCipheringKey_db_Id"
        // loses its id suffix.
        Map<String, String> names = new TreeMap<>(Map.of("displayOrder", "display_order", "md.nodeName", "md_node_name",
                "rawDBIdValue", "rawdbid_value", "createDateTime", "crt_dt", "appCipheringKey_db_Id", "app_ciphering_key",
                "sta_del_project", "sta_dlv_project", "package._db_Id", "pck_db_id"));
        // Sorted like the expected map so that a failure message lists both maps in the same key
        // order; Map equality itself ignores order.
        Map<String, Object> converted = new TreeMap<>();
        for (String name : names.keySet()) {
            converted.put(name, addUnderscores.invoke(null, name));
        }
        assertEquals(names, converted);
    }

    @Test
    void customizerRenamesTheSessionAndMarksNotNullColumnsOutsideTheExemptions() throws Exception {
        RelationalDescriptor descriptor = new RelationalDescriptor();
        descriptor.setJavaClass(RulesTest.class);
        descriptor.addTableName("sta_del_project");
        // The pairs are table then attribute, and they span several tables: afterwards each field
        // keeps its table name as given, while its column name is converted and uppercased, e.g.
        // "profileDb_Id" ends as PROF_DB_ID and "resourceName" is renamed to NAME.
        String[][] fields = { { "sta_del_project", "dbVersion" }, { "sta_del_project", "label" },
                { "sta_met_node", "resourceName" }, { "sta_met_node", "metDb_Id" }, { "sta_met_node", "parentDb_Id" },
                { "sta_met_configuration", "parentDb_Id" }, { "sta_met_configuration", "deliveryDb_Id" },
                { "sta_app", "profileDb_Id" } };
        for (String[] field : fields) {
            DirectToFieldMapping mapping = new DirectToFieldMapping();
            mapping.setAttributeName(field[1]);
            // Each field carries its own table so the read-back below can show which table it
            // ended under.
            mapping.setField(new DatabaseField(field[1], new DatabaseTable(field[0])));
            descriptor.addMapping(mapping);
        }
        Project project = new Project(new DatabaseLogin());
        project.addDescriptor(descriptor);
        // customize changes these descriptor objects in place, which is why the assertions read
        // `descriptor` directly instead of going back through the session.
        new CamelCaseToSnakeCaseSessionCustomizer().customize(project.createDatabaseSession());

        List<String> columns = new ArrayList<>();
        for (DatabaseMapping mapping : descriptor.getMappings()) {
            DatabaseField field = mapping.getField();
            // Worked example: the field metDb_Id of sta_met_node ends as "sta_met_node.MET_DB_ID
            // NOT NULL", and a nullable field gets no suffix.
            columns.add(field.getTable().getName() + "." + field.getName() + (field.isNullable() ? "" : " NOT NULL"));
        }
        // The descriptor's own table is both renamed and uppercased, unlike the table names held
        // by its fields.
        assertEquals("STA_DLV_PROJECT", descriptor.getTableName());
        // Only DB_VERSION, MET_DB_ID and DELIVERY_DB_ID are expected NOT NULL; LABEL, NAME, both
        // PARENT_DB_ID fields and PROF_DB_ID stay nullable.
        assertEquals(List.of("sta_del_project.DB_VERSION NOT NULL", "sta_del_project.LABEL", "sta_met_node.NAME",
                "sta_met_node.MET_DB_ID NOT NULL", "sta_met_node.PARENT_DB_ID", "sta_met_configuration.PARENT_DB_ID",
                "sta_met_configuration.DELIVERY_DB_ID NOT NULL", "sta_app.PROF_DB_ID"), columns);
    }

    @Test
    void customizerTranslatesEmbeddedColumnsUnderTheirConvertedNames() throws Exception {
        RelationalDescriptor audit = new RelationalDescriptor();
        audit.setJavaClass(File.class);
        // Marks this descriptor as an embeddable aggregate, so its fields reach a table only
        // through the translations of the owning mapping.
        audit.descriptorIsAggregate();
        AggregateObjectMapping embedded = new AggregateObjectMapping();
        embedded.setAttributeName("audit");
        embedded.setReferenceClass(File.class);
        for (String name : new String[] { "name", "createUser" }) {
            // Each attribute maps to a field of the same name, and the embedding mapping
            // translates that field to a source column of the same name, which customize is
            // expected to convert.
            audit.addDirectMapping(name, name);
            embedded.addFieldTranslation(new DatabaseField(name), name);
        }
        RelationalDescriptor descriptor = new RelationalDescriptor();
        descriptor.setJavaClass(RulesTest.class);
        descriptor.addTableName("sta_app");
        descriptor.addMapping(embedded);
        Project project = new Project(new DatabaseLogin());
        project.addDescriptor(audit);
        project.addDescriptor(descriptor);
        new CamelCaseToSnakeCaseSessionCustomizer().customize(project.createDatabaseSession());

        // The map is keyed by aggregate field name, and each value is reduced to its column name:
        // "createUser" is expected under the key "crt_usr", with the source column CRT_USR.
        assertEquals(Map.of("name", "NAME", "crt_usr", "CRT_USR"), embedded.getAggregateToSourceFields().entrySet()
                .stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getName())));
    }

    @Test
    void imageNamesSplitAtTheLastDot() {
        // "db.icon.png" splits at its last dot into the extension "png" and the def type
        // "db.icon"; a name with no dot gives an empty extension and keeps the whole name as its
        // def type.
        assertEquals("png", Activator.getImageExt(new File("db.icon.png")));
        assertEquals("db.icon", Activator.getImageDefType(new File("db.icon.png")));
        assertEquals("", Activator.getImageExt(new File("README")));
        assertEquals("README", Activator.getImageDefType(new File("README")));
    }
}
