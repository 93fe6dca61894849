/*
 * Base fragment that keeps its host BaseActivity, tracks whether it has been detached, and owns a
 * main-thread handler plus an optional worker thread whose handler MessageHandler creates.
 * isActive, from Activatable, turns false once onDetach has run. An idle handler registered in
 * onCreate calls onQueueIdle the first time the creating thread's message queue goes idle.
 * onDestroy clears and quits the worker so its looper does not outlive the fragment.
 */
package com.pelrelio.base;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;

import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.utils.handler.Activatable;
import com.nordaren.utils.handler.MessageHandler;
import com.nordaren.utils.handler.WeakHandler;

public class BaseFragment extends Fragment implements View.OnClickListener, Activatable {

	protected BaseActivity activity;

	/**
	 * Set in onDetach and never cleared here; isActive reads it.
	 */
	protected boolean detached = false;

	protected Handler handler = new FragmentHandler(this);

	private static class FragmentHandler extends WeakHandler<BaseFragment> {

		FragmentHandler(BaseFragment fragment) {
			super(fragment);
		}

		@Override
		public void onMessage(BaseFragment activity, Message msg) {
			super.onMessage(activity, msg);
		}
	}

	protected Handler workerHandler = null;

	/**
	 * Quitting the old looper first matters because overwriting the field alone would leave the
	 * previous worker looping with no reference left to stop it.
	 */
	public void startWorker(MessageHandler.MessageCallback callback) {
		// quit the previous worker thread before creating a new one
		if (workerHandler != null) {
			workerHandler.getLooper().quit();
		}
		workerHandler = MessageHandler.createWorkerHandler(this, callback);
	}

	public void startDefaultWorker() {
		// quit the previous worker thread before creating a new one
		if (workerHandler != null) {
			workerHandler.getLooper().quit();
		}
		workerHandler = MessageHandler.createWorkerHandler(this);
	}

	protected void onQueueIdle() {

	}

	protected PelrelioApplication application = PelrelioApplication.getInstance();
	protected IXmSystem xmSystem = XmSystemImpl.getInstance();
	/**
	 * Same instance as xmSystem, reachable under a second name.
	 */
	protected IXmSystem AppManager = xmSystem;

	protected Fragment fragment = this;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast assumes every host is a BaseActivity; any other host throws ClassCastException
		// here.
		this.activity = (BaseActivity) activity;
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added to the queue of the thread running onCreate, which for fragments is the main
		// thread.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				onQueueIdle();
				// Returning false removes the idle handler after its first call, so onQueueIdle
				// runs once per onCreate.
				return false;
			}
		});
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (workerHandler != null) {
			// Pending work is dropped before quitting, and the field is nulled afterwards so
			// startWorker and startDefaultWorker find no previous worker to quit.
			workerHandler.removeCallbacksAndMessages(null);
			workerHandler.getLooper().quit();
			workerHandler = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		detached = true;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	/**
	 * A key event from a host that registered this fragment; true consumes it.
	 */
	public boolean onKeyEvent(int type, int keyCode) {
		// Returns false by default, so the host handles every key unless a subclass overrides
		// this.
		return false;
	}

	protected View findActivityView(int id) {
		return getActivity().findViewById(id);
	}

	protected View findClickableView(int id) {
		// Searches the whole activity view tree, not only the fragment's own view; a missing id
		// returns null, and the next line then throws NullPointerException.
		View v = getActivity().findViewById(id);
		v.setOnClickListener(this);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public boolean isActive() {
		return !detached;
	}
}
