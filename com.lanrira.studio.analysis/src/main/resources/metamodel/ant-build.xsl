<?xml version="1.0" encoding="UTF-8"?>
<!--
  Analysis of Ant build files (resource type ant-build-file, analysis-metamodel.xml).
  Writes the vocabulary read by com.lanrira.studio.analysis.xml.ModelSaxAnalyzer:
    <component type=".." name=".."/>
    <association type=".." from-type=".." from=".." to-type=".." to=".."/>
  Names are local to the build file. Every output element is written while the source
  element it stands for is the current node, so it takes that element's position.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
	<xsl:output method="xml" encoding="UTF-8"/>

	<!-- an unnamed project is called "project" -->
	<xsl:variable name="project">
		<xsl:choose>
			<xsl:when test="/project/@name"><xsl:value-of select="/project/@name"/></xsl:when>
			<xsl:otherwise>project</xsl:otherwise>
		</xsl:choose>
	</xsl:variable>

	<xsl:template match="/">
		<model>
			<xsl:apply-templates select="project"/>
		</model>
	</xsl:template>

	<xsl:template match="project">
		<component type="ant-project" name="{$project}"/>
		<xsl:apply-templates select="property[@name]|target[@name]"/>
		<xsl:if test="@default">
			<association type="ant-project-default-target" from-type="ant-project" from="{$project}" to-type="ant-target" to="{@default}"/>
		</xsl:if>
	</xsl:template>

	<xsl:template match="property">
		<component type="ant-property" name="{@name}"/>
		<association type="ant-property-in-project" from-type="ant-property" from="{@name}" to-type="ant-project" to="{$project}"/>
	</xsl:template>

	<xsl:template match="target">
		<component type="ant-target" name="{@name}"/>
		<association type="ant-target-in-project" from-type="ant-target" from="{@name}" to-type="ant-project" to="{$project}"/>
		<xsl:call-template name="depends">
			<xsl:with-param name="list" select="concat(@depends, ',')"/>
		</xsl:call-template>
		<xsl:for-each select=".//antcall[@target]">
			<association type="ant-target-calls-target" from-type="ant-target" from="{ancestor::target/@name}" to-type="ant-target" to="{@target}"/>
		</xsl:for-each>
	</xsl:template>

	<!-- one association per name of the comma separated depends list -->
	<xsl:template name="depends">
		<xsl:param name="list"/>
		<xsl:variable name="first" select="normalize-space(substring-before($list, ','))"/>
		<xsl:if test="$first != ''">
			<association type="ant-target-depends-on-target" from-type="ant-target" from="{@name}" to-type="ant-target" to="{$first}"/>
		</xsl:if>
		<xsl:if test="contains(substring-after($list, ','), ',')">
			<xsl:call-template name="depends">
				<xsl:with-param name="list" select="substring-after($list, ',')"/>
			</xsl:call-template>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
