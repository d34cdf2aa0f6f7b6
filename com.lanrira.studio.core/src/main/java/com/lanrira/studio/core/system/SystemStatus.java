/*
 * Ranks system states by a fixed score (Valid 10, Temporary 7, Disabled 3, Invalid 0); each
 * constant supplies its own operational flag and display label, and the labels differ from the
 * names for Valid ("Full") and Temporary ("Trial").
 */
package com.lanrira.studio.core.system;

public enum SystemStatus {
	
	Valid(10) {
		@Override
		public boolean isOperational() {
			return true;
		}

		@Override
		public String getDisplayName() {
			return "Full";
		}
	},
	Invalid(0) {
		@Override
		public boolean isOperational() {
			return false;
		}

		@Override
		public String getDisplayName() {
			return "Invalid";
		}
	},
	Temporary(7) {
		@Override
		public boolean isOperational() {
			return true;
		}

		@Override
		public String getDisplayName() {
			return "Trial";
		}
	},	
	Disabled(3) {
		@Override
		public boolean isOperational() {
			return false;
		}

		@Override
		public String getDisplayName() {
			return "Disabled";
		}
	},
	;


	private int score = 0;
	
	public abstract boolean isOperational();

	public abstract String getDisplayName();

	private SystemStatus(int score){
		this.score = score;
	}
	
	public boolean isBetterThan(SystemStatus otherStatus) {
		// Strict comparison: equal scores, including a status against itself, give false;
		// Temporary.isBetterThan(Disabled) is 7 > 3, so true.
		if (this.score > otherStatus.score) {
			return true;
		}
		
		return false;
	}
}
