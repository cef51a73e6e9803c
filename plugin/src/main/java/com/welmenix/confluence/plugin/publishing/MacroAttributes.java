package com.welmenix.confluence.plugin.publishing;

/** 
 * This is a helper class holding the attributes of a macro.*/
public class MacroAttributes {
	/**
	 * All fields start null until their setters are called.
	 */
	private String sName;
	private String sProduct;
	private String sArtefactType;
	
	/** default constructor*/
	public MacroAttributes() {
		
	}

	/** @return the name*/
	public String getName() {
		return sName;
	}

	/** @param sNameInp the name to set*/
	public void setName(String sNameInp) {
		sName = sNameInp;
	}

	/** @return the product*/
	public String getProduct() {
		return sProduct;
	}

	/** @param sProductInp the product to set*/
	public void setProduct(String sProductInp) {
		sProduct = sProductInp;
	}

	/** @return the artefact type*/
	public String getArtefactType() {
		return sArtefactType;
	}

	/** @param sArtefactTypeInp the artefact type to set*/
	public void setArtefactType(String sArtefactTypeInp) {
		sArtefactType = sArtefactTypeInp;
	}
	
	@Override
	public String toString() {
		// Null fields print as "null". The two trailing newlines leave a blank line between
		// entries when several results are concatenated.
		return "name: " + sName + " product: " + sProduct + " artefactype: " + sArtefactType + "\n\n";
	}

}
