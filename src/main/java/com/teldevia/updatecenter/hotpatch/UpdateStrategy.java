/*
 * Two-method strategy contract, needUpdate and setUpdateTime, with no state of its own.
 */
package com.teldevia.updatecenter.hotpatch;

/**
 * Decides when to query for a new patch.
 */
public interface UpdateStrategy {

    boolean needUpdate();

    void setUpdateTime();
}
