/*
 * Carries one publishing job as four strings that JAXB binds as elements through the fields;
 * PublishingConfigValidator checks each job and reports a failing one by its job ID.
 */
package com.welmenix.confluence.plugin.publishing;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@XmlAccessorType( XmlAccessType.FIELD )
public class PublishingJob {
	/**
	 * Parsed as a long page ID, and the page must lie in the validated space.
	 */
	@XmlElement
	private String sPublishingTarget;
	@XmlElement
	private String sSavedQuery;
	/**
	 * Must match an ID from the repos list, and selects whose saved queries are searched.
	 */
	@XmlElement
	private String sRepoId;
	@XmlElement
	private String sPublishingJobId;
	
	public PublishingJob() {
		
	}

	public String getsPublishingTarget() {
		return sPublishingTarget;
	}

	public void setsPublishingTarget(String sPublishingTargetInp) {
		sPublishingTarget = sPublishingTargetInp;
	}

	public String getsSavedQuery() {
		return sSavedQuery;
	}

	public void setsSavedQuery(String sSavedQueryInp) {
		sSavedQuery = sSavedQueryInp;
	}

	public String getsPublishingJobId() {
		return sPublishingJobId;
	}

	public void setsPublishingJobId(String sPublishingJobIdInp) {
		sPublishingJobId = sPublishingJobIdInp;
	}

	public String getsRepoId() {
		return sRepoId;
	}

	public void setsRepoId(String sRepoIdInp) {
		sRepoId = sRepoIdInp;
	}
	
	
}
