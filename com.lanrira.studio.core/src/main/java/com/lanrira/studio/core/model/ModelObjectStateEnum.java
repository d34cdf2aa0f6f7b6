package com.lanrira.studio.core.model;

/**
 * Transitions: Dirty and Clean may move to any state, including themselves. Deleted may move only
 * to Recycled or Removed, Recycled only to Removed. Removed is final. Only Dirty and Clean are
 * active.
 */
public enum ModelObjectStateEnum {

	/**
	 * An object was loaded or created and was changed since
	 */
	Dirty(true) {
		@Override
		public boolean canChangeToState(ModelObjectStateEnum nextState) {
			return true; // any other state can be set to
		}
	},

	/**
	 * Initial state when object is being created
	 */
	Clean(true) {
		@Override
		public boolean canChangeToState(ModelObjectStateEnum nextState) {
			return true; // any other state can be set to
		}
	},

	/**
	 * An object was flagged for deletion. At the next save the object will be deleted.
	 */
	Deleted(false) {
		@Override
		public boolean canChangeToState(ModelObjectStateEnum nextState) {
			// A deleted object can never become active again.
			if (nextState == Recycled || nextState == Removed)
				return true;
			return false; // all other states are forbidden
		}
	},
	/**
	 * Denotes that an object was deleted from the model but can be reused as queries against the recycler or
	 * optimizations.
	 */
	Recycled(false) {
		@Override
		public boolean canChangeToState(ModelObjectStateEnum nextState) {
			if (nextState == Removed)
				return true;
			return false; // all other states are forbidden
		}
	},

	/**
	 * This object was removed completely from the underlying model, all references to it were deleted either, and it is
	 * a dangling object that waits for the gc that will swipe it from the memory
	 */
	Removed(false) { // equivalent of suicide
		@Override
		public boolean canChangeToState(ModelObjectStateEnum nextState) {
			// Every request to leave Removed is refused.
			return false;// This object is already dangling
		}
	};

	// Whether objects in this state are active in the model
	private boolean active;

	ModelObjectStateEnum(boolean active) {
		this.active = active;
	}

	public boolean isActive() {
		return active;
	}

	// States Transform matrix
	// Each state has list of transformable states
	public abstract boolean canChangeToState(ModelObjectStateEnum nextState);

}
