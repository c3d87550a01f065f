package com.alnoro.freeprints.flavor;

/**
 * The store flavour this build is made for. This is the Play-store build, not the Amazon
 * appstore one (that is a property of the build; the device check is AndroidUtils.isAmazonDevice).
 */
public class BuildFlavor {

    public static boolean ISAMAZON() {
        return false;
    }
}
