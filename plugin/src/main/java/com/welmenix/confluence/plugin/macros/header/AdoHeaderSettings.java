package com.welmenix.confluence.plugin.macros.header;

import com.atlassian.confluence.spaces.actions.SpaceAdminAction;

/**
 * Space admin action for the header settings screen
 */
public class AdoHeaderSettings extends SpaceAdminAction {

	private static final long serialVersionUID = 2350907735589355722L;

	/* Parameters sent to/from VM */
	private String message;

	/**
	 * Public, so that the framework can create the action for each request.
	 */
	public AdoHeaderSettings() {}

	/**
	 * Always returns the "input" result name.
	 */
	public String doDefault() {
		return "input";
	}
}
