package com.zenriza.analytics.datasource;

import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.eclipse.emf.texo.json.JSONValueConverter;
import org.eclipse.emf.texo.utils.ModelUtils;

/**
 * This class extends JSONValueConverter to read the XML date, dateTime
 * and time types as {@link java.util.Date} values.
 */
public class StambiaJSONValueConverter extends JSONValueConverter {
    
    /**
     * {@inheritDoc}
     * <p>
     * String values of the XML date, dateTime and time types are parsed with
     * {@link XMLTypeFactory} and normalized before conversion to a date.
     */
    @Override
    protected Object fromJSON(Object target, Object value, EDataType eDataType) {
        // Only strings are parsed; values that already have another type, and enums, go to the
        // parent converter.
        if (!ModelUtils.isEEnum(eDataType) && value instanceof String) {
            Object res = null;
            if (eDataType == XMLTypePackage.eINSTANCE.getDate()) {
                res = XMLTypeFactory.eINSTANCE.createFromString(eDataType, (String) value);
            } 
            if (eDataType == XMLTypePackage.eINSTANCE.getDateTime()) {
                res = XMLTypeFactory.eINSTANCE.createFromString(eDataType, (String) value);
            } 
            if (eDataType == XMLTypePackage.eINSTANCE.getTime()) {
                res = XMLTypeFactory.eINSTANCE.createFromString(eDataType, (String) value);
            }
            if (res != null) {
                // Normalizing first puts the time in UTC before it is turned into a Date, so
                // offsets in the text are kept as the same instant.
                return ((XMLCalendar)res).normalize().toGregorianCalendar().getTime();
            }
        }
        // Non-XML types, and XML date types whose parse gives null, reach the parent unchanged.
        return super.fromJSON(target, value, eDataType);
    }

}
