/*
 * Fixes serverMode once, when the class loads: MODE_ONLY_SAVE for the STAGE and PATCH server
 * kinds, and MODE_SHOW_ALL for any other kind.
 */
package com.alnoro.freeprints.tools;

import com.alnoro.freeprints.api.ServerUrls;

public class ServerModeConfig {

    private final static int MODE_SHOW_ALL = 1;
    private final static int MODE_ONLY_SAVE = 3;

    public final static int serverMode = (ServerUrls.serverKind() == ServerUrls.ServerKind.STAGE
            || ServerUrls.serverKind() == ServerUrls.ServerKind.PATCH) ?
            MODE_ONLY_SAVE : MODE_SHOW_ALL;
}
