/*
 * Activates an Eclipse/OSGi plugin that routes logging through a log4j2 configuration file and
 * prepares the JPA store behind the analytics data. On start, logging is configured first and
 * loadDatasource runs next. loadDatasource probes JNDI data sources, builds an EclipseLink
 * EntityManagerFactory by trying several persistence-unit names, and seeds an empty database with
 * a default application graph. It then makes sure a default ciphering key exists and runs three
 * repair passes over navigator folders and deployment ordering. The instance flags make
 * initialization run once and let seeding request a single later log migration through
 * convertLogs. The image and migration helpers need the EntityManagerProvider to be initialized
 * first.
 */
package com.zenriza.analytics.datasource;

import com.stambia.app.execution.jpa.logs.Application;
import com.stambia.app.execution.jpa.logs.LogsModelPackage;
import com.stambia.app.execution.jpa.logs.Preferences;
import com.stambia.app.execution.jpa.logs.Profile;
import com.stambia.app.execution.jpa.logs.Statistic;
import com.stambia.app.execution.migration.OldLogsMigration;
import com.stambia.app.model.base.Access;
import com.stambia.app.model.base.Identifiable;
import com.stambia.app.navigator.Navigator;
import com.stambia.app.navigator.NavigatorFolder;
import com.stambia.app.navigator.NavigatorModelPackage;
import com.stambia.app.navigator.NavigatorResourceItem;
import com.stambia.app.repository.jpa.md.Conf;
import com.stambia.app.repository.jpa.md.MdModelPackage;
import com.stambia.app.repository.jpa.md.Metadatas;
import com.stambia.app.repository.jpa.md.Node;
import com.stambia.app.repository.jpa.md.NodeImage;
import com.stambia.app.repository.jpa.repo.Builder;
import com.stambia.app.repository.jpa.repo.DeliveryProject;
import com.stambia.app.repository.jpa.repo.Deployment;
import com.stambia.app.repository.jpa.repo.DeploymentConf;
import com.stambia.app.repository.jpa.repo.Key;
import com.stambia.app.repository.jpa.repo.RepoModelPackage;
import com.stambia.app.repository.jpa.repo.Repository;
import com.stambia.app.repository.jpa.repo.RepositoryDeployment;
import com.stambia.app.session.criteria.CriteriaModelPackage;
import com.stambia.ui.resource.ResourcePluginStambia;

import jakarta.persistence.EntityManager;
import jakarta.persistence.NoResultException;
import jakarta.persistence.PersistenceException;
import jakarta.persistence.Query;
import jakarta.xml.bind.DatatypeConverter;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.texo.component.ComponentProvider;
import org.eclipse.emf.texo.json.JSONEMFConverter;
import org.eclipse.emf.texo.json.JSONModelConverter;
import org.eclipse.emf.texo.server.store.EntityManagerProvider;
import org.eclipse.persistence.jpa.PersistenceProvider;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

public class Activator extends AbstractUIPlugin {

    public static final String ANALYTICS_DEFAULT_JTA_STORE = "AnalyticsDefaultJTAStore";
    public static final String DATA_STORE_NAME = "dataStoreName";
    /**
     * Each name becomes one Statistic row when a database is first seeded, labelled with the
     * message key "label_" plus the name, for example "label_SQL_NB_ROWS".
     */
    private static String[] defaultStatNames = { "SQL_NB_ROWS", "SQL_STAT_INSERT", "SQL_STAT_UPDATE", "SQL_STAT_DELETE",
            "SQL_STAT_ERROR", "XML_NB_ELEMENTS", "XML_NB_ATTRIBUTES", "WSDL_NB_DONE", "WSDL_NB_ERROR", "OUT_FILE_SIZE",
            "OUT_NB_FILES", "SQL_STAT_MERGE" };
    public static final String PLUGIN_ID = "com.zenriza.analytics.datasource";

    /**
     * Set in start and cleared in stop, so getDefault returns null before activation and after
     * deactivation.
     */
    private static Activator plugin;
    /**
     * Becomes true only after the configuration update succeeds, so a call that failed with an
     * IOException is attempted again on the next call.
     */
    private boolean isPaxLoggingSetUp = false;
    /**
     * Set after the first initialization attempt whether it succeeded or failed, so loadDatasource
     * never retries and afterwards only reports the stored result.
     */
    private boolean dataStoreInitialized = false;
    /**
     * Raised only when this run seeded a new database; convertLogs reads it and clears it.
     */
    private boolean migrateLogs = false;
    /**
     * True means initialization failed; it is the value returned by loadDatasource.
     */
    private boolean dataSourceError = false;
    /**
     * Holds the exception from the failed lookup or setup so callers can report why the store is
     * unavailable.
     */
    private Exception dataSourceException;
    private Logger logger = LogManager.getLogger(getClass());
    private LogManager logManager;

    @Override
    public void start(BundleContext context) throws Exception {
        // Logging is set up before loadDatasource so the debug messages written during datasource
        // setup go through the configured log4j2 file.
        super.start(context);
        plugin = this;
        setUpPaxLogging(context);
        loadDatasource();
    }

    /**
     * Points the logging service at an editable log4j2 file by updating the ConfigurationAdmin
     * configuration with PID "org.ops4j.pax.logging". An IOException is logged as a warning and
     * not rethrown.
     */
    public void setUpPaxLogging(BundleContext context) {
        if (!this.isPaxLoggingSetUp) {
            // The log directory is published as a system property before the configuration is
            // pushed, so it is in place by the time the new configuration is loaded.
            System.setProperty("log-directory",
                    ResourcePluginStambia.getDefault().getStambiaLogDirectoryIPath().toString());

            try {
                File log4jConfigurationFile = this.getLog4jConfigurationFile();
                Map<String, String> map = Map.of("org.ops4j.pax.logging.log4j2.config.file",
                        log4jConfigurationFile.getCanonicalPath());

                ServiceReference<ConfigurationAdmin> reference = context.getServiceReference(ConfigurationAdmin.class);
                ConfigurationAdmin configurationAdmin = context.getService(reference);

                Configuration config = configurationAdmin.getConfiguration("org.ops4j.pax.logging",
                        null);
                // FrameworkUtil.asDictionary wraps the one-entry map into the Dictionary that
                // Configuration.update expects; the single key carries the canonical path of the
                // file.
                config.update(FrameworkUtil.asDictionary(map));
                this.logger.info("Log4j2 configuration file {} successfully loaded", log4jConfigurationFile);
                this.isPaxLoggingSetUp = true;
            } catch (IOException e) {
                this.logger.warn("unexpected", e);
            }
        }
    }

    /**
     * Returns configuration/log4j2.xml under the web-app home. If that file is missing, the copy
     * bundled at log4j2/log4j2.xml is copied there first, so an existing file, including any local
     * edits, is never overwritten.
     */
    private File getLog4jConfigurationFile() throws IOException {
        File configurationDirectory = new File(ResourcePluginStambia.getDefault().getStambiaWebAppHome().toFile(), "configuration");
        File configurationFile = new File(configurationDirectory, "log4j2.xml");

        if (!configurationFile.exists()) {
            URL originalConfigurationURL = FileLocator.find(getBundle(), new Path("log4j2/log4j2.xml"), null);
            File originalConfigurationFile = new File(FileLocator.toFileURL(originalConfigurationURL).getPath());

            // mkdirs creates any missing parent directories; Files.copy would fail if the target
            // directory did not exist.
            if (!configurationDirectory.exists()) {
                configurationDirectory.mkdirs();
            }

            Files.copy(originalConfigurationFile.toPath(), configurationFile.toPath());
        }

        return configurationFile;
    }

    public Exception getDataSourceException() {
        return this.dataSourceException;
    }

    /**
     * Succeeds only if a JNDI data source can be found and a connection opened and closed. Four
     * names are tried in order: the analytics web-app name, the analytics global name, then the
     * same two for the general datasource. Only the final failure is thrown.
     */
    public synchronized void checkDatasource() throws Exception {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Analytics datasource check");
        }

        DataSource ds = null;
        try {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Analytics datasource check context");
            }
            Context initCtx = new InitialContext();
            try {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Analytics datasource check lookup 001");
                }
                ds = (DataSource) initCtx.lookup("java:comp/env/jdbc/xdi-analytics-datasource-tomcat");
            } catch (NamingException ne) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Analytics datasource check lookup 002", ne);
                }
                // Used only when the env-scoped name is unbound. A connection failure on a found
                // source skips straight to the second pair of names.
                ds = (DataSource) initCtx.lookup("jdbc/xdi-analytics-datasource");
            }
            // Opening and closing a connection proves the source is reachable, not just bound.
            ds.getConnection().close();
        } catch (Exception e) {
            try {
                Context initCtx = new InitialContext();
                try {
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug("Analytics datasource check lookup 003");
                    }
                    ds = (DataSource) initCtx.lookup("java:comp/env/jdbc/sta_datasource_tomcat");
                } catch (NamingException ne) {
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug("Analytics datasource check lookup 004");
                    }
                    ds = (DataSource) initCtx.lookup("jdbc/sta_datasource");
                }
                ds.getConnection().close();
            } catch (Exception ee) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Analytics datasource check failed 001", ee);
                }
                // The exception from the second pair is rethrown, so the first pair's failure is
                // only visible in debug logging.
                throw ee;
            }
        }
    }

    /**
     * Returns true on failure and false on success. After the first call it returns the stored
     * result without doing any work. With the dev property set, the JNDI check is skipped and
     * direct JDBC properties are used. Otherwise a failed checkDatasource records the error and
     * returns before any JPA setup.
     */
    public synchronized boolean loadDatasource() {
        if (this.dataStoreInitialized) {
            return this.dataSourceError;
        }

        Map<String, Object> prop;

        //-Dstambia.analytics.dev.datasource.usedefault=true
        String initProp = System.getProperty("stambia.analytics.dev.datasource.usedefault"); // $NON-NLS-1$
        if (initProp != null && initProp.equals("true")) {
            prop = initDefaultDatasource();
        } else {

            try {
                // On vérifie si on arrive à retrouver une datasource quelque soit son type
                checkDatasource();
            } catch (Exception e) {
                this.dataSourceException = e;
                this.dataStoreInitialized = true;
                this.dataSourceError = true;
                return this.dataSourceError; // Dans ce cas là on n'arrive pas à trouver une datasource
            }
            prop = initDatasource();
        }

        // Enregistrement des converter marshall
        ComponentProvider.getInstance().register(JSONEMFConverter.class, StambiaJSONEMFConverter.class);
        ComponentProvider.getInstance().register(JSONModelConverter.class, StambiaJSONModelConverter.class);

        // On utilise le classloader du plugin
        ClassLoader classLoader = this.getClass().getClassLoader();
        // EclipseLink resolves entity and customizer classes through this bundle's class loader
        // instead of the thread's context loader.
        prop.put("eclipselink.classloader", classLoader);

        // add customization
        prop.put("eclipselink.session.customizer",
                CamelCaseToSnakeCaseSessionCustomizer.class.getName());

        Date dte = new Date();

        List<Status> childStatuses = new ArrayList<Status>();
        try {
            // The store name is taken out of the map because it is the persistence-unit name, not
            // a persistence property. For example, "sta_datasource" is passed as the unit while
            // the map keeps only the EclipseLink settings.
            String dataStoreName = (String) prop.get(DATA_STORE_NAME);
            prop.remove(DATA_STORE_NAME);

            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Analytics datasource initialization (001)");
            }

            try {
                try {
                    // Factory creation falls through four unit names on PersistenceException.
                    // First the given name is tried, then that name plus "_tomcat" (for example
                    // "sta_datasource_tomcat"), then "xdi-analytics-datasource", then
                    // "xdi-analytics-datasource-tomcat". The last attempt is not caught here and
                    // reaches the outer handler.
                    EntityManagerProvider.getInstance().setEntityManagerFactory(
                            new PersistenceProvider().createEntityManagerFactory(dataStoreName, prop));
                    EntityManagerProvider.getInstance().setPersistenceUnitName(dataStoreName);
                    EntityManagerProvider.getInstance().initialize();
                } catch (PersistenceException e) {
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug("Analytics datasource initialization (002)", e);
                    }

                    childStatuses.add(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage()));
                    for (StackTraceElement element : e.getStackTrace()) {
                        Status status = new Status(IStatus.ERROR, PLUGIN_ID, element.toString());
                        childStatuses.add(status);
                    }

                dataStoreName += "_tomcat";
                try {
                EntityManagerProvider.getInstance().setEntityManagerFactory(
                        new PersistenceProvider().createEntityManagerFactory(dataStoreName, prop));
                EntityManagerProvider.getInstance().setPersistenceUnitName(dataStoreName);
                EntityManagerProvider.getInstance().initialize();
                } catch (PersistenceException ee) {
                    dataStoreName = "xdi-analytics-datasource";
                    try {
                    EntityManagerProvider.getInstance().setEntityManagerFactory(
                            new PersistenceProvider().createEntityManagerFactory(dataStoreName, prop));
                    EntityManagerProvider.getInstance().setPersistenceUnitName(dataStoreName);
                    EntityManagerProvider.getInstance().initialize();
                    } catch (PersistenceException eee) {
                        dataStoreName = "xdi-analytics-datasource-tomcat";
                        EntityManagerProvider.getInstance()
                            .setEntityManagerFactory(new PersistenceProvider().createEntityManagerFactory(dataStoreName, prop));
                        EntityManagerProvider.getInstance().setPersistenceUnitName(dataStoreName);
                        EntityManagerProvider.getInstance().initialize();
                    }
                }
                }
                // The model packages are initialized only after the provider has a working
                // factory; an exception here is handled like a factory failure.
                LogsModelPackage.initialize();
                CriteriaModelPackage.initialize();
                RepoModelPackage.initialize();
                MdModelPackage.initialize();
                NavigatorModelPackage.initialize();

            } catch (Exception e) {
                childStatuses.add(new Status(IStatus.ERROR, PLUGIN_ID, e.getMessage()));
                for (StackTraceElement element : e.getStackTrace()) {
                    Status status = new Status(IStatus.ERROR, PLUGIN_ID, element.toString());
                    childStatuses.add(status);
                }
                // The rethrown exception ends in the outermost handler, which marks the store as
                // initialized with an error.
                throw e;
            }

            EntityManager mgr = createEntityManager();

            mgr.getTransaction().begin();

            // Only existence matters, so the query fetches at most one row. An empty result means
            // a new database, and the whole default graph is seeded inside the one open
            // transaction.
            Query q = mgr.createQuery("select apps from application apps");
            q.setMaxResults(1);
            q.setFirstResult(0);
            @SuppressWarnings("rawtypes")
            List l = q.getResultList();
            Application root = null;
            Profile defaultProfil = null;
            if (l.isEmpty()) {
                try {
                    // Création de l'objet application avec une version
                    root = LogsModelPackage.INSTANCE.getModelFactory().createApplication();
                    root.setCreateDateTime(dte);
                    root.setVersion("1");
                    mgr.persist(root);

                    // Création d'un profil par default
                    defaultProfil = LogsModelPackage.INSTANCE.getModelFactory().createProfile();
                    defaultProfil.setCreateDateTime(dte);
                    defaultProfil.setResourceName("Default");
                    defaultProfil.setIncludeAllRdbms(true);
                    defaultProfil.setIncludeAllRuntimes(true);
                    defaultProfil.setResourceId(EcoreUtil.generateUUID());

                    root.getProfiles().add(defaultProfil);
                    defaultProfil.setApplication(root);
                    mgr.persist(defaultProfil);

                    // Création préférence par defaut
                    Preferences prefs = LogsModelPackage.INSTANCE.getModelFactory().createPreferences();
                    // The object is persisted before its fields are set. That works because it
                    // stays managed until the commit, which flushes the later changes.
                    mgr.persist(prefs);
                    prefs.setCreateDateTime(dte);
                    prefs.setApplication(root);
                    root.setPreferences(prefs);

                    // Création de statistique par default
                    for (String name : defaultStatNames) {
                        Statistic stat = LogsModelPackage.INSTANCE.getModelFactory().createStatistic();
                        mgr.persist(stat);
                        stat.setCreateDateTime(dte);
                        stat.setApplication(root);
                        stat.setLabel(Messages.getLabel("label_" + name));
                        stat.setName(name);
                        root.getStatistic().add(stat);
                    }

                    // Création Metadatas
                    Metadatas mds = MdModelPackage.INSTANCE.getModelFactory().createMetadatas();
                    mgr.persist(mds);
                    mds.setCreateDateTime(dte);
                    mds.setResourceName("default");
                    mds.setResourceId(EcoreUtil.generateUUID());
                    mds.setApplication(root);
                    root.getMetadata().add(mds);

                    // Création Repository
                    Repository repo = RepoModelPackage.INSTANCE.getModelFactory().createRepository();
                    mgr.persist(repo);
                    repo.setCreateDateTime(dte);
                    repo.setApplication(root);
                    repo.setResourceName("default");
                    repo.setResourceId(EcoreUtil.generateUUID());
                    root.getRepository().add(repo);

                    // Adds the default navigator and its public root folder. That folder's name is
                    // the one excluded later by fixNavPrivateFolder.
                    initNavigator(mgr, root);

                    // Only a freshly seeded database asks for the one-time migration of old logs
                    // through convertLogs.
                    this.migrateLogs = true;

                    //-Dstambia.analytics.dev.repo.autocreate=true
                    String repoAutoCreate = System.getProperty("stambia.analytics.dev.repo.autocreate"); //$NON-NLS-1$
                    // Dev-only sample content: one conf and one deployment linked through a
                    // DeploymentConf, and a delivery project with one package, tied to the seeded
                    // repository.
                    if (repoAutoCreate != null && repoAutoCreate.equals("true")) {
                        // Création Conf
                        Conf conf = MdModelPackage.INSTANCE.getModelFactory().createConf();
                        mgr.persist(conf);
                        conf.setCreateDateTime(dte);
                        conf.setResourceName("dev");
                        conf.setResourceId(EcoreUtil.generateUUID());
                        conf.setApplication(root);

                        // Création Deployment
                        Deployment deploy = RepoModelPackage.INSTANCE.getModelFactory().createDeployment();
                        mgr.persist(deploy);
                        deploy.setCreateDateTime(dte);
                        deploy.setResourceName("dev");
                        deploy.setResourceId(EcoreUtil.generateUUID());
                        deploy.setApplication(root);

                        // Relier Deployment à une Conf
                        DeploymentConf dc = RepoModelPackage.INSTANCE.getModelFactory().createDeploymentConf();
                        mgr.persist(dc);
                        dc.setDeployment(deploy);
                        dc.setConf(conf);
                        deploy.getConfiguration().add(dc);

                        // Création projet delivery
                        DeliveryProject project = RepoModelPackage.INSTANCE.getModelFactory().createDeliveryProject();
                        mgr.persist(project);
                        project.setCreateDateTime(dte);
                        project.setResourceId(EcoreUtil.generateUUID());
                        project.setResourceName("project1");

                        // Relier Deployment à un project delivery
                        RepositoryDeployment repodep = RepoModelPackage.INSTANCE.getModelFactory()
                                .createRepositoryDeployment();
                        mgr.persist(repodep);
                        repodep.setProject(project);
                        repodep.setDeployment(deploy);
                        project.getDeployments().add(repodep);

                        // Création package
                        Builder builder = RepoModelPackage.INSTANCE.getModelFactory().createBuilder();
                        builder.setCreateDateTime(dte);
                        mgr.persist(builder);
                        builder.setResourceName("package1");
                        builder.setResourceId(EcoreUtil.generateUUID());
                        builder.setProject(project);
                        project.getBuilders().add(builder);

                        project.setRepository(repo);
                    }

                    mgr.persist(root);
                } catch (Exception ex) {
                    // A seeding failure is only logged. The transaction below is still committed
                    // with whatever was persisted before the failure, and initialization
                    // continues.
                    getLog().log(
                            new Status(IStatus.ERROR, PLUGIN_ID, "Failed to initialize database content", ex));
                }
            } else {
                root = (Application) l.get(0);
            }

            // This commit covers both cases: the seeded graph, or the existing application read
            // back from the database.
            mgr.getTransaction().commit();

            if (root != null) {
                // defaultProfil is non-null only when seeding got at least as far as creating the
                // profile. The application and the profile are then read back through a new
                // EntityManager, the profile from the first log_profile row, which on a freshly
                // seeded database is the "Default" profile. get(0) throws if no profile row exists.
                if (defaultProfil != null) {

                    // Utilise une nouvelle instance d'EntityManager
                    mgr.close();
                    mgr = createEntityManager();
                    mgr.getTransaction().begin();

                    // The freshly committed rows are read through the new manager rather than
                    // reused from the first manager's persistence context.
                    q = mgr.createQuery("select apps from application apps");
                    q.setMaxResults(1);
                    q.setFirstResult(0);
                    root = (Application) q.getResultList().get(0);

                    q = mgr.createQuery("select prof from log_profile prof");
                    q.setMaxResults(1);
                    q.setFirstResult(0);

                    @SuppressWarnings("rawtypes")
                    List listProfiles = q.getResultList();
                    defaultProfil = (Profile) listProfiles.get(0);
                    // Récupération du profil créé par défaut
                    root.setDefaultProfil(defaultProfil);
                    mgr.getTransaction().commit();
                }
            }

            // This also runs when the database already existed, so older databases without a key
            // get one. getSingleResult throws NoResultException when no default key exists; that
            // case is treated as null and a key is created.
            if (root.getAppCipheringKey() == null) {
                Key defaultAppKey = null;

                try {
                    defaultAppKey = (Key) mgr
                        .createQuery("select ciphKey from key ciphKey where ciphKey.isDefaultKey = true")
                        .getSingleResult();
                } catch (NoResultException e) {
                    // Nothing to do
                }
                mgr.getTransaction().begin();
                // The application is fetched by id in the current manager so that the key relation
                // set below is tracked and flushed by it.
                root = mgr.find(Application.class, root.getDb_Id());
                if (defaultAppKey == null) {
                    defaultAppKey = initAppDefaultKey(mgr, root);
                }
                // The key is committed in its own transaction before it is assigned to the
                // application in a second transaction.
                mgr.getTransaction().commit();
                mgr.getTransaction().begin();
                root.setAppCipheringKey(defaultAppKey);
                mgr.getTransaction().commit();
            }

            mgr.close();

            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Analytics datasource successfully initialized");
            }

            // Set only on success here. Every failure path above sets it in the catch block with
            // the error flag.
            this.dataStoreInitialized = true;
        } catch (Exception e) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Analytics datasource could not be initialized", e);
            }

            this.dataSourceException = e;
            this.dataStoreInitialized = true;
            this.dataSourceError = true;
            return this.dataSourceError;
        }

        // The three repair passes run only after a successful first initialization. Each one opens
        // its own manager and transaction, and each only logs failures, so none of them can change
        // the returned result.
        fixNavPrivateFolder();

        fixNavFolderAndCriteria();

        fixRepositoryDeploymentDisplayOrder();

        return this.dataSourceError;
    }

    /**
     * Creates and persists a key flagged as the default and adds it to the application's key
     * collection. The application is merged but not committed here; the caller's transaction
     * commits it.
     */
    private Key initAppDefaultKey(EntityManager mgr, Application root) {
        Key key = RepoModelPackage.INSTANCE.getModelFactory().createKey();
        mgr.persist(key);
        key.setIsDefaultKey(true);
        key.setDescription("xDI Default Key");
        key.setResourceName("xDI Default Key");
        key.setResourceId(EcoreUtil.generateUUID());
        key.setCreateDateTime(new Date());
        key.setApplication(root);
        root.getKey().add(key);
        mgr.merge(root);
        return key;
    }
    /**
     * Creates the navigator and its single public root folder, named "NAVIGATOR_PUBLIC_FOLDER".
     * Both are persisted in the caller's transaction, and nothing is committed here.
     */
    public void initNavigator(EntityManager mgr, Application app) {
        Navigator navigator = NavigatorModelPackage.INSTANCE.getModelFactory().createNavigator();
        mgr.persist(navigator);
        navigator.setCreateDateTime(new Date());
        navigator.setApplication(app);
        navigator.setResourceId(EcoreUtil.generateUUID());
        navigator.setResourceName("default");
        app.getNavigator().add(navigator);

        NavigatorFolder publicFolder = NavigatorModelPackage.INSTANCE.getModelFactory().createNavigatorFolder();
        mgr.persist(publicFolder);
        publicFolder.setCreateDateTime(new Date());
        publicFolder.setResourceName("NAVIGATOR_PUBLIC_FOLDER");
        publicFolder.setResourceId(EcoreUtil.generateUUID());
        publicFolder.setAccess(Access.PUBLIC);
        publicFolder.setNavigator(navigator);
        navigator.getFolders().add(publicFolder);
    }

    /**
     * Follows parent links recursively and returns the top folder, or the folder itself when it
     * has no parent. For a chain where C is under B and B is under A, the call on C returns A.
     */
    public NavigatorFolder highestParentFolder(NavigatorFolder folder) {
        NavigatorFolder parent = folder.getParent();
        if (parent != null) {
            parent = highestParentFolder(parent);
        }
        return parent == null ? folder : parent;
    }

    // old private folders users don't have a Access
    public void fixNavPrivateFolder() {
        // Marks top-level folders other than the public root as PRIVATE when they match the access
        // condition in the query. Everything is done in one transaction, which is committed only
        // if all merges succeed.
        EntityManager mgr = createEntityManager();
        mgr.getTransaction().begin();

        try {
            String publicFolderName = "NAVIGATOR_PUBLIC_FOLDER";
            String query = "Select folder from navigator_NavigatorFolder folder " +
                  "where (folder.access IS NULL OR LENGTH(TRIM (folder.access)) != 0)  AND folder.parent IS NULL " +
                  "AND folder.resourceName != :publicFolderName";

            List<NavigatorFolder> folders = mgr.createQuery(query).setParameter("publicFolderName", publicFolderName).getResultList();
            for (NavigatorFolder folder : folders) {
                folder.setAccess(Access.PRIVATE);
                mgr.merge(folder);
            }
            mgr.getTransaction().commit();
        } catch (Exception e) {
            this.logger.warn("unexpected", e);
        } finally {
            mgr.close();
        }
    }


    // attaches folders without access to the private root folder of their creator,
    // and resources to a root folder of their creator
    public void fixNavFolderAndCriteria() {
        // Loads every folder and every resource item. Private folders are collected as candidate
        // owners, whether or not they are roots. A folder with null access whose top ancestor is
        // not PUBLIC is reparented under a private folder with the same creator. When several such
        // folders exist, each match overwrites the parent, so the last one in list order wins.
        EntityManager mgr = createEntityManager();
        mgr.getTransaction().begin();
        try {
            List<NavigatorFolder> listData = mgr.createQuery("Select data from navigator_NavigatorFolder data").getResultList();
            List<NavigatorResourceItem> listResources = mgr.createQuery("Select data from navigator_NavigatorResourceItem data").getResultList();
            List<NavigatorFolder> listRoot = new ArrayList<>();
            if (!listData.isEmpty()) {
                for (NavigatorFolder data : listData) {
                    if ((data.getAccess() != null) && (data.getAccess().toString().equals("PRIVATE"))) {
                        listRoot.add(data);
                    }
                }
                if (!listRoot.isEmpty()) {
                    for(int i = 0; i < listData.size(); i++) {
                        NavigatorFolder parent = listData.get(i).getParent() != null ? highestParentFolder(listData.get(i).getParent()) : listData.get(i);
                        if (!parent.getAccess().toString().equals("PUBLIC")) {
                            for (int j = 0; j < listRoot.size(); j++) {
                                if ((listData.get(i).getAccess() == null) && (listRoot.get(j).getCreateUser().equals(listData.get(i).getCreateUser()))) {
                                    listData.get(i).setParent(listRoot.get(j));
                                    mgr.merge(listData.get(i));
                                }
                            }
                        }
                    }
                }
                if (!listResources.isEmpty()) {
                    // A resource moves to a root folder of its creator only when its top ancestor
                    // has a non-public access value and its current parent was created by someone
                    // else. The target root must also differ from the current parent, and the last
                    // matching root in list order wins.
                    for (NavigatorResourceItem navResource : listResources) {
                        NavigatorFolder parent = highestParentFolder(navResource.getParent());
                        if (parent.getParent() == null) {
                            for (int i = 0; i < listData.size(); i++) {
                                if ((parent.getAccess() != null) && (!parent.getAccess().toString().equals("PUBLIC"))) {
                                    if (navResource.getCreateUser().equals(listData.get(i).getCreateUser()) && !navResource.getCreateUser().equals(navResource.getParent().getCreateUser())
                                        && navResource.getParent().getDb_Id() != listData.get(i).getDb_Id() && listData.get(i).getParent() == null) {
                                        navResource.setParent(listData.get(i));
                                        mgr.merge(navResource);
                                    }
                                }
                            }
                        }
                    }
                }
                // The commit happens only when at least one folder exists; otherwise the open
                // transaction is simply closed in the finally block.
                mgr.getTransaction().commit();
            }
        } catch (Exception e) {
            this.logger.warn("unexpected", e);
        } finally {
            mgr.close();
        }
    }

    // Assigns displayOrder per project according to record id
    public void fixRepositoryDeploymentDisplayOrder() {
        // Groups deployments by project id and numbers each group from 0 in ascending record id.
        // For example, a project with deployments 12, 5 and 9 gets 5→0, 9→1 and 12→2, whatever
        // order they had before.
        EntityManager mgr = createEntityManager();
        mgr.getTransaction().begin();
        try {
            List<RepositoryDeployment> listData = mgr.createQuery("Select data from repo_RepositoryDeployment data").getResultList();
            if (!listData.isEmpty()) {
                Map<Long, List<RepositoryDeployment>> byProject = new HashMap<>();

                for (RepositoryDeployment data : listData) {
                    Long projId = data.getProject().getDb_Id();
                    byProject
                            .computeIfAbsent(projId, k -> new ArrayList<>())
                            .add(data);
                }
                for (List<RepositoryDeployment> group : byProject.values()) {
                    group.sort(Comparator.comparingLong(Identifiable::getDb_Id));
                    int ord = 0;
                    for (RepositoryDeployment data : group) {
                        data.setDisplayOrder(ord++);
                        mgr.merge(data);
                    }
                }
                mgr.getTransaction().commit();
            }
        } catch (Exception e) {
            this.logger.warn("unexpected", e);
        } finally {
            mgr.close();
        }
    }

    /**
     * Returns the text after the last dot, or an empty string when there is no dot.
     * "archive.tar.gz" gives "gz" and ".hidden" gives "hidden".
     */
    public static String getImageExt(File file) {
        String name = file.getName();
        int idx = name.lastIndexOf(".");
        String ext = "";
        if (idx != -1) {
            ext = name.substring(idx + 1);
        }
        return ext;
    }

    /**
     * Returns the name up to the last dot, or the whole name when there is no dot.
     * "archive.tar.gz" gives "archive.tar", and this value is matched against Node.defType.
     */
    public static String getImageDefType(File file) {
        String name = file.getName();
        int idx = name.lastIndexOf(".");
        if (idx != -1) {
            name = name.substring(0, idx);
        }
        return name;
    }

    /**
     * Builds an unpersisted NodeImage from the whole file content. The checksum is the MD5 digest
     * in DatatypeConverter's uppercase hex, and defType and format come from the file name split
     * at its last dot.
     */
    public static NodeImage createNodeImageFromImage(File file, Metadatas root, Date date) throws NoSuchAlgorithmException, IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        byte[] hash = MessageDigest.getInstance("MD5").digest(b);
        NodeImage nodeImg = MdModelPackage.INSTANCE.getModelFactory().createNodeImage();

        nodeImg.setRoot(root);
        nodeImg.setData(b);
        nodeImg.setChecksum(DatatypeConverter.printHexBinary(hash));
        nodeImg.setCreateDateTime(date);
        nodeImg.setDefType(getImageDefType(file));
        nodeImg.setFormat(getImageExt(file));

        return nodeImg;
    }

    // rattachement des images du répertoire aux nodes existants si la table md_NodeImage est vide
    public void migrateRepositoryMdNodeImage(IPath iPath) {
        // listFiles returns null when the path is not a readable directory; in that case nothing
        // is done and no manager is opened.
        File[] pckMetadataIconFiles = iPath.toFile().listFiles();
        if (pckMetadataIconFiles != null) {
            EntityManager mgr = createEntityManager();

            // 001 check dans md_NodeImage
            if (mgr.createQuery("Select img.db_Id from md_NodeImage img").getResultList().isEmpty()) {
                //002 recuperation Metadatas par default de db
                Metadatas root = (Metadatas) mgr.createQuery("Select mds from md_Metadatas mds").getResultList().get(0);
                Date date = new Date();
                mgr.getTransaction().begin();

                for (File file : pckMetadataIconFiles) {
                    if (file.isFile()) {
                        try {
                            NodeImage nodeImg = createNodeImageFromImage(file, root, date);
                            // The image is persisted, and every Node with the same defType is
                            // pointed at it. A file that cannot be read is logged and skipped
                            // without rolling back the others.
                            mgr.persist(nodeImg);

                            //003 relié des Node du même defType avec l'image
                            List<Node> nodes = mgr.createQuery("SELECT node FROM md_Node node WHERE node.defType = :defType")
                                    .setParameter("defType", nodeImg.getDefType()).getResultList();
                            for (Node node : nodes) {
                                node.setImage(nodeImg);
                            }
                        } catch (IOException | NoSuchAlgorithmException e) {
                            this.logger.warn("unexpected", e);
                        }
                    }
                }
                mgr.getTransaction().commit();
            }
            mgr.close();
        }
    }

    /**
     * Runs the old-log migration at most once per seeding. The flag is cleared even when the
     * migration throws, so a failure is not retried.
     */
    public void convertLogs() {
        if(this.migrateLogs) {
            try {
                OldLogsMigration.logsMigration();
            } catch (Exception e) {
                this.logger.warn("unexpected", e);
            }
            this.migrateLogs = false;
        }
    }

    /**
     * Carries only the persistence-unit name "sta_datasource", which loadDatasource removes before
     * passing the remaining properties to EclipseLink.
     */
    private Map<String, Object> initDatasource() {
        Map<String, Object> properties = new HashMap<>();
        properties.put(DATA_STORE_NAME, "sta_datasource");
        return properties;
    }

    /**
     * Used only under the dev property. The unit name plus explicit JDBC driver, user, URL and
     * password properties replace the JNDI lookup.
     */
    public Map<String, Object> initDefaultDatasource() {
        Map<String, Object> properties = new HashMap<>();
        properties.put(DATA_STORE_NAME, ANALYTICS_DEFAULT_JTA_STORE);
        properties.put("jakarta.persistence.jdbc.driver", "org.postgresql.Driver");
        properties.put("jakarta.persistence.jdbc.user", "postgres");
        properties.put("jakarta.persistence.jdbc.url", "jdbc:postgresql://localhost:5433/postgres?currentSchema=analytics");
        properties.put("jakarta.persistence.jdbc.password", "<db-password>");
        return properties;
    }

    public EntityManager getEntityManager() {
        return EntityManagerProvider.getInstance().getEntityManager();
    }

    /**
     * Each call returns a new manager from the provider. Every method in this class that calls it
     * closes the manager itself.
     */
    public EntityManager createEntityManager() {
        return EntityManagerProvider.getInstance().createEntityManager();
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        // The static instance is cleared before the superclass stops, so getDefault returns null
        // while shutdown proceeds.
        plugin = null;
        super.stop(context);
    }

    public static Activator getDefault() {
        return plugin;
    }

    public LogManager getLogManager() {
        return this.logManager;
    }
}
