/*
 * Offers a validateBranding method for a branding entity, and every call to it throws a
 * RuntimeException.
 */
package com.eldanex.server.branding.task;

import com.eldanex.server.branding.entity.BrandingEntity;

public class BrandingTaskHelper {

	public void validateBranding(BrandingEntity skinEntity) {
		throw new RuntimeException("Not Yet Implemented");
	}
}
