package com.calbelia.android.sdk.powapos.core.dataobjects;

import java.util.HashMap;
import java.util.Map;

/**
 * What the scanner reported while loading, one value per information key.
 */
public class PowaScannerInfo {

	private Map<String, Object> fields = new HashMap<String, Object>();

	public void setField(String key, Object value) {
		fields.put(key, value);
	}
}
