package com.stambia.app.session.criteria;

/**
 * The session criteria model. This plug-in creates none of its objects, so initializing it
 * has nothing to set up.
 */
public class CriteriaModelPackage {

    /**
     * Has no effect, so calling it again changes nothing.
     */
    public static void initialize() {
    }

    /**
     * Static use only.
     */
    private CriteriaModelPackage() {
    }
}
