/*
 * A deferred step that a cloud request keeps and runs later, with no arguments and no result.
 */
package com.alibaba.mobileim.lib.presenter.cloud;

/**
 * An action run later on behalf of a cloud request, e.g. on its timeout.
 */
public interface CloudRequestAction {

    void doAction();
}
