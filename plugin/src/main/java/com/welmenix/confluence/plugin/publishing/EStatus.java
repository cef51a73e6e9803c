package com.welmenix.confluence.plugin.publishing;

/** Enum for the status of a page. Used during publishing*/
enum EStatus {
	/**
	 * Declaration order fixes ordinal() and compareTo(), so reordering the constants changes both.
	 */
	UNPROCESSED,
	PROCESSED,
	VALID;
}
