package com.zenriza.analytics.datasource;

import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.eclipse.emf.texo.json.JSONEMFValueConverter;
import org.eclipse.emf.texo.utils.ModelUtils;

/**
 * This class extends JSONEMFValueConverter to read the XML date, dateTime
 * and time types as XML calendars.
 */
public class StambiaJSONEMFValueConverter extends JSONEMFValueConverter {

    @Override
    protected Object fromJSON(Object target, Object value, EDataType eDataType) {
        if (!ModelUtils.isEEnum(eDataType)) {
            if (eDataType == XMLTypePackage.eINSTANCE.getDate()) {
                // The short codes choose what kind of XMLCalendar is built: 2 for date, 0 for
                // dateTime, 1 for time.
                return toXMLGregarianCalendar(createDateFromJSON(value), (short) 2);
            } else if (eDataType == XMLTypePackage.eINSTANCE.getDateTime()) {
                return toXMLGregarianCalendar(createDateTimeFromJSON(value), (short) 0);
            } else if (eDataType == XMLTypePackage.eINSTANCE.getTime()) {
                return toXMLGregarianCalendar(createTimeFromJSON(value), (short) 1);
            }
        }
        // Enums and every other data type are handled by the parent converter.
        return super.fromJSON(target, value, eDataType);
    }

    private XMLGregorianCalendar toXMLGregarianCalendar(Date date, short dataType) {
        XMLCalendar c = new XMLCalendar(date, dataType);
        return c;
    }

}
