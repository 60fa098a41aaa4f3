package com.eldanex.metadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.eldanex.metadata.admin.LookupDomain;

/**
 * Orders the entries (field value, cascading domain value) of a cascading group level by level:
 * by the display value of the first level, then of the second, and so on; each level is compared
 * as the data type of its lookup domain (the list holds one domain per level, in level order).
 */
public class CascadingDomainValuesComparator implements Comparator<Map.Entry<Object, CascadingDomainValue>>, Serializable {

	private static final long serialVersionUID = 1L;

	private final List<DomainValueComparator.DataTypes> _levelTypes = new ArrayList<DomainValueComparator.DataTypes>();

	public CascadingDomainValuesComparator(List<LookupDomain> lookupDomains) {
		if (lookupDomains != null) {
			for (LookupDomain domain : lookupDomains) {
				_levelTypes.add(DomainValueComparator.forDatatype(domain == null ? null : domain.getDatatype()));
			}
		}
	}

	@Override
	public int compare(Map.Entry<Object, CascadingDomainValue> e1, Map.Entry<Object, CascadingDomainValue> e2) {
		Map<Integer, DomainValue> levels1 = e1.getValue() == null ? null : e1.getValue().getElementValues();
		Map<Integer, DomainValue> levels2 = e2.getValue() == null ? null : e2.getValue().getElementValues();
		List<Integer> keys = new ArrayList<Integer>();
		if (levels1 != null) {
			keys.addAll(levels1.keySet());
		}
		if (levels2 != null) {
			for (Integer k : levels2.keySet()) {
				if (!keys.contains(k)) {
					keys.add(k);
				}
			}
		}
		Collections.sort(keys);
		for (int i = 0; i < keys.size(); i++) {
			DomainValue d1 = levels1 == null ? null : levels1.get(keys.get(i));
			DomainValue d2 = levels2 == null ? null : levels2.get(keys.get(i));
			DomainValueComparator.DataTypes type = i < _levelTypes.size() ? _levelTypes.get(i) : DomainValueComparator.DataTypes.OTHER;
			int c = DomainValueComparator.compareDisplayValues(d1 == null ? null : d1.getDisplayValue(),
					d2 == null ? null : d2.getDisplayValue(), type);
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}
}
