package com.welmenix.confluence.plugin.publishing;

/** Class which will hold the status of a page.*/
public class PageStatus {

	/**
	 * Fields keep Java defaults until set, so the page ID is 0 and the status enum is null.
	 */
	private long lIndexedPageId;
	private String sNewOwnerCandidate;
	private String sJobTarget;
	private EStatus ePageStatusEnum;
	
	/** default constructor*/
	public PageStatus() {
		
	}

	/**
	 * @return the indexed page ID
	 */
	public long getIndexedPageId() {
		return lIndexedPageId;
	}

	/**
	 * @param lIndexedPageId the indexed page ID to set
	 */
	public void setIndexedPageId(long lIndexedPageId) {
		this.lIndexedPageId = lIndexedPageId;
	}

	/**
	 * @return the new owner candidate
	 */
	public String getNewOwnerCandidate() {
		return sNewOwnerCandidate;
	}

	/**
	 * @param sNewOwnerCandidateInp the new owner candidate to set
	 */
	public void setNewOwnerCandidate(String sNewOwnerCandidateInp) {
		sNewOwnerCandidate = sNewOwnerCandidateInp;
	}

	/**@return the job target*/
	public String getJobTarget() {
		return sJobTarget;
	}
	
	/**@param sJobTargetInp the job target to set*/
	public void setJobTarget(String sJobTargetInp) {
		sJobTarget = sJobTargetInp;
	}


	public EStatus getPageStatusEnum() {
		return ePageStatusEnum;
	}

	/**@param ePageStatusEnumInp the status of the page to set*/
	public void setPageStatusEnum(EStatus ePageStatusEnumInp) {
		ePageStatusEnum = ePageStatusEnumInp;
	}

	
	
	@Override
	public String toString() {
		// sJobTarget is left out of this output. A status that was never set prints as 'null'.
		return "ePageStatusEnum: '" + ePageStatusEnum + "', sNewOwnerCandidate: '" + sNewOwnerCandidate + "', lIndexedPageId: '" + lIndexedPageId + "'";
	}
}
