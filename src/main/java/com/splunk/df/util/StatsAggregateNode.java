/*
 * Serializable wrapper around an AggregateNode that precomputes FieldMeta objects for its output
 * name and its input field. The constructors differ only in wcAsName: the one-argument form copies
 * the aggregate's own output name. Most getters delegate to the wrapped node.
 */
package com.splunk.df.util;

import com.splunk.commons.ast.nodes.expressions.AggregateFunction;
import com.splunk.commons.ast.nodes.expressions.AggregateNode;
import com.splunk.commons.ast.nodes.expressions.FieldNode;
import com.splunk.df.search.compute.SearchResult;

import java.io.Serializable;

public class StatsAggregateNode implements Serializable{
	
	/**
	 * Java serialization also writes these fields, so AggregateNode and FieldMeta must themselves
	 * be serializable for an instance to serialize.
	 */
	private final AggregateNode aggrNode;
	private final String wcAsName;
	private final SearchResult.FieldMeta asName;
	private final SearchResult.FieldMeta fieldName;
	
	/**
	 * wcAsName sets only the wildcard output name; asName still comes from the aggregate node.
	 */
	public StatsAggregateNode(final AggregateNode aggrNode, final String wcAsName) {
		this.aggrNode = aggrNode;
		this.wcAsName = wcAsName;
		this.asName = SearchResult.FieldMeta.newFieldMeta(aggrNode.getAsName());
		// With no input field, fieldName stays null, so callers of getFieldName must handle null.
		if ( aggrNode.getField() != null  ) { 
			this.fieldName = SearchResult.FieldMeta.newFieldMeta(aggrNode.getField().getFieldName());
		} else {
			this.fieldName = null;
		}
	}
	public StatsAggregateNode(final AggregateNode aggrNode) {
		this.aggrNode = aggrNode;
		// Here wcAsName equals getDefaultName; the two differ only when the two-argument
		// constructor is used.
		this.wcAsName = aggrNode.getAsName();
		this.asName = SearchResult.FieldMeta.newFieldMeta(aggrNode.getAsName());
		if ( aggrNode.getField() != null  ) { 
			this.fieldName = SearchResult.FieldMeta.newFieldMeta(aggrNode.getField().getFieldName());
		} else {
			this.fieldName = null;	
		}
	}

	public SearchResult.FieldMeta getFieldName() {
		return fieldName;
	}
	
	public AggregateNode getAggregateNode() {
		return aggrNode;
	}
	
	public AggregateFunction getFunction() {
		return aggrNode.getFunction();
	}

	public SearchResult.FieldMeta getAsName() {
		return this.asName;
	}
	public String getWcAsName() {
		return wcAsName;
	}
	
	public FieldNode getField() {
		return this.aggrNode.getField();
	}
	
	public String getDefaultName() {
		return this.aggrNode.getAsName();
	}
	
	public boolean hasDefaultAsName() {
		return this.aggrNode.hasDefaultAsName();
	}
	
}
