package com.lanrira.studio.core.repository;

/**
 * An object read back from a repository that must restore its transient state after it was
 * deserialised.
 */
public interface IResumable {

	void resume();
}
