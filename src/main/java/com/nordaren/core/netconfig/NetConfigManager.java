/*
 * Resolves network settings for a device SDK: the server region, server addresses, camera model
 * series, model key strings and panorama correction entries. A single instance wraps a
 * SharedPrefConfigStore, and each getter asks that store first, then falls back to the static
 * tables built in this class's static initializers. init must run before the region or panorama
 * methods, because they read the Context and uid it sets. getServerDomain resolves the region and
 * caches it in currentRegion, which getServerIp then uses to pick a fallback address.
 * getPanoExList merges panorama entries from the store, from SharedPreferences and from the
 * built-in defaults, and can write the merge back to SharedPreferences.
 */
package com.nordaren.core.netconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.nordaren.core.log.Logger2;
import com.nordaren.core.model.XmPanoEx;
import com.nordaren.core.sys.StringIntPair;
import com.nordaren.utils.AppUtils;
import com.nordaren.utils.HexCodec;
import com.nordaren.utils.log.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ConfigStore by delegation: each override calls the same method on the wrapped store
 * and only uses the static tables when the store's answer is null, empty or, for the domain, the
 * word "error".
 */
public class NetConfigManager implements ConfigStore {
    /**
     * Keys are upper-case two-letter country codes, matched against uid.toUpperCase() in
     * getServerDomain. Every value is one of six region codes, and each of them is also a key of
     * regionToIp.
     */
    static HashMap<String, String> countryToRegion = new HashMap<>();
    /**
     * getServerIp reads this with currentRegion as the key when the store has no address for the
     * requested server code.
     */
    static HashMap<String, String> regionToIp = new HashMap<>();
    /**
     * getNetType reads this by server name when the store returns an empty value. Names not listed
     * here give null.
     */
    static HashMap<String, String> serverNameToIp = new HashMap<>();
    /**
     * getIotServerIp reads this with its serverCode argument as the key. Four of the six entries
     * hold empty strings, and those empty strings are returned as they are.
     */
    static HashMap<String, String> defaultRegionToIp = new HashMap<>();
    /**
     * getModelPairs returns these strings verbatim when the store has none. Being a HashSet, the
     * order of the returned array is not fixed by this code.
     */
    static Set<String> authKeys = new HashSet<>();
    /**
     * Starts empty and is replaced as a whole by the parse of devTypeJson in the static block. It
     * stays empty if that parse throws, and getCameraTypes then has nothing to fall back to.
     */
    static Set<StringIntPair> devTypes = new HashSet<StringIntPair>();
    /**
     * JSON array of objects, each with a "model" string and a "series" value written as quoted
     * digits. The static block requires both keys in every object: one malformed object aborts the
     * whole parse and leaves devTypes empty.
     */
    static String devTypeJson =
            "[\n" +
            "{\n" +
            "\"model\": \"CP351118\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351019\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351118A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1101-W\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1101-I\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1201-W\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351018\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT351006A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1301-W\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1201-I\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE351006A-S\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351119A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP362018A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1401A-I\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1401A-W\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP362118A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351019B\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD363019A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD363119A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT35D006A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT362006A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351019-RSW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT351006J\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT362106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP362012A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT352106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM3401A-W\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM3501A-W\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"ML351019\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"ML351119A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE351006A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE35D006A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE362106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351118A-S\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP362113A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1301A-I\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE35D006A-S\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE362106A-S\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351118A-R\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351019-R\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE362206A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE362306A-S\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE362406A-S\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE362206A-S\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE351006A-R\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE35D006A-R\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE362006A-R\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351019-GS\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE352106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE352106A-S\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351012A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351118A-W\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP362118A-W\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351019-W\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD363019A-W\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD363119A-W\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP332218A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351012A-R\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP332212A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP332112A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP332118A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD363019A-R\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351019-S\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342118A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342218A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT342106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT342206A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE342106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE342206A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT332106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT33D106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT332206A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE332106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE33D106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE332206A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP35D012A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342112A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342212A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342118A-W\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE342106A-RS\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342118A-GRS\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342218A-G\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351118A-G\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351019-G\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342218A-RS\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"TY332706A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT342706A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351020A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD363020A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351020A-W\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD363020A-W\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD363019A-RW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YJ351006A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YJ342106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD363019A-RSW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351118A-GRS\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YJ35D006A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YJ35D106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YJ342206A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1501A\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1501A-W\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM3501A-RW\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD363020A-RW\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW20D218A-RSW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP2N2118A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP2N2218A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD211019A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD2X3019A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351020A-GRS\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP35D012A-GRS\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342112A-GRS\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP35D112A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP35D012A-R\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342118A-R\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW201118A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342112A-R\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342212A-R\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342218A-R\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT2N2106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YE332106A-S\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT35D106A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT2L2206A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP2L2218A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342118A-GR\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW20D218A-RW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342218A-GR\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP332118A-GR\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP2L2212A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342212A-S\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342212A-RS\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW201518A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351012A-RS\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351012A-S\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351118A-RS\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342218A-S\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD2L3019A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351518A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351419A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD342119A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD342519A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD211419A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD342519A-W\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT351506A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT35D206A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT332506A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT342506A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT362506A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2L2518A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2LD218A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD2L3319A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT2L2506A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP2N2518A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1301A-FW\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342112A-RS\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342112A-S\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2L2212A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342118A-RS\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP332518A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP332518A-RS\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342518A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP332512A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342512A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1501A-FW\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1501A-F\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351019-FW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD342119A-W\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342118A-SW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342212A-RSW\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2L2512A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342218A-RSW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342118A-RSW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342112A-RSW\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP332112A-GR\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342112A-GR\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP342212A-GR\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351419A-W\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP2L2518A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD352119A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD352119A-W\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351419A-S\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351419A-SW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT342106A-RS\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XM1301A-RW\",\n" +
            "\"series\": \"0\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"XD351019-CW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP35D012A-U\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP2L2518A-GW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP2L2512A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP2L2512A-W\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2LD212A\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"YT342506A-R\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2L2206A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2L2506A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"CP351518A-R\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW20D218A-CW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2L2206A-GY\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2L2506A-GY\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2L2206A-GRSWY\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2L2518A-RS\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2L2518A-RSW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2LD218A-RSW\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW20D218A\",\n" +
            "\"series\": \"1\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW201506A\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW201506A-GY\",\n" +
            "\"series\": \"2\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2L2512A-GRS\",\n" +
            "\"series\": \"3\"\n" +
            "},\n" +
            "{\n" +
            "\"model\": \"PW2X3218A\",\n" +
            "\"series\": \"1\"\n" +
            "}\n" +
            "]";

    /**
     * First source for every lookup. init and setListener are forwarded to it, so it is configured
     * with the same Context, uid and callback as this manager.
     */
    private SharedPrefConfigStore store = new SharedPrefConfigStore();
    /**
     * Used both as the country key into countryToRegion and as part of the SharedPreferences key
     * name written by getServerDomain. It is null until init.
     */
    private String uid;
    /**
     * Region cached by getServerDomain. While it is empty, getServerIp and getIotServerIp call
     * getServerDomain first. init does not reset it.
     */
    private String currentRegion;
    /**
     * Needed to open SharedPreferences in loadLocalPanoEx, saveLocalPanoEx and getServerDomain. It
     * is null until init, so those methods throw if called before it.
     */
    private Context context;
    /**
     * Kept alongside the copy handed to the store in setListener.
     */
    private Logger2 callback;
    /**
     * Four built-in panorama entries used when neither the store nor SharedPreferences supply a
     * list. Because this is a HashSet, the order of arrays made from it is not fixed by this code.
     */
    static Set<XmPanoEx> defaultPanoExs  = new HashSet<>();
    static {
        // Each default is built from a hex string converted by HexCodec.hexToBytes. The
        // constructor takes, in order, the long type value, the sensor text, the lens text and the
        // byte data. saveLocalPanoEx reads these back through getmPanoTypeEx, getmSensor, getmLens
        // and getmCorrectData.
        String panoExString = "0078e010e0021e1480070e21000000004c3b190098d9fe03eceb0000998a09007023000050c9ffff3efbffff0f8ffeffb77cfeff29f9ffff6e33fbff251df7ffa0e3ffffbdd20e04968bffff58c50000a66afeff1f000000ab030000d443feff";
        byte[] bytes = HexCodec.hexToBytes(panoExString);
        // The long literal is the key that getPanoExList compares. If a store entry has the same
        // type value, the store entry is kept and this default is left out of the merged list.
        defaultPanoExs.add(new XmPanoEx(12949913063129427l, "SC2035", "3604", bytes));

        panoExString = "0050000f950214140005f01000000000ddb2f6ff050f14045bd6ffff6d65f7ff721affffb658feff590200000dbcfeff5eaafeff930200005231f7ffc3a70900887000001d872004c76ffeff49b0000098a1feff6bfaffff66fdffffa087feff";
        byte[] bytes1 = HexCodec.hexToBytes(panoExString);
        defaultPanoExs.add(new XmPanoEx(11629810203754707l, "SC1135", "3604", bytes1));

        panoExString = "0050400b010214140005b4000000000097a000000e79dc03d4fafffffd060400ba630000b2afffff00feffff902affff8024ffff47fdffffa726fbffedfafcff8f6dffff13c3e203140bffff0cabffff471fffff8ffeffffe60000003118ffff";
        byte[] bytes2 = HexCodec.hexToBytes(panoExString);
        defaultPanoExs.add(new XmPanoEx(9026168380457043l, "SC1145", "3604", bytes2));

        panoExString = "0078e01029021e1480070e3100000000e8490200ed4aec034e650000f05dfbffc7f9ffff375effff62fcffffc645ffffed26ffffa2f8fffff505fdff0fa4050019a8ffff0e16f50326fbfeffd47c00009a1fffffe4f9ffffe3feffff9c1fffff";
        byte[] bytes3 = HexCodec.hexToBytes(panoExString);
        defaultPanoExs.add(new XmPanoEx(9730543017001427l, "SC2145", "3604", bytes3));

    }


    static {
        // Java runs static initializers in textual order. These tables are therefore complete
        // before the singleton field further down is created, so even the first getInstance caller
        // sees filled maps.
        countryToRegion.put("CN", "sh");

        countryToRegion.put("AO", "fr");
        countryToRegion.put("AF", "sg");
        countryToRegion.put("AL", "fr");
        countryToRegion.put("DZ", "fr");
        countryToRegion.put("AD", "fr");
        countryToRegion.put("AI", "ca");
        countryToRegion.put("AG", "ca");
        countryToRegion.put("AR", "sp");
        countryToRegion.put("AM", "sg");
        countryToRegion.put("AU", "sg");
        countryToRegion.put("AT", "fr");
        countryToRegion.put("AZ", "fr");

        countryToRegion.put("BS", "ca");
        countryToRegion.put("BH", "sg");
        countryToRegion.put("BD", "sg");
        countryToRegion.put("BB", "ca");
        countryToRegion.put("BY", "fr");
        countryToRegion.put("BE", "fr");
        countryToRegion.put("BZ", "ca");
        countryToRegion.put("BJ", "fr");
        countryToRegion.put("BM", "ca");
        countryToRegion.put("BO", "sp");
        countryToRegion.put("BW", "fr");
        countryToRegion.put("BR", "sp");
        countryToRegion.put("BN", "sg");
        countryToRegion.put("BG", "fr");
        countryToRegion.put("BF", "fr");
        countryToRegion.put("MM", "sg");
        countryToRegion.put("BI", "fr");

        countryToRegion.put("CM", "fr");
        countryToRegion.put("CA", "ca");
        countryToRegion.put("KY", "ca");
        countryToRegion.put("CF", "fr");
        countryToRegion.put("TD", "fr");
        countryToRegion.put("CL", "sp");
        countryToRegion.put("CO", "sp");
        countryToRegion.put("CG", "fr");
        countryToRegion.put("CK", "sg");
        countryToRegion.put("CR", "ca");
        countryToRegion.put("CU", "ca");
        countryToRegion.put("CY", "fr");
        countryToRegion.put("CZ", "fr");

        countryToRegion.put("DK", "fr");
        countryToRegion.put("DJ", "sh");
        countryToRegion.put("DO", "ca");

        countryToRegion.put("EC", "sp");
        countryToRegion.put("EG", "fr");
        countryToRegion.put("SV", "ca");
        countryToRegion.put("EE", "fr");
        countryToRegion.put("ET", "fr");
        countryToRegion.put("FJ", "sg");
        countryToRegion.put("FI", "fr");
        countryToRegion.put("FR", "fr");

        countryToRegion.put("GF", "ca");
        countryToRegion.put("GA", "fr");
        countryToRegion.put("GM", "fr");
        countryToRegion.put("GE", "fr");
        countryToRegion.put("DE", "fr");
        countryToRegion.put("GH", "fr");
        countryToRegion.put("GI", "fr");
        countryToRegion.put("GR", "fr");
        countryToRegion.put("GD", "ca");
        countryToRegion.put("GU", "sg");
        countryToRegion.put("GT", "ca");
        countryToRegion.put("GN", "fr");
        countryToRegion.put("GY", "ca");

        countryToRegion.put("HT", "ca");
        countryToRegion.put("HN", "ca");
        countryToRegion.put("HK", "sh");
        countryToRegion.put("HU", "fr");

        countryToRegion.put("IS", "fr");
        countryToRegion.put("IN", "sg");
        countryToRegion.put("ID", "sg");
        countryToRegion.put("IR", "sg");
        countryToRegion.put("IQ", "sg");
        countryToRegion.put("IE", "fr");
        countryToRegion.put("IL", "fr");
        countryToRegion.put("IT", "fr");
        countryToRegion.put("CI", "fr");

        countryToRegion.put("JM", "ca");
        countryToRegion.put("JP", "ca");
        countryToRegion.put("JO", "sg");
        countryToRegion.put("KH", "sg");
        countryToRegion.put("KZ", "fr");
        countryToRegion.put("KE", "fr");
        countryToRegion.put("KR", "ca");
        countryToRegion.put("KW", "sg");
        countryToRegion.put("KG", "fr");
        countryToRegion.put("LA", "sg");
        countryToRegion.put("LV", "fr");
        countryToRegion.put("LB", "fr");

        countryToRegion.put("LS", "fr");
        countryToRegion.put("LR", "fr");
        countryToRegion.put("LY", "fr");
        countryToRegion.put("LI", "fr");
        countryToRegion.put("LT", "fr");
        countryToRegion.put("LU", "fr");
        countryToRegion.put("MO", "sh");
        countryToRegion.put("MG", "fr");
        countryToRegion.put("MW", "fr");
        countryToRegion.put("MY", "sg");
        countryToRegion.put("MV", "sg");
        countryToRegion.put("ML", "fr");
        countryToRegion.put("MT", "fr");
        countryToRegion.put("MQ", "ca");
        countryToRegion.put("MU", "fr");
        countryToRegion.put("MX", "ca");
        countryToRegion.put("MD", "fr");
        countryToRegion.put("MC", "fr");
        countryToRegion.put("MN", "sh");
        countryToRegion.put("MS", "sp");
        countryToRegion.put("MA", "fr");
        countryToRegion.put("MZ", "fr");

        countryToRegion.put("NA", "fr");
        countryToRegion.put("NR", "sg");
        countryToRegion.put("NP", "sg");
        countryToRegion.put("NL", "fr");
        countryToRegion.put("NZ", "sg");
        countryToRegion.put("NI", "ca");
        // These four keys were already put above. The second put replaces each value with the same
        // region, so the map's contents are unchanged.
        countryToRegion.put("LS", "fr");
        countryToRegion.put("LR", "fr");
        countryToRegion.put("LY", "fr");
        countryToRegion.put("LI", "fr");
        countryToRegion.put("NE", "fr");
        countryToRegion.put("NG", "fr");

        countryToRegion.put("KP", "sh");
        countryToRegion.put("NO", "fr");

        countryToRegion.put("OM", "sg");

        countryToRegion.put("PK", "sg");
        countryToRegion.put("PA", "ca");
        countryToRegion.put("PG", "sg");
        countryToRegion.put("PY", "sp");
        countryToRegion.put("PE", "sp");
        countryToRegion.put("PH", "sg");
        countryToRegion.put("PL", "fr");
        countryToRegion.put("PF", "sg");
        countryToRegion.put("PT", "fr");
        countryToRegion.put("PR", "ca");

        countryToRegion.put("QA", "sg");

        countryToRegion.put("RO", "fr");
        countryToRegion.put("RU", "ru");

        countryToRegion.put("LC", "ca");
        countryToRegion.put("VC", "ca");
        countryToRegion.put("WS", "sg");
        countryToRegion.put("SM", "fr");
        countryToRegion.put("ST", "fr");
        countryToRegion.put("SA", "sg");
        countryToRegion.put("SN", "fr");
        countryToRegion.put("SC", "fr");
        countryToRegion.put("SL", "fr");
        countryToRegion.put("SG", "sg");
        countryToRegion.put("SK", "fr");
        countryToRegion.put("SI", "fr");
        countryToRegion.put("SB", "sg");
        countryToRegion.put("SO", "fr");
        countryToRegion.put("ZA", "fr");
        countryToRegion.put("ES", "fr");
        countryToRegion.put("LK", "sg");
        countryToRegion.put("SD", "fr");
        countryToRegion.put("SR", "sp");
        countryToRegion.put("SZ", "fr");
        countryToRegion.put("SE", "fr");
        countryToRegion.put("CH", "fr");
        countryToRegion.put("SY", "fr");

        countryToRegion.put("TW", "ca");
        countryToRegion.put("TJ", "fr");
        countryToRegion.put("TH", "sg");
        countryToRegion.put("TG", "fr");
        countryToRegion.put("TO", "sg");
        countryToRegion.put("TT", "ca");
        countryToRegion.put("TN", "fr");
        countryToRegion.put("TR", "fr");
        countryToRegion.put("TM", "fr");

        countryToRegion.put("UG", "fr");
        countryToRegion.put("UA", "fr");
        countryToRegion.put("AE", "sg");
        countryToRegion.put("GB", "fr");
        countryToRegion.put("US", "ca");
        countryToRegion.put("UY", "sp");
        countryToRegion.put("UZ", "fr");

        countryToRegion.put("VE", "sp");
        countryToRegion.put("VN", "sg");

        countryToRegion.put("YE", "sg");
        countryToRegion.put("YU", "fr");

        countryToRegion.put("ZW", "fr");
        countryToRegion.put("ZR", "fr");
        countryToRegion.put("ZM", "fr");

        countryToRegion.put("GL", "sh");
        countryToRegion.put("RS", "fr");
        countryToRegion.put("BL", "ca");
        countryToRegion.put("AQ", "sh");
        countryToRegion.put("AS", "ca");
        countryToRegion.put("AW", "fr");
        countryToRegion.put("AX", "fr");
        countryToRegion.put("BA", "fr");
        countryToRegion.put("BQ", "fr");
        countryToRegion.put("BT", "sh");
        countryToRegion.put("BV", "sp");
        countryToRegion.put("CC", "sg");
        countryToRegion.put("CD", "fr");
        countryToRegion.put("CV", "fr");
        countryToRegion.put("CW", "ca");
        countryToRegion.put("CX", "sg");
        countryToRegion.put("DM", "ca");
        countryToRegion.put("FK", "sp");
        countryToRegion.put("FM", "sg");
        countryToRegion.put("GG", "fr");
        countryToRegion.put("GP", "fr");
        countryToRegion.put("GQ", "fr");
        countryToRegion.put("GS", "fr");
        countryToRegion.put("GW", "fr");
        countryToRegion.put("HM", "fr");
        countryToRegion.put("HR", "fr");
        countryToRegion.put("IM", "fr");
        countryToRegion.put("IO", "sg");
        countryToRegion.put("JE", "fr");
        countryToRegion.put("KI", "fr");
        countryToRegion.put("KN", "ca");
        countryToRegion.put("MF", "ca");
        countryToRegion.put("MH", "fr");
        countryToRegion.put("MP", "ca");
        countryToRegion.put("NF", "sg");
        countryToRegion.put("NU", "sg");
        countryToRegion.put("PM", "ca");
        countryToRegion.put("PN", "sg");
        countryToRegion.put("PW", "sg");
        countryToRegion.put("RW", "fr");
        countryToRegion.put("SH", "fr");
        countryToRegion.put("SJ", "fr");
        countryToRegion.put("SS", "fr");
        countryToRegion.put("SX", "ca");
        countryToRegion.put("TC", "ca");
        countryToRegion.put("TF", "sg");
        countryToRegion.put("TK", "sg");
        countryToRegion.put("TL", "sg");
        countryToRegion.put("TV", "sg");
        countryToRegion.put("UM", "ca");
        countryToRegion.put("VA", "fr");
        countryToRegion.put("VG", "ca");
        countryToRegion.put("VI", "ca");
        countryToRegion.put("VU", "sg");
        countryToRegion.put("WF", "sg");
        countryToRegion.put("YT", "fr");
        countryToRegion.put("ME", "fr");
        countryToRegion.put("MK", "fr");
        countryToRegion.put("NC", "sg");
        countryToRegion.put("RE", "sp");
        countryToRegion.put("FO", "fr");
        countryToRegion.put("EH", "fr");
        countryToRegion.put("ER", "fr");
        countryToRegion.put("KM", "fr");
        countryToRegion.put("MR", "fr");
        countryToRegion.put("PS", "fr");




        //region to ip
        regionToIp.put("sh", "203.0.113.1");
        // Together with the entry above, the six keys cover every value countryToRegion holds. The
        // getServerIp fallback therefore finds an address for any region getServerDomain can
        // produce, including its "sh" default. A new region value needs a matching key here.
        regionToIp.put("sg", "203.0.113.2");
        regionToIp.put("ca", "203.0.113.3");
        regionToIp.put("fr", "203.0.113.4");
        regionToIp.put("sp", "203.0.113.5");
        regionToIp.put("ru", "203.0.113.6");

        // Only "sg" and "sh" map to a non-empty value. For "ca", "fr", "ru" and "sp",
        // getIotServerIp returns the empty string rather than null.
        defaultRegionToIp.put("ca", "");
        defaultRegionToIp.put("fr", "");
        defaultRegionToIp.put("ru", "");
        defaultRegionToIp.put("sg", "203.0.113.7");
        defaultRegionToIp.put("sh", "203.0.113.8");
        defaultRegionToIp.put("sp", "");

        //server name to server ip
        serverNameToIp.put("net_world", "203.0.113.9");
        // A name missing both from the store and from these five entries makes getNetType return
        // null.
        serverNameToIp.put("net_edu", "203.0.113.4");
        serverNameToIp.put("net_tel", "203.0.113.2");
        serverNameToIp.put("net_cnc", "203.0.113.3");
        serverNameToIp.put("net_cmc", "203.0.113.5");

        // Strings are returned exactly as written. Adding an identical string would collapse into
        // one entry in the set.
        authKeys.add("AR#OOL4INO2X9OAO972896BN1O8O56COOOO1ODOOOOO1");
        authKeys.add("RA#OOL4INO2X9OA9OOOO83BN925141COOOO49DOOOOO4");
        authKeys.add("AR#O1L4INO2X9OAO972896BN1O8O55COOOO1ODOOOOO1");
        authKeys.add("RA#O1L4INO2X9OA9OOOO83BN925141COOOO49DOOOOO4");
        authKeys.add("AR#O2L4INO2X9OAO972896BN1O8O55COOOO1ODOOOOO1");
        authKeys.add("RA#O2L4INO2X9OA9OOOO83BN925141COOOO49DOOOOO4");
		try {
			// The target array is sized to the JSON length before filling, so every slot is set if
			// no element throws.
			JSONArray devTypeJsonArray = new JSONArray(devTypeJson);
			StringIntPair[] devTypePiArray = new StringIntPair[devTypeJsonArray.length()];

			for (int i = 0; i < devTypeJsonArray.length(); i++) {
				JSONObject obj = devTypeJsonArray.getJSONObject(i);
				// org.json's getInt converts a numeric string, so "series": "2" becomes the int 2.
				// A value that cannot be converted throws and ends the loop.
				StringIntPair pair = new StringIntPair(obj.getString("model"), obj.getInt("series"));
				devTypePiArray[i] = pair;
			}
			// Assigned only after the loop finishes, so devTypes is never a partial list: it is
			// either the full table or the initial empty set.
			devTypes = new HashSet<StringIntPair>(Arrays.asList(devTypePiArray));
		}catch (Exception e){
			// The exception is only printed. Class initialization continues, and the singleton is
			// still created.
			e.printStackTrace();
		}
    }

    /**
     * Returns the series number for a model string, or -1 when no rule applies or sip is null.
     * Rules are tried in a fixed order: the family suffix rule first, then the table suffix match,
     * then two literal checks. model must be non-null, since it is upper-cased before any check.
     * Example: "PW2L2206A-GY" contains "PW" and its last "-" part "GY" contains Y, so the result
     * is 2 without consulting the table.
     */
    public static int matchSeries(StringIntPair[] sip, String model) {
        if (sip == null) return -1;

        // models of these families whose last "-" suffix contains a Y are series 2
        if (model.toUpperCase().contains("PW") || model.toUpperCase().contains("QQ")
                || model.toUpperCase().contains("QA") || model.toUpperCase().contains("CL") || model.toUpperCase().contains("SK")) {
            // "PW2L2518A-RSW" splits into "PW2L2518A" and "RSW". "RSW" has no Y, so this model
            // falls through to the table, where its entry gives 1. A model with no "-" yields one
            // part, the whole string, which is then tested for Y.
            String[] splits = model.split("-");
            if (splits.length > 0 && splits[splits.length - 1].toUpperCase().contains("Y")) {
                return 2;
            }
        }

        // Compares case-insensitively and returns the count of the first entry whose text is a
        // suffix of model. For example, "ab-xd351020a" ends with "xd351020a" and gets 1. When
        // several entries are suffixes, array order decides. With the getCameraTypes fallback,
        // that order follows HashSet iteration.
        for (int i = 0; i < sip.length; i++) {
            if (model.toLowerCase().endsWith(sip[i].text.toLowerCase())){
                return sip[i].count;
            }
        }


        // Applied only when no table entry matched. The first check needs an exact match; the
        // second only needs the prefix.
        if (model.equals("00000")) return 0;
        if (model.startsWith("01111")) return 1;

        return -1;
    }

    /**
     * Returns the table's own spelling of the first entry that is a case-insensitive suffix of
     * model. For example, "ab-cp342118a" gives "CP342118A". With no match, model is returned
     * unchanged; with a null array, the result is the empty string. model must be non-null.
     */
    public static String matchModel(StringIntPair[] sip, String model) {
        if (sip == null) return "";

        for (int i = 0; i < sip.length; i++) {
			if (model.toLowerCase().endsWith(sip[i].text.toLowerCase())){
				return sip[i].text;
			}
		}

        return model;
    }

    /**
     * Created eagerly during class initialization, after all static tables. The private
     * constructor makes this the only instance, but it is unusable for region or panorama calls
     * until init is called on it.
     */
    private static NetConfigManager instance = new NetConfigManager();

    public static NetConfigManager getInstance() {
        return instance;
    }

    /**
     * Answers purely from the store's checkBind. The static tables play no part in this result.
     */
    public Boolean verify(String model, String serial) {
        return store.checkBind(model, serial);
    }

    private NetConfigManager() {

    }

    /**
     * Reads a JSON array saved by saveLocalPanoEx from the key "LocalPanoEx" in the preference
     * file named "__XM_SDK_SP" plus the app suffix. There are three outcomes: the parsed entries,
     * a copy of the built-in defaults when nothing is saved, or null when the saved text fails to
     * parse.
     */
    private XmPanoEx[] loadLocalPanoEx() {
        String keyFile = "__XM_SDK_SP" + AppUtils.getPrefsSuffix(context);

        SharedPreferences preferences = context.getSharedPreferences(keyFile, Context.MODE_PRIVATE);
        String devTypeJsonStr = preferences.getString("LocalPanoEx", "");
        XmPanoEx[] xmPanoEx = null;
        LogUtil.debug("PanoExDebug", "Local devTypeJsonStr:" + devTypeJsonStr);
        // A missing key reads back as the "" default given to getString, so a device that never
        // saved a list gets the built-in defaults here instead of null.
        if (!TextUtils.isEmpty(devTypeJsonStr)) {
            try {
                JSONArray devTypeJsonArray = new JSONArray(devTypeJsonStr);

                xmPanoEx = new XmPanoEx[devTypeJsonArray.length()];
                for (int i = 0; i < devTypeJsonArray.length(); i++) {
                    JSONObject obj = devTypeJsonArray.getJSONObject(i);

                    // Key names must match exactly those written by saveLocalPanoEx. The "byte"
                    // value is hex text turned back into bytes. A missing key in any element
                    // throws.
                    xmPanoEx[i] = new XmPanoEx(obj.getLong("PanoTypeEx"), obj.getString("sensor"),
                            obj.getString("lens"), HexCodec.hexToBytes(obj.getString("byte")));
                    LogUtil.debug("PanoExDebug", "getLocal panoEx:" + xmPanoEx[i].getmPanoTypeEx());
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Discards the partly filled array. One bad element makes the whole saved list
                // unusable, and getPanoExList then treats local data as absent.
                xmPanoEx = null;
            }

        } else {
            // Passing a presized array to toArray fills and returns it. Callers cannot tell this
            // default list apart from a saved one.
            xmPanoEx = new XmPanoEx[defaultPanoExs.size()];
            xmPanoEx = defaultPanoExs.toArray(xmPanoEx);
            LogUtil.debug("PanoExDebug", "getLocal panoEx");
        }
        return xmPanoEx;
    }

    /**
     * Writes each entry as an object with the keys PanoTypeEx, sensor, lens and byte (hex text) to
     * the same file and key that loadLocalPanoEx reads. The new array replaces the whole previous
     * value.
     */
    private void saveLocalPanoEx(List<XmPanoEx> panoEx) {
        JSONArray devTypeJsonArray = new JSONArray();

        for (XmPanoEx p : panoEx) {
            try {
                JSONObject obj = new JSONObject();

                obj.put("PanoTypeEx", p.getmPanoTypeEx());
                obj.put("sensor", p.getmSensor());
                obj.put("lens", p.getmLens());
                obj.put("byte", HexCodec.bytesToHex(p.getmCorrectData()));

                devTypeJsonArray.put(obj);
            } catch (Exception e) {
                // A failure only skips that entry. The remaining entries are still saved, so the
                // stored list can be shorter than the input.
                e.printStackTrace();
            }
        }
        String keyFile = "__XM_SDK_SP" + AppUtils.getPrefsSuffix(context);
        SharedPreferences.Editor edit = context.getSharedPreferences(keyFile, Context.MODE_PRIVATE).edit();
        LogUtil.debug("PanoExDebug", "put:" + devTypeJsonArray.toString());
        edit.putString("LocalPanoEx", devTypeJsonArray.toString());
        // commit writes synchronously before returning, so a loadLocalPanoEx call made right after
        // sees the new list.
        edit.commit();
    }


    @Override
    public String getServerDomain() {
        String ref = store.getServerDomain();
        // The comparison lower-cases first, so "ERROR" or "Error" from the store also triggers the
        // country lookup.
        if (TextUtils.isEmpty(ref) || ref.toLowerCase().equals("error")) {

            // Example: uid "de" becomes "DE", which maps to "fr". A uid that is not a listed code
            // gives null. uid must be non-null here.
            ref = countryToRegion.get(uid.toUpperCase());

            // The key is built from the upper-cased uid, and the value written is the raw lookup,
            // which may be null. The "sh" default is applied only after this write, so it is never
            // persisted by this method.
            String keyServer = "__XM_SDK_SERVER_SP__" + uid.toUpperCase();
            String keyFile = "__XM_SDK_SP" + AppUtils.getPrefsSuffix(context);
            SharedPreferences.Editor edit = context.getSharedPreferences(keyFile, Context.MODE_PRIVATE).edit();
            edit.putString(keyServer, ref);
            edit.commit();

        }
        // Example: a uid of "XX" is not in the table, the lookup gives null, and the returned
        // region becomes "sh".
        ref = TextUtils.isEmpty(ref) ? "sh" : ref;
        // getServerIp reads this cache, so the region resolved here also decides its fallback
        // address.
        currentRegion = ref;

        return ref;
    }

    @Override
    public String getNetType(String name) {
        String tmp = store.getNetType(name);
        return TextUtils.isEmpty(tmp) ? serverNameToIp.get(name) : tmp;
    }

    @Override
    public String getServerIp(String serverCode) {
        LogUtil.debug("netconfigManager","xmReLocateCountry getServerIp begin");
        // Resolving the region requires init to have run, since getServerDomain reads uid and
        // context.
        if (TextUtils.isEmpty(currentRegion)) {
            LogUtil.debug("netconfigManager","xmReLocateCountry getServerIp mServer is null");
            getServerDomain();
        }
        String ref = store.getServerIp(serverCode);
        LogUtil.debug("netconfigManager","xmReLocateCountry getServerIp " + ref +" servercode "+serverCode);

        if (TextUtils.isEmpty(ref)) {
            // Example: with currentRegion "fr" and an empty store answer, the fallback is the "fr"
            // entry of regionToIp. A region that getServerDomain produced always has an entry
            // there.
            ref = regionToIp.get(currentRegion);
            LogUtil.debug("netconfigManager","xmReLocateCountry getServerIp mDefaultServerIpMap" + ref);
        }

        return ref;
    }

    @Override
    public String getIotServerIp(String serverCode) {
        LogUtil.debug("netconfigManager","xmReLocateCountry getServerIp begin");
        if (TextUtils.isEmpty(currentRegion)) {
            LogUtil.debug("netconfigManager","xmReLocateCountry getServerIp mServer is null");
            getServerDomain();
        }
        String ref = store.getIotServerIp(serverCode);
        LogUtil.debug("netconfigManager","xmReLocateCountry getServerIp " + ref +" servercode "+serverCode);
        if (TextUtils.isEmpty(ref)) {
            ref = defaultRegionToIp.get(serverCode);
            LogUtil.debug("netconfigManager","xmReLocateCountry getServerIp mDefaultServerIpMap" + ref);
        }
        return ref;
    }


    @Override
    public void init(Context context, String uid) {
        this.context = context;
        this.uid = uid;
        store.init(context, uid);
    }

    @Override
    public void setListener(Logger2 callback) {
        store.setListener(callback);
        this.callback=callback;
    }

    @Override
    public StringIntPair[] getCameraTypes() {
        LogUtil.debug("BBBBB","=====getDevTypeMap=====");
        StringIntPair[] ref = store.getCameraTypes();
        if (ref == null || ref.length == 0) {
            StringIntPair[] devTypePiArray = new StringIntPair[devTypes.size()];

            ref = devTypes.toArray(devTypePiArray);
        }
        return ref;
    }

    @Override
    public String[] getModelPairs() {
        String[] ref = store.getModelPairs();
        if (ref == null || ref.length == 0) {
            ref = new String[authKeys.size()];
            ref = authKeys.toArray(ref);
        }
        return ref;
    }

    @Override
    public XmPanoEx[] getPanoExList() {

        XmPanoEx[] xmPanoEx = store.getPanoExList();
        XmPanoEx[] localExs = loadLocalPanoEx();
        XmPanoEx[] resultPanoEx;
        // loadLocalPanoEx returns null only when saved JSON fails to parse, so this branch means a
        // null store answer plus unreadable saved data.
        if (xmPanoEx == null && localExs == null) {
            XmPanoEx[] mDefaultPanoEx = new XmPanoEx[defaultPanoExs.size()];
            mDefaultPanoEx = defaultPanoExs.toArray(mDefaultPanoEx);
            LogUtil.debug("AAAAA", "mDefaultPanoEx.length:" + mDefaultPanoEx.length);
            resultPanoEx = mDefaultPanoEx;
        } else {
            // Here the local array is either the saved list or, when nothing was saved, the
            // built-in defaults.
            if (xmPanoEx == null && localExs != null) {
                LogUtil.debug("AAAAA", "localExs.length:" + localExs.length);
                resultPanoEx = localExs;
            } else if (xmPanoEx != null && localExs == null) {
                // stored entries first, then defaults whose type is not stored yet
                List<XmPanoEx> list = new ArrayList<>();
                list.addAll(Arrays.asList(xmPanoEx));

                for (XmPanoEx e : defaultPanoExs) {
                    boolean add = true;
                    for (int i = 0; i < xmPanoEx.length; i++) {
                        // Example: if a store entry has the type 12949913063129427, the matching
                        // default is skipped and the other three defaults are appended after the
                        // store entries.
                        if (e.getmPanoTypeEx() == xmPanoEx[i].getmPanoTypeEx()) {
                            add = false;
                        }
                    }
                    if (add)
                        list.add(e);
                }

                LogUtil.debug("AAAAA", "exs.length:" + xmPanoEx.length + "list.size:" + list.size());
                XmPanoEx[] mDefaultPanoEx = new XmPanoEx[list.size()];
                mDefaultPanoEx = list.toArray(mDefaultPanoEx);
                resultPanoEx = mDefaultPanoEx;
            } else if (xmPanoEx != null && localExs != null) {
                // stored entries first, then local ones whose type is not stored yet; the merge is persisted
                List<XmPanoEx> list = new ArrayList<>();
                list.addAll(Arrays.asList(xmPanoEx));
                // Example: store types A and B with local types B and C give the list A, B, C.
                // Duplicates among the local entries themselves are not removed; only clashes with
                // the store are.
                for (int i = 0; i < localExs.length; i++) {
                    boolean add = true;
                    for (int j = 0; j < xmPanoEx.length; j++) {
                        if (localExs[i].getmPanoTypeEx() == xmPanoEx[j].getmPanoTypeEx()) {
                            add = false;
                        }
                    }
                    if (add) {
                        list.add(localExs[i]);
                    }
                }

                // Persisting means the next loadLocalPanoEx returns this merged list. A later call
                // that gets null from the store still returns the entries the store once supplied.
                saveLocalPanoEx(list);

                LogUtil.debug("AAAAA", "exs.length:" + xmPanoEx.length + "localExs.length:" +localExs.length+"list.size:" + list.size());
                XmPanoEx[] mDefaultPanoEx = new XmPanoEx[list.size()];
                mDefaultPanoEx = list.toArray(mDefaultPanoEx);
                resultPanoEx = mDefaultPanoEx;

            } else {
                resultPanoEx = null;
            }
        }
        return resultPanoEx;
    }

}
