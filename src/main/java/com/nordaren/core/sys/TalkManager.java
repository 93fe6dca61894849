/*
 * Controls a talk session for one device type. xmBeginTalk opens it through the native layer on a
 * background task, starts audio recording and launches a loop that streams recorded frames every
 * 25 ms. xmEndTalk stops recording, closes the native session and reports back. A TalkState
 * guarded by stateLock moves from NoOpen to Opening, Opened, Closing and back to NoOpen, and
 * requests made in the wrong state are answered through listener callbacks. An end request
 * arriving while Opening waits on the opened condition until the begin task settles.
 */
package com.nordaren.core.sys;

import com.nordaren.core.audio.AudioRecorder;
import com.nordaren.core.model.XmErrInfo;
import com.nordaren.core.model.XmPermissonAction;
import com.nordaren.core.sysInterface.IXmTalkManager;
import com.nordaren.core.sysInterface.OnXmBeginTalkListener;
import com.nordaren.core.sysInterface.OnXmEndTalkListener;
import com.nordaren.core.sysInterface.OnXmTalkVolumListener;
import com.nordaren.utils.ThreadLog;
import com.nordaren.utils.task.TaskExecutor;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 对讲管理类
 */
public class TalkManager extends SysWithType implements IXmTalkManager {

    /**
     * Read and written only through getCurState and setState, which synchronize on stateLock.
     */
    private TalkState talkState=TalkState.NoOpen;
    private Object stateLock=new Object();

    /**
     * Signalled right after the state leaves Opening, which wakes an end request that arrived
     * while still Opening.
     */
    private Condition opened;

    /**
     * Owns the opened condition: end tasks wait on it and the begin task signals it.
     */
    private Lock lock;

    /**
     * The single permit is held by the send loop from start to exit, so acquiring it shows the
     * loop has stopped.
     */
    private Semaphore talkSemaphore;

    TalkManager(int collectionType){
        super(collectionType);
        lock=new ReentrantLock(false);
        opened=lock.newCondition();
        talkSemaphore=new Semaphore(1);
        sendRunnable=new TalkSendRunnable();
    }

    private void setState(TalkState state){
        synchronized (stateLock){
            talkState=state;
        }
    }

    private void signalOpened(){
        lock.lock();
        try {
            opened.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public TalkState getCurState() {
        synchronized (stateLock){
            return talkState;
        }
    }

    /**
     * One reusable instance; its running flag keeps begin from launching a second loop.
     */
    private TalkSendRunnable sendRunnable;
    /**
     * 对讲打开期间持续发送录音数据
     */
    private class TalkSendRunnable implements Runnable{

        private boolean running=false;

        @Override
        public synchronized void run() {
            ThreadLog.log("TalkRunnable thread");
            running=true;
            try {
                talkSemaphore.acquire();
            } catch (Exception e) {
                e.printStackTrace();
            }

            while (getCurState()==TalkState.Opened) {
                //发送数据
                byte[] data=audioRecorder.readData();
                // A null read is skipped, and the loop still sleeps before checking the state
                // again.
                if(data!=null){
                    sysApi.native_xmSendTalkData(
                            type, data, data.length);
                    volumeListener.onVolumeChange(audioRecorder.getVolume());
                }
                try {
                    Thread.sleep(25);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                talkSemaphore.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            running=false;
        }
    }

    private OnXmTalkVolumListener volumeListener;

    private AudioRecorder audioRecorder=new AudioRecorder();

    @Override
    public boolean xmBeginTalk(final OnXmBeginTalkListener talkListener, OnXmTalkVolumListener volumListener) {
        //权限不足
        if(!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Talk,type)){
            if(talkListener!=null)
                talkListener.onOpenTalkErr(new XmErrInfo(123L,40002L,""));
            return false;
        }
        this.volumeListener=volumListener;

        // Any state but NoOpen counts as already talking, and the method returns true without
        // opening again.
        if(getCurState()==TalkState.Closing||getCurState()==TalkState.Opening||getCurState()==TalkState.Opened){
            if(talkListener!=null){
                talkListener.onAlreadyTalking();
            }
            return true;
        }
        // Set before the task is queued, so a second begin or an end call sees Opening
        // immediately.
        setState(TalkState.Opening);

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmBeginTalk thread");
                boolean result=sysApi.native_xmCtrlTalk(type, true);
                // On failure the state returns to NoOpen and the condition is signalled, so a
                // waiting end task sees NoOpen and only logs.
                if(!result){
                    if(talkListener!=null)
                        talkListener.onOpenTalkErr(xmSystem.xmGetErrInfo());
                    setState(TalkState.NoOpen);
                    signalOpened();
                }else{
                        audioRecorder.startRecord();
                        //-2 表示没有录音权限
                        if(audioRecorder.getState()==-2){
                            sysApi.native_xmCtrlTalk(type, false);
                            if(talkListener!=null)
                                talkListener.onNoRecordPermission();
                            setState(TalkState.NoOpen);
                            signalOpened();
                            return;
                        }

                        // Opened must be set before the send loop starts, because the loop exits
                        // as soon as the state is anything else.
                        setState(TalkState.Opened);

                        lock.lock();
                        try {
                            opened.signalAll();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        lock.unlock();
                        if(!sendRunnable.running)
                            TaskExecutor.execute(sendRunnable);
                        if(talkListener!=null)
                            talkListener.onSuc();
                }
            }
        });
        return true;
    }

    /**
     * Set by xmEndTalk and cleared by its task, so a second end while the first is pending gets
     * onTalkClosing.
     */
    private boolean ending=false;

    @Override
    public boolean xmEndTalk(final OnXmEndTalkListener endListener) {
        //权限不足
        if(!xmSystem.xmCheckPermisson(XmPermissonAction.Ctrl_Talk,type)){
            if(endListener!=null)
                endListener.onCloseTalkErr(new XmErrInfo(123L,40002L,""));
            return false;
        }
        //正在关闭
        if(getCurState()==TalkState.Closing){
            if(endListener!=null)
                endListener.onTalkClosing();
            return true;
        }
        //没有打开
        if(getCurState()==TalkState.NoOpen){
            if(endListener!=null)
                endListener.onAlreadyClosed();
            return true;
        }
        //正在设置中的End
        if(ending){
            if(endListener!=null){
                endListener.onTalkClosing();
            }
            return true;
        }

        // An end call during Opening passes the checks above and queues a task that waits for the
        // begin task to settle.
        ending=true;

        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                ThreadLog.log("xmEndTalk thread");
                lock.lock();
                try {
                    // Loops while Opening to ride out spurious wakeups; the begin task signals on
                    // each of its normal exit paths.
                    while(getCurState()==TalkState.Opening)
                        opened.await();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lock.unlock();
                if(getCurState()==TalkState.Opened) {
                    // Closing makes the send loop exit, and concurrent begin calls report
                    // onAlreadyTalking.
                    setState(TalkState.Closing);

                    audioRecorder.stopRecord();

                    //先让录音和数据发送停止
                    audioRecorder.release();

                    boolean result = sysApi.native_xmCtrlTalk(type, false);

                    boolean getLock=false;
                    try {
                        // Waits up to 100 ms for the send loop to release its permit; the permit
                        // is returned at once because it only serves as a finish check.
                        getLock=talkSemaphore.tryAcquire(100,TimeUnit.MILLISECONDS);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(getLock){
                        talkSemaphore.release();
                    }

                    // onSuc is reported first, followed by onCloseTalkErr if the native close
                    // returned false.
                    if(endListener!=null)
                        endListener.onSuc();

                    if(!result){
                        if(endListener!=null){
                            logger.error("@End talk,onCloseTalkErr err");
                            endListener.onCloseTalkErr(xmSystem.xmGetErrInfo());
                        }
                    }
                    setState(TalkState.NoOpen);
                }else{
                    // Reached when the begin task ended in NoOpen while this request waited, for
                    // example after a native open failure.
                    logger.error("@End talk,Condition err");
                }
                // Cleared on both branches, so later end requests are accepted.
                ending=false;
            }
        });
        return true;
    }


}
