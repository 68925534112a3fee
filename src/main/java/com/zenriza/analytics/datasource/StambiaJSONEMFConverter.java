package com.zenriza.analytics.datasource;

import org.eclipse.emf.texo.json.JSONEMFConverter;

/**
 * This class extends JSONEMFConverter to convert values
 * with {@link StambiaJSONEMFValueConverter}.
 */
public class StambiaJSONEMFConverter extends JSONEMFConverter {

    /**
     * Texo instantiates this class for value conversion, so it needs a no-argument constructor.
     */
    protected Class<?> getValueConversionClass() {
        return StambiaJSONEMFValueConverter.class;
    }

}
