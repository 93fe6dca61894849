/*
 * Deep-copies objects by writing them with Java serialization into an in-memory byte array and
 * reading a fresh object graph back. Everything reachable from the argument must be Serializable.
 * On any failure the stack trace is printed and null is returned, as for a null argument.
 */
package com.nordaren.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * 序列化工具类
 */
public class SerialUtils {

	/**
	 * 对象的深拷贝
	 */
	public static <T> T deepCopy(T t) {
		if (t == null) return null;
		T myNewObj = null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(t);
			ByteArrayInputStream bi = new ByteArrayInputStream(bo.toByteArray());
			myNewObj = (T) new ObjectInputStream(bi).readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myNewObj;
	}

	/**
	 * 列表深拷贝
	 */
	public static <T> List<T> deepCopy(List<T> t) {
		if (t == null) return null;
		List<T> myNewObj = null;
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(t);
			ByteArrayInputStream bi = new ByteArrayInputStream(bo
					.toByteArray());
			myNewObj = (List<T>) new ObjectInputStream(bi).readObject();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myNewObj;
	}

}
