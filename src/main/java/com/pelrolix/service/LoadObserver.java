/*
 * Load lifecycle callbacks, each keyed by register string; LoadObserverable fans them out and
 * LoadManager implements them.
 */
package com.pelrolix.service;

public interface LoadObserver {
	void loadStart(String register);
	void loadProgress(String register,int progress);
	void loadError(String register,Exception e);
	void LoadCancel(String register);
	void LoadEnd(String register,Object ret,int flag);
	void alreadyInBlockQueue(String register);
	void loadWait(String register,String description);
}
