/*
 * Runs PDT type inference for an expression node on a background daemon thread, so that inference
 * that hangs can be abandoned after a timeout. The caller puts a ResolutionData on a one-slot
 * input queue. The worker infers the type and reduces it to a single class type name, then puts
 * that same object on the output queue. The caller waits for that object, matching it by identity.
 * If nothing arrives within resolutionTimeout, the request is withdrawn and the worker is
 * interrupted and dropped; the next call starts a fresh worker. A worker also ends on its own
 * after MAX_POLLING_INTERATIONS empty polls.
 */
package com.lanrira.studio.analysis.eclipse.pdt;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.dltk.ast.ASTNode;
import org.eclipse.dltk.evaluation.types.AmbiguousType;
import org.eclipse.dltk.evaluation.types.MultiTypeType;
import org.eclipse.dltk.evaluation.types.SimpleType;
import org.eclipse.dltk.evaluation.types.UnknownType;
import org.eclipse.dltk.ti.IContext;
import org.eclipse.dltk.ti.goals.ExpressionTypeGoal;
import org.eclipse.dltk.ti.types.IEvaluatedType;
import org.eclipse.php.internal.core.typeinference.PHPClassType;
import org.eclipse.php.internal.core.typeinference.PHPTypeInferencer;

/**
 * A high-level class that performs a type evaluation on any node within the code.
 */
@SuppressWarnings("restriction")
public class PdtTimedResolver implements IPdtResolver {
	/** default timeout before resolution fails */
	private static final int RESOLUTION_TIMEOUT = 700;
	/** timeout in ms when polling the queue */
	private static final int POLLING_TIMEOUT = 1000;
	/** max number of polling iterations in a single cycle - POLLING_TIMEOUT*MAX_POLLING_INTERATIONS = total timeout */
	private static final int MAX_POLLING_INTERATIONS = 10;
	

	/**
	 * Static, so it sums the milliseconds spent in resolveExpressionNodeToTypeName across every
	 * instance, including failed and timed-out calls.
	 */
	private static long totalTime = 0;
	
	protected final Log logger = LogFactory.getLog(getClass());

	/**
	 * Capacity one, so offering a new request fails while an earlier one is still waiting to be
	 * taken by the worker.
	 */
	private final BlockingQueue<ResolutionData> inputQueue = new ArrayBlockingQueue<ResolutionData>(1); 
	/**
	 * Can hold results of abandoned requests; the caller discards them when it finds them. When
	 * all ten slots are full, the worker drops new results.
	 */
	private final BlockingQueue<ResolutionData> outputQueue = new ArrayBlockingQueue<ResolutionData>(MAX_POLLING_INTERATIONS);
	private ResolvingThread currentThread = null;
	private final int resolutionTimeout = RESOLUTION_TIMEOUT;
	
	public PdtTimedResolver() {
	}

	/**
	 * Per instance, so names run "lanriRa PHP Resolver 0", "... 1" and so on as workers are
	 * replaced.
	 */
	private int threadCount = 0;
	private String nextThreadName() {
		return ResolvingThread.THREAD_NAME_PREFIX + threadCount++;
	}
	
	/**
	 * The same instance travels through both queues, so the caller recognizes its own result by
	 * reference. typeName stays null when inference fails or is rejected, which the caller returns
	 * as null.
	 */
	private class ResolutionData {
		private final ASTNode node;
		private final IContext context;
		
		protected ResolutionData(ASTNode node, IContext context) {
			this.node = node;
			this.context = context;
		}
		
		protected ASTNode getNode() {
			return node;
		}
		
		protected IContext getContext() {
			return context;
		}

		/**
		 * Written on the worker thread and read by the caller after it takes the object from the
		 * blocking queue, whose handoff makes the write visible.
		 */
		private String typeName = null;
		protected String getTypeName() {
			return typeName;
		}
		protected void setTypeName(String typeName) {
			this.typeName = typeName;
		}
	}

	private class ResolvingThread extends Thread {
		private static final String THREAD_NAME_PREFIX = "lanriRa PHP Resolver ";

		protected ResolvingThread() {
			super(nextThreadName());
			// As a daemon, a worker stuck in inference does not keep the JVM from exiting.
			setDaemon(true);
			if (logger.isTraceEnabled()) logger.trace("Starting resolution thread: " + this);
		}
		
		@Override
		public void run() {
			try {
				int intterationCount = 0;
				// The counter only grows on empty polls and is never reset, so a worker ends after
				// ten empty one-second polls in total, even if requests came in between.
				while (intterationCount < MAX_POLLING_INTERATIONS) {
					ResolutionData data = inputQueue.poll(POLLING_TIMEOUT, TimeUnit.MILLISECONDS);
					if (data == null) {
						// no data arrived
						intterationCount++;
						continue;
					}

					try {
						PHPTypeInferencer engine = new PHPTypeInferencer();
						ExpressionTypeGoal goal = new ExpressionTypeGoal(data.getContext(), data.getNode());
						// The inferencer gets the same 700 ms budget as the caller's wait on the
						// output queue.
						IEvaluatedType evaluatedType = engine.evaluateType(goal, RESOLUTION_TIMEOUT);
						if (evaluatedType != null) {
							evaluatedType = selectType(evaluatedType);
							if (evaluatedType != null) {
								String resolvedName = evaluatedType.getTypeName();
								// Rejected names are logged and leave typeName null.
								if (isValidIdentifier(resolvedName)) {
									data.setTypeName(resolvedName);
								}
								else {
									logger.info("Skipping invalid type identifier: " + resolvedName);
								}
							}
						}
					}
					catch (Throwable t) {
						// failed to resolve
						logger.info("Resolution failed", t);
					}
							
					// Waits up to one second for space; on failure the result is lost, and the
					// caller times out and kills this worker.
					boolean success = outputQueue.offer(data, POLLING_TIMEOUT, TimeUnit.MILLISECONDS);
					if (!success) {
						logger.warn("Failed to put data on queue");
					}
				}
			}
			catch (InterruptedException e) {
				if (logger.isTraceEnabled()) logger.trace("Thread interrupted: " + this);
			}
			catch (Throwable t) {
				logger.warn("Resolution failed", t);
			}
		}
		
		/**
		 * Only letters, digits and '_' pass: "Foo_1" is valid, while "A|B" or a name containing
		 * '\' is not.
		 */
		private boolean isValidIdentifier(String resolvedName) {
			boolean valid = true;
			if (resolvedName == null || resolvedName.length() == 0) {
				valid = false;
			}
			else {
				int length = resolvedName.length();
				for (int i = 0; i < length; i++) {
					char c = resolvedName.charAt(i);
					if (!Character.isLetterOrDigit(c) && c != '_') {
						valid = false;
						break;
					}
				}
			}
			return valid;
		}

		/**
		 * Unknown and simple types give null, as does a class type named "object". For ambiguous
		 * and multi types, the members are reduced recursively and the surviving ones are folded
		 * pairwise through selectTypeFromTwoOptions. Any other kind is logged and gives null.
		 */
		private IEvaluatedType selectType(IEvaluatedType evaluatedType) {
			IEvaluatedType selected = null;
			if (evaluatedType == null || evaluatedType instanceof UnknownType || evaluatedType instanceof SimpleType) {
				selected = null;
			}
			else if (evaluatedType instanceof PHPClassType) {
				if (!"object".equals(evaluatedType.getTypeName())) {
					selected = evaluatedType;
				}
			}
			else if (evaluatedType instanceof AmbiguousType) {
				for (IEvaluatedType evaluated : ((AmbiguousType)evaluatedType).getPossibleTypes()) {
					IEvaluatedType currentType = selectType(evaluated);
					if (currentType != null) {
						if (selected == null) selected = currentType;
						else selected = selectTypeFromTwoOptions(selected, currentType);
					}
				}
			}
			else if (evaluatedType instanceof MultiTypeType) {
				for (IEvaluatedType evaluated : ((MultiTypeType)evaluatedType).getTypes()) {
					IEvaluatedType currentType = selectType(evaluated);
					if (currentType != null) {
						if (selected == null) selected = currentType;
						else selected = selectTypeFromTwoOptions(selected, currentType);
					}
				}
			}
			else {
				logger.warn("Failed to recognize evaluated type: " + evaluatedType.getTypeName() + " (" + evaluatedType.getClass().getSimpleName() + ")");
			}
			return selected;
		}
		
		/**
		 * The first rule that decides wins, in this order: subtype relation (prefer the
		 * supertype), non-empty name, case-insensitive equality or prefix (prefer the shorter
		 * base), no '|' in the name, upper-case first letter, then shorter length. Example: "Foo"
		 * against "bar" picks "Foo"; "Abc" against "Xyz" picks option1 on a length tie.
		 */
		private IEvaluatedType selectTypeFromTwoOptions(IEvaluatedType option1, IEvaluatedType option2) {
			IEvaluatedType selected = null;
			assert option1 != null;
			assert option2 != null;
			if (option1.subtypeOf(option2)) {
				selected = option2;
			}
			else if (option2.subtypeOf(option1)) {
				selected = option1;
			}
			else {
				String name1 = option1.getTypeName();
				String name2 = option2.getTypeName();
				
				// If both names are null or empty, no rule sets selected and null results.
				if (name1 == null || name1.length() == 0) {
					if (name2 != null && name2.length() > 0) selected = option2;
				}
				else if (name2 == null || name2.length() == 0) {
					if (name1 != null && name1.length() > 0) selected = option1;
				}
				else {
					String lowerName1 = name1.toLowerCase();
					String lowerName2 = name2.toLowerCase();
					if (lowerName1.equals(lowerName2)) selected = option1;
					else if (lowerName1.startsWith(lowerName2)) selected = option2; // e.g. moodleform_mod, moodleform
					else if (lowerName2.startsWith(lowerName1)) selected = option1; // e.g. moodleform, moodleform_mod
					else if (lowerName1.contains("|")) selected = option2;         // option2 is better since it's a single type
					else if (lowerName2.contains("|")) selected = option1;         // option1 is better since it's a single type
					else {
						// charAt(0) cannot fail here because both names were checked to be
						// non-empty.
						boolean upper1 = Character.isUpperCase(name1.charAt(0));
						boolean upper2 = Character.isUpperCase(name2.charAt(0));
						if (upper1 && !upper2) selected = option1; // upper case is better than lower case
						else if (upper2 && !upper1) selected = option2;
						else { // both or none are upper case - decide according to length
							if (name1.length() <= name2.length()) selected = option1; // prefer shorter name
							else selected = option2;
						}
					}
				}
			}
			
			if (logger.isTraceEnabled()) logger.trace("Selecting between two options: 1. " + option1.getTypeName() + " (" + option1.getClass().getSimpleName() + ") and 2. " + option2.getTypeName() + " (" + option2.getClass().getSimpleName() + ") >> picked option " + (selected == option1 ? "1" : "2"));
			assert selected != null;
			return selected;
		}
	}

	@Override
	public void dispose() {
		killCurrentThread();
	}

	@Override
	public String resolveExpressionNodeToTypeName(ASTNode node, final IContext context) {
		String typeName = null;
		if (context == null) {
			logger.info("No context, cannot resolve node with no context");
		}
		else {
			long start = System.currentTimeMillis();
			try {
				// Starts a new worker if none exists, or if the last one ended after idling or
				// being killed.
				verifyCurrentThread();
				
				ResolutionData data = new ResolutionData(node, context);
				// Non-blocking, so a request left in the slot by an abandoned call makes this call
				// fail instead of waiting.
				boolean inputSuccess = inputQueue.offer(data);
				if (inputSuccess) {
					// results of earlier, abandoned requests are skipped
					while (true) {
						// Each poll restarts the 700 ms wait, so stale results arriving one after
						// another can stretch the total wait.
						ResolutionData result= outputQueue.poll(resolutionTimeout, TimeUnit.MILLISECONDS);
						if (result == null) {
							if (logger.isTraceEnabled()) logger.trace("Giving up on this thread: " + currentThread);
							// Withdraws the request so a worker does not evaluate a request nobody
							// waits for.
							inputQueue.remove(data);
							killCurrentThread();
							break;
						}
						else if (result == data) {
							typeName = result.getTypeName();
							break;
						}
					}
				}
				else {
					logger.warn("Failed to put resolution data on queue");
				}
			}
			catch (Throwable t) {
				logger.warn("Failed to resolve PHP node", t);
			}
			
			// Timing is recorded whether the call succeeded, failed or timed out.
			totalTime = totalTime + (System.currentTimeMillis() - start);
		}

		return typeName;
	}

	private void verifyCurrentThread() {
		if (currentThread == null || !currentThread.isAlive()) {
			currentThread = new ResolvingThread();
			currentThread.start();
		}
	}
	
	private void killCurrentThread() {
		if (currentThread != null) {
			// Interrupting wakes the worker from its queue waits. Clearing the field makes the
			// next request start a new worker rather than reuse this one.
			currentThread.interrupt();
			currentThread = null;
		}
		
	}
}
