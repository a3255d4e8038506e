// Stand-in for the Hytale server API (stubs/): not the real server, and not part of the plug-in.
package com.hypixel.hytale.server.spawning;

public enum SpawnTestResult { TEST_OK, FAIL_NO_POSITION, FAIL_INVALID_ROLE }
