/* Stand-in for PolyScope's URCap API (not served by any registry): only the members this URCap calls, written from its calls. */
package com.ur.urcap.api.domain.feature;

import com.ur.urcap.api.domain.util.Filter;
import java.util.Collection;

public interface FeatureModel {
	Collection<Feature> getGeomFeatures();

	Collection<Feature> getGeomFeatures(Filter<Feature> filter);
}
