package com.zenriza.analytics.datasource;

import org.eclipse.emf.texo.json.JSONModelConverter;

/**
 * This class extends JSONModelConverter to convert values
 * with {@link StambiaJSONValueConverter}.
 */
public class StambiaJSONModelConverter extends JSONModelConverter {

    /**
     * Texo instantiates this class for value conversion, so it needs a no-argument constructor.
     */
    protected Class<?> getValueConversionClass() {
        return StambiaJSONValueConverter.class;
    }
}
