/*
 * Single callback that each adapter's doSth invokes through postExec.
 */
package com.qz828.common;

public interface AsyncTaskListener {

	public void postExec();

}
