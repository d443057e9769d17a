package com.calbelia.android.sdk.powapos.core.callbacks;

import com.calbelia.android.sdk.common.base.PowaCallbackInt;

/**
 * Use a callback of this class if you want to register multiple callbacks for
 * the SDK.
 * 
 */
public abstract class PowaPOSCallbackInt extends PowaPOSCallbackBase implements PowaCallbackInt {
	/**
	 * There is no setter, so the id cannot change after construction and stays usable as a key in
	 * PowaPOSCallbackIntMgr.
	 */
	private String id;

	/**
	 * Initializes the callback with an id that identifies it in
	 * {@link PowaPOSCallbackIntMgr}.
	 * 
	 * @param id
	 *            The id for the callback.
	 */
	public PowaPOSCallbackInt(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
