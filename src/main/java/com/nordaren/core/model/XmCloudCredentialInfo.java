/*
 * Carries a set of cloud storage credentials for one device and user, including key id, secret,
 * session token, time bounds, host, region and server. It is Parcelable, so Android can send it
 * between components through CREATOR and the Parcel constructor. The helpers getFileBucketName and
 * getFileName split the stored file path into two parts.
 */
package com.nordaren.core.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class XmCloudCredentialInfo implements Parcelable {
	int device_id;
	int user_id;
	int cloud_provider_id;
	String aws_file_path;
	String access_key_id;
	String secret_access_key;
	String session_token;
	int effective_video_start_time;
	int effective_video_end_time;
	int credential_lose_time;
	String host;
	String region;
	String server;

	/**
	 * Android builds instances from a Parcel through this static field, and Parcelable requires a
	 * field with this name.
	 */
	public static final Creator<XmCloudCredentialInfo> CREATOR = new Creator<XmCloudCredentialInfo>() {
		@Override
		public XmCloudCredentialInfo createFromParcel(Parcel in) {
			return new XmCloudCredentialInfo(in);
		}

		@Override
		public XmCloudCredentialInfo[] newArray(int size) {
			return new XmCloudCredentialInfo[size];
		}
	};

	public int getDevice_id() {
		return device_id;
	}

	public void setDevice_id(int device_id) {
		this.device_id = device_id;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	public int getCloud_provider_id() {
		return cloud_provider_id;
	}

	public void setCloud_provider_id(int cloud_provider_id) {
		this.cloud_provider_id = cloud_provider_id;
	}

	public String getAws_file_path() {
		return aws_file_path;
	}

	public void setAws_file_path(String aws_file_path) {
		this.aws_file_path = aws_file_path;
	}

	public String getAccess_key_id() {
		return access_key_id;
	}

	public void setAccess_key_id(String access_key_id) {
		this.access_key_id = access_key_id;
	}

	public String getSecret_access_key() {
		return secret_access_key;
	}

	public void setSecret_access_key(String secret_access_key) {
		this.secret_access_key = secret_access_key;
	}

	public String getSession_token() {
		return session_token;
	}

	public void setSession_token(String session_token) {
		this.session_token = session_token;
	}

	public int getEffective_video_start_time() {
		return effective_video_start_time;
	}

	public void setEffective_video_start_time(int effective_video_start_time) {
		this.effective_video_start_time = effective_video_start_time;
	}

	public int getEffective_video_end_time() {
		return effective_video_end_time;
	}

	public void setEffective_video_end_time(int effective_video_end_time) {
		this.effective_video_end_time = effective_video_end_time;
	}

	public int getCredential_lose_time() {
		return credential_lose_time;
	}

	public void setCredential_lose_time(int credential_lose_time) {
		this.credential_lose_time = credential_lose_time;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public XmCloudCredentialInfo() {
	}

	@Override
	public String toString() {
		// Leaves out cloud_provider_id, host, region and server, so a log line made from it does
		// not show all the parcelled state.
		return "userid:" + user_id + "==device_id" + device_id + "==aws_file_path:" + aws_file_path + "==access_key_id:" + access_key_id + "==secret_access_key:" + secret_access_key + "==+session_token:" + session_token + "==effective_video_start_time:" + effective_video_start_time + "==effective_video_end_time:" + effective_video_end_time + "==credential_lose_time:" + credential_lose_time;
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: three ints, four strings, three
	 * ints, three strings. Parcel values carry no names, so adding or moving a field in only one
	 * of the two methods shifts every later value.
	 */
	protected XmCloudCredentialInfo(Parcel in) {
		device_id = in.readInt();
		user_id = in.readInt();
		cloud_provider_id = in.readInt();
		aws_file_path = in.readString();
		access_key_id = in.readString();
		secret_access_key = in.readString();
		session_token = in.readString();
		effective_video_start_time = in.readInt();
		effective_video_end_time = in.readInt();
		credential_lose_time = in.readInt();
		host = in.readString();
		region = in.readString();
		server = in.readString();
	}

	@Override
	public int describeContents() {
		// Returns 0 because nothing parcelled here is a file descriptor.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(device_id);
		dest.writeInt(user_id);
		dest.writeInt(cloud_provider_id);
		dest.writeString(aws_file_path);
		dest.writeString(access_key_id);
		dest.writeString(secret_access_key);
		dest.writeString(session_token);
		dest.writeInt(effective_video_start_time);
		dest.writeInt(effective_video_end_time);
		dest.writeInt(credential_lose_time);
		dest.writeString(host);
		dest.writeString(region);
		dest.writeString(server);
	}

	/**
	 * Splits the path on '/' and returns the first part only when there are exactly two parts;
	 * otherwise it returns the whole path. For "bucket/clip.mp4" this gives "bucket", and "a/b/c"
	 * comes back unchanged. "/clip.mp4" gives an empty string, and "bucket/" comes back unchanged
	 * because split drops the trailing empty part.
	 */
	public String getFileBucketName() {
		if (TextUtils.isEmpty(aws_file_path)) return "";
		String[] split = aws_file_path.split("/");
		return split.length == 2 ? split[0] : aws_file_path;
	}

	/**
	 * Uses the same two-part rule as getFileBucketName but returns the second part, so
	 * "bucket/clip.mp4" gives "clip.mp4". A path with any other number of parts comes back whole,
	 * which means both helpers then return the same string.
	 */
	public String getFileName() {
		if (TextUtils.isEmpty(aws_file_path)) return "";
		String[] split = aws_file_path.split("/");
		return split.length == 2 ? split[1] : aws_file_path;
	}
}
