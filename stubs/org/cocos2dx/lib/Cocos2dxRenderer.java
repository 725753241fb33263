// Stand-in for the cocos2d-x engine's renderer: only the flag the app reads and writes.
package org.cocos2dx.lib;

public class Cocos2dxRenderer {
    public static boolean ShowingExit = false;
}
