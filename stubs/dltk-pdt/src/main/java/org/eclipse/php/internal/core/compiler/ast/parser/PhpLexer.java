// Stand-in for DLTK/PDT, written from the callers in com.lanrira.studio.analysis.pdt (not from DLTK or PDT source).
package org.eclipse.php.internal.core.compiler.ast.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.dltk.ast.references.SimpleReference;
import org.eclipse.dltk.ast.references.TypeReference;
import org.eclipse.dltk.ast.references.VariableReference;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPDocBlock;
import org.eclipse.php.internal.core.compiler.ast.nodes.PHPDocTag;

/**
 * Splits PHP source into tokens: variables ($x), names (with "\"), numbers, strings (quotes kept),
 * operators. Inline HTML is dropped; "?>" gives ";"; "<?=" gives "echo". A "/** *&#47;" comment is
 * attached to the next token as its PHPDocBlock.
 */
class PhpLexer {

	static final int VAR = 1;
	static final int NAME = 2;
	static final int NUMBER = 3;
	static final int STRING = 4;
	static final int OP = 5;
	static final int EOF = 6;

	static final class Token {
		final int kind;
		final String text;
		final int start;
		final int end;
		final PHPDocBlock doc;

		Token(int kind, String text, int start, int end, PHPDocBlock doc) {
			this.kind = kind;
			this.text = text;
			this.start = start;
			this.end = end;
			this.doc = doc;
		}

		@Override
		public String toString() {
			return kind == EOF ? "end of file" : "'" + text + "'";
		}
	}

	private static final String[] OPERATORS = { "<<=", ">>=", "**=", "...", "<=>", "===", "!==", "??=", "?->", "<<", ">>", "**", "::", "->",
			"=>", "==", "!=", "<>", "<=", ">=", "&&", "||", "++", "--", "+=", "-=", "*=", "/=", ".=", "%=", "&=", "|=", "^=", "??" };
	private static final Pattern DOC_TAG = Pattern.compile("@(param|return|var)\\b([^@\\r\\n]*)");
	private static final Pattern DOC_WORD = Pattern.compile("[^\\s]+");

	private final String src;
	private int pos = 0;
	private PHPDocBlock pendingDoc = null;
	private final List<Token> tokens = new ArrayList<Token>();
	private String error = null;

	PhpLexer(String src) {
		this.src = src;
	}

	/** The tokens, ending with EOF; getError tells whether the whole source was read. */
	List<Token> tokenize() {
		try {
			html();
			while (pos < src.length()) {
				php();
			}
		} catch (final IllegalStateException e) {
			error = e.getMessage();
		}
		tokens.add(new Token(EOF, "", src.length(), src.length(), null));
		return tokens;
	}

	String getError() {
		return error;
	}

	/**
	 * Text outside PHP tags is dropped here, whereas PHP outputs it as if it were echoed; only a
	 * "<?=" tag leaves an echo token.
	 */
	private void html() {
		final int open = src.indexOf("<?", pos);
		if (open < 0) {
			pos = src.length();
		} else if (src.startsWith("<?=", open)) {
			pos = open + 3;
			add(NAME, "echo", open);
		} else {
			// Any "<?" opens PHP code in this stub, but PHP treats a bare "<?" as an opening tag
			// only when short open tags are enabled.
			pos = src.regionMatches(true, open, "<?php", 0, 5) ? open + 5 : open + 2;
		}
	}

	private void php() {
		final char c = src.charAt(pos);
		final int start = pos;
		if (Character.isWhitespace(c)) {
			pos++;
		} else if (src.startsWith("?>", pos)) {
			pos += 2;
			add(OP, ";", start);
			if (src.startsWith("\r\n", pos)) {
				pos += 2;
			} else if (src.startsWith("\n", pos)) {
				pos++;
			}
			html();
		} else if (c == '#' && !src.startsWith("#[", pos) || src.startsWith("//", pos)) {
			while (pos < src.length() && src.charAt(pos) != '\n' && !src.startsWith("?>", pos)) {
				pos++;
			}
		} else if (src.startsWith("/*", pos)) {
			final int close = src.indexOf("*/", pos + 2);
			if (close < 0) {
				throw new IllegalStateException("Unterminated comment at " + start);
			}
			pos = close + 2;
			if (src.startsWith("/**", start) && close > start + 2) {
				pendingDoc = parseDoc(start, pos);
			}
		} else if (c == '#') {
			pos++;
			skipBalanced('[', ']');
		} else if (c == '$' && pos + 1 < src.length() && isNameStart(src.charAt(pos + 1))) {
			pos++;
			while (pos < src.length() && isNamePart(src.charAt(pos))) {
				pos++;
			}
			add(VAR, src.substring(start, pos), start);
		} else if (isNameStart(c) || c == '\\' && pos + 1 < src.length() && isNameStart(src.charAt(pos + 1))) {
			pos++;
			while (pos < src.length() && (isNamePart(src.charAt(pos)) || src.charAt(pos) == '\\')) {
				pos++;
			}
			add(NAME, src.substring(start, pos), start);
		} else if (Character.isDigit(c) || c == '.' && pos + 1 < src.length() && Character.isDigit(src.charAt(pos + 1))) {
			pos++;
			while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '.' || src.charAt(pos) == '_'
					|| (src.charAt(pos) == '-' || src.charAt(pos) == '+') && (src.charAt(pos - 1) == 'e' || src.charAt(pos - 1) == 'E') && !src.startsWith("0x", start))) {
				pos++;
			}
			add(NUMBER, src.substring(start, pos), start);
		} else if (c == '\'' || c == '"' || c == '`') {
			// The whole literal becomes one STRING token, so variables inside double-quoted or
			// backtick strings are not read, whereas PHP interpolates them.
			pos++;
			while (pos < src.length() && src.charAt(pos) != c) {
				pos += src.charAt(pos) == '\\' ? 2 : 1;
			}
			if (pos >= src.length()) {
				throw new IllegalStateException("Unterminated string at " + start);
			}
			pos++;
			add(STRING, src.substring(start, pos), start);
		} else if (src.startsWith("<<<", pos)) {
			heredoc();
		} else {
			for (final String op : OPERATORS) {
				if (src.startsWith(op, pos)) {
					pos += op.length();
					add(OP, op, start);
					return;
				}
			}
			pos++;
			add(OP, String.valueOf(c), start);
		}
	}

	/**
	 * A heredoc body likewise becomes one STRING token, and no interpolated variables are read
	 * from it.
	 */
	private void heredoc() {
		final int start = pos;
		final Matcher m = Pattern.compile("<<<[ \\t]*([\"']?)([A-Za-z_][A-Za-z0-9_]*)\\1\\r?\\n").matcher(src);
		if (!m.find(pos) || m.start() != pos) {
			throw new IllegalStateException("Bad heredoc at " + start);
		}
		final Matcher end = Pattern.compile("(?m)^[ \\t]*" + m.group(2) + "\\b").matcher(src);
		if (!end.find(m.end())) {
			throw new IllegalStateException("Unterminated heredoc at " + start);
		}
		pos = end.end();
		add(STRING, src.substring(start, pos), start);
	}

	private void skipBalanced(char open, char close) {
		int depth = 0;
		do {
			final char c = src.charAt(pos++);
			depth += c == open ? 1 : c == close ? -1 : 0;
		} while (depth > 0 && pos < src.length());
	}

	private void add(int kind, String text, int start) {
		tokens.add(new Token(kind, text, start, pos, pendingDoc));
		pendingDoc = null;
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_' || c >= 0x80;
	}

	private static boolean isNamePart(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c >= 0x80;
	}

	/**
	 * Tags @param, @return and @var: "@return A|B", "@var A $x", "@param A $x" (or "$x A"). Each
	 * type becomes a TypeReference, the variable a VariableReference, at their source offsets.
	 */
	private PHPDocBlock parseDoc(int start, int end) {
		final List<PHPDocTag> tags = new ArrayList<PHPDocTag>();
		final String text = src.substring(start, end - 2);
		final Matcher m = DOC_TAG.matcher(text);
		while (m.find()) {
			final int kind = "param".equals(m.group(1)) ? PHPDocTag.PARAM : "return".equals(m.group(1)) ? PHPDocTag.RETURN : PHPDocTag.VAR;
			final List<SimpleReference> refs = new ArrayList<SimpleReference>();
			final Matcher w = DOC_WORD.matcher(m.group(2));
			int tagEnd = start + m.end(1);
			for (int i = 0; i < 2 && w.find(); i++) {
				final int wordStart = start + m.start(2) + w.start();
				final String word = w.group();
				if (word.startsWith("$") && kind != PHPDocTag.RETURN) {
					refs.add(new VariableReference(wordStart, wordStart + word.length(), word));
				} else if (refs.isEmpty() || refs.get(0) instanceof VariableReference) {
					int typeStart = wordStart;
					for (final String type : word.split("\\|")) {
						if (type.length() > 0) {
							refs.add(new TypeReference(typeStart, typeStart + type.length(), type));
						}
						typeStart += type.length() + 1;
					}
				} else {
					break;
				}
				tagEnd = wordStart + word.length();
			}
			tags.add(new PHPDocTag(start + m.start(), tagEnd, kind, refs.toArray(new SimpleReference[refs.size()])));
		}
		return new PHPDocBlock(start, end, tags);
	}
}
