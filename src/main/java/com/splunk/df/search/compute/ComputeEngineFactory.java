package com.splunk.df.search.compute;

import org.apache.log4j.Logger;

/**
 * 
 * Factory for compute engine
 * 
 *
 */
public class ComputeEngineFactory implements ComputeEngineConstants {
	// logger
	final static Logger logger = Logger.getLogger(ComputeEngineFactory.class);

	// the singleton
	private static ComputeEngineFactory singleton = new ComputeEngineFactory();

	/**
	 * Get the singleton
	 * 
	 * @return the factory singleton
	 */
	public static ComputeEngineFactory getInstance() {
		// Created eagerly when the class loads, so every caller gets the same factory.
		return singleton;
	}

	/**
	 * Create a compute engine of the given type
	 * 
	 * @param type the engine type
	 * @param ctx the context set on the engine
	 * @return the new engine
	 */
	public ComputeEngine newInstance(EngineType type, ComputeEngineContext ctx) {
		ComputeEngine engine = null;
		// Every type other than SPARK falls through and throws.
		if (type == EngineType.SPARK) {
			try {
				// use reflection here as engine may not be on the classpath
				engine = (ComputeEngine) Class.forName(SPARK_COMPUTE_ENGINE_CLASS).newInstance();
				engine.setContext(ctx);
			} catch (Throwable t) {
				logger.error("Could not construct compute engine of type: " + SPARK_COMPUTE_ENGINE_CLASS, t);
				throw new RuntimeException("Error constructing distributed compute engine");
			}
			return engine;
		}
		logger.error("Compute engine type not supported");
		throw new RuntimeException("Compute engine type not supported");
	}
}
