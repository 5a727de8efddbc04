/*
 * Wraps each visited command in a no-op command and returns that wrapper, first logging the input
 * command's text as formatted by a new formatter at debug level.
 */
package com.splunk.df.visitors;

import com.splunk.commons.ast.nodes.CommandNode;
import com.splunk.commons.ast.nodes.commands.NoOpCommand;
import com.splunk.commons.visitors.CommandRebuilder;
import com.splunk.commons.visitors.SplFormatter;
import com.splunk.df.search.DFSPhaseFacilitator;

import java.util.HashMap;

import org.apache.log4j.Logger;

public class ScaleFederationUpdateVisitor extends CommandRebuilder {
	static final Logger logger = Logger.getLogger(ScaleFederationUpdateVisitor.class);
	
	  private  HashMap<String, DFSPhaseFacilitator>	inFlightScaledQueryMap = null;

	  public ScaleFederationUpdateVisitor(HashMap<String, DFSPhaseFacilitator> scaledQueryMap)
	    {
		   
	        // The caller's map reference is kept as is, so later changes the caller makes to it
	        // are seen here.
	        inFlightScaledQueryMap = scaledQueryMap;
	   
	    }

	public CommandNode visit(CommandNode node) {
		
		SplFormatter  splFormatter = new SplFormatter();		
		// The formatting runs even when debug logging is off, because the message string is built
		// before the call.
		logger.debug("Input string to ScaleFederationUpdateVisitor :" + node.accept(splFormatter));
		
		NoOpCommand noop =  new NoOpCommand(node);
		// The wrapper is returned as the visit result.
		return execute(noop , noop.getSource());
	}
	
	 // Returns the wrapping no-op command unchanged.
	 private CommandNode execute( NoOpCommand parent, CommandNode child)
	 {
		return parent; 
	 }
	 
	    
	 
}
