/*
 * Test launcher that hosts the plug-in in an embedded OSGi framework and drives its Activator by
 * reflection. main() calls start() and fetches the Activator through the plug-in bundle's own
 * class loader. It then runs the Activator's steps and prints their results before stopping the
 * framework. The helpers find the plug-in by the same location string, so they work only after
 * start() has installed it.
 */
package com.zenriza.analytics.datasource;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.felix.cm.impl.ConfigurationManager;
import org.apache.felix.scr.impl.runtime.ServiceComponentRuntimeImpl;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.selector.BasicContextSelector;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.content.IContentTypeManager;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.equinox.app.IApplication;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.prefs.Preferences;
import org.osgi.util.function.Function;
import org.osgi.util.promise.Promise;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Does the host's part and no more: boots Equinox with the Eclipse runtime bundles, Felix
 * ConfigAdmin and SCR, installs the plug-in's bundle from target/classes and starts it, so that Equinox
 * creates the Activator and calls start. Like pax-logging in the host, it applies the log4j2
 * file that the plug-in pushes to ConfigurationAdmin. Libraries that are not bundles here are
 * boot-delegated to the class path.
 */
public class Launcher {

    /**
     * PID under which the ManagedService in start() receives logging configuration and
     * paxLoggingConfiguration() reads it back.
     */
    static final String PAX_LOGGING_PID = "org.ops4j.pax.logging";

    public static void main(String[] args) throws Exception {
        Framework framework = start();
        Object activator = activator(framework);
        call(activator, "convertLogs");
        if (args.length > 0) {
            // The argument becomes a Path from the bundle's class space, so it matches the
            // parameter type of the reflective call.
            call(activator, "migrateRepositoryMdNodeImage", path(framework, args[0]));
        }
        System.out.println("ConfigurationAdmin " + PAX_LOGGING_PID + ": " + paxLoggingConfiguration(framework));
        System.out.println("loadDatasource() error flag: " + call(activator, "loadDatasource"));
        System.out.println("getDataSourceException(): " + call(activator, "getDataSourceException"));
        framework.stop();
        // A timeout of 0 waits with no limit until the framework has fully stopped.
        framework.waitForStop(0);
    }

    /**
     * Order matters: runtime bundles, the logging listener and any data source binding must exist
     * before the plug-in bundle starts last.
     */
    public static Framework start() throws Exception {
        // one logging context for the whole host, as pax-logging has
        System.setProperty("log4j2.contextSelector", BasicContextSelector.class.getName());
        // A fresh temporary storage area means no bundles are cached from an earlier run.
        // Boot-delegated packages load from the framework's class loader, and the
        // ConfigurationAdmin API is exported from the class path.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(Map.of(
                "org.osgi.framework.storage", Files.createTempDirectory("osgi").toString(),
                "org.osgi.framework.bundle.parent", "framework",
                "org.osgi.framework.system.packages.extra", "org.osgi.service.cm;version=1.6.0",
                "org.osgi.framework.bootdelegation", "javax.*,jakarta.*,sun.*,com.sun.*,org.w3c.*,org.xml.*,"
                        + "org.eclipse.ui.*,org.eclipse.jface.*,org.eclipse.swt.*,org.eclipse.persistence.*,"
                        + "org.eclipse.emf.*,org.apache.logging.*,org.json,org.postgresql,org.postgresql.*,org.osjava.*"));
        framework.start();
        BundleContext context = framework.getBundleContext();
        // Only the four bundles collected here are started; the others are installed so they can
        // resolve as dependencies.
        List<Bundle> started = new ArrayList<>();
        for (Class<?> type : new Class<?>[] { IPath.class, Platform.class, ConfigurationManager.class,
                ServiceComponentRuntimeImpl.class }) {
            started.add(context.installBundle(location(type)));
        }
        for (Class<?> type : new Class<?>[] { IExtensionRegistry.class, Job.class, IEclipsePreferences.class,
                Preferences.class, IContentTypeManager.class, IApplication.class, ComponentContext.class,
                Promise.class, Function.class }) {
            context.installBundle(location(type));
        }
        for (Bundle bundle : started) {
            bundle.start();
        }
        Dictionary<String, Object> pid = new Hashtable<>(Map.of("service.pid", PAX_LOGGING_PID));
        // ConfigurationAdmin passes null while no configuration exists, which is skipped;
        // otherwise log4j2 is reconfigured from the file named in the pushed properties.
        context.registerService(ManagedService.class, properties -> {
            if (properties != null) {
                Configurator.reconfigure(new File((String) properties.get("org.ops4j.pax.logging.log4j2.config.file")).toURI());
            }
        }, pid);
        // Runs only when a system property names a JNDI initial context factory to bind into.
        if (System.getProperty(Context.INITIAL_CONTEXT_FACTORY) != null) {
            // as the servlet container does
            PGSimpleDataSource dataSource = new PGSimpleDataSource();
            dataSource.setURL("jdbc:postgresql://localhost:5433/postgres?currentSchema=analytics");
            dataSource.setUser("postgres");
            // createSubcontext throws if jdbc is already bound, so this binding can be made once
            // per JVM.
            new InitialContext().createSubcontext("jdbc").bind("sta_datasource", dataSource);
        }
        // target/classes must be compiled first; plugin() looks this exact location up again.
        context.installBundle("reference:" + new File("target/classes").getAbsoluteFile().toURI()).start();
        return framework;
    }

    private static String location(Class<?> type) throws Exception {
        // The reference: prefix makes Equinox use the jar or directory in place rather than
        // copying it into storage.
        return "reference:" + type.getProtectionDomain().getCodeSource().getLocation();
    }

    /** What ConfigurationAdmin holds for pax-logging. */
    static Dictionary<String, Object> paxLoggingConfiguration(Framework framework) throws Exception {
        BundleContext context = framework.getBundleContext();
        // With a null location, getConfiguration fetches or creates the PID's configuration;
        // getProperties() is null if nothing was pushed.
        return context.getService(context.getServiceReference(ConfigurationAdmin.class))
                .getConfiguration(PAX_LOGGING_PID, null).getProperties();
    }

    static Bundle plugin(Framework framework) {
        // Returns null unless the location matches the install string character for character.
        return framework.getBundleContext().getBundle("reference:" + new File("target/classes").getAbsoluteFile().toURI());
    }

    /** The plug-in's Activator, which lives in the bundle's class space. */
    static Object activator(Framework framework) throws Exception {
        // Loaded through the bundle because the test class path's Activator is a separate class
        // whose getDefault() would not see the framework-created instance.
        return plugin(framework).loadClass(Activator.class.getName()).getMethod("getDefault").invoke(null);
    }

    /** An IPath of the bundle's class space. */
    static Object path(Framework framework, String path) throws Exception {
        // A Path from the launcher's class path would not match the plug-in's IPath type, and
        // invoke would reject it.
        return plugin(framework).loadClass("org.eclipse.core.runtime.Path").getConstructor(String.class).newInstance(path);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Takes the first public method, inherited ones included, with the matching name and
        // argument count; parameter types are not checked, so among same-count overloads the pick
        // depends on getMethods() order. For example, call(activator, "convertLogs") matches a
        // no-argument convertLogs.
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // Returns null for a void method; the method's own exceptions arrive wrapped in
                // InvocationTargetException.
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
