package com.welmenix.confluence.plugin.config.publishingConfig;

import com.welmenix.confluence.plugin.publishing.ClassTemplateMapping;
import com.welmenix.confluence.plugin.publishing.PublishingJob;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * @goal RootElement for adoplugin Publishing configuration
 **/
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class AdoPluginPublishingConfig {
    // Store the Label of Publishing Configuration
    public static final String ADO_PUBLISHCONFIG = "pub";

    /**
     * @goal Flag to store publishing enabled/disabled
     **/
    @XmlElement
    private Boolean bPublishingEnabled;

    /**
     * @goal Store the publishing language
     **/
    @XmlElement
    private String sPublishingLanguage;

    /**
     * @goal Store the Default ModelTemplateMapping Configuration
     **/
    @XmlElement
    private String sDefaultModelTemplateMapping;

    /**
     * @goal Store the Default ObjectTemplateMapping Configuration
     **/
    @XmlElement
    private String sDefaultObjectTemplateMapping;

    /**
     * @goal Store the Default Target for Archive Settings
     **/
    @XmlElement
    private String sArchivetarget;

    /**
     * @goal List of PublishingJobs
     **/
    @XmlElement
    private ArrayList<PublishingJob> aPublishingJobList;

    /**
     * @goal List of Class Template Mappings
     **/
    @XmlElement
    private ArrayList<ClassTemplateMapping> aClassTemplateMappingList;

    /**
     * * @goal get the bPublishingEnabled Flag
     * 
     * @return
     **/
    public Boolean getbPublishingEnabled() {
        // The wrapper Boolean stays null when the element is absent from the XML, so callers that
        // unbox it must handle null as well as true and false.
        return bPublishingEnabled;
    }

    /**
     * * @goal Set the bPublishingEnabled Flag
     * 
     * @param bPublishingEnabledInp
     **/
    public void setbPublishingEnabled(Boolean bPublishingEnabledInp) {
        // With field access, JAXB writes the field directly when unmarshalling and never calls
        // this setter; passing null leaves the flag unset rather than false.
        bPublishingEnabled = bPublishingEnabledInp;
    }

    /**
     * * @goal Get the publishing Language
     * 
     * @return
     **/
    public String getsPublishingLanguage() {
        return this.sPublishingLanguage;
    }

    /**
     * * @goal Set the publishing Language
     **/
    public void setsPublishingLanguage(String sPublishingLanguageInp) {
        this.sPublishingLanguage = sPublishingLanguageInp;
    }

    // ############################### GETTER / SETTER Functions COIS Settings ###############################
    /**
     * @goal Get the Default Archive Publishing Category and Template
     * 
     * @return
     **/
    public String getsArchivetarget() {
        // Like the other string settings, this is null, not empty, when its element is missing
        // from the stored XML.
        return this.sArchivetarget;
    }

    /**
     * @goal Set the Default Archive Publishing Category and Template
     **/
    public void setsArchivetarget(String sArchivetargetInp) {
        this.sArchivetarget = sArchivetargetInp;
    }

    /**
     * @goal Get the Default ModelTemplateMapping Configuration
     * 
     * @return
     **/
    public String getsDefaultModelTemplateMapping() {
        return this.sDefaultModelTemplateMapping;
    }

    /**
     * @goal Set the Default ModelTemplateMapping Configuration
     **/
    public void setsDefaultModelTemplateMapping(String sDefaultModelTemplateMappingInp) {
        this.sDefaultModelTemplateMapping = sDefaultModelTemplateMappingInp;
    }

    /**
     * @goal Get the Default ObjectTemplateMapping Configuration
     * 
     * @return
     **/
    public String getsDefaultObjectTemplateMapping() {
        return this.sDefaultObjectTemplateMapping;
    }

    /**
     * @goal Set the Default ObjectTemplateMapping Configuration
     **/
    public void setsDefaultObjectTemplateMapping(String sDefaultObjectTemplateMappingInp) {
        this.sDefaultObjectTemplateMapping = sDefaultObjectTemplateMappingInp;
    }

    /**
     * @goal Get th List of Publishingjobs
     * 
     * @return
     **/
    public ArrayList<PublishingJob> getaPublishingJobList() {
        // Returns the stored list itself, not a copy, so changes made by the caller alter this
        // configuration; null if no job element was present.
        return this.aPublishingJobList;
    }

    /**
     * @goal Set the List of Publishingjobs
     **/
    public void setaPublishingJobList(ArrayList<PublishingJob> aPublishingJobListInp) {
        // Keeps the caller's list as given, so later changes to that list show through here.
        aPublishingJobList = aPublishingJobListInp;
    }

    /**
     * @goal Get the List of classtemplatemappings
     * 
     * @return
     **/
    public ArrayList<ClassTemplateMapping> getaClassTemplateMappingList() {
        // As with the job list, the stored list is returned directly and is null when absent.
        return aClassTemplateMappingList;
    }

    /**
     * @goal Set the List of ClassTemplateMappings
     **/
    public void setaClassTemplateMappingList(ArrayList<ClassTemplateMapping> aClassTemplateMappingListInp) {
        // Stores the reference unchanged; null clears the mappings.
        this.aClassTemplateMappingList = aClassTemplateMappingListInp;
    }

}
