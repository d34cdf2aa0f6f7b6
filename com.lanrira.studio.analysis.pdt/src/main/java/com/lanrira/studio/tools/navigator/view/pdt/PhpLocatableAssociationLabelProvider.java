/*
 * Controls how a line-number location appears in the post-name title of PHP association labels.
 * The selected LocationDisplay mode decides, per display role, whether the parent's title filling
 * runs and what location text then replaces the post-name. Every mode except None switches to
 * Hover for hover labels. setLocationDisplay changes the mode for later fillTitles calls, and the
 * default is Prefix.
 */
package com.lanrira.studio.tools.navigator.view.pdt;

import com.lanrira.studio.tools.navigator.model.DisplayRoleEnum;
import com.lanrira.studio.tools.navigator.model.ILocatableAdapter;
import com.lanrira.studio.tools.navigator.model.INavigatorObject;
import com.lanrira.studio.tools.navigator.model.IObjectAdapter;

public class PhpLocatableAssociationLabelProvider extends PhpAssociationLabelProvider {

	/**
	 * Each constant decides two things: whether the parent's fillTitles runs, and what addLocation
	 * writes into PostName.
	 */
	public static enum LocationDisplay {
		/**
		 * Keeps the parent's titles unchanged and stays None even for hover.
		 */
		None {
			@Override
			protected void addLocation(ILocatableAdapter locatableAdapter, String[] titles) {
			}
			
			@Override
			protected LocationDisplay forDisplayRole(DisplayRoleEnum displayRole) {
				return this;
			}
		},
		/**
		 * Runs the parent and then replaces PostName with ": " and the start line, for example ":
		 * 12".
		 */
		Prefix {
			@Override
			protected void addLocation(ILocatableAdapter locatableAdapter, String[] titles) {
				INavigatorObject.Title.PostName.setTitle(titles, new StringBuilder(": ").append(locatableAdapter.getSourceStartPositionLineNumber()).toString());
			}
		},
		/**
		 * Skips the parent, so only the post-name line text is written into titles.
		 */
		Exclusive {
			@Override
			protected boolean invokeSuper() {
				return false;
			}
			
			@Override
			protected void addLocation(ILocatableAdapter locatableAdapter, String[] titles) {
				INavigatorObject.Title.PostName.setTitle(titles, new StringBuilder(": ").append(locatableAdapter.getSourceStartPositionLineNumber()).toString());
			}
		},
		Hover {
			@Override
			protected void addLocation(ILocatableAdapter locatableAdapter, String[] titles) {
				INavigatorObject.Title.PostName.setTitle(titles, new StringBuilder("at line ").append(locatableAdapter.getSourceStartPositionLineNumber()).toString());
			}
		};
		
		protected boolean invokeSuper() {
			return true;
		}
		
		protected abstract void addLocation(ILocatableAdapter locatableAdapter, String[] titles);
		
		/**
		 * The Hover mapping applies to every constant except None, which overrides this.
		 */
		protected LocationDisplay forDisplayRole(DisplayRoleEnum displayRole) {
			return displayRole == DisplayRoleEnum.Hover ? Hover : this;
		}
	};
	
	private LocationDisplay locationDisplay = LocationDisplay.Prefix; 
	
	public void setLocationDisplay(LocationDisplay locationDisplay) {
		this.locationDisplay = locationDisplay;
	}
	
	@Override
	protected void fillTitles(DisplayRoleEnum displayRole, IObjectAdapter objectAdapter, String[] titles) {
		// The mode is resolved on each call, so one provider can label hover and non-hover roles
		// differently.
		LocationDisplay currentLocationDisplay = this.locationDisplay.forDisplayRole(displayRole);
		
		if (currentLocationDisplay.invokeSuper()) {
			super.fillTitles(displayRole, objectAdapter, titles);
		}
		
		// Adapters that are not locatable get no line text from any mode.
		if (objectAdapter instanceof ILocatableAdapter) {
			currentLocationDisplay.addLocation((ILocatableAdapter)objectAdapter, titles);
		}
	}
}
