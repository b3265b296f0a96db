/*
 * Process-wide dispatcher of load events to observers subscribed to one register key or to every
 * key. Each notify method calls the key's observers newest first, then the global ones the same
 * way, on the notifying thread while the lock is held. Start, progress, wait and already-queued
 * events take the read lock and keep subscriptions; cancel, error and end take the write lock and
 * remove the key's list, so the key has no per-key observers until someone registers again.
 */
package com.pelrolix.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LoadObserverable {
	/**
	 * A callback run under the read lock cannot take the write lock, so an observer calling
	 * register or unRegister from loadStart, loadProgress, loadWait or alreadyInBlockQueue would
	 * block; under the write lock those calls re-enter without blocking.
	 */
	private final ReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

	
	/**
	 * Per-key subscribers in registration order; an unRegister that empties a list leaves it in
	 * place until a cancel, error or end notification for that key removes it.
	 */
	private HashMap<String, ArrayList<LoadObserver>> cacheLoad  = new HashMap<String, ArrayList<LoadObserver>>();
	/**
	 * Subscribers that receive events for every key.
	 */
	private ArrayList<LoadObserver> cacheLoadObserver = new ArrayList<LoadObserver>();

	private static LoadObserverable instance;
	

	private LoadObserverable(){
		
	}
	
	/**
	 * Synchronized so concurrent first calls cannot create two instances.
	 */
	public synchronized static LoadObserverable getInstall(){
		if(instance==null){
			instance = new LoadObserverable();
		}
		return instance;
	}
	
	/**
	 * Null is rejected with a checked Exception; an observer already present is not added twice.
	 */
	public void register(LoadObserver observer) throws Exception{
		if(observer==null){
			throw new Exception("can not register null observer");
		}
		final Lock writeLock = this.writeLock;
        writeLock.lock();
        try {
        	ArrayList<LoadObserver> cache = cacheLoadObserver;
        	if(!cache.contains(observer))
					cache.add(observer);
        } finally {
            writeLock.unlock();
        }
	}
	
	/**
	 * Removes the first matching entry; an absent observer is ignored.
	 */
	public void unRegister(LoadObserver observer) throws Exception{
		if(observer==null){
			throw new Exception("can not unRegister null observer");
		}
		final Lock writeLock = this.writeLock;
        writeLock.lock();
        try {
        	ArrayList<LoadObserver> cache = cacheLoadObserver;
					cache.remove(observer);
        } finally {
            writeLock.unlock();
        }
	}

	/**
	 * The first subscriber creates the key's list and duplicates are skipped. An observer that is
	 * also global is called twice per event.
	 */
	public void register(String register,LoadObserver observer) throws Exception{
		if(register==null||observer==null){
			throw new Exception("can not register null observer or null url");
		}
		final Lock writeLock = this.writeLock;
        writeLock.lock();
        try {
        	HashMap<String, ArrayList<LoadObserver>> cache = cacheLoad;
					ArrayList<LoadObserver> list = cache.get(register);
					if(list==null){
						list = new ArrayList<LoadObserver>();
						list.add(observer);
						cache.put(register, list);
					}else if(!list.contains(observer)){
						list.add(observer);
					}
        } finally {
            writeLock.unlock();
        }
	}
	
	public void unRegister(String register,LoadObserver observer) throws Exception{
		if(register==null||observer==null){
			throw new Exception("can not unregister null observer or null url");
		}
		final Lock writeLock = this.writeLock;
        writeLock.lock();
        try {
        	HashMap<String, ArrayList<LoadObserver>> cache = cacheLoad;
					ArrayList<LoadObserver> list = cache.get(register);
					if(list!=null){
						list.remove(observer);
					}
        } finally {
            writeLock.unlock();
        }
	}
	
	public void notifyLoadWait(String register,String description){
		LoadObserver observer = null;
		// Read lock: several notifications may run together, but not while a registration or
		// terminal event changes the maps.
		final Lock readLock = this.readLock;
        readLock.lock();
        try {
					ArrayList<LoadObserver> list = cacheLoad.get(register);
					if(list!=null){
						int len = list.size();
						// From the last index down, so the most recently registered observer hears
						// first.
						for(int i=len-1;i>=0;i--){
							observer = list.get(i);
							if(observer!=null)
							observer.loadWait(register,description);
						}
					}
					ArrayList<LoadObserver> cache = cacheLoadObserver;
					int len = cache.size();
					for(int i=len-1;i>=0;i--){
						observer = cache.get(i);
						if(observer!=null)
						observer.loadWait(register,description);
					}
        } finally {
            readLock.unlock();
        }
	}
	
	public void notifyLoadStart(String register){
		LoadObserver observer = null;
		final Lock readLock = this.readLock;
        readLock.lock();
        try {
					ArrayList<LoadObserver> list = cacheLoad.get(register);
					if(list!=null){
						int len = list.size();
						for(int i=len-1;i>=0;i--){
							observer = list.get(i);
							if(observer!=null)
							observer.loadStart(register);
						}
					}
					ArrayList<LoadObserver> cache = cacheLoadObserver;
					int len = cache.size();
					for(int i=len-1;i>=0;i--){
						observer = cache.get(i);
						if(observer!=null)
						observer.loadStart(register);
					}
        } finally {
            readLock.unlock();
        }
	}
	
	public void notifyLoadProgress(String register,int progress){
		LoadObserver observer = null;
		final Lock readLock = this.readLock;
        readLock.lock();
        try {
					ArrayList<LoadObserver> list = cacheLoad.get(register);
					if(list!=null){
						int len = list.size();
						for(int i=len-1;i>=0;i--){
							observer = list.get(i);
							if(observer!=null)
							observer.loadProgress(register, progress);
						}
					}
					ArrayList<LoadObserver> cache = cacheLoadObserver;
					int len = cache.size();
					for(int i=len-1;i>=0;i--){
						observer = cache.get(i);
						if(observer!=null)
						observer.loadProgress(register, progress);
					}
        } finally {
            readLock.unlock();
        }
	}
	
	public void notifyLoadCancel(String register){
		LoadObserver observer = null;
		final Lock writeLock = this.writeLock;
        writeLock.lock();
        try {
					// The list leaves the map before its observers run, so a re-registration from
					// inside LoadCancel starts a fresh list for the key.
					ArrayList<LoadObserver> list = cacheLoad.remove(register);
					if(list!=null){
						int len = list.size();
						for(int i=len-1;i>=0;i--){
							observer = list.get(i);
							if(observer!=null)
							observer.LoadCancel(register);
						}
					}
					ArrayList<LoadObserver> cache = cacheLoadObserver;
					int len = cache.size();
					for(int i=len-1;i>=0;i--){
						observer = cache.get(i);
						if(observer!=null)
						observer.LoadCancel(register);
					}
        } finally {
            writeLock.unlock();
        }
	}
	
	public void notifyLoadError(String register,Exception e){
		LoadObserver observer = null;
		final Lock writeLock = this.writeLock;
        writeLock.lock();
        try {
					// Same terminal pattern as notifyLoadCancel, delivering loadError.
					ArrayList<LoadObserver> list = cacheLoad.remove(register);
					if(list!=null){
						int len = list.size();
						for(int i=len-1;i>=0;i--){
							observer = list.get(i);
							if(observer!=null)
							observer.loadError(register,e);
						}
					}
					ArrayList<LoadObserver> cache = cacheLoadObserver;
					int len = cache.size();
					for(int i=len-1;i>=0;i--){
						observer = cache.get(i);
						if(observer!=null)
						observer.loadError(register,e);
					}
        } finally {
            writeLock.unlock();
        }
	}
	
	public void notifyLoadEnd(String register,Object ret,int flag){
		LoadObserver observer = null;
		final Lock writeLock = this.writeLock;
        writeLock.lock();
        try {
					// Same terminal pattern, delivering LoadEnd with the result and its type flag.
					ArrayList<LoadObserver> list = cacheLoad.remove(register);
					if(list!=null){
						int len = list.size();
						for(int i=len-1;i>=0;i--){
							observer = list.get(i);
							if(observer!=null)
							observer.LoadEnd(register,ret,flag);
						}
					}
					ArrayList<LoadObserver> cache = cacheLoadObserver;
					int len = cache.size();
					for(int i=len-1;i>=0;i--){
						observer = cache.get(i);
						if(observer!=null)
						observer.LoadEnd(register, ret, flag);
					}
        } finally {
            writeLock.unlock();
        }
	}
	
	/**
	 * Sent when a duplicate request is refused; subscriptions are left unchanged.
	 */
	public void notifyAlreadyInBlockQueue(String register){
		LoadObserver observer = null;
		final Lock readLock = this.readLock;
        readLock.lock();
        try {
					ArrayList<LoadObserver> list = cacheLoad.get(register);
					if(list!=null){
						int len = list.size();
						for(int i=len-1;i>=0;i--){
							observer = list.get(i);
							if(observer!=null)
							observer.alreadyInBlockQueue(register);
						}
					}
					ArrayList<LoadObserver> cache = cacheLoadObserver;
					int len = cache.size();
					for(int i=len-1;i>=0;i--){
						observer = cache.get(i);
						if(observer!=null)
						observer.alreadyInBlockQueue(register);
					}
        } finally {
            readLock.unlock();
        }
	}
}
