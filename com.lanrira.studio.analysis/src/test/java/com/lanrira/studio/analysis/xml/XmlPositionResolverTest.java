package com.lanrira.studio.analysis.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class XmlPositionResolverTest {

	/**
	 * SAX reports the row and (1-based) column just after a start tag; each element must map to
	 * its own '<', also when the next character opens another tag and on the first row.
	 */
	@Test
	public void elementEndPositionMapsToItsOwnStartTag() {
		XmlPositionResolver resolver = new XmlPositionResolver();
		resolver.analyzeStream( new ByteArrayInputStream( "<a><b/>\n<c/></a>".getBytes() ) );
		assertEquals( 0, resolver.getStartElementOffset( 1, 4 ) );
		assertEquals( 3, resolver.getStartElementOffset( 1, 8 ) );
		assertEquals( 8, resolver.getStartElementOffset( 2, 5 ) );
	}

	/** A resolver serves every file of a transformer; a lookup in the next file is not answered from the last one. */
	@Test
	public void nextFileIsNotAnsweredFromThePreviousFile() {
		XmlPositionResolver resolver = new XmlPositionResolver();
		resolver.analyzeStream( new ByteArrayInputStream( "<a><b/>\n<c/></a>".getBytes() ) );
		assertEquals( 0, resolver.getStartElementOffset( 1, 4 ) );
		resolver.analyzeStream( new ByteArrayInputStream( "  <a/>".getBytes() ) );
		assertEquals( 2, resolver.getStartElementOffset( 1, 4 ) );
	}
}
