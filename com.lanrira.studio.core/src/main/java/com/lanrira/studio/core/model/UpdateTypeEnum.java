package com.lanrira.studio.core.model;

/**
 * The type of items that need/can be updated.
 */
public enum UpdateTypeEnum {
	/** Type relevant model objects need re-analisis since they were reported dirty */
	AnalyzeDeclarations,
	/** Model objects holding type association need re-analisys since their type descriptors are dirty */
	AnalyzeAssociations;

}
