package com.lanrira.studio.analysis.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class reads the XML and maps file positions (row/col) to offset so that the
 * current element position could be found.
 */
public class XmlPositionResolver {
	
	/**
	 * Both are compared against raw bytes from read(), so every offset here counts bytes, not
	 * characters. Only the single-byte '<' and '\n' are recognized.
	 */
	private final static char OPEN_ELEMENT = '<';
	private final static char NEW_LINE = '\n';
	
	private final transient Log logger = LogFactory.getLog(getClass());
	// array where we save the offset of every new line character
	private int [] lineOffsets = null;
	// array where we save the positions of every starting element
	private int [] elementStartPositions = null;
	// queue handing the calculated start element offsets to whoever retrieves them
	private BlockingQueue<Integer> elementOffsetQueue = null;
	// counter to determine the max offset in the resource used to constract the offsets
	private int maxOffset = -1;
	// last close element reading
	private int lastCloseElementRow = -1;
	private int lastCloseElementCol = -1;
	// last start element we saved so not to calc twice
	private int lastStartElementOffset = -1;	
	
	/**
	 * calculate and init the line columns, this method blocks until
	 * finished.
	 * @param xmlInputStream
	 */
	public void analyzeStream( InputStream xmlInputStream ) {
		try {
			long before = System.currentTimeMillis();
			lastCloseElementRow = -1;
			lastCloseElementCol = -1;
			lastStartElementOffset = -1;
			ArrayList<Integer> lineOffsetsList = new ArrayList<Integer>();
			ArrayList<Integer> elementStartPositionsList = new ArrayList<Integer>();
			int currentOffset = 0;
			boolean finished = false;
			while ( !finished ) {
				int currentByte = xmlInputStream.read();
				switch ( currentByte ) {
					case -1:
						// finished
						finished = true;
						break;
					case NEW_LINE:
						// found a new line, save its position
						lineOffsetsList.add( currentOffset );
						break;
					case OPEN_ELEMENT:
						// found an element, save position
						elementStartPositionsList.add( currentOffset );
						break;
					default:
						break;
				}
				// This also runs for the -1 end marker, so maxOffset ends up one past the byte
				// count: a 10-byte stream gives 11.
				currentOffset++;
			}	
			// This is reached only when the whole stream was read. On IOException, maxOffset and both
			// arrays are cleared, and the queue keeps its earlier value.
			maxOffset = currentOffset;
			// copy to array
			lineOffsets = createIntArray( lineOffsetsList );
			elementStartPositions = createIntArray( elementStartPositionsList );
			// A fresh queue for each analyzed stream drops any offsets that were posted for an
			// earlier stream and never retrieved.
			elementOffsetQueue = new LinkedBlockingQueue<Integer>();
			// debug
			if( logger.isTraceEnabled() ) {
				logger.trace("Anslysis complete, total offset: " + (currentOffset - 1) + 
						", lines: " + (lineOffsetsList.size() + 1 ) + ", tags: " + 
						elementStartPositionsList.size() + ", total time: " + (System.currentTimeMillis() - before) + 
						"ms");
			}
			
		} catch (IOException e) {
			lineOffsets = null;
			elementStartPositions = null;
			maxOffset = -1;
			e.printStackTrace();
		}
	}
	
	public int getMaxOffset() {
		return maxOffset;
	}
	
	private int [] createIntArray( ArrayList<Integer> integerList ) {
		int [] result = new int[ integerList.size() ];
		int index = 0;
		for( Integer currInteger : integerList ) {
			result[ index++ ] = currInteger;
		}
		return result;
	}
	
	/**
	 * calculates the start element offset for the given close element position and
	 * posts it to the queue, from where it is taken by retrieveElementOffset.
	 * @param closeElementRow
	 * @param closeElementCol
	 */
	public void postElementOffset( int closeElementRow, int closeElementCol ) {
		// Before the first analyzeStream there is no queue, so this does nothing and
		// retrieveElementOffset returns -1 at once.
		if( elementOffsetQueue != null ) {
			// got someone requesting, do the calculation here and then
			// send the offset to whoever wants it
			int offset = getStartElementOffset( closeElementRow, closeElementCol );
			try {
				// The queue is unbounded. Each posted offset is taken by exactly one
				// retrieveElementOffset, in posting order; on interrupt this offset is lost.
				elementOffsetQueue.put( offset );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * retrieves a start element offset, blocks until an offset was posted
	 * by postElementOffset.
	 * @return the offset, or -1 if no stream was analyzed or the wait was interrupted
	 */
	public int retrieveElementOffset() {
		int result = -1;
		if( elementOffsetQueue != null ) {
			try {
				result = elementOffsetQueue.take().intValue();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * tells whether an offset was posted and not yet retrieved, so retrieveElementOffset
	 * would not wait.
	 */
	public boolean isElementOffsetPending() {
		return elementOffsetQueue != null && !elementOffsetQueue.isEmpty();
	}
	
	/**
	 * given a row and a column for an end of an element, get it's opening element.
	 * lets simplify the method by a simple algorithm:<br>
	 * start from the beginning of the element offsets (note that only start elements have
	 * offsets saved!) and continue get the highest offset of an element and remember it.
	 * once we reached an element offset which is higher than the given position's offset,
	 * we can return the last element remembered.
	 * @param closeElementRow
	 * @param closeElementCol
	 * @return
	 */
	public int getStartElementOffset( int closeElementRow, int closeElementCol ) {
		int result = -1;
		if( this.elementStartPositions != null ) {
			// This is a one-entry cache keyed only on row and col. analyzeStream clears it.
			if( closeElementRow != lastCloseElementRow || closeElementCol != lastCloseElementCol ) {
				int closeElementOffset = getOffset( closeElementRow, closeElementCol );
				// start element is the last '<' before the close element offset
				for( Integer currPosition : elementStartPositions ) {
					// Positions were recorded in stream order, so the array is ascending and the
					// scan can stop at the first one not before it. If getOffset gave -1, it stops
					// at once and -1 is returned.
					if( currPosition.intValue() >= closeElementOffset ) {
						break;
					}
					result = currPosition;
				}
				// cache
				lastCloseElementRow = closeElementRow;
				lastCloseElementCol = closeElementCol;
				lastStartElementOffset = result;
			} else {
				// cached offset, much faster
				result = lastStartElementOffset;
			}
		}
		return result;
	}
	
	/**
	 * given a row and col, retrieve the offset.
	 * @param row
	 * @param col
	 * @return offset in file or -1 if no stream was analyzed or the row is out of range
	 */
	public int getOffset( int row, int col ) {
		int result = -1;
		if( lineOffsets != null ) {
			try {
				// Rows and columns are 1-based: row 1 col 1 is offset 0, and row n follows the (n-1)th
				// newline. With newlines at 5 and 12, row 3 col 4 gives 12 + 4 = 16. Rows below 1
				// count as row 1, and a row past the last newline ends in the catch and yields -1.
				result = ( ( row < 2 ) ? -1 : lineOffsets[ row - 2 ] ) + col;				
			} catch( IndexOutOfBoundsException e ) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	
}
