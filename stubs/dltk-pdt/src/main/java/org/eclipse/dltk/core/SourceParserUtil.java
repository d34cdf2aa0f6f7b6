// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.dltk.core;

import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.resources.IFile;
import org.eclipse.dltk.ast.declarations.ModuleDeclaration;
import org.eclipse.php.internal.core.compiler.ast.parser.PhpParser;

/** Parses source modules, keeping the last tree of each file until the file changes. */
public class SourceParserUtil {

	private static final Map<IFile, Object[]> CACHE = new WeakHashMap<IFile, Object[]>();

	private SourceParserUtil() {
	}

	public static ModuleDeclaration getModuleDeclaration(ISourceModule module) {
		final IFile file = module.getFile();
		final long stamp = file.getModificationStamp();
		synchronized (CACHE) {
			final Object[] cached = CACHE.get(file);
			if (cached != null && (Long) cached[0] == stamp) {
				return (ModuleDeclaration) cached[1];
			}
		}
		final ModuleDeclaration result = new PhpParser(module.getSourceAsCharArray()).parse();
		synchronized (CACHE) {
			CACHE.put(file, new Object[] { stamp, result });
		}
		return result;
	}
}
