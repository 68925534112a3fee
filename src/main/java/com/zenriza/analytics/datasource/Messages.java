/*
 * Loads a resource bundle once at class initialization and returns its labels by key; an unknown
 * key throws MissingResourceException.
 */
package com.zenriza.analytics.datasource;

import java.util.ResourceBundle;

public class Messages {
    private static final String BUNDLE_NAME = "com.zenriza.analytics.datasource.messages"; //$NON-NLS-1$

    private static ResourceBundle labels = ResourceBundle.getBundle(BUNDLE_NAME);

    public static String getLabel(String key) {
        return labels.getString(key);
    }

    private Messages() {
    }
}
