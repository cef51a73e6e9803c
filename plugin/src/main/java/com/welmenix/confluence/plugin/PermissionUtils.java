/*
 * Decides whether a caller may use the plugin: either anonymous use is granted both globally in
 * Confluence and in the plugin config, or a user with a non-null name is present. The two
 * isAuthorized overloads apply the same rule, one to a ConfluenceUser and one to a SAL
 * UserProfile.
 */
package com.welmenix.confluence.plugin;

import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.user.UserProfile;
import com.welmenix.confluence.plugin.config.AdoPluginConfig;

import java.util.List;

public class PermissionUtils {

	private PermissionUtils() {
		throw new IllegalStateException("Utility class");
	}

	@SuppressWarnings("deprecation")
	public static boolean isAnonymousUserAllowedGlobally(final SpacePermissionManager spacePermissionManager) {

		// A global USECONFLUENCE entry that has no group is taken as the anonymous grant, and the
		// first such entry ends the scan.
		final List<SpacePermission> spacePermissions = spacePermissionManager.getGlobalPermissions("USECONFLUENCE");
		for (final SpacePermission permission : spacePermissions) {
			if (permission.getType().equals("USECONFLUENCE") && permission.getGroup() == null) {
				return true;
			}
		}
		return false;
	}

	public static boolean isAuthorized(final SpacePermissionManager spacePermissionManager,final AdoPluginConfig config,
			final ConfluenceUser user) {
		// The global permission scan always runs first, even for logged-in users. config is only
		// read when that scan finds an anonymous grant.
		return (((isAnonymousUserAllowedGlobally(spacePermissionManager)) && config.isAllowAnonymousEnabled())
				|| (user != null && user.getName() != null));
		

	}

	public static boolean isAuthorized(final SpacePermissionManager spacePermissionManager,final AdoPluginConfig config,
			final UserProfile user) {
		// This overload checks getUsername instead of getName, but the rule is otherwise the same.
		return (((isAnonymousUserAllowedGlobally(spacePermissionManager)) && config.isAllowAnonymousEnabled())
				|| (user != null && user.getUsername() != null));

	}

}
