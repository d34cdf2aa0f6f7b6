/*
 * A matching rule for metamodel types. Each constant says whether the original type counts and
 * which related types are added: none, its ascendants, its descendants, or both. getMatchingTypes
 * builds that list once per object-type category and type id and memoizes it. matchTypes answers
 * whether one type matches another by scanning that list, and stores each answer in a matrix that
 * grows as needed. The caches belong to each constant and are split by MetamodelObjectTypeEnum
 * ordinal, and reset drops them all so later calls recompute from the current ascendants and
 * descendants.
 */
package com.lanrira.studio.core.model;

import com.lanrira.studio.core.metamodel.IMetamodelObject;
import com.lanrira.studio.core.metamodel.MetamodelObjectTypeEnum;
import com.lanrira.studio.core.utils.Caching;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum TypeMatch implements Caching {

	Equals {
		@Override
		protected boolean getIncludeOriginal() {
			return true;
		}

		@Override
		protected List<IMetamodelObject> getExtraTypes(IMetamodelObject originalType) {
			return null;
		}
	},

	EqualsOrAbove {
		@Override
		protected boolean getIncludeOriginal() {
			return true;
		}

		@Override
		protected List<IMetamodelObject> getExtraTypes(IMetamodelObject originalType) {
			return originalType.getAscendants();
		}
	},

	/**
	 * Unlike EqualsOrAbove, the type itself does not match here, only its ascendants.
	 */
	Above {
		@Override
		protected boolean getIncludeOriginal() {
			return false;
		}

		@Override
		protected List<IMetamodelObject> getExtraTypes(IMetamodelObject originalType) {
			return originalType.getAscendants();
		}
	},

	EqualOrBelow {
		@Override
		protected boolean getIncludeOriginal() {
			return true;
		}

		@Override
		protected List<IMetamodelObject> getExtraTypes(IMetamodelObject originalType) {
			return originalType.getDescendants();
		}
	},

	EqualOrAboveOrBelow {
		@Override
		protected boolean getIncludeOriginal() {
			return true;
		}

		@Override
		protected List<IMetamodelObject> getExtraTypes(IMetamodelObject originalType) {
			List<IMetamodelObject> results = new ArrayList<IMetamodelObject>();
			results.addAll(originalType.getAscendants());
			results.addAll(originalType.getDescendants());
			return results;
		}
	};

	/**
	 * Per-category memo: matchResultsCache is indexed [original id][compared id], and a zero entry
	 * (the Java default for new arrays) means not yet computed.
	 */
	private class Cache implements Caching {
		public short[][] matchResultsCache = null;
		public Map<Integer, List<IMetamodelObject>> matchingTypesCache = null;

		public static final short NO_VALUE = 0;
		public static final short MATCH = 1;
		public static final short NO_MATCH = 2;

		private Cache() {
			// Starting at 1x1 keeps matchResultsCache[0] valid, so resizeCacheArray can read its
			// row length.
			this.matchResultsCache = new short[][] { new short[1] }; // start with a single NO_VALUE entry
			this.matchingTypesCache = new HashMap<Integer, List<IMetamodelObject>>();
		}

		@Override
		public void reset() {
			this.matchResultsCache = new short[][] { new short[1] };
			this.matchingTypesCache.clear();
		}

		public void resizeCacheArray(int dim1, int dim2) {
			// Each dimension grows to at least the needed index plus one and never shrinks; e.g.
			// from 1x1 with ids 3 and 5 the matrix becomes 4x6, the old cell is copied and new
			// cells stay NO_VALUE.
			int newDim1 = Math.max(dim1 + 1, matchResultsCache.length);
			int newDim2 = Math.max(dim2 + 1, matchResultsCache[0].length);
			short[][] prevArrays = matchResultsCache;
			matchResultsCache = new short[newDim1][newDim2];
			for (int i = 0; i < matchResultsCache.length; i++) {
				short[] currArray = matchResultsCache[i];
				short[] currPrevArray = i < prevArrays.length ? prevArrays[i] : null;
				for (int j = 0; j < currArray.length; j++) {
					currArray[j] = currPrevArray != null && j < currPrevArray.length ? currPrevArray[j] : 0;
				}
			}
		}
	}

	private String lowerCaseValue = null;
	private Cache[] cacheArray = null;

	TypeMatch() {
		// Stored in lower case so valueOfIgnoreCase can compare, e.g. "EQUALORBELOW" finds
		// EqualOrBelow; a string matching no constant yields null.
		this.lowerCaseValue = this.name().toLowerCase();
		// One cache per category, so equal ids in different categories never share entries.
		this.cacheArray = new Cache[MetamodelObjectTypeEnum.values().length];
		for (int i = 0; i < cacheArray.length; i++) {
			this.cacheArray[i] = new Cache();
		}
	}

	@Override
	public void reset() {
		for (Cache oneCache : this.cacheArray) {
			oneCache.reset();
		}
	}

	private boolean equalsLowerCase(String lowerCaseValue) {
		return this.lowerCaseValue.equals(lowerCaseValue);
	}

	public static TypeMatch valueOfIgnoreCase(String valueAsString) {
		String comparisonLowerCaseString = valueAsString.toLowerCase();
		for (TypeMatch value : TypeMatch.values()) {
			if (value.equalsLowerCase(comparisonLowerCaseString)) {
				return value;
			}
		}
		return null;
	}

	public boolean matchTypes(IMetamodelObject originalType, IMetamodelObject comparedType) {
		Cache cache = this.cacheArray[originalType.getObjectType().ordinal()];
		short cacheValue = Cache.NO_VALUE;
		try {
			cacheValue = cache.matchResultsCache[originalType.getId()][comparedType.getId()];
		}
		catch (ArrayIndexOutOfBoundsException e) {
			cache.resizeCacheArray(originalType.getId(), comparedType.getId());
		}
		if (cacheValue == Cache.NO_VALUE) {
			boolean match = performMatchTypes(originalType, comparedType);
			cacheValue = (match ? Cache.MATCH : Cache.NO_MATCH);
			cache.matchResultsCache[originalType.getId()][comparedType.getId()] = cacheValue;
		}
		if (cacheValue == Cache.MATCH) {
			return true;
		}
		else {
			return false;
		}
	}

	private boolean performMatchTypes(IMetamodelObject originalType, IMetamodelObject comparedType) {
		boolean result = false;
		List<IMetamodelObject> matchingTypes = getMatchingTypes(originalType);
		if (matchingTypes != null) {
			for (IMetamodelObject type : matchingTypes) {
				if (type.equals(comparedType)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public List<IMetamodelObject> getMatchingTypes(IMetamodelObject originalType) {
		Cache cache = this.cacheArray[originalType.getObjectType().ordinal()];
		Integer key = originalType.getId();
		// A null lookup means not yet computed; performGetMatchingTypes never returns null, so
		// each id is built once until reset, and every caller receives the same cached list
		// instance.
		List<IMetamodelObject> results = cache.matchingTypesCache.get(key);
		if (results == null) {
			results = performGetMatchingTypes(originalType);
			cache.matchingTypesCache.put(key, results);
		}
		return results;
	}

	private List<IMetamodelObject> performGetMatchingTypes(IMetamodelObject originalType) {
		List<IMetamodelObject> extraTypes = getExtraTypes(originalType);
		boolean includeOriginalType = getIncludeOriginal();
		// Presizes the list exactly; e.g. EqualOrBelow on a type with three descendants gives 1 +
		// 3 = 4.
		int size = (includeOriginalType ? 1 : 0) + (extraTypes == null ? 0 : extraTypes.size());
		List<IMetamodelObject> results = new ArrayList<IMetamodelObject>(size);
		if (includeOriginalType) {
			results.add(originalType);
		}
		if (extraTypes != null) {
			results.addAll(extraTypes);
		}
		return results;
	}

	protected abstract boolean getIncludeOriginal();

	protected abstract List<IMetamodelObject> getExtraTypes(IMetamodelObject originalType);
}
