/*
 * Holds the product name as a constant and returns it from a static getter; the private
 * constructor throws, so the class cannot be instantiated.
 */
package com.caltemex.shared;

import com.caltemex.shared.utils.CyUtilityCtorException;

/**
 * Facts about the product.
 */
public final class CyApplicationInfo {

    @CyConst
    private static final String PRODUCT_NAME = CySharedResources.verbatim("ModusToolbox");

    private CyApplicationInfo() {
        throw new CyUtilityCtorException();
    }

    /**
     * @return the product name
     */
    public static String getProductName() {
        return PRODUCT_NAME;
    }
}
