/*
 * Simulates application errors for the agent. getError decides from the transaction kind, the
 * elapsed time and chance whether an error occurs. doErr then registers the class and message
 * texts with DataTextAgent.ERROR by hash and returns both hashes packed into one long. Random
 * errors rotate through a fixed table of exception class names and messages, and a return of 0
 * means no error.
 */
package valvadex.agent.setup.simula;

import java.util.Random;

import valvadex.agent.data.DataTextAgent;
import valvadex.util.BitUtil;
import valvadex.util.HashUtil;
import valvadex.util.StringKeyLinkedMap;

public class ErrSimula {
	/**
	 * Maps each exception class name to the message reported with it; its keys become the rotation
	 * list through errClass.
	 */
	static StringKeyLinkedMap<String> errorMap = new StringKeyLinkedMap<String>();
	static {
		errorMap.put("java.lang.IllegalArgumentException", "Invalid argument passed to the method.");
		errorMap.put("java.lang.NullPointerException", "Object reference is null.");
		errorMap.put("java.lang.ArrayIndexOutOfBoundsException", "Array index is out of bounds.");
		errorMap.put("java.lang.ClassCastException", "Cannot cast object to specified class.");
		errorMap.put("java.lang.ArithmeticException", "Division by zero is not allowed.");
		errorMap.put("java.lang.NumberFormatException", "Invalid number format encountered.");
		errorMap.put("java.io.FileNotFoundException", "The specified file does not exist.");
		errorMap.put("java.io.IOException", "An error occurred during I/O operation.");
		errorMap.put("java.sql.SQLException", "Database query execution failed.");
		errorMap.put("java.sql.SQLTimeoutException", "SQL operation timed out.");
		errorMap.put("java.lang.NoSuchMethodException", "The specified method does not exist.");
		errorMap.put("java.lang.IllegalStateException", "Object is in an invalid state.");
		errorMap.put("java.lang.SecurityException", "Access to the requested resource is denied.");
		errorMap.put("java.lang.UnsupportedOperationException", "Operation is not supported by this object.");
		errorMap.put("java.lang.IndexOutOfBoundsException", "Index is out of range for the collection.");
		errorMap.put("java.util.ConcurrentModificationException", "Concurrent modification of collection detected.");
		errorMap.put("java.lang.ClassNotFoundException", "The specified class could not be found.");
		errorMap.put("java.lang.InstantiationException", "Cannot instantiate abstract class or interface.");
		errorMap.put("java.lang.InterruptedException", "Thread execution was interrupted.");
		errorMap.put("java.lang.OutOfMemoryError", "Java heap space is exhausted.");
		errorMap.put("java.lang.StackOverflowError", "Stack size exceeded due to recursion.");
		errorMap.put("java.lang.IllegalAccessException", "Cannot access private or protected field.");
		errorMap.put("java.io.EOFException", "End of file reached unexpectedly.");
		errorMap.put("java.net.MalformedURLException", "Invalid URL format provided.");
		errorMap.put("java.net.SocketException", "Error occurred in socket operation.");
		errorMap.put("java.net.UnknownHostException", "The specified host could not be resolved.");
		errorMap.put("java.util.concurrent.TimeoutException", "Operation timed out before completion.");
		errorMap.put("java.sql.ConnectionTimeoutException", "Connection to the database timed out.");
		errorMap.put("com.fasterxml.jackson.core.JsonParseException", "Failed to parse JSON string.");
		errorMap.put("java.lang.RuntimeException", "Unexpected runtime exception occurred.");
		errorMap.put("java.util.NoSuchElementException", "No such element found in the collection.");
		errorMap.put("java.lang.AssertionError", "Assertion failed: expected condition is not met.");
	}

	/**
	 * Static initializers run in textual order, so this is taken after the block above fills the
	 * map. errCount and the rotation therefore cover only those keys.
	 */
	static String[] errClass = errorMap.keyArray();
	static int errCount = errClass.length;
	/**
	 * Rotation cursor shared by all callers. It is pre-incremented before use, so the first random
	 * error uses index 1, not 0.
	 */
	static int n = 0;

	static Random r = new Random();

	public static long getError(int oid, String kind, int elapsed) {
		// These fixed pairs match the exact values TxSimula.getElapsed returns for these kinds
		// (30000 for 교환, 60000 for 시설), so those values always produce an error.
		if (kind.equals("교환") && elapsed == 30000) {
			return doErr("java.sql.SQLException", "SQL operation timed out.");
		} else if (kind.equals("시설") && elapsed == 60000) {
			return doErr("java.sql.ConnectionTimeoutException", "Connection to the database timed out.");
		} else if (elapsed > 30000 || rand(0, 1000) == 0) {
			if (rand(0, 100) == 0) {
				if (++n >= errCount)
					n = 0;
				String className = errClass[n];
				String msg = errorMap.get(className);
				return doErr(className, msg);
			}
		}
		return 0;
	}

	/**
	 * Each text is registered under its own hash so that the hashes carried in the returned long
	 * can be resolved back to text.
	 */
	private static long doErr(String errClass, String msg) {
		int classHash = HashUtil.hash(errClass);
		int msgHash = HashUtil.hash(msg);
		DataTextAgent.ERROR.add(classHash, errClass);
		DataTextAgent.ERROR.add(msgHash, msg);
		return BitUtil.composite(classHash, msgHash);
	}

	static int rand(int min, int max) {
		return r.nextInt((max - min)) + min;
	}
}
