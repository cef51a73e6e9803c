/*
 * Holds one pairing of a model or class type name with a Confluence template ID, both strings that
 * JAXB binds as elements through the fields and PublishingConfigValidator checks.
 */
package com.welmenix.confluence.plugin.publishing;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType( XmlAccessType.FIELD )
public class ClassTemplateMapping {
	@XmlElement
	private String sClassModelType;
	@XmlElement
	private String sConfluenceTemplatePage;
	
	
	/**
	 * JAXB needs this no-argument constructor to create the object before it sets the fields
	 * directly.
	 */
	public ClassTemplateMapping(){
		
	}

	public String getsClassModelType() {
		return sClassModelType;
	}

	public void setsClassModelType(String sClassModelTypeInp) {
		sClassModelType = sClassModelTypeInp;
	}

	public String getsConfluenceTemplatePage() {
		return sConfluenceTemplatePage;
	}

	public void setsConfluenceTemplatePage(String sConfluenceTemplatePageInp) {
		sConfluenceTemplatePage = sConfluenceTemplatePageInp;
	}
	
}
