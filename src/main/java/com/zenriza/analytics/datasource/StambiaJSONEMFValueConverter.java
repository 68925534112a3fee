/*
 * Converts JSON values into EMF data type values, turning the XML Schema date, dateTime and time
 * types into XMLCalendar objects of the matching kind. fromJSON parses the value with the
 * inherited date parsing helpers and wraps the resulting Date; enum types and all other types go
 * to the superclass.
 */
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
                return toXMLGregorianCalendar(createDateFromJSON(value), XMLCalendar.DATE);
            } else if (eDataType == XMLTypePackage.eINSTANCE.getDateTime()) {
                return toXMLGregorianCalendar(createDateTimeFromJSON(value), XMLCalendar.DATETIME);
            } else if (eDataType == XMLTypePackage.eINSTANCE.getTime()) {
                return toXMLGregorianCalendar(createTimeFromJSON(value), XMLCalendar.TIME);
            }
        }
        return super.fromJSON(target, value, eDataType);
    }

    /**
     * XMLCalendar takes the Date together with one of its kind constants, so the same Date yields
     * a date-only, date-time or time-only calendar.
     */
    private XMLGregorianCalendar toXMLGregorianCalendar(Date date, short dataType) {
        return new XMLCalendar(date, dataType);
    }

}
