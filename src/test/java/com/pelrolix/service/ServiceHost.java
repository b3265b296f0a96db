/*
 * Robolectric queues started services without running them, so tests call runServices, waitFor or
 * waitForEnd after starting a load. Each poll delivers the queued intents, runs the main looper so
 * posted callbacks fire, then checks the condition. It repeats every 10 ms for at most 10 s.
 * Recorder is the LoadObserver the tests register to see which callbacks came.
 */
package com.pelrolix.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Does Android's part for the tests: runs each intent the app starts on one LoadService, and the
 * main looper while a load goes on.
 */
public class ServiceHost {

	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<LoadService> service;
	/**
	 * Counts across all intents this host delivers, starting at 1.
	 */
	private int startId;

	public void runServices() {
		Intent intent;
		// getNextStartedService removes the intent it returns, so each intent is delivered once.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Created on the first intent and reused, so all loads of a test share one
			// LoadService.
			if (service == null) {
				service = Robolectric.buildService(LoadService.class).create();
			}
			service.get().onStartCommand(intent, 0, ++startId);
		}
	}

	public void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			runServices();
			// Runs after the services, so anything they posted to the main looper runs in this
			// same poll.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				// Fails the test instead of letting it hang.
				throw new AssertionError("timed out waiting");
			}
			// Gives threads other than the test's time to make progress between polls.
			Thread.sleep(10);
		}
	}

	public void waitForEnd(final Recorder recorder) throws Exception {
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return recorder.ended();
			}
		});
	}

	/** Keeps each callback's name, the last result and the last error. */
	public static class Recorder implements LoadObserver {
		/**
		 * Synchronized and volatile because callbacks may arrive on a thread other than the
		 * test's.
		 */
		public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		public volatile Object result;
		public volatile Exception error;

		public boolean ended() {
			// A load is over after any one of end, error or cancel.
			return events.contains("end") || events.contains("error") || events.contains("cancel");
		}

		@Override
		public void loadStart(String register) {
			events.add("start");
		}

		@Override
		public void loadProgress(String register, int progress) {
		}

		@Override
		public void loadError(String register, Exception e) {
			error = e;
			events.add("error");
		}

		@Override
		public void LoadCancel(String register) {
			events.add("cancel");
		}

		@Override
		public void LoadEnd(String register, Object ret, int flag) {
			result = ret;
			events.add("end");
		}

		@Override
		public void alreadyInBlockQueue(String register) {
			events.add("already");
		}

		@Override
		public void loadWait(String register, String description) {
			events.add("wait");
		}
	}
}
