/*
 * Holds two metamodel attribute mappings as JSON text, so the value, being Serializable, can be
 * kept in the remote metamodel cache. Each getter parses a fresh JSONObject on every call, so
 * changes a caller makes to the returned object never reach the stored text.
 */
package com.welmenix.confluence.plugin.cache;

import com.atlassian.json.jsonorg.JSONObject;

import java.io.Serializable;

public class MetamodelCache implements Serializable {   
    //Definition of serial version ID
    private static final long serialVersionUID = -5856040433191946178L;
    
    // Private Properties
    private String m_sClassAttrMappingInclModellingInstances;
    private String m_sModelAttrMapping;
    
    public MetamodelCache(final String sClassAttrMappingInclModellingInstances, final String sModelAttrMapping) {
    	m_sClassAttrMappingInclModellingInstances = sClassAttrMappingInclModellingInstances;
    	m_sModelAttrMapping = sModelAttrMapping;
    }
    
    public JSONObject getClassAttrMappingInclModellingInstances() {
    	return new JSONObject(m_sClassAttrMappingInclModellingInstances);
    }
    
    public JSONObject getModelAttrMapping() {
    	return new JSONObject(m_sModelAttrMapping);
    }
}
