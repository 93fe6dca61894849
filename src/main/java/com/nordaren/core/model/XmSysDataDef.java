/*
 * Gathers the plain data holders and callback interfaces used by the SDK: start-up settings, login
 * and session parameters, playback frame descriptions, IPC status, remote file entries and
 * broadcast info. Most nested classes are public-field structs with no behaviour. The one piece of
 * logic is in XmBroadcastInfo, whose constructor turns the Wi-Fi name and password into UTF-8
 * bytes and uses splitWithChar to pack a dotted IPv4 string into one number. The interfaces are
 * implemented by the caller and receive surfaces, playback position, IPC status, PTZ image
 * download results and stream frames.
 */
package com.nordaren.core.model;

import android.content.Context;
import android.text.format.Time;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class XmSysDataDef {
    /**
     * Fields the caller leaves untouched keep Java defaults, so useIpv6 and isPieces start false,
     * ppi starts at 0 and DevModels starts null.
     */
    public static class XmInitInfo {

        public Context mAppContext;//应用的上下文;(建议:Application application=new Application();  XmSysDataDef.XmInitInfo.mAppContext = application;)
        public String MgrIp;
        public String[] DevModels ;//如{"IPS","IPM"}为针对IPC摄像机（下标0代表摇头机，其他都是固定机）,null（默认的）为所有的设备都支持
        public boolean useIpv6;//是否使用Ipv6,默认为false
        public boolean isPieces;//默认为false (当为true的时候, 播放时会只返回一个回调出来, 需要自己拼接, 从而减少解码器数量)；
        public int      ppi;//当图像分割时,用于设置surface的大小
    }

    public static class XmLoginInfo {

        /**
         * These are the values for usertype; the Locale_* codes below match XmLangType and the
         * LANG_TYPE_* values of xmVerifycodeREQ number for number.
         */
        public final static int UserType_IPC365 = 0;         //普通用户表示使用ipc365用户系统
        public final static int UserType_PELRELIO = 1;         //展陌用户表示使用showmo用户系统
        public final static int UserType_IPC360 = 2;         //普通用户表示使用ipc360用户系统

        public final static int Locale_CN = 0;
        public final static int Locale_EN = 1;
        public final static int Locale_JP = 2;
        public final static int Locale_PT = 3;

        public String           username;       //用户名
        public String           psw;            //密码
        public int              usertype;
        public int              platformType;   //用户类型
        public int              localeLang;     //语言
        public String           token;          //access_token
        public int              mTokenType;    //token类型
    }
    public static class XmParamInfo {

        public int userid;
        public int customid;
        public String sessionid;
        public String token;
        public int param_type;
    }

    /**
     * Implemented by the caller, who supplies a Surface of the requested width and height and is
     * later told through validSurface which surface was accepted.
     */
    public interface XmSurfaceQuery {
        /**
         *
         * @param width
         * @param height
         * @return  (org/webrtc/SurfaceViewRenderer 类) 是可以使用的, 其他view 不可以
         */
        Surface querySurface(int width, int height);

        /**
         * 当这个Surface 经过会话认证时, 这个方法才可以被调用
         * 其他surface,即使返回了也无效
         * * @param surface
         */
        void validSurface(Surface surface);
    }

    public interface XmPlaybackPosCallback
    {
        /**
         *  回放的播放位置同步回调：
         * @param pos
         */
        void onPlaybackPos(int pos);
    }
    public interface XmIPCStatusCallback
    {
        void onGetIPCStatus(XmIPCStatus ipc_status);
    }
    /**
     * On success the listener gets both the picture bytes and the thumbnail bytes, a security
     * problem arrives as an XmSecurityEvent, and progress is reported as a plain int.
     */
    public interface OnXmPTZImageDownloadListener{
        void onPTZImageDownloadSuc(byte[]picbuf,byte[]thumbbuf);
        void onPTZImageSecurityErr(XmSecurityEvent Event);
        void onPTZImageDownloadPos(int Percennt) ;
        void onPTZImageDownloadFai() ;

    }
    public interface OnXmPTZUnionStateListener{
        void onPTZPicInputOver();
        void onPTZNoNextPoint();
        void onPTZPicUnionOver();
    }
    /**
     * Holds one field of each primitive type plus a String, a static long that starts at 1001, and
     * empty callback methods; toString prints every instance field but not mStaticLong.
     */
    public static class XmTestInfo{
        public int mint;
        public String mstr;
        public long mlong;
        public boolean mbool;
        public short mshort;
        public char   mchar;
        public byte   mbyte;
        public float  mfloat;
        public double mdouble;
        public static long mStaticLong = 1001;

        public static void testStaticCbFunc(String testStaticCbFuncStr){}
        public void testCbFunc(String testCbFuncStr){}
        public void testCbObjFunc(XmLoginInfo testCbObjFuncObj){}

        @Override
        public String toString() {
            return "XmTestInfo{" +
                    "mstr='" + mstr + '\'' +
                    ", mint=" + mint +
                    ", mlong=" + mlong +
                    ", mshort=" + mshort +
                    ", mchar=" + mchar +
                    ", mbyte=" + mbyte +
                    ", mbool=" + mbool +
                    ", mfloat=" + mfloat +
                    ", mdouble=" + mdouble +
                    '}';
        }
    }
    public static class XmDeviceStartedInfo {
        public final static int PublicNetType = 0;
        public final static int LocalNetType = 1;

        public int                playCameraId;                //当前在播放的摄像机的位置
        public int                playNetType;              //当前的网络播放类型为0：公网，1：局域网
    }
    /**
     * The status codes run ConnectWifiSuc 0, ConnectMgrSuc 1 and ConnectMgrFai 2; err and the two
     * reserve fields have no codes defined here.
     */
    public static class XmIPCStatus {
        public final static int ConnectWifiSuc = 0;
        public final static int ConnectMgrSuc = 1;
        public final static int ConnectMgrFai = 2;
        public String mac;
        public int status;
        public int err;
        public int reserve1;
        public int reserve2;
    }

    /**
     * startTime and endTime are android.text.format.Time objects, so toString embeds each one's
     * own toString, or null when it is unset.
     */
    public static class XmRemoteFileInfo {
        public String fileName;  //只是文件名
        public Time startTime;
        public Time endTime;
        public int fileSize; //文件的大小

        @Override
        public String toString() {
            return "XmRemoteFileInfo{" +
                    "fileName='" + fileName + '\'' +
                    ", startTime=" + startTime +
                    ", endTime=" + endTime +
                    ", fileSize=" + fileSize +
                    '}';
        }
    }

    public static class XmLangType {
        public final static int Locale_CN = 0;
        public final static int Locale_EN = 1;
        public final static int Locale_JP = 2;
        public final static int Locale_PT = 3;
    }

    /**
     * Describes one frame handed to XmPlayStreamCallback; the three constant groups give the
     * values for streamCategory, encryptType and streamType in that order, with ImageStreamJPG
     * jumping to 0x08.
     */
    public static class XmPlayStreamInfo {
        public static final int RealCategory     = 0x00;
        public static final int RcdCategory      = 0x01;	//录像
        public static final int FileCategory     = 0x02;		//本地文件
        public static final int JpgCategory_file = 0x03;  //jpg文件
        public static final int JpgCategory_stream = 0x04;  //jpg 数据流

        public static final int NoEncrypt        = 0x00;	//未加密
        public static final int Encrypted        = 0x01; //硬加密
        public static final int Decrypted        = 0x02; //硬解密后

        public static final int VedioStreamIFrame = 0x00;	//I 帧
        public static final int VedioStreamPFrame = 0x01;	//P 帧
        public static final int AudioStreamFrame = 0x02;	//音频帧(编码格式根据具体厂商定)
        public static final int AudioStreamPCMFrame = 0x03; //编码格式为PCM的I帧
        public static final int ImageStreamJPG      = 0x08;   //为jpg 流 后面不带不装包头

        public byte[] headbuff;	//VedioStreamIFrame,VedioStreamPFrame 需要，其他为0,长度为buffersize
        public byte[] buff;	//buff：当IFrame P Frame 时，为真正视频实体信息，其他的为音频信息
        public int buffersize;		//length
        public int synId;		//当前帧同步id
        public int height;		//当buffersize不为0,width和height可能为0
        public int width;
        public int fps;	//帧率
        /**
         * This is the only field given an explicit initial value; it stays null until something
         * assigns it.
         */
        public ByteBuffer byteBuffer = null;


        public int streamType;		//上文XmPlayStreamInfo相应的参数
        public int streamCategory;	//上文XmPlayStreamInfo相应的参数
        public int encryptType;	    //上文XmPlayStreamInfo相应的参数
        public String jpgFilename;	//当streamCategory = JpgCategory_file 才有
        public byte[] sps;
        public byte[] pps;
        public int mTilt;//当Tilt为1时，表示Tilt矫正，当TIlt为0时，表示不作Tilt矫正；
        public float mRadius;//鱼眼球形图像的半径；球心坐标为mCenterX，Y（以1，1为图像中心）；
        public float mCenterX;
        public float mCenterY;
    }

    /**
     * Bundles the Wi-Fi name and password as text and as bytes, together with the key type,
     * payload, manager address, language, user id, phone IPv4 and MAC bytes.
     */
    public static class XmBroadcastInfo {

        public String  keytype;  //密钥类型
        public String  data;     //广播内容
        public long  mgrIp;     //管理服务器IP
        public String  serverAddr;   //管理服务器地址
        public String ssid;
        public String psw;
        public String language;
        public long userid;
        public long phoneIp;
        public byte [] macAddr;
        /**
         * The full constructor sets this to 0 and the empty one leaves it at 0; nothing in this
         * class changes it afterwards.
         */
        public int lengthOffset;
        public byte [] ssidBytes;
        public byte [] pswBytes;

        /**
         * Arguments map by position: mgrIp is stored as the number mgrIp, ip becomes serverAddr
         * and lang becomes language. Given ssidBytes are kept over any encoding of ssid, while psw
         * is always encoded from the string.
         */
        public XmBroadcastInfo(String ssid,byte[] ssidBytes, String psw, String keyType,String data,String phoneIp,long mgrIp, String ip,String lang,long userid,byte[] macAddr)
        {
            this.ssid = ssid;//手机网络的名称。
            this.psw=psw;//手机网络的密码。
            // getBytes with a charset name can throw the checked UnsupportedEncodingException; if
            // anything here throws, both byte arrays fall back to null while ssid and psw stay
            // set.
            try {
                if(ssidBytes!=null){
                    this.ssidBytes=ssidBytes;
                }else{
                    if(ssid!=null){
                        this.ssidBytes=this.ssid.getBytes("UTF-8");//设置编码为UTF-8
                    }else{
                        this.ssidBytes=null;
                    }
                }
                if(psw!=null){
                    this.pswBytes=this.psw.getBytes("UTF-8");//设置编码为UTF-8
                }else{
                    this.pswBytes=null;
                }
            } catch (Exception e) {
                this.ssidBytes=null;
                this.pswBytes=null;
            }


            this.keytype = keyType;
            this.data = data;
            this.mgrIp = mgrIp;
            this.serverAddr = ip;
            this.language = lang;
            this.userid = userid;
            // This must start at 0, because the packing below ORs each part into it before each
            // shift.
            this.phoneIp = 0;

            // 点分十进制的手机IP转成一个整数
            List<String> words = splitWithChar(phoneIp, '.');
            this.phoneIp |= Integer.valueOf(words.get(0));
            this.phoneIp <<= 8;
            this.phoneIp |= Integer.valueOf(words.get(1));
            this.phoneIp <<= 8;
            this.phoneIp |= Integer.valueOf(words.get(2));
            this.phoneIp <<= 8;
            this.phoneIp |= Integer.valueOf(words.get(3));
            this.macAddr = macAddr;
            this.lengthOffset = 0;
        }
        /**
         * Leaves every field at its Java default, so references are null and numbers are 0.
         */
        public XmBroadcastInfo(){}
        /**
         * Splits at every sepChar without merging or trimming: "a..b" gives [a, , b], a trailing
         * separator adds an empty last item, and an empty string gives one empty item. A null des
         * throws NullPointerException at des.length().
         */
        public static List<String> splitWithChar(String des, char sepChar){
            List<String> result = new ArrayList<>();
            String tempWord = new String();
            for(int i=0; i<des.length(); i++){
                if(des.charAt(i) == sepChar){
                    result.add(tempWord);
                    tempWord = new String();
                    continue;
                }
                tempWord += String.valueOf(des.charAt(i));
            }
            // Adds the text after the last separator, so the result always has at least one item.
            result.add(tempWord);
            return result;
        }
    }

    /**
     * Implemented by the caller; besides receiving each frame, it can turn stream callbacks off,
     * ask for software decoding frame by frame, and hold callbacks back until a stream type is
     * ready.
     */
    public interface XmPlayStreamCallback {

        boolean onPlayStreamCallback(XmPlayStreamInfo playStreamInfo);

        /**
         * 是否需要音视频流数据回调，如果是返回false，则sdk不会回调音视频流数据
         * **/
        boolean isNeedStreamCallback(XmPlayStreamInfo playStreamInfo);

        /**
         * 判断videoInfo是否需要软解码
         * **/
        boolean isVedioNeedSoftDecoder(XmPlayStreamInfo playStreamInfo);

        /**
         * 判断是否准备好进行流回调。在切换流时特别有用，在真正可以拿到流后，设置此接口为true，然后再开始播放
         * **/
        boolean isReadyToCallback(int streamType);
    }



    /**
     * Carries no frame data, only the signal that a YUV frame is available.
     */
    public interface XmSurfaceAvailable {

        void onYUVFrameAvailable();
    }

}
