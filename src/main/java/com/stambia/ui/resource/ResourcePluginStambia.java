package com.stambia.ui.resource;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Where the web application keeps its files: the directory named by the system property
 * "stambia.webapp.home", or the working directory when it is unset.
 */
public class ResourcePluginStambia {

    private static final ResourcePluginStambia plugin = new ResourcePluginStambia();

    public static ResourcePluginStambia getDefault() {
        return plugin;
    }

    public IPath getStambiaWebAppHome() {
        // Both properties are read again on each call, so a property set later takes effect at the
        // next call.
        return new Path(System.getProperty("stambia.webapp.home", System.getProperty("user.dir")));
    }

    public IPath getStambiaLogDirectoryIPath() {
        // For a home of /opt/app this gives /opt/app/log.
        return getStambiaWebAppHome().append("log");
    }
}
