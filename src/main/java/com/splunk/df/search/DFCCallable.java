package com.splunk.df.search;

import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * Base callable that also acts as the future callback for its own result.
 */
public abstract class DFCCallable implements Callable, DFSSearchConstants, FutureCallback {
    
    /** The Constant _logger. */
    private final static Logger _logger = Logger.getLogger(DFCCallable.class);
    
    /** Flag to exit JVM on failure. */
    private boolean exit = true;
    
    /**
     * instantiates a new DFC callable instance with exit JVM set to true.
     */
    public DFCCallable() { }
    
    /**
     * By default the JVM will exit on failure. Allow constructor to override.
     *
     * @param exitJVM      value to exit
     */
    public DFCCallable(final boolean exitJVM) {
        // Passing false keeps the JVM running when onFailure is reached.
        this.exit = exitJVM;
    }
    
    /* (non-Javadoc)
     * @see java.util.concurrent.Callable#call()
     */
    @Override
    public Object call() throws Exception {
        return this.runInternal();
    }
    
    @Override
	public void onSuccess(Object result) {
		// Exceptions from runOnSuccess are logged and swallowed, and cleanup runs whether or not
		// it throws.
		try {
			this.runOnSuccess(result);
		} catch (Throwable throwable) {
			_logger.error(String.format("Error executing running task: %s",
					throwable.getMessage()), throwable);
			throwable.printStackTrace();			
		} finally {
			cleanup();
		}
	}
    
    @Override
	public void onFailure(Throwable t) {
		try {
			this.runOnFailure(t);
		} catch (Throwable throwable) {
			_logger.error(String.format("Error executing running task: %s",
					throwable.getMessage()), throwable);
			// This prints the original failure t, not the exception thrown by runOnFailure.
			t.printStackTrace();			
		} finally {
            // The exit happens whether or not runOnFailure throws; cleanup is not called on this
            // path.
            if (exit) {
                _logger.error("Exiting DFC due to failure of one of the critical threads");
            	System.exit(-1);
            }
		}
	}

    /**
     * Run internal.
     *
     * @return the object
     * @throws Exception the exception
     */
    protected abstract Object runInternal() throws Exception;

	/**
	 * Run on success.
	 *
	 * @param result the result
	 * @return the object
	 */
	protected Object runOnSuccess(Object result) {
		// Default does nothing; override to act on the result.
		return null;
	}
	
	/**
	 * Run on failure.
	 *
	 * @param t the throwable
	 * @return the object
	 * @throws Exception the exception
	 */
	protected Object runOnFailure(Throwable t) throws Exception {
		return null;
	}
	
	/**
	 * Method clean up on exit for resources
	 */
	protected void cleanup() {
		
	}
    
}
