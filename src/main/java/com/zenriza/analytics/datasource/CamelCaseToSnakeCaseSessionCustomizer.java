/*
 * Walks every class descriptor of an EclipseLink session and rewrites its table names and mapped
 * column names into snake case, uppercase by default, passing each through a fixed rename table.
 * customize renames a descriptor's tables first, then its mappings: aggregate mappings get their
 * column fields renamed and their field translations re-keyed, reference mappings their foreign
 * keys, direct map mappings their key fields, and all other mappings their own fields. updateField
 * and updateTable share addUnderscores, which does the word split and the renameMap lookup, and
 * they share the static flags upper and useDelimiter. updateField also marks a set of key and
 * audit columns as not nullable.
 */
package com.zenriza.analytics.datasource;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.helper.DatabaseField;
import org.eclipse.persistence.internal.helper.DatabaseTable;
import org.eclipse.persistence.mappings.AggregateObjectMapping;
import org.eclipse.persistence.mappings.Association;
import org.eclipse.persistence.mappings.DatabaseMapping;
import org.eclipse.persistence.mappings.DirectMapMapping;
import org.eclipse.persistence.mappings.ObjectReferenceMapping;
import org.eclipse.persistence.sessions.Session;

/**
 * Renames the tables, columns and reference fields of the EclipseLink session
 * from camel case to snake case.
 */
public class CamelCaseToSnakeCaseSessionCustomizer implements SessionCustomizer {

    static final String prefix = "sta_";

    @Override
    public void customize(Session session) throws SQLException {
        Collection<ClassDescriptor> descriptors = session.getDescriptors().values();
        for (ClassDescriptor descriptor : descriptors) {
            for (DatabaseTable table : descriptor.getTables()) {
                updateTable(table); 
            }
            for (DatabaseMapping mapping : descriptor.getMappings()) {
                if (mapping instanceof AggregateObjectMapping) {
                    nextAssociation:
                    for (Association association : ((AggregateObjectMapping) mapping).getAggregateToSourceFieldAssociations()) {
                        // Each association pairs an attribute name of the embedded class (the key)
                        // with the column field it maps to (the value); the column is renamed in
                        // place first.
                        DatabaseField field = (DatabaseField) association.getValue();
                        updateField(field);
                        // The embedded class's descriptor is looked up to find the mapping whose
                        // attribute name matches the key ignoring case; if none matches, the old
                        // translation stays with its renamed field.
                        ClassDescriptor referenceDescriptor = session.getDescriptor(((AggregateObjectMapping) mapping).getReferenceClass());
                        for (DatabaseMapping referenceMapping : referenceDescriptor.getMappings()) {
                            // On a match the translation is re-added under the converted attribute
                            // name, which stays lowercase and is not uppercased, e.g. key
                            // createDateTime gives create_Date_Time, then create_date_time, then
                            // crt_dt through renameMap.
                            if (referenceMapping.getAttributeName().equalsIgnoreCase((String)association.getKey())) {
                                ((AggregateObjectMapping) mapping).getAggregateToSourceFields().remove(association.getKey());
                                ((AggregateObjectMapping) mapping).addFieldTranslation(field, addUnderscores(referenceMapping.getAttributeName()));
                                // The entry for the old key is removed before the translation is
                                // added, so a name that converts to itself keeps its entry; stopping
                                // here keeps it from being handled twice.
                                continue nextAssociation;
                            }
                        }
                    }
                } else if (mapping instanceof ObjectReferenceMapping) {
                    // Only the foreign key columns held by this mapping are renamed here.
                    for (DatabaseField field : ((ObjectReferenceMapping) mapping).getForeignKeyFields()) {
                        updateField(field);
                    }
                } else if (mapping instanceof DirectMapMapping) {
                    // Both the key columns of the map's own table and the source key columns are
                    // renamed.
                    for (DatabaseField field : ((DirectMapMapping) mapping).getReferenceKeyFields()) {
                        updateField(field);
                    }
                    for (DatabaseField field  : ((DirectMapMapping) mapping).getSourceKeyFields()) {
                        updateField(field);
                    }
                } else {
                    DatabaseField field = mapping.getField();
                    // Multi-column mappings expose their columns through getFields and
                    // single-column ones through getField. A name already converted has no
                    // lower-to-upper transitions, so running it through again only lowercases it
                    // and repeats the renameMap lookup.
                    if (mapping.getFields() != null) {
                        for (DatabaseField mappingField : mapping.getFields()) {
                            updateField(mappingField);
                        }
                    } 
                    if (field != null) {
                        updateField(field);
                    }
                }
            }
        }
    }


    /**
     * Static and shared by every customizer: upper picks uppercase over lowercase names, and
     * useDelimiter decides whether EclipseLink quotes them; the defaults give unquoted uppercase
     * names.
     */
    static boolean upper =  true;
    static boolean useDelimiter =  false;

    /**
     * Renames a column in place, then applies the not-null rules to the converted name.
     */
    private static void updateField(DatabaseField field) {
        if (upper) {
            field.setName(addUnderscores(field.getName()).toUpperCase());
        } else {
            field.setName(addUnderscores(field.getName()).toLowerCase());
        }
        if (useDelimiter) {
            field.setUseDelimiters(true);
        } else {
            field.setUseDelimiters(false);
        }
        // These checks run on the converted name, e.g. createDateTime becomes CRT_DT and is made
        // not nullable.
        if (field.getName().equalsIgnoreCase("CRT_DT")) {
            field.setNullable(false);
        } else if (field.getName().equalsIgnoreCase("DB_VERSION")) {
            field.setNullable(false);
        } else if (field.getName().equalsIgnoreCase("ID")) {
            field.setNullable(false);
        } else if (field.getName().equalsIgnoreCase("NAME")) {
            // NAME is made not nullable in every table except STA_MET_NODE.
            if (!field.getTable().getName().equalsIgnoreCase("STA_MET_NODE"))
                field.setNullable(false);
        } else if (field.getName().endsWith("DB_ID") &&
                    !(field.getTable().getName().equalsIgnoreCase("STA_MET_NODE") && !field.getName().equalsIgnoreCase("MET_DB_ID")) && 
                    !field.getTable().getName().equalsIgnoreCase("STA_APP") &&
                    !(field.getTable().getName().equalsIgnoreCase("STA_MET_CONFIGURATION") && field.getName().equalsIgnoreCase("PARENT_DB_ID"))) {
            // A name ending in DB_ID is made not nullable except in three cases: any such column
            // of STA_APP, one of STA_MET_NODE other than MET_DB_ID, and PARENT_DB_ID of
            // STA_MET_CONFIGURATION. endsWith is case-sensitive, so this rule matches only when
            // upper is true.
            field.setNullable(false);
        }
    }
    
    /**
     * Converts a table name the same way as updateField but has no nullability rules, e.g.
     * STA_DEL_BUILDER has no lowercase letters, lowers to sta_del_builder, maps to sta_dlv_builder
     * and becomes STA_DLV_BUILDER.
     */
    private static void updateTable(DatabaseTable table) {
        if (upper) {
            table.setName(addUnderscores(table.getName()).toUpperCase());
        } else {
            table.setName(addUnderscores(table.getName()).toLowerCase());
        }
        if (useDelimiter) {
            table.setUseDelimiters(true);
        } else {
            table.setUseDelimiters(false);
        }
    }

    /**
     * Names that replace the plain snake case form of a converted name.
     */
    static Map<String, String> renameMap = new HashMap<>();
    static {
        // Keys must equal the lowercased output of the split, since the lookup is exact; values
        // are lowercase and callers uppercase them when upper is set. Several keys share a value,
        // e.g. resource_name and process_name both become name.
        renameMap.put("resource_name",                     "name");
        renameMap.put("resource_id",                     "id");
        renameMap.put("default_profil_db_id",            "prof_db_id");
        renameMap.put("application_db_id",               "app_db_id");
        renameMap.put("deployment_db_id",                "env_db_id");
        renameMap.put("runtime_db_id",                   "rt_db_id");
        renameMap.put("version_db_id",                   "ver_db_id");
        renameMap.put("attribute_db_id",                 "attr_db_id");
        renameMap.put("source_db_id",                    "src_db_id");
        renameMap.put("repository_db_id",                "rep_db_id");
        renameMap.put("project_db_id",                   "proj_db_id");
        renameMap.put("package__db_id",                  "pck_db_id");
        renameMap.put("process_name",                    "name");
        renameMap.put("process_id",                    "id");
        renameMap.put("delivery_id",                     "id");
        renameMap.put("deliv_id",                        "id");
        renameMap.put("package_id",                      "id");
        renameMap.put("profile_db_id",                   "prof_db_id");
        renameMap.put("value_conf_db_id",                "val_conf_db_id");
        renameMap.put("update_date_time",                "upd_dt");
        renameMap.put("update_user",                     "upd_usr");
        renameMap.put("create_date_time",                "crt_dt");
        renameMap.put("create_user",                     "crt_usr");
        renameMap.put("process_db_id",                   "proc_db_id");
        renameMap.put("index",                           "idx");
        renameMap.put("schema",                          "table_schema");
        renameMap.put("prefix",                          "table_prefix");
        renameMap.put("driver",                          "jdbc_driver_class");
        renameMap.put("url",                             "jdbc_url");
        renameMap.put("user",                            "login_user");
        renameMap.put("password",                        "login_password");
        renameMap.put("current",                         "current_version");
        renameMap.put("access",                        "access_type");
        renameMap.put("deliv_compression",               "data_compression_type");
        renameMap.put("data_compression",                "data_compressed");
        renameMap.put("auto_connect_runtimes",           "auto_connect_rt");
        renameMap.put("sesreport_retrieve_repo",         "sess_search_src_rep");
        renameMap.put("hide_sessions_actions",           "hide_session_action");
        renameMap.put("refresh_tree_status",             "auto_validate_dlv_project");
        renameMap.put("session_refresh_frequency",       "sess_auto_refresh_frequency");
        renameMap.put("httpsession_timeout",             "http_session_timeout");
        renameMap.put("auto_connect_runtime_pollint",    "auto_connect_rt_pollint");
        renameMap.put("session_refresh_by_default",      "sess_auto_refresh_by_default");
        renameMap.put("auto_analyze_runtimes",           "auto_analyze_rt");
        renameMap.put("open_vers_dial_oncreate",         "open_vers_dial_oncreate");
        renameMap.put("duplicate_origin",                "origin_id");

        // Table names, keyed by their lowercased form.
        renameMap.put("sta_app_rdbms",                   "sta_app_log_db");
        renameMap.put("sta_del_builder",                 "sta_dlv_builder");
        renameMap.put("sta_del_builder_env",             "sta_dlv_builder_env");
        renameMap.put("sta_del_build",                   "sta_dlv_build");
        renameMap.put("sta_del_build_attr",              "sta_dlv_build_attr");
        renameMap.put("sta_del_build_src",               "sta_dlv_build_src");
        renameMap.put("sta_del_environment",             "sta_dlv_environment");
        renameMap.put("sta_del_environment_conf",        "sta_dlv_environment_conf");
        renameMap.put("sta_del_environment_rt",          "sta_dlv_environment_rt");
        renameMap.put("sta_del_project",                 "sta_dlv_project");
        renameMap.put("sta_del_project_env",             "sta_dlv_project_env");
        renameMap.put("sta_del_version",                 "sta_dlv_version");
        renameMap.put("sta_del_version_src",             "sta_dlv_version_src");

        renameMap.put("app_ciphering_key_db_id",         "app_ciphering_key");

    }

    /**
     * Dots become underscores, and an underscore goes before each uppercase letter that sits
     * between two lowercase ones. The result is lowercased and replaced by its renameMap entry if
     * one exists.
     */
    private static String addUnderscores(String name) {
        StringBuffer buf = new StringBuffer(name.replace('.', '_'));
        // The bound is re-read on each pass as the buffer grows. The first and last characters are
        // never tested, since each test needs a neighbour on both sides, and runs of capitals are
        // not split, so URLValue gives urlvalue.
        for (int i = 1; i < buf.length() - 1; i++) {
            if (Character.isLowerCase(buf.charAt(i - 1)) &&
                    Character.isUpperCase(buf.charAt(i)) &&
                    Character.isLowerCase(buf.charAt(i + 1))) {
                // The post-increment moves i onto the shifted uppercase letter, so the loop's own
                // increment goes on past it, e.g. defaultProfilDbId becomes default_Profil_Db_Id,
                // then default_profil_db_id, then prof_db_id.
                buf.insert(i++, '_');
            }
        }

        String lowered=buf.toString().toLowerCase();

        String mapped=renameMap.get(lowered);
        if (mapped!=null) {
            return mapped;
        }

        return lowered;
    }
}
