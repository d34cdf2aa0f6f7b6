package com.lanrira.studio.analysis.xml;

import com.lanrira.studio.analysis.eclipse.GenericEclipseResourceAnalyzer;
import com.lanrira.studio.analysis.eclipse.IEclipseResourceAnalyzer;
import com.lanrira.studio.core.LanriraCorePlugin;
import com.lanrira.studio.core.metamodel.IResourceAnalysisPlugin;
import com.lanrira.studio.core.model.IResourceControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.TooManyListenersException;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xalan.processor.TransformerFactoryImpl;
import org.apache.xalan.trace.TraceManager;
import org.apache.xalan.transformer.TransformerImpl;
import org.apache.xml.dtm.DTMManager;
import org.apache.xpath.XPathContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Resource analysis plugin that transforms xml files with an xslt and feeds
 * the resulting SAX events into a ModelSaxAnalyzer, optionally tracking the
 * positions of the elements in the analyzed file.
 */
public class XmlTransformAnalysisPlugin extends GenericEclipseResourceAnalyzer implements
												IResourceAnalysisPlugin {
	/**
	 * This is checked against the end of the lowercased name, so "a.xsl" and "A.XSL" pass while
	 * "a.xslt" is rejected.
	 */
	private static final String XSL_SUFFIX = "xsl";
	
	private final transient Log logger = LogFactory.getLog(getClass());

	// cached value
	private boolean valid = false;
	// variables receving from outside
	private ITransformSourceProvider sourceProvider = null;
	private boolean calculatePositions = true;

	// the helper that does the real work:
	private Transformer transformer = null;
	// position tracking helpers, only set when positions are calculated
	private XmlPositionResolver positionResolver = null;
	private XalanPositionTracer positionTracer = null;
	// the tool that is plugged into the transformer to tell us the objects that it opened
	private ModelSaxAnalyzer analyzer = null;
	// the name of the xslt used to create the transformer, if any
	private String xsltFileName = null;
	
	
		
	public void setSourceProvider(ITransformSourceProvider sourceProvider) {
		this.sourceProvider = sourceProvider;
	}
	
	public void setCalculatePositions( boolean calculatePositions ) {
		this.calculatePositions = calculatePositions;
	}
	
	public void setAnalyzer( ModelSaxAnalyzer analyzer ) {
		this.analyzer = analyzer;
	}

	public ModelSaxAnalyzer getAnalyzer() {
		return analyzer;
	}
	
	/**
	 * Builds the transformer from the named stylesheet and succeeds only if isValid() then holds,
	 * so the source provider and analyzer must be set first. setCalculatePositions must also come
	 * first, because the transformer setup reads it. Any Throwable, including one from a null
	 * name, is logged and gives false.
	 */
	public boolean readXslt( String fileName ) {
		boolean result = false;
		try {
			if( !fileName.toLowerCase().endsWith( XSL_SUFFIX ) ) {
				logger.error( "XSLT name does not end with XSLT: " + fileName );
			} else {
				// since we might get relative files, we need to search through the
				// metamodel directory
				File xsltFile = searchXslt( fileName );
				if( xsltFile == null ) {
					logger.error( "Cannot find XSLT: " + fileName );
				} else if( !xsltFile.canRead() || !xsltFile.isFile() ) {
					logger.error( "Cannot read from XSLT: " + fileName );
				} else {
					doReadXslt( xsltFile );
					result = isValid();
					if( result ) {
						xsltFileName = fileName;
					}
				}
			}
		} catch( Throwable t ) {
			logger.error( "Failed to read XSLT: " + fileName, t );
		}
		return result;
	}
	
	/**
	 * search through the metamodel repository for the given xsl
	 */
	private File searchXslt( String fileName  ) {
		File result = null;
		// Stylesheets are looked up under the core plugin's state location, in its "metamodel"
		// folder.
		IPath baseDirectoryPath = LanriraCorePlugin.getDefault().getStateLocation().addTrailingSeparator().append( "metamodel" );
		File baseDirectory = baseDirectoryPath.toFile();
		result = searchFile( baseDirectory, fileName );
		return result;
	}
	
	/**
	 * recursive file search method
	 */
	private File searchFile( File directory, String fileName ) {
		// The search is depth-first and matches the bare file name only, so a name containing a
		// path separator never matches. With duplicates, the first one in listFiles order wins,
		// and the platform does not fix that order. listFiles gives null for a missing or
		// unreadable directory, which leads to null here.
		File result = null;
		File [] files = directory.listFiles();
		if( files != null ) {
			for( File file : files ) {
				if( file.isDirectory() ) {
					// search recurse
					result = searchFile( file, fileName );
					if( result != null ) {
						break;
					}
				} else {
					// compare again
					if( file.getName().equals( fileName ) ) {
						result = file;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * read the xslt and create the transformer with it. the transformer is cached in the member
	 */
	private void doReadXslt( File xsltFile ) throws FileNotFoundException, TransformerConfigurationException,
													TooManyListenersException {		
		InputStream xsltInputStream = null;
		try {
			xsltInputStream = new FileInputStream( xsltFile );
			StreamSource xsltSource = new StreamSource( xsltInputStream );
			// create a transformer
			transformer = createTransformer( xsltSource );
			if( transformer != null ) {
				if( logger.isDebugEnabled() ) {
					logger.debug( "Successfully initialized trasnformer from XSLT: " + xsltFile.getAbsolutePath() );
				}
			}
		} finally {
			try {
				if( xsltInputStream != null ) {
					// newTransformer has already read the stylesheet by now, so closing the stream
					// leaves the transformer usable.
					xsltInputStream.close();
				}
			} catch( IOException e ) {
				logger.debug( "Failed to close XSLT input stream", e );
			}
		}	
	}
	
	/**
	 * creation of the actual transformer including the reader of the output.
	 */
	private Transformer createTransformer( StreamSource xsltSource )
			throws TransformerConfigurationException, TooManyListenersException {
		Transformer result = null;
		// get the factory from the xalan, since that's what we want to use since we are
		// hooking up to xalan code... this will declare dependency on the xalan classes...:(
		TransformerFactory transformerFactory = new TransformerFactoryImpl();
		// This is Xalan's source-location property, taken from calculatePositions when the
		// transformer is built. Later changes to the flag do not alter this transformer.
		transformerFactory.setAttribute( "http://xml.apache.org/xalan/properties/source-location", calculatePositions );
		// create the actual engine
		result = transformerFactory.newTransformer( xsltSource );
		// reader
		createOutputReader( result );
		return result;
	}
	
	/**
	 * setup of the transformer after its creation. so far we are doing only the registartion
	 * of the position tracer as a trace listener
	 */
	private void createOutputReader( Transformer currentTransformer ) throws TooManyListenersException {
		// need position resolver
		if( calculatePositions && analyzer != null ) {
			// the trace manager is only available on xalan's transformer implementation
			if( currentTransformer instanceof TransformerImpl ) {
				// Each call makes a new resolver and tracer and gives that same resolver to the
				// analyzer, so the tracer and the analyzer share one instance. With positions off
				// or no analyzer, no resolver is made.
				TraceManager traceManager = ((TransformerImpl) currentTransformer).getTraceManager();
				positionResolver = new XmlPositionResolver();
				positionTracer = new XalanPositionTracer( positionResolver );
				traceManager.addTraceListener( positionTracer );
				analyzer.setPositionResolver( positionResolver );
			} else {
				// degrade
				calculatePositions = false;
				logger.warn( "Wrong type of XSLT transformer, calculate positions disabled" );
			}
		}
	}
	
	public boolean isValid() {
		if( !valid ) {
			// Only a true result is cached; a false one is recomputed on every call.
			valid = ( sourceProvider != null && transformer != null && analyzer != null );
		}
		return valid;
	}

	public void analyzeResource( IResourceControl resource, IResource eclipseResource, 
			IEclipseResourceAnalyzer.AnalysisType analysisType, IProgressMonitor monitor ) {
		if( !isValid() ) {
			if( logger.isTraceEnabled() ) {
				logger.trace( "Invalid transformer skipping: " + resource.getFullName() );
			}
		} else if( eclipseResource != null ) {
			if( logger.isTraceEnabled() ) {
				logger.trace( "XSLT analyzer (" + xsltFileName+ ") processing resource: " + 
							eclipseResource.getFullPath().toPortableString() );
			}
			// only files are supported
			if( eclipseResource instanceof IFile ) {
				// The exceptions below are only printed and are not passed on to the caller.
				try {
					doAnalyzeObjectsInResource( resource, (IFile) eclipseResource );
					if( logger.isTraceEnabled() ) {
						logger.trace( "Successfully analyzed file: " + eclipseResource.getFullPath().toPortableString() );
					}
				} catch (TransformerException e) {
					e.printStackTrace();
				} catch (CoreException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				if( logger.isDebugEnabled() ) {
					logger.debug( "God a resource which is not a file: " + eclipseResource.getFullPath().toPortableString() );
				}
			}
		} else {
			logger.warn( "Failed to find eclipse resource for: " + resource.getFullName() );
		}
	}

	/**
	 * do analysis of a file, calculating the file positions (if needed), wrapping
	 * as a source the current resource and outputs it as SAX events into the analyzer	  
	 */
	private void doAnalyzeObjectsInResource( com.lanrira.studio.core.model.IResource resource, IFile eclipseFile ) throws TransformerException, CoreException, IOException {
		// in case we got positions we should first calculate the positions in the file
		// thus finding the line breaks and the element offsets (the offset of their start position)
		if( positionResolver != null ) {
			// This must finish before transform, because the tracer resolves positions during
			// transform against the arrays built here. analyzeStream reads to the end but leaves
			// closing to this method.
			InputStream resourceStream = eclipseFile.getContents();
			positionResolver.analyzeStream( resourceStream );
			resourceStream.close();
		}
		// get the source (and it's relations to the resourece) 
		ITransformSource source = sourceProvider.provideSourceForFile( eclipseFile );
		Source xmlSource = ( source != null ) ? source.getSrouce() : null;
		if( xmlSource == null ) {
			logger.warn( "Failed to create source for resource: " + resource.getFullName() );
		} else {
			// create the sax result that will send the result to the analyzer...
			Result saxResult = new SAXResult( analyzer );
			if( positionTracer != null ) {
				positionTracer.reset();
			}
			// notify we are going to analyze a new resource
			analyzer.prepareToAnalyze( resource );
			// make sure the DTM keeps source locations, so positions can be resolved
			if( calculatePositions ) {
				// This runs on every transform, just before it, on the DTM manager reached through
				// the transformer's XPath context.
				ensureSourceLocation();
			}
			// so finally, transform it
			transformer.transform( xmlSource, saxResult );
		}
	}

	/**
	 * forces the source_location flag of the transformer's DTM manager to true
	 */
	private void ensureSourceLocation() {
		if( transformer instanceof TransformerImpl ) {
			XPathContext pathContext = ((TransformerImpl)transformer).getXPathContext();
			if( pathContext != null ) {
				DTMManager manager = pathContext.getDTMManager();
				if( manager != null ) {
					if( logger.isTraceEnabled() ) {
						logger.trace( "Setting source locations to true (was " + manager.getSource_location() + ")" );
					}
					manager.setSource_location( true );
				} else {
					logger.warn( "No DTM manager found" );
				}
			} else {
				logger.warn( "No XPathContext found in transformer" );
			}
		} else {
			logger.warn( "Wrong type of transformer: " + transformer );
		}
		
		
	}
	
	public boolean postCleanup() {
		return false;
	}

}
