/*
 * Runs DFCCallable tasks on a Guava listening pool, cached or fixed-size depending on the
 * constructor. submit registers each task as its own future's callback, so the task is told of its
 * result or failure once it completes.
 */
package com.splunk.df.search;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executors;

public class DFSExecutorService {
	private final ListeningExecutorService executorService;

	DFSExecutorService() {
		executorService = MoreExecutors.listeningDecorator(
		                Executors.newCachedThreadPool()
		                                          );
	}
	
	DFSExecutorService(int size) {
		executorService = MoreExecutors.listeningDecorator(
		                Executors.newFixedThreadPool(size)
		);
	}

	public ListenableFuture submit(final DFCCallable dfcCallable) {
		ListenableFuture listenableFuture = executorService.submit(dfcCallable);
		Futures.addCallback(listenableFuture, dfcCallable);
		return listenableFuture;
	}


}
