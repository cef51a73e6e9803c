/** Stand-in for the host program (Confluence): finds spaces. */
package com.atlassian.confluence.spaces;

import java.util.List;

public interface SpaceManager {
    Space getSpace(String key);

    Space getSpace(long id);

    List<Space> getAllSpaces();
}
