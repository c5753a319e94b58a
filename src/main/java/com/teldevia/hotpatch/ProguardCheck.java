/*
 * Checks by reflection that this class and its checkProguard method can still be found under their
 * names, and throws a RuntimeException naming which one is missing.
 */
package com.teldevia.hotpatch;

public class ProguardCheck {

    private static boolean checked = false;

    public static void check() {
        if (checked) {
            try {
                Class clz = Class.forName("com.teldevia.hotpatch.ProguardCheck");
                clz.getDeclaredMethod("checkProguard", new Class[]{});
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("class is proguard, pls do not proguard IMLib!");
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("method is proguard, pls do not proguard IMLib!");
            }
            checked = true ;
        }
    }

    /**
     * Has no body; it exists only so that check() can look it up by name.
     */
    public void checkProguard() {

    }
}
