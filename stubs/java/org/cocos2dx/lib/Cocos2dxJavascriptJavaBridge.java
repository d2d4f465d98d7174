/*
 * Stand-in for the Cocos2d-x engine's script bridge (Java -> JavaScript). There is no script engine
 * here: each script text it is asked to evaluate is printed and kept in order, so runs and tests
 * can see what reached the script side.
 */
package org.cocos2dx.lib;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Cocos2dxJavascriptJavaBridge {
    /** Every script text passed to evalString, oldest first. */
    public static final List<String> evaluated = new CopyOnWriteArrayList<>();

    public static int evalString(String value) {
        evaluated.add(value);
        System.out.println("script <- " + value);
        return 1;
    }
}
