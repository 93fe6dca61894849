/*
 * Routes a device's play streams either to a DecoderManager drawing into a display view or, once
 * an OnInterceptStream is set, to an inner callback that repackages raw buffers as audio, video
 * and JPEG objects for that interceptor. attachDisplayView picks the path and points the shared
 * decoder view client at the chosen callback, and detachDisplayView tears the decoder down.
 * Decoder events come back through this object's listener methods and are passed on to the
 * registered get-stream, detail-stream and rate listeners. Owner and security passwords are turned
 * into keys here and handed to the subclass through setAuthKey.
 */
package com.nordaren.core.play;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.nordaren.core.model.XmAudioStream;
import com.nordaren.core.model.XmDevice;
import com.nordaren.core.model.XmJpgStream;
import com.nordaren.core.model.XmSysDataDef;
import com.nordaren.core.model.XmVedioStream;
import com.nordaren.core.sys.PanoProvider;
import com.nordaren.core.sys.SysBase;
import com.nordaren.core.sys.XmSystemImpl;
import com.nordaren.core.sysInterface.INordaRenStreamCalculator;
import com.nordaren.core.sysInterface.IXmIntercepter;
import com.nordaren.core.sysInterface.IXmPlayerCtrl;
import com.nordaren.core.sysInterface.IXmSystem;
import com.nordaren.core.sysInterface.OnGetDetailStreamListener;
import com.nordaren.core.sysInterface.OnGetStreamListener;
import com.nordaren.core.sysInterface.OnInterceptStream;
import com.nordaren.core.sysInterface.OnJpgDecodedListener;
import com.nordaren.core.sysInterface.OnStreamRateListener;
import com.nordaren.core.view.decoderView.DecoderManager;
import com.nordaren.core.view.decoderView.DecoderView;
import com.nordaren.core.view.decoderView.GlEvent;
import com.nordaren.core.view.decoderView.RenderHolder;
import com.nordaren.core.view.decoderView.stream.DecodeCallback;
import com.nordaren.utils.log.LogUtil;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XmBasePlayController extends SysBase implements
        INordaRenStreamCalculator, 
        IXmIntercepter, IXmPlayerCtrl, 
        OnGetDetailStreamListener, OnJpgDecodedListener, OnStreamRateListener
        {

	protected IXmSystem system = XmSystemImpl.getInstance();

	private OnGetStreamListener onGetStreamListener;

	private OnGetDetailStreamListener detailStreamListener;

	private OnInterceptStream interceptStream;

	private DecoderManager mediaDecoder;

	/**
	 * A copy-on-write list lets onStreamRate iterate while other threads register or unregister
	 * listeners, without a ConcurrentModificationException.
	 */
	private List<OnStreamRateListener> rateListeners = new CopyOnWriteArrayList<OnStreamRateListener>();
	
	protected String ownerAccount;
	
	private long mSourceHandle = 0;

	/**
	 * Created lazily by the first attach made while an interceptor is set, then reused by later
	 * attaches.
	 */
	private DecodeCallback streamCallback = null;
	
	/**
	 * The cast throws ClassCastException if the shared system is not a PanoProvider; a null system
	 * only skips the release.
	 */
	protected void releaseSystem()
	{
		PanoProvider pano = (PanoProvider) system;
		if (pano != null)
		{
			pano.release();
		}
	}
	
	/**
	 * The temp flag is true for the owner key built in setOwnerAccount and false for the plain
	 * password from setSecurityPsw.
	 */
	protected abstract boolean setAuthKey(String key, boolean temp);

	protected synchronized void setRenderEnabled(boolean b) {
		if (mediaDecoder != null) {
			mediaDecoder.setRenderEnabled(b);
		}
	}

	protected synchronized boolean attachDisplayView(DecoderView v,
			DecoderManager.DecoderType t, int cameraId) {
		// An empty filename means the filename branch of the full overload sets nothing.
		return attachDisplayView(v, t, cameraId, "");
	}
	
	protected synchronized boolean attachDisplayView(DecoderView v,
			DecoderManager.DecoderType t, String filename) {
		// Passing camera id 0 lets the full overload fall through to its filename branch.
		return attachDisplayView(v, t, 0, filename);
	}

	/**
	 * Returns false for a null view or when any decoder step fails; the interceptor branch returns
	 * true whatever its callback reports.
	 */
	private synchronized boolean attachDisplayView(DecoderView v,
			DecoderManager.DecoderType t, int cameraId, String filename) {
		if(interceptStream == null)
		{
			boolean attached = false;
			if (v == null) {
				return false;
			}

			// The decoder survives across attaches and is only dropped when detachDisplayView sets
			// it to null.
			if (mediaDecoder == null) {
				mediaDecoder = new DecoderManager();
			}
			RenderHolder holeSurfaceView = v.getRenderHoler();
			// Registering this object means decoder events reach the user listeners only through
			// the forwarding methods below.
			mediaDecoder.setJpgDecodedListener((OnJpgDecodedListener) this);
			mediaDecoder.setDetailStreamListener((OnGetDetailStreamListener) this);
			mediaDecoder.addStreamRateListener((OnStreamRateListener) this);
			holeSurfaceView.prepare();

			XmSystemImpl.xmGetDecoderViewClient().setStreamCallback(mediaDecoder);
			holeSurfaceView.getRender().requestClear();
			LogUtil.error("LifeDele", "---attachDisplayView---glview "
					+ v.hashCode() + " mediadecode" + mediaDecoder.hashCode()
					+ " render " + holeSurfaceView.getRender().hashCode());

			logger.log("--attachDisplayView--");
			// The result is chained with && below, so if registering the render target fails,
			// initDecode and startDecode are never called and the method returns false.
			attached = mediaDecoder.registerRenderTarget(
					holeSurfaceView.getRender(), t);
			mediaDecoder.setRenderEnabled(true);
			// A nonzero camera id wins; the filename is used only when the id is 0 and the name is
			// non-empty.
			if(cameraId != 0)
			{
				mediaDecoder.setCameraId(cameraId);
			}else{
				if(!TextUtils.isEmpty(filename))
				{
					mediaDecoder.setFilename(filename);
				}
			}
			logger.log("--attachDisplayView--1");
			attached = attached && mediaDecoder.initDecode();

			logger.log("--attachDisplayView--2");
			attached = attached && mediaDecoder.startDecode();

			logger.log("--attachDisplayView init decoder over--");

			// The current decoder is passed as a token, and each callback acts only when the token
			// is still the field's decoder, so a delegate left from an earlier attach does nothing
			// after detach or re-creation.
			holeSurfaceView.setSurfaceDelegate(new GlEvent() {

				@Override
				public void onDestroyed(Object mediaDecoder2) {
					LogUtil.error("LifeDele", "---surface delegate onDestoryed---"
							+ (mediaDecoder2 == mediaDecoder));
					if (mediaDecoder2 == mediaDecoder && mediaDecoder != null) {
						((DecoderManager) mediaDecoder2).unitDecode();
					}
				}

				@Override
				public void onPause(Object mediaDecoder2) {

					LogUtil.error("LifeDele", "---surface delegate onPause---"
							+ (mediaDecoder2 == mediaDecoder));
					if (mediaDecoder2 == mediaDecoder && mediaDecoder != null) {
						((DecoderManager) mediaDecoder2).pauseDecode(true);
					}
				}

				@Override
				public void onResume(Object mediaDecoder2) {
					LogUtil.error("LifeDele", "---surface delegate onResume---"
							+ (mediaDecoder2 == mediaDecoder));
					if (mediaDecoder2 == mediaDecoder && mediaDecoder != null) {
						((DecoderManager) mediaDecoder2).pauseDecode(false);
					}
				}

			}, mediaDecoder);
			return attached;
		}else{
			// With an interceptor set, streams are handed to it instead of a display view.
			if(streamCallback == null)
			{
				// initDecode and startDecode of this callback do no work, so their results are not
				// checked.
				streamCallback = new DecoderCallback();
			}
			
			XmSystemImpl.xmGetDecoderViewClient().setStreamCallback(streamCallback);
			streamCallback.initDecode();
			streamCallback.startDecode();
			return true;
		}
	}

	/**
	 * Stops the intercept callback, unregisters the render target, clears the rate and JPEG
	 * listeners and drops the decoder; it returns true in every case.
	 */
	protected synchronized boolean detachDisplayView() {
		logger.log("--detachDisplayView--");
		if (streamCallback != null)
		{
			streamCallback.stopDecode();
			streamCallback.unitDecode();
		}
		if (mediaDecoder != null) {
			mediaDecoder.unregisterRenderTarget();
		}
		if (mediaDecoder != null) {
			mediaDecoder.addStreamRateListener(null);
		}
		if (mediaDecoder != null) {
			mediaDecoder.setJpgDecodedListener(null);
		}
		// From here until the next attach, openPlayAudio and closePlayAudio return false and
		// isPlayAudioOpen reports false.
		mediaDecoder = null;
		logger.log("--detachDisplayView over--");
		return true;
	}

	@Override
	public boolean closePlayAudio() {
		if (mediaDecoder != null) {
			return mediaDecoder.setAudioEnabled(false);
		}
		return false;
	}

	@Override
	public boolean isPlayAudioOpen() {
		if (mediaDecoder != null) {
			return mediaDecoder.isAudioDecoderReady();
		}
		return false;
	}

	@Override
	public void onGetDetailStream(int arg1, int arg2) {
		if (detailStreamListener != null) {
			detailStreamListener.onGetDetailStream(arg1, arg2);
		}
	}

	@Override
	public void onGetStream() {
		if (onGetStreamListener != null) {
			onGetStreamListener.onGetStream();
		}
		if (detailStreamListener != null) {
			detailStreamListener.onGetStream();
		}
	}

	@Override
	public void onJpgDecoded(Bitmap arg0) {
	}

	@Override
	public void onStreamRate(long arg0, long arg1) {
		// Listeners are called in registration order on the decoder's calling thread.
		for (OnStreamRateListener l : rateListeners) {
			l.onStreamRate(arg0, arg1);
		}
	}

	@Override
	public boolean openPlayAudio() {
		if (mediaDecoder != null) {
			return mediaDecoder.setAudioEnabled(true);
		}
		return false;
	}

	@Override
	public void registerOnStreamRateListener(OnStreamRateListener listener) {
		// Null is ignored; the same listener added twice is called twice per rate event, and
		// unregister removes one occurrence.
		if (listener != null) {
			rateListeners.add(listener);
		}
	}

	@Override
	public void setOnGetDetailStreamListener(OnGetDetailStreamListener arg0) {
		// The decoder always reports to this object, and the user's listener, kept in the field,
		// receives events through onGetDetailStream and onGetStream.
		if (mediaDecoder != null) {
			mediaDecoder.setDetailStreamListener((OnGetDetailStreamListener) this);
		}
		this.detailStreamListener = arg0;
	}

	@Override
	public void setOnGetStreamListener(OnGetStreamListener arg0) {
		if (mediaDecoder != null) {
			mediaDecoder.setDetailStreamListener((OnGetDetailStreamListener) this);
		}
		this.onGetStreamListener = arg0;
	}

	@Override
	public void setOnInterceptStream(OnInterceptStream arg0) {
		// An attached view decoder is detached first so that the next attachDisplayView takes the
		// interceptor branch.
		synchronized (this) {
			if (mediaDecoder != null) {
				detachDisplayView();
			}
			interceptStream = arg0;
			// Points the client at the intercept callback from an earlier attach, if one was made.
			XmSystemImpl.xmGetDecoderViewClient().setStreamCallback(streamCallback);
		}
	}

	@Override
	public boolean setOwnerAccount(int deviceId,String password) {
		XmDevice device = system.xmFindDevice(deviceId);
		// Only the first six characters are kept; for example "12345678" with uuid "ab12" gives
		// the key "123456AB12".
		if(password.length() > 6)
		{
			password = password.substring(0, 6);
		}
		if(device != null)
		{
			ownerAccount = password + device.getmUuid().toUpperCase();
		}else
		{
			ownerAccount = password ;
		}
		
		LogUtil.debug("AAAAAEEEEE", "==setOwnerAccount== ");
		return setAuthKey(ownerAccount,true);
	}

	@Override
	public boolean setSecurityPsw(String password) {
		return setAuthKey(password,false);
	}

	@Override
	public void unregisterOnStreamRateListener(OnStreamRateListener listener) {
		if (listener != null) {
			rateListeners.remove(listener);
		}
	}

	/**
	 * Lifecycle methods are stubs; the work happens in onPlayStreamCallback, which turns each
	 * buffer into a stream object for the interceptor.
	 */
	private class DecoderCallback implements DecodeCallback {

		DecoderCallback() {
		}

		@Override
		public boolean initDecode() {
			return true;
		}

		@Override
		public boolean pauseDecode(boolean attache) {
			return false;
		}

		@Override
		public boolean startDecode() {
			return false;
		}

		@Override
		public boolean stopDecode() {
			return false;
		}

		@Override
		public boolean unitDecode() {
			return false;
		}

		@Override
		public boolean isNeedStreamCallback(XmSysDataDef.XmPlayStreamInfo streamInfo) {
			return true;
		}

		@Override
		public boolean isReadyToCallback(int decoderReady) {
			// Ready states 2 and 3 wait on the interceptor's audio readiness; any other state, or
			// no interceptor, is ready at once.
			if ((decoderReady == 2 || decoderReady == 3)
					&& interceptStream != null) {
				return interceptStream.isAudioReady();
			}
			return true;
		}

		@Override
		public boolean isVedioNeedSoftDecoder(XmSysDataDef.XmPlayStreamInfo streamInfo) {
			return false;
		}

		@Override
		public boolean onPlayStreamCallback(XmSysDataDef.XmPlayStreamInfo streamInfo) {
			byte[] buff = streamInfo.buff;
			// When only a heap array is present, it is copied down to buffersize, for example 1200
			// valid bytes of a 4096-byte array become a 1200-byte array, so the stream objects
			// below get an exact length.
			if (streamInfo.buffersize > 0 && streamInfo.byteBuffer == null && streamInfo.buff != null) {
				buff = new byte[streamInfo.buffersize];
				System.arraycopy(streamInfo.buff, 0, buff, 0,
						streamInfo.buffersize);
				streamInfo.buff = buff;
			}

			// Buffers with encryptType 1 are not forwarded; the method still returns true.
			if (streamInfo.encryptType != 1) {
				if (interceptStream == null) {
					return true;
				}

				XmAudioStream stream;
				XmVedioStream stream1 = null;
				XmJpgStream jpgStream = null;
				// Type 3 becomes audio kind 1 and type 2 audio kind 3; types 0 and 1 become video
				// kinds 1 and 2, where only kind 1 carries SPS and PPS; type 8 becomes a JPEG; any
				// other type is dropped.
				if (streamInfo.streamType == 3) {

					stream = new XmAudioStream(1,
							streamInfo.buff, 0, streamInfo.buff.length);
				} else if(streamInfo.streamType == 2)
				{
					LogUtil.error("onIntercept", "===========G711Type===== " + streamInfo.buffersize);
					stream = new XmAudioStream(3,
							streamInfo.buff, 0, streamInfo.buff.length);
				}
				else {
					if (streamInfo.streamType == 0) {

						stream1 = new XmVedioStream(1,
								streamInfo.buff, 0, streamInfo.buff.length);
						stream1.setmCenterX(streamInfo.mCenterX);
						stream1.setmCenterY(streamInfo.mCenterY);
						stream1.setmRadius(streamInfo.mRadius);
						stream1.setmTilt(streamInfo.mTilt);
						stream1.setmPPSBuffer(streamInfo.pps);
						stream1.setmSPSBuffer(streamInfo.sps);
					} else if (streamInfo.streamType == 1) {

						stream1 = new XmVedioStream(2,
								streamInfo.buff, 0, streamInfo.buff.length);
						stream1.setmCenterX(streamInfo.mCenterX);
						stream1.setmCenterY(streamInfo.mCenterY);
						stream1.setmRadius(streamInfo.mRadius);
						stream1.setmTilt(streamInfo.mTilt);
					}else if(streamInfo.streamType == 8)
					{
						// Category 4 carries the JPEG bytes inline; otherwise only the JPEG
						// filename is passed.
						if(streamInfo.streamCategory == 4)
						{
							jpgStream = new XmJpgStream(1, "", streamInfo.buff, 0, streamInfo.buff.length);
						}else{
							jpgStream = new XmJpgStream(2, streamInfo.jpgFilename, null, 0, 0);
						}
						
						interceptStream.onInterceptJpgStream(jpgStream);
						return true;
					}else{
						return true;
					}

					// Every branch of this method returns true, whether or not a stream was
					// delivered.
					interceptStream.onInterceptVedioStream(stream1);

					return true;
				}

				interceptStream.onInterceptAudioStream(stream);
				return true;
			} else {
				return true;
			}

		}

	}
	
}
